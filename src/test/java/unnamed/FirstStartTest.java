/*
 * Checks a first start: a page from the test server is opened and a link on it followed, the back
 * softkey returns to the first page, and internal page 87 then lists that first page, which opens
 * again with its link to the second page still followable.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A first start: empty record stores (a JVM of its own), no session yet, no page opened before. */
public class FirstStartTest {
    static PageLoader follow(BrowserCanvas canvas, PageLoader page, String target) throws Exception {
        // Presses down at most nine times until the selected element's text equals the target, so
        // when the link is missing, fire is pressed on whatever is selected and the next page is
        // still awaited.
        for (int i = 0; i < 9 && !target.equals(page.getTextAt(canvas.browser.anchorItem)); i++) {
            Run.press(Canvas.DOWN);
        }
        Run.press(Canvas.FIRE);
        return Run.next(canvas.browser, page);
    }

    @Test
    public void theFirstPageJoinsBackAndReopensFromHistoryWithWorkingLinks() throws Exception {
        BrowserCanvas canvas = Run.start();
        Run.server();
        assertEquals("", Engine.stringAt(1));
        PageLoader a = Run.open(Run.page("a.html"));
        PageLoader b = follow(canvas, a, Run.page("b.html"));
        assertEquals(Run.page("b.html"), b.getRawUrl());
        canvas.commandAction(BrowserCanvas.commands[4], canvas);
        assertEquals(Run.page("a.html"), Run.next(canvas.browser, b).getRawUrl());

        PageLoader history = Run.open(Engine.objectKey(87));
        PageLoader again = follow(canvas, history, Run.page("a.html"));
        assertEquals(Run.page("a.html"), again.getRawUrl());
        assertEquals(Run.page("b.html"), follow(canvas, again, Run.page("b.html")).getRawUrl());
    }
}
