package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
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
        // The first answer gives the program its session; pages join the history from then on.
        open(Run.page("long.html"));
    }

    static PageLoader open(String url) throws Exception {
        PageLoader before = canvas.browser.currentPage;
        canvas.openLink(url);
        return Run.next(canvas.browser, before);
    }

    static String text(PageLoader page) throws Exception {
        return new String(page.pageBytes, 0, page.pageBytes.length, "UTF-8");
    }

    static void press(int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
        canvas.keyReleased(canvas.getKeyCode(gameAction));
    }

    @Test
    public void goToAnAddressTypedInTheTextBox() throws Exception {
        PageLoader before = canvas.browser.currentPage;
        canvas.openLink(Engine.objectKey(81));
        for (int i = 0; i < 100 && !(canvas.display.getCurrent() instanceof PhoneTextBox); i++) {
            Thread.sleep(20);
        }
        PhoneTextBox box = (PhoneTextBox) canvas.display.getCurrent();
        box.setString(Run.page("a.html"));
        canvas.commandAction(BrowserCanvas.commands[10], box);
        PageLoader page = Run.next(canvas.browser, before);
        assertEquals(Run.page("a.html"), page.getRawUrl());
        assertTrue(text(page).indexOf("First page") >= 0);
    }

    @Test
    public void linkBackAndForward() throws Exception {
        PageLoader a = open(Run.page("a.html"));
        for (int i = 0; i < 9 && !Run.page("b.html").equals(a.getTextAt(canvas.browser.anchorItem)); i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        PageLoader b = Run.next(canvas.browser, a);
        assertTrue(text(b).indexOf("Second page") >= 0);
        canvas.commandAction(BrowserCanvas.commands[4], canvas);
        PageLoader back = Run.next(canvas.browser, b);
        assertEquals(Run.page("a.html"), back.getRawUrl());
        PageLoader forward = open(Engine.objectKey(83));
        assertEquals(Run.page("b.html"), forward.getRawUrl());
    }

    @Test
    public void historyPageListsVisitedPagesAndOpensOne() throws Exception {
        open(Run.page("a.html"));
        open(Run.page("b.html"));
        PageLoader history = open(Engine.objectKey(87));
        String links = Run.links(history);
        assertTrue(links, links.indexOf(Run.page("a.html")) >= 0 && links.indexOf(Run.page("b.html")) >= 0);
        for (int i = 0; i < 9 && !Run.page("a.html").equals(history.getTextAt(canvas.browser.anchorItem)); i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        assertEquals(Run.page("a.html"), Run.next(canvas.browser, history).getRawUrl());
    }

    @Test
    public void reloadLoadsThePageAgain() throws Exception {
        PageLoader a = open(Run.page("a.html"));
        PageLoader again = open(Engine.objectKey(84));
        assertNotSame(a, again);
        assertEquals(Run.page("a.html"), again.getRawUrl());
    }

    @Test
    public void failingAddressShowsTheError() throws Exception {
        canvas.message = null;
        canvas.openLink(Run.page("missing.html"));
        for (int i = 0; i < 200 && canvas.message == null; i++) {
            Thread.sleep(25);
        }
        assertTrue(String.valueOf(canvas.message), canvas.message.startsWith(Engine.format(100, Engine.getString(37) + " > " + Engine.getString(9))));
    }
}
