/*
 * Drives the browser that Run.start sets up, shared by both tests. The first test opens the start
 * page and checks the page that loads. The second checks that the down key moves the selection to
 * the next element.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserTest {
    static BrowserCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Run.start();
    }

    @Test
    public void startShowsTheHomePage() throws Exception {
        canvas.openLink(Engine.startPage);
        // Run.next hands back the page that finished loading in the view.
        PageLoader page = Run.next(canvas.browser, null);
        assertNotNull(page);
        assertEquals("o:A", page.getRawUrl());
        assertTrue(page.lineCount > 3);
        // The link list is the failure message, so a missing link for object 97 shows what the
        // page did hold.
        assertTrue(Run.links(page), Run.links(page).indexOf(Engine.objectKey(97)) >= 0);
    }

    @Test
    public void downMovesToTheNextLink() throws Exception {
        canvas.openLink("o:A");
        PageLoader page = Run.next(canvas.browser, null);
        Run.press(Canvas.DOWN);
        // The base index is taken after one press and compared after a second, so the check only
        // needs a selection to exist before the step.
        int before = page.findElementIndex(canvas.browser.anchorItem);
        Run.press(Canvas.DOWN);
        assertEquals(before + 1, page.findElementIndex(canvas.browser.anchorItem));
    }
}
