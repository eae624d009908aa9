/*
 * Checks the pages the program builds for itself: bookmarks, the images setting, the search field,
 * feeds, the traffic figures, menu widths and the connection test. Settings and bookmarks are also
 * checked after they are read back from storage. The helpers wrap the shared Run calls: field
 * finds a form control by key, focus walks the focus to a link, save submits a form and waits,
 * restart relaunches the MIDlet, popup waits on the menu view, and connectionTest runs the server
 * check. State such as Engine.bookmarks, loadImages and serverUrl is static and outlives each
 * test, so tests that change it set it back afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class PagesTest {
    static BrowserCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Run.start();
        Run.server();
    }

    /**
     * Linear search for the first non-null element with this key; it returns null when none
     * matches, so a caller that sets .value then fails with a NullPointerException rather than an
     * assertion.
     */
    static FormItem field(PageLoader page, String key) {
        for (int i = 0; i < page.elements.length; i++) {
            if (page.elements[i] != null && key.equals(page.elements[i].key)) {
                return page.elements[i];
            }
        }
        return null;
    }

    /** Moves the focus on the page to the link with this target. */
    static void focus(PageLoader page, String target) {
        // At most 40 presses of DOWN; the assertion after the loop reports a target that was never
        // reached.
        for (int i = 0; i < 40 && !target.equals(page.getTextAt(canvas.browser.anchorItem)); i++) {
            Run.press(Canvas.DOWN);
        }
        assertEquals(target, page.getTextAt(canvas.browser.anchorItem));
    }

    /**
     * Fires the form's right command and waits for the page that replaces the form, so whatever
     * the form stores is done before the caller checks it.
     */
    static void save(PageLoader form) throws Exception {
        canvas.commandAction(form.rightCommand, canvas);
        Run.next(canvas.browser, form);
    }

    /**
     * Each bookmark is an Object[]; the tests read index 0 as the address and index 1 as the
     * title.
     */
    static Object[] bookmark(int i) {
        return (Object[]) Engine.bookmarks.elementAt(i);
    }

    /** Restarts the MIDlet the way the host does: destroy, then start again. */
    static void restart() throws Exception {
        canvas.midlet.destroyApp(true);
        canvas.midlet.startApp();
        // Waits up to 5 s until BrowserCanvas.instance is a new canvas and its browser has loaded
        // a page. Run.canvas is then repointed too, because Run.open and Run.press act on
        // Run.canvas.
        for (int i = 0; i < 200 && (BrowserCanvas.instance == canvas || !Run.loaded(BrowserCanvas.instance.browser)); i++) {
            Thread.sleep(25);
        }
        canvas = Run.canvas = BrowserCanvas.instance;
    }

    @Test
    public void bookmarksAddOpenEditDeleteAndSurviveARestart() throws Exception {
        // Emptied so that indexes 0 and 1 below refer only to the bookmarks this test makes.
        Engine.bookmarks.removeAllElements();
        Run.open(Run.page("a.html"));
        // a.html is opened first; the form from objectKey(90) must then save its address and its
        // title "Page A" as bookmark 0.
        save(Run.open(Engine.objectKey(90)));
        assertEquals(Run.page("a.html"), bookmark(0)[0]);
        assertEquals("Page A", bookmark(0)[1]);

        PageLoader list = Run.open(Engine.objectKey(97));
        focus(list, Run.page("a.html"));
        Run.press(Canvas.FIRE);
        assertEquals(Run.page("a.html"), Run.next(canvas.browser, list).getRawUrl());

        list = Run.open(Engine.objectKey(97));
        focus(list, Run.page("a.html"));
        // With the focus on the a.html entry, saving this form must change bookmark 0 in place:
        // the count stays 1 while the title and address become the new values.
        PageLoader edit = Run.open(Engine.objectKey(102));
        field(edit, "t").value = "First";
        field(edit, "u").value = Run.page("b.html");
        save(edit);
        assertEquals(1, Engine.bookmarks.size());
        assertEquals("First", bookmark(0)[1]);
        assertEquals(Run.page("b.html"), bookmark(0)[0]);

        // Only the address is set here; the new entry lands at index 1, and the test expects its
        // title to be getString(107).
        edit = Run.open(Engine.objectKey(101));
        field(edit, "u").value = Run.page("a.html");
        save(edit);
        assertEquals(Engine.getString(107), bookmark(1)[1]);

        // Run.start keeps record stores in memory, so both bookmarks must be read back after
        // destroyApp and startApp.
        restart();
        assertEquals(2, Engine.bookmarks.size());
        assertEquals("First", bookmark(0)[1]);

        list = Run.open(Engine.objectKey(97));
        focus(list, Run.page("b.html"));
        // With the focus on the b.html entry, opening objectKey(100) must remove that entry,
        // leaving a.html alone at index 0.
        Run.open(Engine.objectKey(100));
        assertEquals(1, Engine.bookmarks.size());
        assertEquals(Run.page("a.html"), bookmark(0)[0]);
    }

    @Test
    public void imagesSettingTakesEffectAndIsSaved() throws Exception {
        // Set explicitly because an earlier test may have left images off.
        Engine.loadImages = true;
        // With images on the picture comes in its place; off, its box shows the alt text.
        assertEquals(-1, Run.text(Run.open(Run.page("img.html"))).indexOf("red square"));
        PageLoader settings = Run.open(Engine.objectKey(73));
        FormItem images = field(settings, "I");
        assertTrue(images.marked);
        images.marked = false;
        save(settings);
        assertEquals(false, Engine.loadImages);
        // The query changes the address but not the file read, since PageServer opens file: URLs
        // by their path alone; with images off, the alt text must appear.
        assertTrue(Run.text(Run.open(Run.page("img.html") + "?off")).indexOf("red square") >= 0);
        // loadImages is set to true and the settings are reloaded to prove the saved false is read
        // from storage. It is then set true and saved again so later tests see images on.
        Engine.loadImages = true;
        Engine.loadSettings();
        assertEquals(false, Engine.loadImages);
        Engine.loadImages = true;
        Engine.saveSettings();
    }

    @Test
    public void searchSendsTheQuery() throws Exception {
        // PageServer replaces a "search:" target with the -Dsearch address, which Run.server sets
        // to the /echo page. Echoing "q=blue+whales" therefore shows the query arrived, with the
        // space turned into '+' by URLEncoder in normalizeQuery.
        PageLoader home = Run.open("o:A");
        FormItem search = home.elements[1];
        assertEquals("search:///-1", search.url);
        Run.select(search);
        for (int i = 0; i < 100 && !(canvas.display.getCurrent() instanceof PhoneTextBox); i++) {
            Thread.sleep(20);
        }
        PhoneTextBox box = (PhoneTextBox) canvas.display.getCurrent();
        box.setString("blue whales");
        canvas.commandAction(BrowserCanvas.commands[10], box);
        String answer = Run.text(Run.next(canvas.browser, home));
        assertTrue(answer, answer.indexOf("q=blue+whales") >= 0);
    }

    @Test
    public void aFeedSubscribedFromItsPageListsItsItemsUnderFeeds() throws Exception {
        // news.html comes over http from Run.web. PageServer adds a feed:subscribe// link for any
        // feed the page names, and focus looks for exactly that link.
        String site = "http://127.0.0.1:" + Run.webPort + "/";
        PageLoader news = Run.open(site + "news.html");
        focus(news, "feed:subscribe//" + site + "news.xml");
        Run.press(Canvas.FIRE);
        Run.next(canvas.browser, news);
        PageLoader home = Run.open("o:A");
        // The home link at resources[0] must lead to the feed list, which must show both stories;
        // following the story link to a.html must open that page.
        focus(home, (String) Engine.resources[0]);
        Run.press(Canvas.FIRE);
        PageLoader feeds = Run.next(canvas.browser, home);
        String text = Run.text(feeds);
        assertTrue(text, text.indexOf("First story") >= 0 && text.indexOf("Second story") >= 0);
        focus(feeds, site + "a.html");
        Run.press(Canvas.FIRE);
        assertTrue(Run.text(Run.next(canvas.browser, feeds)).indexOf("First page") >= 0);
    }

    @Test
    public void aboutShowsTheTrafficAndResetClearsIt() throws Exception {
        // Any load counts traffic, so both counters must be positive before the about page is
        // compared with formatSize(totalBytes).
        Run.open(Run.page("b.html") + "?traffic");
        assertTrue(Engine.totalBytes > 0 && Engine.sessionBytes > 0);
        String about = Run.text(Run.open(Engine.objectKey(89)));
        assertTrue(about, about.indexOf(Engine.formatSize(Engine.totalBytes)) >= 0);
        // Opening objectKey(108) must set totalBytes to 0 and show getString(98).
        String reset = Run.text(Run.open(Engine.objectKey(108)));
        assertEquals(0, Engine.totalBytes);
        assertTrue(reset, reset.indexOf(Engine.getString(98)) >= 0);
    }

    /**
     * Waits up to 5 s for the popup view to show a loaded page whose address has object index id.
     * The extra 100 ms lets the event thread finish showing it.
     */
    static Engine popup(int id) throws Exception {
        for (int i = 0; i < 200 && (canvas.popup.currentPage == null || Engine.objectIndex(canvas.popup.currentPage.getRawUrl()) != id || !Run.loaded(canvas.popup)); i++) {
            Thread.sleep(25);
        }
        Thread.sleep(100);
        return canvas.popup;
    }

    @Test
    public void aMenuOpenedAfterAnotherIsAsWideAsItsWidestRow() throws Exception {
        Run.open(Engine.objectKey(97));
        // Menu 68 is opened first so the check below covers a second menu, 66, laid out after
        // another one. Its availableWidth must fit every row in labelFont.
        canvas.commandAction(BrowserCanvas.commands[2], canvas);
        popup(68);
        canvas.commandAction(BrowserCanvas.commands[0], canvas);
        Engine menu = popup(66);
        String[] rows = {Engine.getString(42), Engine.getString(49), Engine.getString(7), Engine.getString(37) + "...", Engine.getString(10)};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(rows[i], menu.availableWidth >= Engine.labelFont.stringWidth(rows[i]));
        }
        canvas.commandAction(BrowserCanvas.commands[4], canvas);
    }

    /** Runs the connection test from page 80 over these servers until its page shows the result string; gives the server chosen. */
    static String connectionTest(String[] servers, int result) throws Exception {
        // The page breaks its lines between words, so the string's first words are looked for.
        String shown = Engine.getString(result).substring(0, 6);
        // The real server list is kept and restored. Run.server then sets serverUrl back to the
        // page server for later tests, so chosen must be read before that call. The poll waits up
        // to 400 times at 25 ms (10 s).
        String[] saved = Engine.defaultServerUrls;
        Engine.defaultServerUrls = servers;
        Engine.serverUrl = "";
        canvas.openLink(Engine.objectKey(80));
        for (int i = 0; i < 400 && Run.text(canvas.browser.currentPage).indexOf(shown) < 0; i++) {
            Thread.sleep(25);
        }
        String chosen = Engine.serverUrl;
        Engine.defaultServerUrls = saved;
        Run.server();
        assertTrue(Run.text(canvas.browser.currentPage).indexOf(shown) >= 0);
        return chosen;
    }

    static String closedPort() throws Exception {
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there, so connecting to it fails.
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        free.close();
        return "127.0.0.1:" + free.getLocalPort();
    }

    @Test
    public void connectionTestChoosesAServerThatAnswers() throws Exception {
        String server = "http://127.0.0.1:" + Run.serverPort + "/";
        // Closed ports sit before and after the working server; the test expects the one that
        // answers to be chosen and serverMode to be 2.
        assertEquals(server, connectionTest(new String[] {"socket://" + closedPort(), server, "http://" + closedPort() + "/"}, 132));
        assertEquals(2, Engine.serverMode);
    }

    @Test
    public void connectionTestWithNoServerShowsTheFailure() throws Exception {
        // With only a closed port, the page must show string 134 and serverMode must be 3.
        connectionTest(new String[] {"http://" + closedPort() + "/"}, 134);
        assertEquals(3, Engine.serverMode);
    }
}
