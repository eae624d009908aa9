/*
 * Opens a fresh copy of form.html from the local test server before each test and drives its
 * controls the way a user would: selecting items, typing into the text box, choosing on the list
 * page and sending. Each test then checks the value or mark an item holds, the query an item
 * builds, or the answer page to a submit. The canvas and the counter behind the address are static
 * and shared by all tests; page is set anew by each openForm.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormTest {
    static BrowserCanvas canvas;
    PageLoader page;
    static int opened;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Run.start();
        Run.server();
    }

    @Before
    public void openForm() throws Exception {
        PageLoader before = canvas.browser.currentPage;
        // Each test asks for the page under another address, so it gets a fresh copy.
        canvas.openLink("http://127.0.0.1:" + Run.webPort + "/form.html?" + ++opened);
        page = Run.next(canvas.browser, before);
    }

    FormItem item(String key, String value) {
        for (int i = 0; i < page.elements.length; i++) {
            FormItem item = page.elements[i];
            // A null value matches the first item with the key; radios share one key, so a value
            // is what picks one of them.
            if (item != null && item.key.equals(key) && (value == null || value.equals(item.value))) {
                return item;
            }
        }
        return null;
    }

    /** Types into the text box that editing the control opened, and confirms it. */
    static void type(FormItem item, String text) throws Exception {
        // Polls at most 100 times, 20 ms apart (about two seconds), until the current screen is a
        // PhoneTextBox whose widget is this item.
        for (int i = 0; i < 100 && !(canvas.display.getCurrent() instanceof PhoneTextBox
                && ((PhoneTextBox) canvas.display.getCurrent()).widget == item); i++) {
            Thread.sleep(20);
        }
        PhoneTextBox box = (PhoneTextBox) canvas.display.getCurrent();
        box.setString(text);
        // The ok command goes through commandAction, which puts the canvas back and writes the
        // typed text into the widget's value.
        canvas.commandAction(BrowserCanvas.commands[10], box);
        for (int i = 0; i < 100 && canvas.display.getCurrent() != canvas; i++) {
            Thread.sleep(20);
        }
    }

    /** On the list page, moves to the option (its link "fcb://item/option" or its box) and selects it. */
    void choose(PageLoader list, int option) {
        // A list page with no elements offers its options as links whose text ends in "/" and the
        // index; otherwise the element at that index is the option's box, found through the focus.
        FormItem box = list.elements == null ? null : list.elements[option];
        for (int i = 0; i < 20 && (box == null ? !String.valueOf(list.getTextAt(canvas.browser.anchorItem)).endsWith("/" + option)
                : Run.focused(canvas.browser) != box); i++) {
            Run.press(Canvas.DOWN);
        }
        Run.press(Canvas.FIRE);
    }

    @Test
    public void textAndPasswordAreEditedInTheTextBox() throws Exception {
        Run.select(item("name", null));
        type(item("name", null), "Ann");
        assertEquals("Ann", item("name", null).value);
        Run.select(item("pw", null));
        type(item("pw", null), "s3cret");
        assertEquals("s3cret", item("pw", null).value);
    }

    @Test
    public void checkboxTogglesAndRadiosAreOneAtATime() {
        Run.select(item("news", null));
        assertTrue(item("news", null).marked);
        Run.select(item("news", null));
        assertEquals(false, item("news", null).marked);
        Run.select(item("size", "l"));
        assertTrue(item("size", "l").marked);
        assertEquals(false, item("size", "s").marked);
    }

    @Test
    public void selectListTakesAChoice() throws Exception {
        Run.select(item("color", null));
        PageLoader list = Run.next(canvas.browser, page);
        assertEquals(Engine.objectKey(118), list.getRawUrl());
        // The single choice ends the list page on its own, so the test only waits for the form to
        // come back.
        choose(list, 1);
        Run.next(canvas.browser, list);
        assertEquals("color=blue", item("color", null).buildQuery());
    }

    @Test
    public void multipleSelectTakesSeveral() throws Exception {
        Run.select(item("tags", null));
        PageLoader list = Run.next(canvas.browser, page);
        choose(list, 0);
        choose(list, 2);
        // For a multiple choice the right softkey confirms; with ok on page 118, commandAction
        // copies the ticked options into the item and goes back.
        canvas.commandAction(list.rightCommand, canvas);
        Run.next(canvas.browser, list);
        assertEquals("tags=a&tags=c", item("tags", null).buildQuery());
    }

    @Test
    public void submitSendsTheFormAndShowsTheAnswer() throws Exception {
        Run.select(item("name", null));
        type(item("name", null), "Ann");
        Run.select(item("go", null));
        PageLoader answer = Run.next(canvas.browser, page);
        // The answer page holds what the server received, so each sent field is looked up in its
        // decoded bytes.
        String text = new String(answer.pageBytes, "UTF-8");
        // size=s and color=red come from choices the test never touches, so they are what the form
        // starts with.
        String[] sent = {"POST", "name=Ann", "pw=", "size=s", "color=red", "secret=42", "go=Send"};
        for (int i = 0; i < sent.length; i++) {
            assertTrue(sent[i], text.indexOf(sent[i]) >= 0);
        }
        // Nothing unticked is sent.
        assertEquals(-1, text.indexOf("news"));
    }
}
