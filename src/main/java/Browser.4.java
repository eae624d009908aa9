/*
 * Turns key codes and pointer events into scrolling, selection changes and actions on the selected
 * block of the current Document, and also holds a block digest routine that works on 32-bit words.
 * handleKey is the main dispatch, and most of its actions go through the BrowserCanvas in holder.
 * handlePress and handleDrag find screen points in the active areas of hitRegions through
 * findLinkAt, and handleRelease calls handleKey with FIRE after a tap on the area that is
 * already selected. The digest methods fill charCodes with big-endian words and compress every 16
 * words, then write eight ints. Some of those ints are the geometry fields viewHeight,
 * availableWidth, contentHeight, contentWidth and lastPointerY, so the same fields serve both
 * roles.
 */
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Browser
{
    public static String homeTitle;
    public static Hashtable cache;
    public static Browser activeInstance;
    public static Vector queue;
    public static boolean animated;
    public static String[] labelArray;
    public static byte[] key;
    public static long clock;
    public static long clockBase;
    public static String[] names;
    public static char[] charTable;
    public static int counter;
    public static String clientVariant;
    public Vector history;
    public static DataOutputStream output;
    public static Browser outCipher;
    /**
     * Document kept when a block of kind 115 or 85 is activated; the base-URL branch of FIRE
     * reads it back as the document whose links are applied.
     */
    public Document layout;
    public static byte[] scratch;
    public Connection2 headEntry;
    public static String homeUrl;
    public byte[] data;
    public Browser next;
    public static Browser instance;
    public static Browser inCipher;
    public static Browser hasher;
    public static int forwardDirection;
    public static int scrollbarWidth;
    public static boolean noRepaint;
    public static Browser standby;
    public static String prefix;
    public static String defaultUrl;
    public static Graphics screenGraphics;
    public static boolean messagingEnabled;
    public static boolean dirtyFlag;
    /**
     * Cleared just before holder.refresh after a FIRE toggle of a check element.
     */
    public boolean needsRepaint;
    /**
     * Active areas as int arrays read by findLinkAt: [0] x, [1] y, [2] width, [3] height, [4]
     * the block index that is passed to doc.charAt and setSelection.
     */
    public Vector hitRegions;
    /**
     * First of the eight words written by readBlockAt.
     */
    public int hashA;
    /**
     * handleKey turns the repeat count into a scroll flag only when the count is larger than this
     * value, so up to this many repeats still move the selection.
     */
    public static int repeatThreshold;
    public static char[] glyphs;
    /**
     * Second of the eight words written by readBlockAt.
     */
    public int hashB;
    public static Graphics offscreenGraphics;
    public Document doc;
    public static boolean enabled;
    public static boolean ready;
    public static boolean debugMode;
    public static boolean recoverOnError;
    public static boolean forwardOnSelect;
    public static boolean loaded;
    public static boolean hasScrollbar;
    public static boolean fullScreen;
    public static boolean bold;
    public static boolean secureMode;
    public static boolean isConnected;
    public static boolean showImages;
    public static boolean wrapText;
    public static String charBuffer;
    public static boolean animateScroll;
    public static int frameCount;
    public static final String[] strings;
    public static String[] messages;
    /**
     * Only its length is used here, as the step size of the bulk loop in hashUpdate.
     */
    public byte[] blockBuffer;
    public int glyphWidth;
    public static Font frameFont;
    public static RuntimeException pendingError;
    /**
     * Word block of the digest: addWord fills it from index 0, and readBlockAt puts the message
     * bit count at index 15.
     */
    public int[] charCodes;
    public static final int[] commandIds;
    private static int[] colorPalette;
    /**
     * Vertical view offset; the code uses its absolute value as the distance from the top, where 0
     * means the top of the page.
     */
    public int scrollOffset;
    /**
     * Holds the y of the last press or drag point for drag deltas, and is also the third word
     * written by readBlockAt.
     */
    public int lastPointerY;
    /**
     * Length of the scrollbar thumb in pixels, used by the hit test in handlePress and in the drag
     * ratio in handleDrag.
     */
    public int barHeight;
    /**
     * Eighth and last word written by readBlockAt.
     */
    public int hashH;
    /**
     * Step that UP and DOWN pass to scroll once the repeat count has turned them into scrolling.
     */
    public int scrollStep;
    /**
     * Offset of the scrollbar thumb below holder.pageTop.
     */
    public int barOffset;
    /**
     * Holds the pointer y while a press on the scrollbar track is held, and -1 after release. The
     * digest code also uses it as the running byte count.
     */
    public int byteCount;
    /**
     * Number of words held in charCodes; at 16 the block is compressed.
     */
    public int bufferLength;
    /**
     * The digest loops call hashUpdateByte until this is zero again, so a non-zero value means a
     * word is only partly filled.
     */
    public int byteIndex;
    public int contentWidth;
    public int contentHeight;
    public int availableWidth;
    /**
     * Visible height; doc.height minus this value is the largest scroll distance.
     */
    public int viewHeight;
    /**
     * Index of the selected block; -2 means no selection, as set by a tap outside every area.
     */
    public int blockIndex;
    /**
     * Scroll step for LEFT and RIGHT and for taps on the scrollbar track above or below the thumb.
     */
    public int pageStep;
    public WorkerThread workerThread;
    public BrowserCanvas holder;
    /**
     * Set by handlePress when the press lands on the thumb; it makes handleDrag scroll by the
     * thumb ratio and makes handleRelease skip activation.
     */
    public boolean scrollbarDrag;
    /**
     * Element whose activeStates mirror check toggles; set by a 115 block, cleared in the base-URL
     * branch.
     */
    public Connection2 activeElement;
    /**
     * Time of the last refresh during a drag, used to limit refreshes to one per 100 ms on the
     * scrollbar and one per 25 ms on content.
     */
    public long lastRepaint;
    public boolean scrollbarVisible;
    public int originX;
    public static boolean[] optionFlags;

    /**
     * Dispatches one key code. While holder.pending is set, '#', '*' and the digits 0 to 8 work as
     * shortcuts. Otherwise UP and DOWN scroll or move the selection, FIRE activates the selected
     * block by its kind, and LEFT and RIGHT scroll by pageStep. Any Throwable is caught at the end.
     */
    public final void handleKey(int keyCode, int repeats)
    {
        // Records whether this was a repeat before repeats is reused as a flag.
        final int repeated = (repeats > 0) ? 1 : 0;
        // Turns repeats into 0 or 1: it is 1 only when the count exceeds repeatThreshold and the
        // document allows scrolling. For example, with repeatThreshold 2 a count of 3 gives 1 and a
        // count of 2 gives 0.
        repeats = ((repeats > Browser.repeatThreshold && !this.doc.noScroll) ? 1 : 0);
        try
        {
            if (holder.pending)
            {
                // Only UP, DOWN, LEFT and RIGHT on the same browser keep the pending state; any
                // other key ends it and stops a running worker.
                if (this != holder.lastBrowser || (keyCode != Canvas.UP && keyCode != Canvas.DOWN && keyCode != Canvas.LEFT && keyCode != Canvas.RIGHT))
                {
                    holder.pending = false;
                    if (holder.hasWorker)
                    {
                        holder.stopWorker();
                    }
                }
                boolean unhandled = false;
                holder.keyHandled = true;
                holder.lastKey = (byte)keyCode;
                switch (keyCode)
                {
                case Canvas.KEY_POUND:
                    holder.browser.goForward();
                    break;
                case Canvas.KEY_STAR:
                    break;
                case Canvas.KEY_NUM0:
                    holder.openLink(Browser.optionKey(84));
                    break;
                case Canvas.KEY_NUM1:
                    holder.navigate(null);
                    break;
                case Canvas.KEY_NUM2:
                    holder.openLink(Browser.optionKey(97));
                    break;
                case Canvas.KEY_NUM3:
                {
                    // jump between the page's sections, its end and its top
                    final Browser current = holder.browser;
                    final int offset = Math.abs(current.scrollOffset);
                    if (current.doc != null && current.doc.sectionOffsets != null)
                    {
                        final int count = current.doc.sectionCount;
                        // The checks run in order. For example, with height 1000, viewHeight 200
                        // and sections starting at 100, 400 and 700: an offset of 800 is the end,
                        // so the view goes to the top; 750 is past the last section start, so it
                        // goes to the bottom; 300 calls jumpTo(3).
                        if (offset == current.doc.height - current.viewHeight)
                        {
                            current.jumpToTop();
                            break;
                        }
                        if (count > 0 && offset >= current.doc.sectionOffsets[count - 1])
                        {
                            current.jumpToBottom();
                            break;
                        }
                        if (count > 0 && offset >= 0)
                        {
                            current.jumpTo(count);
                            break;
                        }
                        if (count <= 0 && offset >= 0)
                        {
                            current.jumpToBottom();
                        }
                    }
                    break;
                }
                case Canvas.KEY_NUM4:
                    holder.openLink(Browser.defaultUrl);
                    break;
                case Canvas.KEY_NUM5:
                    holder.openLink(Browser.optionKey(87));
                    break;
                case Canvas.KEY_NUM6:
                    // Keys 6 and 7 only open their page when the page shown is not empty.
                    if (this.doc != null && !holder.browser.doc.isEmpty())
                    {
                        holder.openLink(Browser.optionKey(77));
                    }
                    break;
                case Canvas.KEY_NUM7:
                    if (this.doc != null && !holder.browser.doc.isEmpty())
                    {
                        holder.openLink(Browser.optionKey(90));
                    }
                    break;
                case Canvas.KEY_NUM8:
                    holder.openLink(Browser.optionKey(73));
                    break;
                default:
                    unhandled = true;
                    break;
                }
                // keyHandled reports whether a shortcut matched. A match stops the worker,
                // repaints, schedules BlinkTask 22 after 50 ms and returns; an unmatched code
                // falls through to normal handling.
                holder.keyHandled = !unhandled;
                if (!unhandled)
                {
                    if (holder.hasWorker)
                    {
                        holder.stopWorker();
                    }
                    holder.repaint();
                    holder.timer.schedule(new BlinkTask(holder, 22), 50);
                    return;
                }
            }
            // On a block whose kind is 'x' or 'p', the digit keys are treated as FIRE, so they
            // open the block like activation.
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && (this.doc.charAt(this.blockIndex) == 'x' || this.doc.charAt(this.blockIndex) == 'p'))
            {
                keyCode = Canvas.FIRE;
            }
            switch (keyCode)
            {
            case Canvas.UP:
                // At the top of the page there is nothing to scroll up to, so the key moves the
                // selection instead.
                if (this.scrollOffset == 0)
                {
                    repeats = 0;
                }
                if (repeats != 0)
                {
                    this.scroll(0, this.scrollStep, true);
                    return;
                }
                this.moveSelection(0, this.glyphWidth);
                return;
            case Canvas.DOWN:
                // Once the bottom of the document is visible, the key moves the selection instead
                // of scrolling.
                if (this.doc != null && this.doc.height <= Math.abs(this.scrollOffset) + this.viewHeight)
                {
                    repeats = 0;
                }
                if (repeats != 0)
                {
                    this.scroll(Browser.forwardDirection, this.scrollStep, true);
                    return;
                }
                this.moveSelection(Browser.forwardDirection, this.glyphWidth);
                return;
            // Activates the selected block. The kind read from doc.charAt picks the branch: 76
            // and 90 use the target in the block's attribute (the final else), 87 and 80 load
            // page 104, and the other kinds are handled in the nested checks.
            case Canvas.FIRE:
                if (this.doc != null)
                {
                    // Nothing happens unless the selected block is visible in the view.
                    if (!this.selectionVisible(this.blockIndex, 1))
                    {
                        return;
                    }
                    final int kind = this.doc.charAt(this.blockIndex);
                    if (this.blockIndex < 0)
                    {
                        return;
                    }
                    if (kind != 76 && kind != 90)
                    {
                        if (kind != 87 && kind != 80)
                        {
                            // Kind 94 stores its attribute as holder.linkTarget and posts
                            // BlinkTask 7; a block without an attribute is ignored.
                            if (kind == 94)
                            {
                                final String attr;
                                if ((attr = this.doc.getAttr(this.blockIndex)) != null)
                                {
                                    holder.linkTarget = attr;
                                    post(new BlinkTask(holder, 7));
                                }
                                return;
                            }
                            // Kind 109 needs an attribute, and it only loads page 105 while
                            // messagingEnabled is set; otherwise status string 92 is shown.
                            if (kind == 109)
                            {
                                final String attr = this.doc.getAttr(this.blockIndex);
                                if (attr == null)
                                {
                                    return;
                                }
                                if (Browser.messagingEnabled)
                                {
                                    // the attribute holds number, subject and text separated by zero
                                    // chars
                                    holder.smsNumber = attr.substring(0, attr.indexOf(0));
                                    final String rest;
                                    // Example: for an attribute A, zero char, B, zero char, C,
                                    // smsNumber is A, rest becomes B, zero char, C, smsSubject is
                                    // B and smsText is C.
                                    holder.smsSubject = (rest = attr.substring(holder.smsNumber.length() + 1)).substring(0, rest.indexOf(0));
                                    holder.smsText = rest.substring(holder.smsSubject.length() + 1);
                                    this.load(Browser.optionKey(105), false, false, null, null, null);
                                    return;
                                }
                                holder.showStatus(Browser.getString(92));
                                return;
                            }
                            else if (kind == 117 || kind == 105)
                            {
                                // Kinds 117 and 105 load the element's target, or the page address
                                // when the element has none or is null. The load passes the page
                                // address, the string buildQuery builds from doc.links and the
                                // bytes buildPayload builds from them.
                                final Connection2 element = this.findElement(this.blockIndex);
                                String target = null;
                                if (element != null)
                                {
                                    target = element.target;
                                }
                                final String query = this.buildQuery(this.doc.links, element);
                                final byte[] uploads = this.buildPayload(this.doc.links);
                                this.load(target != null ? target : this.doc.pageUrl, false, true, this.doc.pageUrl, query, uploads);
                                return;
                            }
                            else if (kind == 120 || kind == 112)
                            {
                                final Connection2 element = this.findElement(this.blockIndex);
                                if (element == null || element.hidden)
                                {
                                    return;
                                }
                                // Full screen mode is left before another screen is shown.
                                if (Browser.fullScreen)
                                {
                                    holder.setFullScreenMode(false);
                                }
                                String href;
                                if ((href = element.href) == null)
                                {
                                    href = "";
                                }
                                if (element.target != null && element.target.equals("goto:///"))
                                {
                                    holder.forward = (Browser.forwardOnSelect && keyCode == Canvas.FIRE);
                                    holder.addressField = element;
                                    holder.navigate(href.equals("") ? "www." : href);
                                    return;
                                }
                                InputBox editor = null;
                                // Box size starts at 5524 chars. A positive BrowserCanvas.maxChars
                                // replaces it; otherwise an href longer than 5524 sets the size to
                                // the href length.
                                int maxSize = 5524;
                                if (BrowserCanvas.maxChars > 0)
                                {
                                    maxSize = BrowserCanvas.maxChars;
                                }
                                else if (href.length() > 5524)
                                {
                                    maxSize = href.length();
                                }
                                // shrink the box until the device manages to create it
                                while (maxSize > 255)
                                {
                                    // The initial text is cut to the box size, because the box is
                                    // created with maxSize as its limit.
                                    if (href.length() > maxSize)
                                    {
                                        href = href.substring(0, maxSize);
                                    }
                                    try
                                    {
                                        editor = new InputBox(element.getName(), href, maxSize, element.limit, element);
                                    }
                                    catch (Throwable t)
                                    {
                                        // Each failure removes a tenth: 5524, then 4972, then
                                        // 4475. Once the size reaches 255 or less the loop ends
                                        // and no box is shown.
                                        maxSize -= maxSize / 10;
                                        continue;
                                    }
                                    // The title shows the size the created box reports through
                                    // getMaxSize, which may be smaller than maxSize.
                                    editor.setTitle(element.getName() + " (" + editor.getMaxSize() + ")");
                                    editor.addCommand(BrowserCanvas.commands[10]);
                                    editor.addCommand(BrowserCanvas.commands[11]);
                                    post(editor);
                                    // holder.forward is true only when the box was opened by
                                    // FIRE, not by a digit key, and forwardOnSelect is set.
                                    holder.forward = (Browser.forwardOnSelect && keyCode == Canvas.FIRE);
                                    editor.setCommandListener(holder);
                                    holder.display.setCurrent(editor);
                                    return;
                                }
                                return;
                            }
                            else if (kind == 115)
                            {
                                // Kind 115 sets the document width to six per element line, so 4
                                // lines give 24. It keeps the document in layout and the element
                                // in activeElement before opening page 118.
                                final Connection2 element = this.findElement(this.blockIndex);
                                if (element == null)
                                {
                                    return;
                                }
                                this.doc.setWidth(element.lines * 6);
                                this.layout = this.doc;
                                this.activeElement = element;
                                holder.openLink(Browser.optionKey(118));
                                return;
                            }
                            else if (kind == 37)
                            {
                                holder.openLink(Browser.optionKey(114));
                            }
                            else
                            {
                                // Kinds 99 and 114 change the checked state of their element and
                                // then call applyElement with it and the document.
                                if (kind == 99 || kind == 114)
                                {
                                    final Connection2 element = this.findElement(this.blockIndex);
                                    if (element != null)
                                    {
                                        if (element.tag == 99)
                                        {
                                            // Tag 99 flips on every activation; the new state is
                                            // copied into activeElement.activeStates at the
                                            // element's index when an element is active.
                                            element.checked = !element.checked;
                                            if (this.activeElement != null)
                                            {
                                                this.activeElement.activeStates[element.index] = element.checked;
                                            }
                                            this.needsRepaint = false;
                                            holder.refresh();
                                        }
                                        else if (element.tag == 114 && !element.checked)
                                        {
                                            // Tag 114 only reacts while unchecked. It checks this
                                            // element and unchecks every other tag 114 element in
                                            // doc.links with the same name, so one element per
                                            // name stays checked.
                                            element.checked = true;
                                            if (this.doc != null && this.doc.links != null)
                                            {
                                                final int length = this.doc.links.length;
                                                for (int i = 0; i < length; ++i)
                                                {
                                                    final Connection2 element2;
                                                    if ((element2 = this.doc.links[i]) instanceof Connection2 && element2 != element && element2.tag == 114 && element2.name.equals(element.name))
                                                    {
                                                        element2.checked = false;
                                                    }
                                                }
                                            }
                                            this.needsRepaint = false;
                                            holder.refresh();
                                        }
                                        this.applyElement(element, this.doc);
                                    }
                                    return;
                                }
                                // Kind 85 keeps the document in layout, builds an Opener for the
                                // element and opens page 117.
                                if (kind == 85)
                                {
                                    final Connection2 element;
                                    if ((element = this.findElement(this.blockIndex)) != null)
                                    {
                                        this.layout = this.doc;
                                        holder.opener = new Opener(holder, element);
                                        holder.openLink(Browser.optionKey(117));
                                    }
                                    return;
                                }
                            }
                            return;
                        }
                        // Kinds 87 and 80 store the attribute as holder.linkTarget and load page
                        // 104.
                        final String attr;
                        if ((attr = this.doc.getAttr(this.blockIndex)) != null)
                        {
                            holder.linkTarget = attr;
                            this.load(Browser.optionKey(104), false, false, null, null, null);
                        }
                        return;
                    }
                    else
                    {
                        String attr = this.doc.getAttr(this.blockIndex);
                        if (kind == 90 && attr != null)
                        {
                            // Kind 90 keeps only the text after the first zero char; for n, zero
                            // char, u that leaves u.
                            attr = attr.substring(attr.indexOf(0) + 1);
                        }
                        String query = null;
                        if (attr != null)
                        {
                            // A target that starts with javascript: also carries buildQuery built
                            // without an element, which is later handed to openPage.
                            if (stripNumberPrefix(attr).startsWith("javascript:"))
                            {
                                query = this.buildQuery(this.doc.links, null);
                            }
                            // holder.forward is set only for FIRE with forwardOnSelect and a link
                            // that classifyLink puts in class 81.
                            holder.forward = (Browser.forwardOnSelect && keyCode == Canvas.FIRE && classifyLink(attr) == 81);
                            // A target starting with # stays on the page: the item state is
                            // stored, the view jumps to the named anchor and repaints, and then
                            // the target is saved to history.
                            if (attr.startsWith("#"))
                            {
                                this.storeItemState();
                                this.jumpTo(this.doc.findAnchor(attr.substring(1)));
                                holder.serviceRepaints();
                                this.saveToHistory(attr);
                                return;
                            }
                            // Class 80 resets everything through resetAll and posts BlinkTask 9
                            // instead of opening a page.
                            if (classifyLink(attr) == 80)
                            {
                                resetAll();
                                post(new BlinkTask(holder, 9));
                                return;
                            }
                            if (attr.startsWith("0/togglefold:"))
                            {
                                final int comma;
                                if ((comma = attr.indexOf(44)) >= 1)
                                {
                                    final int foldIndex = Integer.parseInt(attr.substring(13, comma));
                                    final int unfoldIndex;
                                    int target;
                                    if ((unfoldIndex = Integer.parseInt(attr.substring(comma + 1))) > foldIndex)
                                    {
                                        this.doc.setFolded(this.doc.lineIds[unfoldIndex], false);
                                        target = this.findLinkIndex(0);
                                        this.doc.setFolded(this.doc.lineIds[foldIndex], true);
                                        if (target >= 0)
                                        {
                                            this.setSelection(target);
                                            target = this.findLinkIndex(Browser.forwardDirection);
                                        }
                                    }
                                    else
                                    {
                                        this.doc.setFolded(this.doc.lineIds[unfoldIndex], false);
                                        this.doc.setFolded(this.doc.lineIds[foldIndex], true);
                                        target = this.findLinkIndex(Browser.forwardDirection);
                                    }
                                    this.setSelection(target);
                                    if (target >= 0 && this.selectionVisible(target, 1))
                                    {
                                        this.ensureVisible();
                                        this.refreshView(false);
                                    }
                                }
                                else
                                {
                                    final int sectionIndex = Integer.parseInt(attr.substring(13));
                                    final int line = this.doc.lineIds[sectionIndex];
                                    this.doc.setFolded(line, !this.doc.isFolded(line));
                                }
                                return;
                            }
                            // While the page base URL starts with the key of page 118, a target
                            // without that prefix is applied to the kept layout instead of being
                            // opened.
                            if (attr != null && this.doc.getBaseUrl() != null && this.doc.getBaseUrl().startsWith(Browser.optionKey(118)) && !attr.startsWith(Browser.optionKey(118)))
                            {
                                Connection2 listElement = null;
                                final Document document = this.layout;
                                if (attr.startsWith("fcb://"))
                                {
                                    final int start = attr.indexOf("//") + 2;
                                    final int slash = attr.lastIndexOf(47);
                                    final int itemIndex = Integer.parseInt(attr.substring(start, slash));
                                    final int optionIndex = Integer.parseInt(attr.substring(slash + 1));
                                    (listElement = document.links[itemIndex]).expand();
                                    listElement.states[optionIndex] = true;
                                    listElement.activeStates = listElement.states;
                                    listElement.value = null;
                                }
                                // Any other target in this branch gives applyElement a null
                                // element; the active element is cleared and the edit finished
                                // first.
                                this.activeElement = null;
                                this.finishEdit(false);
                                this.applyElement(listElement, document);
                                return;
                            }
                            // Any running load is cancelled before holder opens the target
                            // relative to the page address.
                            this.cancelLoad(false);
                            holder.openPage(attr, this.doc.pageUrl, query);
                            return;
                        }
                        return;
                    }
                }
                return;
            case Canvas.LEFT:
                // When animateScroll is set and the key is not a repeat, the view moves by a page;
                // otherwise it scrolls by pageStep.
                if (repeated == 0 && Browser.animateScroll)
                {
                    this.pageScroll(0, this.pageStep);
                    return;
                }
                this.scroll(0, this.pageStep, true);
                return;
            case Canvas.RIGHT:
                if (repeated == 0 && Browser.animateScroll)
                {
                    this.pageScroll(Browser.forwardDirection, this.pageStep);
                    return;
                }
                this.scroll(Browser.forwardDirection, this.pageStep, true);
                return;
            default:
                return;
            }
        }
        catch (Throwable t2)
        {
            // Out-of-memory only shows failure 2. Other errors show string 63 and clean up, and
            // the program exits unless recoverOnError is set.
            if (t2 instanceof OutOfMemoryError)
            {
                holder.showFailure(2);
                return;
            }
            holder.showStatus(Browser.getString(63));
            holder.cleanup();
            if (!Browser.recoverOnError)
            {
                holder.exit();
            }
        }
    }

    /**
     * Handles a pointer press. The last scrollbarWidth pixels of the view are the scrollbar when
     * it is visible: with originX 0, width 240 and scrollbar 6, any x above 234 is on the
     * scrollbar. Other points select the area under them.
     */
    public final void handlePress(final int x, final int y)
    {
        this.scrollbarDrag = false;
        this.lastPointerY = y;
        final int area = this.findLinkAt(x, y);
        if (x > this.originX + this.availableWidth - (this.scrollbarVisible ? Browser.scrollbarWidth : 0))
        {
            // A press strictly between the thumb's top and bottom edges starts a thumb drag.
            if (y > holder.pageTop + this.barOffset && y < holder.pageTop + this.barOffset + this.barHeight)
            {
                this.scrollbarDrag = true;
            }
            else if (y < holder.pageTop + this.barOffset)
            {
                // A press on the track above the thumb keeps its y in byteCount, sets scroll
                // direction LEFT and scrolls up one step; a press below uses RIGHT and
                // forwardDirection.
                this.byteCount = y;
                holder.setScrollDirection(Canvas.LEFT);
                this.scroll(0, this.pageStep, true);
            }
            else if (y > holder.pageTop + this.barOffset + this.barHeight)
            {
                this.byteCount = y;
                holder.setScrollDirection(Canvas.RIGHT);
                this.scroll(Browser.forwardDirection, this.pageStep, true);
            }
        }
        else
        {
            // A press on content selects the block of the area hit, or clears the selection with
            // -2 when no area is hit.
            if (area != -1)
            {
                this.setSelection(((int[])this.hitRegions.elementAt(area))[4]);
            }
            else
            {
                this.setSelection(-2);
            }
            if (!Browser.noRepaint)
            {
                holder.repaint();
            }
        }
    }

    /**
     * Handles pointer movement. A thumb drag scrolls by the scaled distance; a drag with no
     * selection on a page that is not loaded scrolls the content; a drag on a loaded page
     * re-selects the area under the point. While a track press is held, only byteCount follows the
     * pointer.
     */
    public final void handleDrag(final int x, final int y)
    {
        if (this.scrollbarDrag)
        {
            final int delta;
            if ((delta = y - this.lastPointerY) == 0)
            {
                return;
            }
            // Thumb travel is scaled to content travel. For example, with height 2000, view 400
            // and thumb 80 the ratio is 1600 to 320, so moving 10 pixels scrolls 50.
            final int distance = Math.abs(delta * (this.doc.height - this.viewHeight) / (this.viewHeight - this.barHeight));
            if (y > this.lastPointerY)
            {
                this.scroll(Browser.forwardDirection, distance, false);
            }
            else
            {
                this.scroll(0, distance, false);
            }
            this.lastPointerY = y;
            if (System.currentTimeMillis() - this.lastRepaint > 100L)
            {
                holder.refresh();
                this.lastRepaint = System.currentTimeMillis();
            }
        }
        else if (this.byteCount < 0)
        {
            // Content drags move one pixel per pixel, opposite to the pointer: moving up scrolls
            // toward forwardDirection.
            if (this.blockIndex == -2 && this.doc != null && !this.doc.loaded)
            {
                final int distance;
                if ((distance = Math.abs(y - this.lastPointerY)) == 0)
                {
                    return;
                }
                if (y < this.lastPointerY)
                {
                    this.scroll(Browser.forwardDirection, distance, false);
                }
                else
                {
                    this.scroll(0, distance, false);
                }
                this.lastPointerY = y;
                if (System.currentTimeMillis() - this.lastRepaint > 25L)
                {
                    holder.refresh();
                    this.lastRepaint = System.currentTimeMillis();
                }
            }
            else if (this.doc != null && this.doc.loaded)
            {
                final int area;
                int block = -2;
                // On a loaded page, moving onto an area with another block runs handlePress again
                // so the selection follows the pointer.
                if ((area = this.findLinkAt(x, y)) != -1)
                {
                    block = ((int[])this.hitRegions.elementAt(area))[4];
                }
                if (block != this.blockIndex)
                {
                    this.handlePress(x, y);
                }
            }
        }
        else
        {
            // While the track press is held, only the latest y is stored.
            this.byteCount = y;
        }
    }

    // index of the active area under the given point, or -1
    private int findLinkAt(final int x, final int y)
    {
        for (int i = 0; i < this.hitRegions.size(); ++i)
        {
            final int[] area = (int[])this.hitRegions.elementAt(i);
            // A hit needs y within the area and either x within the area or, on a canvas with
            // pointer events, a kind 76 block with a togglefold attribute so the whole row counts.
            // The block must also have an attribute index, and the first match in vector order
            // wins.
            if (y >= area[1] && y <= area[1] + area[3] && this.doc.indexOfAttr(area[4]) != -1
                    && (x >= area[0] && x <= area[0] + area[2]
                        || holder.hasPointerEvents() && 76 == this.doc.charAt(area[4]) && this.doc.getAttr(area[4]).startsWith("0/togglefold:")))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Activates only when the release lands on the area whose block is selected, as when press and
     * release fall on the same area. The release always ends any held track press.
     */
    public final void handleRelease(final int x, final int y)
    {
        if (!this.scrollbarDrag)
        {
            final int area;
            if ((area = this.findLinkAt(x, y)) != -1)
            {
                final int block;
                if ((block = ((int[])this.hitRegions.elementAt(area))[4]) == this.blockIndex)
                {
                    this.setSelection(block);
                    this.handleKey(Canvas.FIRE, 0);
                }
            }
        }
        this.byteCount = -1;
    }

    /**
     * Feeds length bytes from bytes at offset into the digest. Single bytes go through
     * hashUpdateByte until a word boundary is reached. While more than blockBuffer.length bytes
     * remain, addWord takes them in steps of that length, adding the step to byteCount. The rest go
     * through hashUpdateByte. If the length were 4, ten bytes at a boundary would give two steps and
     * two single bytes.
     */
    private void hashUpdate(final byte[] bytes, int offset, int length)
    {
        while (this.byteIndex != 0 && length > 0)
        {
            this.hashUpdateByte(bytes[offset]);
            ++offset;
            --length;
        }
        while (length > this.blockBuffer.length)
        {
            this.addWord(bytes, offset);
            offset += this.blockBuffer.length;
            length -= this.blockBuffer.length;
            this.byteCount += this.blockBuffer.length;
        }
        while (length > 0)
        {
            this.hashUpdateByte(bytes[offset]);
            ++offset;
            --length;
        }
    }

    // takes one big-endian word into the current block
    private void addWord(final byte[] bytes, final int offset)
    {
        this.charCodes[this.bufferLength++] = ((bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF));
        // Sixteen words fill one block, which compressBlock processes.
        if (this.bufferLength == 16)
        {
            this.compressBlock();
        }
    }

    // pads the message, appends its bit length and writes the eight result words
    private void readBlockAt(final byte[] out, final int offset)
    {
        // The bit count is taken before padding: 100 bytes give 800. Only the low 32 bits of the
        // shifted count are kept.
        final int bitCount = this.byteCount << 3;
        // -128 as a byte has only its top bit set, and it is appended as the first padding byte.
        this.hashUpdateByte(-128);
        while (this.byteIndex != 0)
        {
            this.hashUpdateByte(0);
        }
        // With more than 14 words used there is no room before the length word, so the current
        // block is compressed first.
        if (this.bufferLength > 14)
        {
            this.compressBlock();
        }
        this.charCodes[15] = bitCount;
        this.compressBlock();
        // The eight words go out in this order at offsets 0 to 28 from offset.
        Browser.writeInt(this.hashA, out, offset);
        Browser.writeInt(this.hashB, out, offset + 4);
        Browser.writeInt(this.lastPointerY, out, offset + 8);
        Browser.writeInt(this.viewHeight, out, offset + 12);
        Browser.writeInt(this.availableWidth, out, offset + 16);
        Browser.writeInt(this.contentHeight, out, offset + 20);
        Browser.writeInt(this.contentWidth, out, offset + 24);
        Browser.writeInt(this.hashH, out, offset + 28);
        // The state is reset so the instance can start a new message.
        this.resetDigest();
    }
}
