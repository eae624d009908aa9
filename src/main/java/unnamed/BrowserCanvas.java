package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import veltania.microedition.lcdui.Cursor;

/**
 * The main canvas. It holds the page view (browser) and the popup view for menus and dialogs
 * (currentScreen), paints them, hands keys, pointer events and softkey commands to them, and
 * routes every navigation to the view that shows it. Its Timer runs the Tasks.
 */
public class BrowserCanvas extends Cursor implements Runnable, CommandListener {
    public static BrowserCanvas instance;
    /** Softkey commands; PageLoader puts them on its pages by index. */
    public static Command[] commands;
    public static byte renderMode;
    public static int maxInputLength;
    public static BrowserCanvas config;

    public Browser midlet;
    public Display display;
    public Timer timer = new Timer();
    public TimerTask timerTask;
    public Engine browser;
    public Engine currentScreen;
    public Engine focusedScreen;
    /** The view that menu and dialog pages open in. */
    public Engine popup;
    public Vector pageList = new Vector();
    public Hashtable values = new Hashtable();
    public Object session;
    public Object proxy;
    public int topMargin;
    public int titleHeight;
    public boolean needsOffset;
    public int originX;
    public boolean rightAligned;
    public boolean scrollbarHidden;
    public boolean active;
    public boolean animating;
    public boolean handlingKey;
    public byte eventType;
    public boolean forward;
    public boolean keepHistory;
    public boolean redirected;
    public FormItem addressField;
    public String pendingText;
    public String smsNumber;
    public String smsSubject;
    public String smsText;
    public Task pending;
    public boolean armed;
    public boolean hasPending;
    public boolean busy;
    public int pendingCount;
    public ExposedByteStream savedPage;
    String message;
    private boolean redraw;
    private Command left;
    private Command right;
    private int repeatCount;

    public BrowserCanvas(Browser midlet) {
        instance = this;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        if (commands == null) {
            commands = new Command[18];
            // Labels from the string table: menu, select, options, -, back, send, cancel, save,
            // -, select, ok, cancel, -, exit, -, -, -, none ("-": unused, the empty string 18).
            int[] ids = {13, 44, 11, 18, 0, 6, 3, 4, 18, 44, 1, 3, 18, 10, 18, 18, 18, 18};
            for (int i = 0; i < commands.length; i++) {
                commands[i] = new Command(Engine.getString(ids[i]), i == 4 || i == 6 || i == 11 || i == 13 ? Command.BACK : Command.SCREEN, i);
            }
        }
        resetFonts();
        browser = new Engine(this, getWidth(), getHeight() - topMargin - titleHeight, 0, topMargin, 2, 2);
        popup = new Engine(this, getWidth(), getHeight() - topMargin - titleHeight, 0, topMargin, 4, 4);
        setCommandListener(this);
    }

    /** Start-up: reads the bookmarks and the history, shows the canvas and opens the start page. */
    public void run() {
        // The resources that store "r" holds ship as "/r"; the first start puts them in the store.
        if (Engine.readRecordData(1, "r") == null) {
            try {
                InputStream in = Engine.openResource("/r");
                ExposedByteStream data = new ExposedByteStream();
                for (int b; (b = in.read()) >= 0; ) {
                    data.write(b);
                }
                Engine.saveRecords("r", data.toByteArray(), null);
            } catch (Exception e) {
            }
        }
        Vector bookmarks = PageLoader.loadEntries(true, "b1", 0);
        Engine.bookmarks = bookmarks != null ? bookmarks : new Vector();
        Vector history = PageLoader.loadEntries(true, "h1", 0);
        if (history != null) {
            browser.recentPages = history;
        }
        display.setCurrent(this);
        openLink(Engine.startPage);
    }

    private Engine target() {
        return currentScreen != null ? currentScreen : browser;
    }

    private static boolean inPopup(String url) {
        int id = Engine.objectIndex(url);
        return id == 66 || id == 67 || id == 68 || id == 70 || id == 76;
    }

    /** Opens a URL, usually an internal page; menus and dialogs open in the popup view. */
    public void openLink(String url) {
        openUrl(url, null, null);
    }

