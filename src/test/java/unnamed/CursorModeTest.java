package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class CursorModeTest {
    static BrowserCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Run.start();
    }

    private static void key(int code, int times) {
        for (int i = 0; i < times; i++) {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
        }
    }

    @Test
    public void selectUnderTheCursorOpensTheLink() throws Exception {
        PageLoader start = canvas.browser.currentPage;
        canvas.openLink("o:A");
        PageLoader home = Run.next(canvas.browser, start);
        int link = -1;
        for (int i = 0; home.elementOffsets[i] > 0; i++) {
            if (Engine.objectKey(97).equals(home.getTextAt(home.elementOffsets[i]))) {
                link = i;
            }
        }
        int line = home.elementLines[link];
        int top = canvas.browser.boundsY + home.cumulativeHeights[line] - home.lineHeights[line];
        int selected = canvas.browser.anchorItem;
        key(42, 1);
        // Up and left end at the top left corner, wherever the cursor was.
        key(-1, 40);
        key(-3, 40);
        key(-2, (top + 10) / 10);
        key(-4, 3);
        // Arrows move the cursor, not the selection, while cursor mode is on.
        assertEquals(selected, canvas.browser.anchorItem);
        key(42, 1);
        key(-2, 1);
        // The hotkey again gives the arrows back to the page.
        assertEquals(false, selected == canvas.browser.anchorItem);
        key(42, 1);
        // The press looks the link up in what the last paint drew.
        canvas.serviceRepaints();
        key(-5, 1);
        PageLoader page = Run.next(canvas.browser, home);
        assertEquals(Engine.objectKey(97), page.getRawUrl());
        key(42, 1);
    }

    @Test
    public void dragScrollsThePage() throws Exception {
        Run.server();
        Run.open(Run.page("long.html"));
        assertEquals(0, canvas.browser.scrollOffset);
        key(42, 1);
        key(-2, 12);
        // The move key starts a drag at the cursor; moving up drags the page up.
        key(35, 1);
        key(-1, 8);
        key(35, 1);
        key(42, 1);
        assertEquals(true, canvas.browser.scrollOffset < 0);
    }
}
