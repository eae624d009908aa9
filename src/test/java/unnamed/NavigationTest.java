/*
 * Drives the shared browser canvas through key presses and commands and checks which page each way
 * of moving between pages ends on: a typed address, a key shortcut, a followed link with back and
 * forward, the history page, reload, and an address that fails. Every test uses the one canvas
 * that Run.start launches once. Run.server points the program at the local page server, so the
 * file: addresses from Run.page are read from src/test/resources/pages. History is never cleared
 * between tests, so each test waits for a page other than the one it captured before acting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class NavigationTest {
    static BrowserCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Run.start();
        Run.server();
    }

    @Test
    public void goToAnAddressTypedInTheTextBox() throws Exception {
        // Captured so Run.next waits for a page other than this one; without it, next could return
        // the old page at once.
        PageLoader before = canvas.browser.currentPage;
        canvas.openLink(Engine.objectKey(81));
        // The text box opens on another thread, so this polls up to 100 times at 20 ms (about 2
        // s); if it never appears, the cast below fails with a ClassCastException.
        for (int i = 0; i < 100 && !(canvas.display.getCurrent() instanceof PhoneTextBox); i++) {
            Thread.sleep(20);
        }
        PhoneTextBox box = (PhoneTextBox) canvas.display.getCurrent();
        box.setString(Run.page("a.html"));
        // commands[10] applied to the box is expected to load the typed address, and the page it
        // gives must show the words of a.html.
        canvas.commandAction(BrowserCanvas.commands[10], box);
        PageLoader page = Run.next(canvas.browser, before);
        assertEquals(Run.page("a.html"), page.getRawUrl());
        assertTrue(Run.text(page).indexOf("First page") >= 0);
    }

    @Test
    public void shortcutTwoOpensTheBookmarks() throws Exception {
        PageLoader a = Run.open(Run.page("a.html"));
        // Each key gets its own press and release, pound first and then 2, before the test waits
        // for the page that follows.
        for (int key : new int[] {Canvas.KEY_POUND, Canvas.KEY_NUM2}) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
        assertEquals(Engine.objectKey(97), Run.next(canvas.browser, a).getRawUrl());
    }

    @Test
    public void linkBackAndForward() throws Exception {
        PageLoader a = Run.open(Run.page("a.html"));
        // At most 9 presses of DOWN; if the b.html link is never reached, FIRE follows whichever
        // link has the focus and the "Second page" check fails.
        for (int i = 0; i < 9 && !Run.page("b.html").equals(a.getTextAt(canvas.browser.anchorItem)); i++) {
            Run.press(Canvas.DOWN);
        }
        Run.press(Canvas.FIRE);
        PageLoader b = Run.next(canvas.browser, a);
        assertTrue(Run.text(b).indexOf("Second page") >= 0);
        // commands[4] sent to the canvas must bring back a.html; opening objectKey(83) afterwards
        // must then return to b.html.
        canvas.commandAction(BrowserCanvas.commands[4], canvas);
        PageLoader back = Run.next(canvas.browser, b);
        assertEquals(Run.page("a.html"), back.getRawUrl());
        PageLoader forward = Run.open(Engine.objectKey(83));
        assertEquals(Run.page("b.html"), forward.getRawUrl());
    }

    @Test
    public void backGivesTheFocusBackToTheLinkFollowed() throws Exception {
        PageLoader c = Run.open(Run.page("c.html"));
        Run.press(Canvas.DOWN);
        assertEquals(Run.page("b.html"), c.getTextAt(canvas.browser.anchorItem));
        Run.press(Canvas.FIRE);
        PageLoader b = Run.next(canvas.browser, c);
        canvas.commandAction(BrowserCanvas.commands[4], canvas);
        // assertSame requires the very PageLoader of c.html to come back rather than a reloaded
        // copy, and the next line checks the focus stands again on the link that was followed.
        assertSame(c, Run.next(canvas.browser, b));
        assertEquals(Run.page("b.html"), c.getTextAt(canvas.browser.anchorItem));
    }

    @Test
    public void historyPageListsVisitedPagesAndOpensOne() throws Exception {
        Run.open(Run.page("a.html"));
        Run.open(Run.page("b.html"));
        PageLoader history = Run.open(Engine.objectKey(87));
        String links = Run.links(history);
        // The joined link list is the failure message, in the "target|target|" form that Run.links
        // builds.
        assertTrue(links, links.indexOf(Run.page("a.html")) >= 0 && links.indexOf(Run.page("b.html")) >= 0);
        for (int i = 0; i < 9 && !Run.page("a.html").equals(history.getTextAt(canvas.browser.anchorItem)); i++) {
            Run.press(Canvas.DOWN);
        }
        Run.press(Canvas.FIRE);
        assertEquals(Run.page("a.html"), Run.next(canvas.browser, history).getRawUrl());
    }

    @Test
    public void reloadLoadsThePageAgain() throws Exception {
        PageLoader a = Run.open(Run.page("a.html"));
        PageLoader again = Run.open(Engine.objectKey(84));
        // Reloading the same address must still produce a new PageLoader object.
        assertNotSame(a, again);
        assertEquals(Run.page("a.html"), again.getRawUrl());
    }

    @Test
    public void failingAddressShowsTheError() throws Exception {
        // Cleared so the poll waits for a message from this load and not an older one; it polls up
        // to 200 times at 25 ms (5 s).
        canvas.message = null;
        canvas.openLink(Run.page("missing.html"));
        for (int i = 0; i < 200 && canvas.message == null; i++) {
            Thread.sleep(25);
        }
        // String.valueOf keeps the failure text readable if no message came. The expected prefix
        // is built from Engine.format and getString, so it follows those strings and not literal
        // text.
        assertTrue(String.valueOf(canvas.message), canvas.message.startsWith(Engine.format(100, Engine.getString(37) + " > " + Engine.getString(9))));
    }
}
