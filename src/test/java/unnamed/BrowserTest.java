package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserTest {
    static BrowserCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.Browser"});
        for (int i = 0; i < 100 && (BrowserCanvas.instance == null || BrowserCanvas.instance.browser.currentPage == null
                || BrowserCanvas.instance.browser.currentPage.state != 8); i++) {
            Thread.sleep(50);
        }
        canvas = BrowserCanvas.instance;
    }

    /** Every link of the shown page, in page order. */
    static String links(PageLoader page) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < page.elementOffsets.length && page.elementOffsets[i] > 0; i++) {
            sb.append(page.getTextAt(page.elementOffsets[i])).append('|');
        }
        return sb.toString();
    }

    @Test
    public void startShowsTheHomePage() {
        assertSame(canvas, Display.getDisplay(canvas.midlet).getCurrent());
        PageLoader page = canvas.browser.currentPage;
        assertNotNull(page);
        assertEquals("o:A", page.getRawUrl());
        assertTrue(page.lineCount > 3);
        assertTrue(links(page), links(page).indexOf(Engine.objectKey(97)) >= 0);
    }

    @Test
    public void downMovesToTheNextLink() {
        PageLoader page = canvas.browser.currentPage;
        int before = page.findElementIndex(canvas.browser.anchorItem);
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(before + 1, page.findElementIndex(canvas.browser.anchorItem));
    }
}
