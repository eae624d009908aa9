/*
 * Turns key codes and pointer events into scrolling, selection changes and actions on the selected
 * block of the current Document, and also holds a block digest routine that works on 32-bit words.
 * handleKey is the main dispatch, and most of its actions go through the BrowserCanvas in holder.
 * handlePress and handleDrag find screen points in the active areas of changedLines through
 * computeOffset, and handleRelease calls handleKey with code 8 after a tap on the area that is
 * already selected. The digest methods fill charCodes with big-endian words and compress every 16
 * words, then write eight ints. Some of those ints are the geometry fields viewHeight,
 * availableWidth, contentHeight, contentWidth and hashC, so the same fields serve both roles.
 */
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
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
     * Document kept when a block of kind 115 or 85 is activated; the base-URL branch of code 8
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
    public static int bottomIndex;
    public static int scrollbarWidth;
    public static boolean noRepaint;
    public static Browser standby;
    public static String prefix;
    public static String defaultUrl;
    public static Graphics screenGraphics;
    public static boolean isLoading;
    public static boolean dirtyFlag;
    /**
     * Cleared just before holder.refresh after a code 8 toggle of a check element.
     */
    public boolean needsRepaint;
    /**
     * Active areas as int arrays read by computeOffset: [0] x, [1] y, [2] width, [3] height, [4]
     * the block index that is passed to doc.charAt and setSelection.
     */
    public Vector changedLines;
    /**
     * First of the eight words written by readBlockAt.
     */
    public int hashA;
    /**
     * handleKey turns the repeat count into a scroll flag only when the count is larger than this
     * value, so up to this many repeats still move the selection.
     */
    public static int currentDepth;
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
    public static boolean fileValid;
    public static boolean loaded;
    public static boolean hasScrollbar;
    public static boolean fullScreen;
    public static boolean bold;
    public static boolean secureMode;
    public static boolean isConnected;
    public static boolean showImages;
    public static boolean wrapText;
    public static String charBuffer;
    public static boolean vibrate;
    public static int frameCount;
    public static final String[] strings;
    public static String[] messages;
    /**
     * Only its length is used here, as the step size of the bulk loop in writeBlockRange.
     */
    public byte[] blockBuffer;
    public int glyphWidth;
    public static Font frameFont;
    public static RuntimeException pendingError;
    /**
     * Word block of the digest: readBlock fills it from index 0, and readBlockAt puts the message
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
    public int hashC;
    /**
     * Length of the scrollbar thumb in pixels, used by the hit test in handlePress and in the drag
     * ratio in handleDrag.
     */
    public int flags;
    /**
     * Eighth and last word written by readBlockAt.
     */
    public int hashE;
    /**
     * Step that codes 1 and 6 pass to scroll once the repeat count has turned them into scrolling.
     */
    public int rc4I;
    /**
     * Offset of the scrollbar thumb below holder.pageTop.
     */
    public int markerY;
    /**
     * Holds the pointer y while a press on the scrollbar track is held, and -1 after release. The
     * digest code also uses it as the running byte count.
     */
    public int bufferPos;
    /**
     * Number of words held in charCodes; at 16 the block is compressed.
     */
    public int bufferLength;
    /**
     * The digest loops call setMode until this is zero again, so a non-zero value means a word is
     * only partly filled.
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
     * Scroll step for codes 2 and 5 and for taps on the scrollbar track above or below the thumb.
     */
    public int glyphHeight;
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
     * Dispatches one key code. While holder.pending is set, codes 35 to 56 work as shortcuts.
     * Otherwise codes 1 and 6 scroll or move the selection, code 8 activates the selected block by
     * its kind, and codes 2 and 5 scroll by glyphHeight. Any Throwable is caught at the end.
     */
    public final void handleKey(int keyCode, int repeats)
    {
        // Records whether this was a repeat before repeats is reused as a flag.
        final int direction = (repeats > 0) ? 1 : 0;
        // Turns repeats into 0 or 1: it is 1 only when the count exceeds currentDepth and the
        // document allows scrolling. For example, with currentDepth 2 a count of 3 gives 1 and a
        // count of 2 gives 0.
        repeats = ((repeats > Browser.currentDepth && !this.doc.noScroll) ? 1 : 0);
        try
        {
            if (holder.pending)
            {
                // Only codes 1, 6, 2 and 5 on the same browser keep the pending state; any other
                // key ends it and stops a running worker.
                if (this != holder.lastBrowser || (keyCode != 1 && keyCode != 6 && keyCode != 2 && keyCode != 5))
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
                case 35:
                    holder.browser.goForward();
                    break;
                case 42:
                    break;
                case 48:
                    holder.showMessage(Browser.getLabel(84));
                    break;
                case 49:
                    holder.navigate(null);
                    break;
                case 50:
                    holder.showMessage(Browser.getLabel(97));
                    break;
                case 51:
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
                case 52:
                    holder.showMessage(Browser.defaultUrl);
                    break;
                case 53:
                    holder.showMessage(Browser.getLabel(87));
                    break;
                case 54:
                    // Codes 54 and 55 only show their label when the page is not empty.
                    if (this.doc != null && !holder.browser.doc.isEmpty())
                    {
                        holder.showMessage(Browser.getLabel(77));
                    }
                    break;
                case 55:
                    if (this.doc != null && !holder.browser.doc.isEmpty())
                    {
                        holder.showMessage(Browser.getLabel(90));
                    }
                    break;
                case 56:
                    holder.showMessage(Browser.getLabel(73));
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
            // On a block whose kind is 'x' or 'p', codes 48 to 57 are treated as code 8, so they
            // open the block like activation.
            if (keyCode >= 48 && keyCode <= 57 && (this.doc.charAt(this.blockIndex) == 'x' || this.doc.charAt(this.blockIndex) == 'p'))
            {
                keyCode = 8;
            }
            switch (keyCode)
            {
            case 1:
                // At the top of the page there is nothing to scroll up to, so the key moves the
                // selection instead.
                if (this.scrollOffset == 0)
                {
                    repeats = 0;
                }
                if (repeats != 0)
                {
                    this.scroll(0, this.rc4I, true);
                    return;
                }
                this.moveSelection(0, this.glyphWidth);
                return;
            case 6:
                // Once the bottom of the document is visible, the key moves the selection instead
                // of scrolling.
                if (this.doc != null && this.doc.height <= Math.abs(this.scrollOffset) + this.viewHeight)
                {
                    repeats = 0;
                }
                if (repeats != 0)
                {
                    this.scroll(Browser.bottomIndex, this.rc4I, true);
                    return;
                }
                this.moveSelection(Browser.bottomIndex, this.glyphWidth);
                return;
            // Activates the selected block. The kind b read from doc.charAt picks the branch: 76
            // and 90 use the target in the block's attribute (the final else), 87 and 80 load
            // label 104, and the other kinds are handled in the nested checks.
            case 8:
                if (this.doc != null)
                {
                    // Nothing happens unless the selected block is visible in the view.
                    if (!this.selectionVisible(this.blockIndex, 1))
                    {
                        return;
                    }
                    final int b = this.doc.charAt(this.blockIndex);
                    if (this.blockIndex < 0)
                    {
                        return;
                    }
                    if (b != 76 && b != 90)
                    {
                        if (b != 87 && b != 80)
                        {
                            // Kind 94 stores its attribute as holder.linkTarget and posts
                            // BlinkTask 7; a block without an attribute is ignored.
                            if (b == 94)
                            {
                                final String attr;
                                if ((attr = this.doc.getAttr(this.blockIndex)) != null)
                                {
                                    holder.linkTarget = attr;
                                    post(new BlinkTask(holder, 7));
                                }
                                return;
                            }
                            // Kind 109 needs an attribute, and it only loads label 105 while
                            // isLoading is set; otherwise status string 92 is shown.
                            if (b == 109)
                            {
                                final String attr = this.doc.getAttr(this.blockIndex);
                                if (attr == null)
                                {
                                    return;
                                }
                                if (Browser.isLoading)
                                {
                                    // the attribute holds name, version and address separated by zero chars
                                    holder.appName = attr.substring(0, attr.indexOf(0));
                                    final String s;
                                    // Example: for an attribute A, zero char, B, zero char, C,
                                    // appName is A, s becomes B, zero char, C, appVersion is B and
                                    // appUrl is C.
                                    holder.appVersion = (s = attr.substring(holder.appName.length() + 1)).substring(0, s.indexOf(0));
                                    holder.appUrl = s.substring(holder.appVersion.length() + 1);
                                    this.load(Browser.getLabel(105), false, false, null, null, null);
                                    return;
                                }
                                holder.showStatus(Browser.getString(92));
                                return;
                            }
                            else if (b == 117 || b == 105)
                            {
                                // Kinds 117 and 105 load the element's target, or the page address
                                // when the element has none or is null. The load passes the page
                                // address, the string resolveLink builds from doc.links and the
                                // bytes encodeLinks builds from them.
                                final Connection2 element = this.findElement(this.blockIndex);
                                String target = null;
                                if (element != null)
                                {
                                    target = element.target;
                                }
                                final String resolveLink = this.resolveLink(this.doc.links, element);
                                final byte[] encodeLinks = this.encodeLinks(this.doc.links);
                                this.load(target != null ? target : this.doc.pageUrl, false, true, this.doc.pageUrl, resolveLink, encodeLinks);
                                return;
                            }
                            else if (b == 120 || b == 112)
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
                                    holder.reload = (Browser.fileValid && keyCode == 8);
                                    holder.pendingElement = element;
                                    holder.navigate(href.equals("") ? "www." : href);
                                    return;
                                }
                                InputBox localInputBox = null;
                                // Box size starts at 5524 chars. A positive BrowserCanvas.maxChars
                                // replaces it; otherwise an href longer than 5524 sets the size to
                                // the href length.
                                int n2 = 5524;
                                if (BrowserCanvas.maxChars > 0)
                                {
                                    n2 = BrowserCanvas.maxChars;
                                }
                                else if (href.length() > 5524)
                                {
                                    n2 = href.length();
                                }
                                // shrink the box until the device manages to create it
                                while (n2 > 255)
                                {
                                    // The initial text is cut to the box size, because the box is
                                    // created with n2 as its limit.
                                    if (href.length() > n2)
                                    {
                                        href = href.substring(0, n2);
                                    }
                                    try
                                    {
                                        localInputBox = new InputBox(element.getName(), href, n2, element.limit, element);
                                    }
                                    catch (Throwable t)
                                    {
                                        // Each failure removes a tenth: 5524, then 4972, then
                                        // 4475. Once the size reaches 255 or less the loop ends
                                        // and no box is shown.
                                        n2 -= n2 / 10;
                                        continue;
                                    }
                                    // The title shows the size the created box reports through
                                    // getMaxSize, which may be smaller than n2.
                                    localInputBox.setTitle(element.getName() + " (" + localInputBox.getMaxSize() + ")");
                                    localInputBox.addCommand(BrowserCanvas.commands[10]);
                                    localInputBox.addCommand(BrowserCanvas.commands[11]);
                                    post(localInputBox);
                                    // holder.reload is true only when the box was opened by code
                                    // 8, not by a digit key, and fileValid is set.
                                    holder.reload = (Browser.fileValid && keyCode == 8);
                                    localInputBox.setCommandListener(holder);
                                    holder.display.setCurrent(localInputBox);
                                    return;
                                }
                                return;
                            }
                            else if (b == 115)
                            {
                                // Kind 115 sets the document width to six per element line, so 4
                                // lines give 24. It keeps the document in layout and the element
                                // in activeElement before showing label 118.
                                final Connection2 element = this.findElement(this.blockIndex);
                                if (element == null)
                                {
                                    return;
                                }
                                this.doc.setWidth(element.lines * 6);
                                this.layout = this.doc;
                                this.activeElement = element;
                                holder.showMessage(Browser.getLabel(118));
                                return;
                            }
                            else if (b == 37)
                            {
                                holder.showMessage(Browser.getLabel(114));
                            }
                            else
                            {
                                // Kinds 99 and 114 change the checked state of their element and
                                // then call applyElement with it and the document.
                                if (b == 99 || b == 114)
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
                                // element and shows label 117.
                                if (b == 85)
                                {
                                    final Connection2 element;
                                    if ((element = this.findElement(this.blockIndex)) != null)
                                    {
                                        this.layout = this.doc;
                                        holder.opener = new Opener(holder, element);
                                        holder.showMessage(Browser.getLabel(117));
                                    }
                                    return;
                                }
                            }
                            return;
                        }
                        // Kinds 87 and 80 store the attribute as holder.linkTarget and load label
                        // 104.
                        final String attr;
                        if ((attr = this.doc.getAttr(this.blockIndex)) != null)
                        {
                            holder.linkTarget = attr;
                            this.load(Browser.getLabel(104), false, false, null, null, null);
                        }
                        return;
                    }
                    else
                    {
                        String attr = this.doc.getAttr(this.blockIndex);
                        if (b == 90 && attr != null)
                        {
                            // Kind 90 keeps only the text after the first zero char; for n, zero
                            // char, u that leaves u.
                            attr = attr.substring(attr.indexOf(0) + 1);
                        }
                        String resolveLink4 = null;
                        if (attr != null)
                        {
                            // A target that starts with javascript: also carries resolveLink built
                            // without an element, which is later handed to openPage.
                            if (getStringValue(attr).startsWith("javascript:"))
                            {
                                resolveLink4 = this.resolveLink(this.doc.links, null);
                            }
                            // holder.reload is set only for code 8 with fileValid and a link that
                            // classifyLink puts in class 81.
                            holder.reload = (Browser.fileValid && keyCode == 8 && classifyLink(attr) == 81);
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
                                final int n3;
                                if ((n3 = attr.indexOf(44)) >= 1)
                                {
                                    final int int1 = Integer.parseInt(attr.substring(13, n3));
                                    final int int2;
                                    int n7;
                                    if ((int2 = Integer.parseInt(attr.substring(n3 + 1))) > int1)
                                    {
                                        this.doc.setFolded(this.doc.lineIds[int2], false);
                                        n7 = this.findLinkIndex(0);
                                        this.doc.setFolded(this.doc.lineIds[int1], true);
                                        if (n7 >= 0)
                                        {
                                            this.setSelection(n7);
                                            n7 = this.findLinkIndex(Browser.bottomIndex);
                                        }
                                    }
                                    else
                                    {
                                        this.doc.setFolded(this.doc.lineIds[int2], false);
                                        this.doc.setFolded(this.doc.lineIds[int1], true);
                                        n7 = this.findLinkIndex(Browser.bottomIndex);
                                    }
                                    this.setSelection(n7);
                                    if (n7 >= 0 && this.selectionVisible(n7, 1))
                                    {
                                        this.ensureVisible();
                                        this.refreshView(false);
                                    }
                                }
                                else
                                {
                                    final int int3 = Integer.parseInt(attr.substring(13));
                                    final int line = this.doc.lineIds[int3];
                                    this.doc.setFolded(line, !this.doc.isFolded(line));
                                }
                                return;
                            }
                            // While the page base URL starts with label 118, a target without that
                            // prefix is applied to the kept layout instead of being opened.
                            if (attr != null && this.doc.getBaseUrl() != null && this.doc.getBaseUrl().startsWith(Browser.getLabel(118)) && !attr.startsWith(Browser.getLabel(118)))
                            {
                                Connection2 connection2 = null;
                                final Document document = this.layout;
                                if (attr.startsWith("fcb://"))
                                {
                                    final int n9 = attr.indexOf("//") + 2;
                                    final int n10 = attr.lastIndexOf(47);
                                    final int int4 = Integer.parseInt(attr.substring(n9, n10));
                                    final int int5 = Integer.parseInt(attr.substring(n10 + 1));
                                    (connection2 = document.links[int4]).expand();
                                    connection2.states[int5] = true;
                                    connection2.activeStates = connection2.states;
                                    connection2.value = null;
                                }
                                // Any other target in this branch gives applyElement a null
                                // element; the active element is cleared and the edit finished
                                // first.
                                this.activeElement = null;
                                this.finishEdit(false);
                                this.applyElement(connection2, document);
                                return;
                            }
                            // Any running load is cancelled before holder opens the target
                            // relative to the page address.
                            this.cancelLoad(false);
                            holder.openPage(attr, this.doc.pageUrl, resolveLink4);
                            return;
                        }
                        return;
                    }
                }
                return;
            case 2:
                // When vibrate is set and the key is not a repeat, the view moves by a page;
                // otherwise it scrolls by glyphHeight.
                if (direction == 0 && Browser.vibrate)
                {
                    this.pageScroll(0, this.glyphHeight);
                    return;
                }
                this.scroll(0, this.glyphHeight, true);
                return;
            case 5:
                if (direction == 0 && Browser.vibrate)
                {
                    this.pageScroll(Browser.bottomIndex, this.glyphHeight);
                    return;
                }
                this.scroll(Browser.bottomIndex, this.glyphHeight, true);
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
    public final void handlePress(final int n, final int hashC)
    {
        this.scrollbarDrag = false;
        this.hashC = hashC;
        final int computeOffset = this.computeOffset(n, hashC);
        if (n > this.originX + this.availableWidth - (this.scrollbarVisible ? Browser.scrollbarWidth : 0))
        {
            // A press strictly between the thumb's top and bottom edges starts a thumb drag.
            if (hashC > holder.pageTop + this.markerY && hashC < holder.pageTop + this.markerY + this.flags)
            {
                this.scrollbarDrag = true;
            }
            else if (hashC < holder.pageTop + this.markerY)
            {
                // A press on the track above the thumb keeps its y in bufferPos, sets scroll
                // direction 2 and scrolls up one step; a press below uses 5 and bottomIndex.
                this.bufferPos = hashC;
                holder.setScrollDirection(2);
                this.scroll(0, this.glyphHeight, true);
            }
            else if (hashC > holder.pageTop + this.markerY + this.flags)
            {
                this.bufferPos = hashC;
                holder.setScrollDirection(5);
                this.scroll(Browser.bottomIndex, this.glyphHeight, true);
            }
        }
        else
        {
            // A press on content selects the block of the area hit, or clears the selection with
            // -2 when no area is hit.
            if (computeOffset != -1)
            {
                this.setSelection(((int[])this.changedLines.elementAt(computeOffset))[4]);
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
     * re-selects the area under the point. While a track press is held, only bufferPos follows the
     * pointer.
     */
    public final void handleDrag(final int n, final int n2)
    {
        if (this.scrollbarDrag)
        {
            final int n3;
            if ((n3 = n2 - this.hashC) == 0)
            {
                return;
            }
            // Thumb travel is scaled to content travel. For example, with height 2000, view 400
            // and thumb 80 the ratio is 1600 to 320, so moving 10 pixels scrolls 50.
            final int abs = Math.abs(n3 * (this.doc.height - this.viewHeight) / (this.viewHeight - this.flags));
            if (n2 > this.hashC)
            {
                this.scroll(Browser.bottomIndex, abs, false);
            }
            else
            {
                this.scroll(0, abs, false);
            }
            this.hashC = n2;
            if (System.currentTimeMillis() - this.lastRepaint > 100L)
            {
                holder.refresh();
                this.lastRepaint = System.currentTimeMillis();
            }
        }
        else if (this.bufferPos < 0)
        {
            // Content drags move one pixel per pixel, opposite to the pointer: moving up scrolls
            // toward bottomIndex.
            if (this.blockIndex == -2 && this.doc != null && !this.doc.loaded)
            {
                final int abs2;
                if ((abs2 = Math.abs(n2 - this.hashC)) == 0)
                {
                    return;
                }
                if (n2 < this.hashC)
                {
                    this.scroll(Browser.bottomIndex, abs2, false);
                }
                else
                {
                    this.scroll(0, abs2, false);
                }
                this.hashC = n2;
                if (System.currentTimeMillis() - this.lastRepaint > 25L)
                {
                    holder.refresh();
                    this.lastRepaint = System.currentTimeMillis();
                }
            }
            else if (this.doc != null && this.doc.loaded)
            {
                final int computeOffset;
                int n4 = -2;
                // On a loaded page, moving onto an area with another block runs handlePress again
                // so the selection follows the pointer.
                if ((computeOffset = this.computeOffset(n, n2)) != -1)
                {
                    n4 = ((int[])this.changedLines.elementAt(computeOffset))[4];
                }
                if (n4 != this.blockIndex)
                {
                    this.handlePress(n, n2);
                }
            }
        }
        else
        {
            // While the track press is held, only the latest y is stored.
            this.bufferPos = n2;
        }
    }

    // index of the active area under the given point, or -1
    private int computeOffset(final int n, final int n2)
    {
        for (int i = 0; i < this.changedLines.size(); ++i)
        {
            final int[] array = (int[])this.changedLines.elementAt(i);
            // A hit needs y within the area and either x within the area or, on a canvas with
            // pointer events, a kind 76 block with a togglefold attribute so the whole row counts.
            // The block must also have an attribute index, and the first match in vector order
            // wins.
            if (n2 >= array[1] && n2 <= array[1] + array[3] && this.doc.indexOfAttr(array[4]) != -1
                    && (n >= array[0] && n <= array[0] + array[2]
                        || holder.hasPointerEvents() && 76 == this.doc.charAt(array[4]) && this.doc.getAttr(array[4]).startsWith("0/togglefold:")))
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
    public final void handleRelease(final int n, final int n2)
    {
        if (!this.scrollbarDrag)
        {
            final int computeOffset;
            if ((computeOffset = this.computeOffset(n, n2)) != -1)
            {
                final int n3;
                if ((n3 = ((int[])this.changedLines.elementAt(computeOffset))[4]) == this.blockIndex)
                {
                    this.setSelection(n3);
                    this.handleKey(8, 0);
                }
            }
        }
        this.bufferPos = -1;
    }

    /**
     * Feeds n2 bytes from array at n into the digest. Single bytes go through setMode until a word
     * boundary is reached. While more than blockBuffer.length bytes remain, readBlock takes them
     * in steps of that length, adding the step to bufferPos. The rest go through setMode. If the
     * length were 4, ten bytes at a boundary would give two steps and two single bytes.
     */
    private void writeBlockRange(final byte[] array, int n, int n2)
    {
        while (this.byteIndex != 0 && n2 > 0)
        {
            this.setMode(array[n]);
            ++n;
            --n2;
        }
        while (n2 > this.blockBuffer.length)
        {
            this.readBlock(array, n);
            n += this.blockBuffer.length;
            n2 -= this.blockBuffer.length;
            this.bufferPos += this.blockBuffer.length;
        }
        while (n2 > 0)
        {
            this.setMode(array[n]);
            ++n;
            --n2;
        }
    }

    // takes one big-endian word into the current block
    private void readBlock(final byte[] array, final int n)
    {
        this.charCodes[this.bufferLength++] = ((array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF));
        // Sixteen words fill one block, which compressBlock processes.
        if (this.bufferLength == 16)
        {
            this.compressBlock();
        }
    }

    // pads the message, appends its bit length and writes the eight result words
    private void readBlockAt(final byte[] array, final int n)
    {
        // The bit count is taken before padding: 100 bytes give 800. Only the low 32 bits of the
        // shifted count are kept.
        final int n2 = this.bufferPos << 3;
        // -128 as a byte has only its top bit set, and it is appended as the first padding byte.
        this.setMode(-128);
        while (this.byteIndex != 0)
        {
            this.setMode(0);
        }
        // With more than 14 words used there is no room before the length word, so the current
        // block is compressed first.
        if (this.bufferLength > 14)
        {
            this.compressBlock();
        }
        this.charCodes[15] = n2;
        this.compressBlock();
        // The eight words go out in this order at offsets 0 to 28 from n.
        Browser.writeInt(this.hashA, array, n);
        Browser.writeInt(this.hashB, array, n + 4);
        Browser.writeInt(this.hashC, array, n + 8);
        Browser.writeInt(this.viewHeight, array, n + 12);
        Browser.writeInt(this.availableWidth, array, n + 16);
        Browser.writeInt(this.contentHeight, array, n + 20);
        Browser.writeInt(this.contentWidth, array, n + 24);
        Browser.writeInt(this.hashE, array, n + 28);
        // The state is reset so the instance can start a new message.
        this.resetHashState();
    }
}