    public void openUrl(String url, String referrer, String query) {
        int id = Engine.objectIndex(url);
        // Menu rows that are actions, not pages: exit, go to an address, forward, reload, and the
        // connection test, which shows page 80 itself.
        if (id == 79) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
            return;
        }
        redraw = true;
        currentScreen = null;
        if (id == 81) {
            goTo(null);
        } else if (id == 83) {
            browser.goForward();
        } else if (id == 84) {
            browser.reload();
        } else if (id == 80 && Engine.serverMode != 1) {
            Engine.startThread(new Task(this, 9));
        } else if (id >= 98 && id <= 100) {
            // The bookmark menu's rows: move the bookmark chosen on the bookmarks page up or down,
            // or delete it.
            int index = browser.currentPage.findElementIndex(browser.anchorItem);
            Vector marks = Engine.bookmarks;
            if (index >= 0 && index < marks.size()) {
                Object entry = marks.elementAt(index);
                marks.removeElementAt(index);
                if (id != 100) {
                    marks.insertElementAt(entry, Math.max(0, Math.min(marks.size(), index + (id == 98 ? -1 : 1))));
                }
                Engine.saveBookmarks();
            }
            browser.loadUrl(Engine.objectKey(97), false, false, null, null, null);
        } else if (inPopup(url)) {
            currentScreen = popup;
            // The popup is laid out in the whole screen width; its page then sizes it.
            popup.setAvailableWidth(getWidth());
            popup.loadUrl(url, false, true, referrer, query, null);
        } else {
            browser.loadUrl(url, false, true, referrer, query, null);
        }
        repaint();
    }

    /** Asks for an address in a text box, starting with text, and opens what is confirmed. */
    public void goTo(String text) {
        PhoneTextBox box = new PhoneTextBox(Engine.getString(42), text == null ? "" : text, 256, TextField.URL, addressField);
        box.addCommand(commands[10]);
        box.addCommand(commands[11]);
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    public void commandAction(Command c, Displayable d) {
        if (d instanceof PhoneTextBox) {
            PhoneTextBox box = (PhoneTextBox) d;
            display.setCurrent(this);
            if (c == commands[10]) {
                String text = box.getString();
                if (box.widget != null) {
                    box.widget.value = text;
                    box.widget.text = null;
                }
                if (box.widget == addressField) {
                    addressField = null;
                    openUrl(text, null, null);
                } else if (box.widget != null && target().currentPage.rightCommand == null && !hasButton(box.widget)) {
                    // A form with no button and no softkey to send it, like the search field, is
                    // sent when the field is confirmed.
                    Engine view = target();
                    view.loadUrl(box.widget.url, false, true, view.currentPage.pageUrl,
                            Engine.buildQuery(view.currentPage.elements, box.widget), null);
                    return;
                }
            }
            refresh();
            return;
        }
        Engine view = target();
        PageLoader page = view.currentPage;
        int id = page == null ? -1 : Engine.objectIndex(page.getRawUrl());
        if (c == commands[4] || c == commands[6] || c == commands[11]) {
            if (currentScreen != null) {
                currentScreen = null;
                redraw = true;
                refresh();
            } else {
                browser.navigateBack(false);
            }
        } else if (c == commands[13]) {
            openLink(Engine.objectKey(79));
        } else if (c == commands[0]) {
            openLink(Engine.objectKey(66));
        } else if (c == commands[2]) {
            openLink(Engine.objectKey(68));
        } else if (c == commands[10] && id == 72) {
            openLink(Engine.objectKey(80));
        } else if (c == commands[10] && id == 118) {
            // The options ticked on the list page become the choice of the list item.
            FormItem item = view.cachedItem;
            if (item != null) {
                System.arraycopy(item.originalChecked, 0, item.checked, 0, item.checked.length);
                item.text = null;
            }
            view.cachedItem = null;
            view.navigateBack(false);
            view.dispatchItem(item, view.cachedPage);
        } else if (c == commands[5] && page != null && page.smsPage) {
            new SmsSender(this, smsNumber, smsText, true).start();
            view.navigateBack(false);
        } else if (c == commands[5] || c == commands[7] || c == commands[10]) {
            submit(view, page);
        } else if (c != commands[17]) {
            view.handleCommand(FIRE, 0);
        }
    }

    /** True when the field's form has a submit button. */
    private boolean hasButton(FormItem field) {
        FormItem[] items = target().currentPage.elements;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].itemId == field.itemId && items[i].kind == 117) {
                return true;
            }
        }
        return false;
    }

    /** Sends the form of the page, as its submit button would. */
    private void submit(Engine view, PageLoader page) {
        for (int i = 0; page != null && page.elements != null && i < page.elements.length; i++) {
            FormItem item = page.elements[i];
            if (item != null && item.url != null) {
                view.loadUrl(item.url, false, true, page.pageUrl, Engine.buildQuery(page.elements, item),
                        Engine.buildPayload(page.elements));
                return;
            }
        }
        view.navigateBack(false);
    }

    /** Puts the shown page's softkeys on the canvas; where the page sets none, back and the menu. */
    private void updateCommands() {
        PageLoader page = target().currentPage;
        Command l = page != null && page.leftCommand != null ? page.leftCommand : commands[4];
        Command r = page != null && page.rightCommand != null ? page.rightCommand : commands[0];
        if (l != left) {
            if (left != null) {
                removeCommand(left);
            }
            left = l;
            if (l != commands[17]) {
                addCommand(l);
            }
        }
        if (r != right) {
            if (right != null) {
                removeCommand(right);
            }
            right = r;
            if (r != commands[17]) {
                addCommand(r);
            }
        }
    }

    protected void Paint(Graphics g) {
        if (redraw) {
            // What lay over the page changed, so the page view cannot reuse its last drawing.
            redraw = false;
            browser.hasCachedLayout = false;
        }
        browser.paint(g);
        if (currentScreen != null) {
            // The page under it is drawn anew, and menu rows have no background of their own.
            Engine.drawPanel(g, currentScreen.boundsX - 2, currentScreen.boundsY - 2, currentScreen.availableWidth + 4, currentScreen.boundsHeight + 3);
            currentScreen.paint(g);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        if (message != null) {
            int h = g.getFont().getHeight() + 4;
            g.setColor(0xffffe0);
            g.fillRect(0, getHeight() - h, getWidth(), h);
            g.setColor(0);
            g.drawString(message, 2, getHeight() - h + 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    private int command(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR) {
            return keyCode;
        }
        return getGameAction(keyCode);
    }

    /** Every key may move the cursor of cursor mode, which the page's last drawing does not hold. */
    public void keyPressed(int keyCode) {
        redraw = true;
        super.keyPressed(keyCode);
    }

    public void keyRepeated(int keyCode) {
        redraw = true;
        super.keyRepeated(keyCode);
    }

    protected void KeyPressed(int keyCode) {
        message = null;
        repeatCount = 0;
        int cmd = command(keyCode);
        if (!active && cmd == KEY_POUND) {
            active = true;
            focusedScreen = target();
            repaint();
            return;
        }
        target().handleCommand(cmd, 0);
        updateCommands();
    }

    protected void KeyRepeated(int keyCode) {
        target().handleCommand(command(keyCode), ++repeatCount);
    }

    protected void KeyReleased(int keyCode) {
        repeatCount = 0;
    }

    protected void pointerPressed(int x, int y) {
        redraw |= message != null || currentScreen != null;
        message = null;
        target().pointerPressed(x, y);
    }

    protected void pointerDragged(int x, int y) {
        target().handlePointerDrag(x, y);
    }

    protected void pointerReleased(int x, int y) {
        target().selectLinkAt(x, y);
        updateCommands();
    }

    /** Shows a message over the bottom of the page until the next key. */
    public void showMessage(String text) {
        message = text;
        redraw = true;
        repaint();
    }

    public void showMessage(int kind, String text, String title) {
        showMessage(title + ": " + text);
    }

    public void stopLoad() {
        target().cancelRequest(false);
    }

    public void showError() {
        repaint();
    }

    public void showNoPage() {
        openLink(Engine.startPage);
    }

    public void hideProgress() {
        busy = false;
        repaint();
    }

    public void showPage(PageLoader page, boolean cached) {
        busy = page.state != 8;
        updateCommands();
        repaint();
    }

    public void beginLoading() {
    }

    public void finishLoading() {
        busy = false;
        updateCommands();
        repaint();
    }

    public void refresh() {
        updateCommands();
        repaint();
    }

    public void invalidateLayout() {
    }

    public void notifyChanged() {
        repaint();
    }

    public void updateHighlight(int x, int y, int w, int h) {
        repaint(x, y, w, h);
    }

    /** A press on the scrollbar track pages as the key would. */
    public void setLastKey(int cmd) {
        target().handleCommand(cmd, 0);
    }

    /** The track press turned into a thumb drag; the page step was a single one, so nothing repeats. */
    public void clearSelection() {
    }

    public void repair() {
        animating = false;
    }

    /** Frees memory: level 0 drops cached page images, higher levels cached pages too. */
    public void reduceMemory(int level) {
        purgeImages(null, true);
        if (level > 0) {
            releaseCaches();
        }
        System.gc();
    }

    public boolean freeCache(int n) {
        boolean freed = false;
        for (; n > 0 && !pageList.isEmpty(); n--) {
            pageList.removeElementAt(0);
            freed = true;
        }
        System.gc();
        return freed;
    }

    public void purgeImages(PageLoader keep, boolean all) {
        for (int i = 0; i < pageList.size(); i++) {
            PageLoader page = (PageLoader) pageList.elementAt(i);
            if (page != keep) {
                page.clearImageCacheSlots();
            }
        }
    }

    public void releaseCaches() {
        pageList.removeAllElements();
        System.gc();
    }

    /** Makes the plain and bold interface fonts in the size setting and measures them. */
    public void resetFonts() {
        Engine.labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Engine.fontSize);
        Engine.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Engine.fontSize);
        Engine.measureFont(false, "Hg");
        Engine.measureFont(true, "Hg");
    }

    public void relayout() {
        browser.setAvailableWidth(getWidth());
        popup.setAvailableWidth(getWidth());
    }

    /** Keeps a page from the server that is being left, to show it again without asking for it. */
    public void recordPage(PageLoader page) {
        if (page != null && !page.isLocalOnly() && !pageList.contains(page)) {
            pageList.addElement(page);
            if (pageList.size() > 4) {
                pageList.removeElementAt(0);
            }
        }
    }

    public PageLoader findOpenPage(String url, String alias) {
        for (int i = 0; i < pageList.size(); i++) {
            PageLoader page = (PageLoader) pageList.elementAt(i);
            if (url.equals(page.getRawUrl()) || alias.equals(page.getRawUrl())) {
                return page;
            }
        }
        return null;
    }

    /** Keeps a name and value that the server sent with a page. */
    public void storeValue(String name, String value) {
        values.put(name, value);
    }

    /** Writes a list of entries as records of store name, the format PageLoader.loadEntries reads. */
    public static boolean writeRecord(String name, Vector entries) {
        if (name == null || entries == null) {
            return false;
        }
        boolean saved = false;
        for (int attempt = 0; attempt < 2 && !saved; attempt++) {
            Vector records = new Vector(entries.size());
            try {
                for (int i = 0; i < entries.size(); i++) {
                    ExposedByteStream record = new ExposedByteStream();
                    DataOutputStream stream = new DataOutputStream(record);
                    if (name.equals("eurls")) {
                        stream.writeUTF((String) entries.elementAt(i));
                    } else {
                        Object[] entry = (Object[]) entries.elementAt(i);
                        stream.write(i);
                        stream.writeUTF((String) entry[0]);
                        stream.writeUTF(entry[1] != null ? (String) entry[1] : (String) entry[0]);
                        byte[] icon = (byte[]) entry[2];
                        stream.writeShort(icon == null ? 0 : icon.length);
                        if (icon != null) {
                            stream.write(icon);
                        }
                        if (entry[3] instanceof Byte) {
                            stream.writeByte(((Byte) entry[3]).byteValue());
                        } else {
                            stream.writeUTF(entry[3] == null ? "" : (String) entry[3]);
                        }
                    }
                    records.addElement(record.toByteArray());
                }
            } catch (IOException e) {
                continue;
            }
            if (!(saved = Engine.saveRecords(name, null, records)) && instance != null) {
                instance.reduceMemory(1);
            }
        }
        return saved;
    }

    /** Stops the canvas's timer thread at exit. */
    public static void release() {
        if (instance != null) {
            instance.timer.cancel();
        }
    }
}
