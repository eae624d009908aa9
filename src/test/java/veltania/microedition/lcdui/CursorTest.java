/*
 * Checks that Cursor turns key presses into pointer events while its hotkey mode is on. Recorder
 * logs each call that reaches KeyPressed and the three pointer callbacks in one string. The first
 * test also checks that Config reads the hotkey, 42, from config.txt and gives the default for a
 * missing key. Headless main with no arguments starts the emulated device that the cursor needs.
 */
package veltania.microedition.lcdui;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class CursorTest {

    static class Recorder extends Cursor {
        String events = "";
        protected void KeyPressed(int keyCode) { events += "k" + keyCode + " "; }
        protected void pointerPressed(int x, int y) { events += "p" + x + "," + y + " "; }
        protected void pointerReleased(int x, int y) { events += "r" + x + "," + y + " "; }
        protected void pointerDragged(int x, int y) { events += "d" + x + "," + y + " "; }
    }

    @BeforeClass
    public static void device() {
        org.microemu.app.Headless.main(new String[0]);
    }

    @Test
    public void hotkeyTurnsKeysIntoPointer() {
        Config config = new Config();
        config.loadTxt("/veltania/microedition/lcdui/config.txt");
        assertEquals(42, config.getIntVal("hotkey", 0));
        assertEquals(7, config.getIntVal("missing", 7));

        Recorder c = new Recorder();
        c.keyPressed(-2);
        c.keyPressed(42);
        c.keyPressed(-2);
        c.keyPressed(-4);
        c.keyPressed(-4);
        c.keyPressed(-5);
        c.keyReleased(-5);
        c.keyPressed(35);
        c.keyPressed(-2);
        c.keyPressed(42);
        c.keyPressed(-1);
        // Before 42 and after the second 42, keys reach KeyPressed (k-2, k-1). Between them, the
        // test expects only pointer events and no keys.
        assertEquals("k-2 p20,10 r20,10 p20,10 d20,20 k-1 ", c.events);
    }

    @Test
    public void aDragEndsWithARelease() {
        Recorder c = new Recorder();
        c.keyPressed(42);
        // Releasing the arrow ends the drag; the cursor goes back to where it began.
        c.keyPressed(35);
        c.keyPressed(-2);
        c.keyReleased(-2);
        // The move key pressed again ends the drag too.
        c.keyPressed(35);
        c.keyPressed(35);
        // The first drag begins at 0,0 and is released at 0,10. The second begins at 0,0 again and
        // ends with a release there, with no drag in between.
        assertEquals("p0,0 d0,10 r0,10 p0,0 r0,0 ", c.events);
    }
}
