/*
 * Turns key commands and pointer presses into scrolling, focus changes and navigation on a browser
 * page, and packs bytes into 16-word blocks for a block hash. handleCommand first offers a key to
 * the shortcut mode of the owning BrowserApp (parent) when that mode is active, and only keys it
 * leaves unhandled reach the normal arrow and select handling. Select reads the type code of the
 * focused link on activePage and then follows a link, submits a form, edits a field, toggles a
 * checkbox or radio, or opens a list or item screen. Many members are static and shared by every
 * screen, and cachedPage and cachedItem carry a list selection from one select call to a later one
 * on the list page.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instance fields hold one screen's scroll, focus and pointer state, while the static fields hold
 * settings and values shared by all screens.
 */
public final class BrowserScreen
{
    public static String startUrl;
    public static Vector history;
    public static Hashtable settings;
    public static boolean initialized;
    public static byte[] sharedBuffer;
    public static BrowserScreen instance;
    public byte[] data;
    public static String baseUrl;
    public Page page;
    /**
     * Words of the block that addWord is filling; processBlock runs as soon as 16 are stored.
     */
    public int[] hashBlock;
    public static byte[] tempBytes;
    public static byte[] recordBytes;
    public static String lastError;
    public String title;
    public byte[] content;
    public static byte[] cacheBytes;
    public static long startTime;
    public long byteCount;
    public char[] chars;
    public static DataOutputStream output;
    public static long lastActivity;
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Direction value passed to scrollTo and moveSelection for down, right and page-forward moves,
     * while 0 is passed for up, left and page-back.
     */
    public static int forwardDirection;
    /**
     * Key repeat counts above this turn up and down from focus moves into line scrolling, unless
     * the page sets noFastScroll.
     */
    public static int repeatThreshold;
    public static String[] labels;
    public static String[] messages;
    public static int fontHeight;
    public static String defaultUrl;
    public static int mode;
    public static BrowserScreen lastScreen;
    public static int screenCount;
    public static long lastSaveTime;
    /**
     * When false, selecting a mail link shows a message instead of parsing the address, subject
     * and body.
     */
    public static boolean messagingEnabled;
    public static boolean compressionEnabled;
    public FormItem focusItem;
    /**
     * Page that was showing when a list item was opened, so a choice made on the list page can be
     * written back into it.
     */
    public Page cachedPage;
    public static boolean soundEnabled;
    /**
     * When set, a pointer press changes focus without requesting a repaint.
     */
    public static boolean deferRepaint;
    /**
     * Only when this is set do select actions mark the navigation they start as forward on the
     * parent.
     */
    public static boolean forwardOnSelect;
    /**
     * Chooses the six-step smooth scroll over the four-step one.
     */
    public static boolean fineAnimation;
    public static boolean lowMemory;
    public static boolean imagesEnabled;
    public static boolean cookiesEnabled;
    public static boolean fullScreen;
    public static boolean landscape;
    public static boolean keepAlive;
    public static boolean showStatus;
    /**
     * Lets scrollSmoothly jump in one step when canJumpScroll allows it, and makes it redisplay
     * the parent after stepping.
     */
    public static boolean redisplayAfterScroll;
    public static String userAgent;
    /**
     * Enables smooth scrolling for single, non-repeated left and right presses.
     */
    public static boolean animateScroll;
    /**
     * Cleared after a checkbox or radio changes, so the page layout is rebuilt before the refresh
     * draws it.
     */
    public boolean layoutValid;
    /**
     * When set, the rightmost scrollBarWidth pixels of the view are treated as the scroll bar
     * rather than page content.
     */
    public boolean hasScrollBar;
    public static int maxPages;
    public static final String[] commandNames;
    /**
     * List item whose options are shown on the list page; checkbox changes there are copied into
     * its originalChecked array.
     */
    public FormItem cachedItem;
    public static BrowserEvent refreshEvent;
    public static Vector downloads;
    public static final int[] keyCodes;
    /**
     * Vertical position of the most recent pointer press.
     */
    public int pointerY;
    /**
     * Its absolute value is the distance scrolled from the top of the page, so 0 means the top is
     * showing.
     */
    public int topOffset;
    /**
     * Thumb height in pixels, measured from thumbOffset.
     */
    public int thumbHeight;
    /**
     * Thumb top relative to parent.scrollBarY.
     */
    public int thumbOffset;
    /**
     * Vertical position of the last press on the scroll bar track above or below the thumb.
     */
    public int dragY;
    /**
     * Count of words stored in hashBlock, from 0 to 16.
     */
    public int hashBlockLength;
    /**
     * Step passed to moveSelection when up or down moves the focus.
     */
    public int focusStep;
    public int viewWidth;
    public int viewHeight;
    public DataInputStream input;
    public InputStream rawInput;
    /**
     * Index of the focused link; select reads its type and text from activePage by this index.
     */
    public int pendingLink;
    /**
     * Distance for a page scroll from left, right or a press on the scroll bar track.
     */
    public int pageStep;
    /**
     * Distance for one fast-scroll step while up or down is held.
     */
    public int lineStep;
    public static String homeLabel;
    public BrowserApp parent;
    public Page activePage;
    /**
     * Vector of int[5] areas {x, y, width, height, link index} that findLinkAt searches.
     */
    public Vector linkAreas;
    public static int scrollBarWidth;
    public int viewX;
    /**
     * True only while a press that landed on the scroll bar thumb is in progress.
     */
    public boolean draggingThumb;
    public static Object lock;
    public static BrowserEvent pendingEvent;
    /**
     * When set, unexpected failures in handleCommand still show a message and stop loading but
     * skip the error screen.
     */
    public static boolean suppressErrors;

    // Scrolls by the given distance in several repainted steps
    private void scrollSmoothly(int direction, int distance)
    {
        // A single jump replaces the animation when redisplay is wanted and canJumpScroll permits
        // it.
        if (redisplayAfterScroll && canJumpScroll())
        {
            scrollTo(direction, distance, true);
            return;
        }
        if (fineAnimation)
        {
            // Fractions 1/6+1/3+1/6+1/6+1/12+1/12 add up to the whole distance, with larger steps
            // in the middle; integer division can fall slightly short, so 100 moves
            // 16+33+16+16+8+8 = 97.
            scrollTo(direction, distance / 6, true);
            // Each serviceRepaints forces the intermediate position to be drawn before the next
            // step.
            parent.serviceRepaints();
            scrollTo(direction, distance / 3, true);
            parent.serviceRepaints();
            scrollTo(direction, distance / 6, true);
            parent.serviceRepaints();
            scrollTo(direction, distance / 6, true);
            parent.serviceRepaints();
            scrollTo(direction, distance / 12, true);
            parent.serviceRepaints();
            scrollTo(direction, distance / 12, true);
            parent.serviceRepaints();
        }
        else
        {
            // Fractions 1/4+1/3+1/3+1/12 add up to the whole distance; for 100 the steps are 25,
            // 33, 33 and 8, so 99 in total.
            scrollTo(direction, distance >> 2, true);
            parent.serviceRepaints();
            scrollTo(direction, distance / 3, true);
            parent.serviceRepaints();
            scrollTo(direction, distance / 3, true);
            parent.serviceRepaints();
            scrollTo(direction, distance / 12, true);
            parent.serviceRepaints();
        }
        if (redisplayAfterScroll)
        {
            // Shows the parent again once the animation has finished.
            parent.display.setCurrent(parent);
        }
    }

    /**
     * Handles one key command, where repeat counts how many times the key has auto-repeated, so 0
     * is a fresh press. Both the repeat flag and the fast-scroll flag are computed before any
     * branch because arrows and the shortcut mode both use them.
     */
    public final void handleCommand(int command, int repeat)
    {
        boolean repeated = repeat > 0;
        boolean fastScroll = repeat > repeatThreshold && !activePage.noFastScroll;
        try
        {
            if (parent.active)
            {
                // Shortcut mode ends on any key other than the four arrows, and on every key when
                // this screen is not the focused one.
                if (this != parent.focusedScreen || command != 1 && command != 6 && command != 2 && command != 5)
                {
                    parent.active = false;
                    if (parent.animating)
                    {
                        parent.repair();
                    }
                }
                // Keys that no case claims fall through to the normal handling below with
                // handlingKey cleared.
                boolean unhandled = false;
                parent.handlingKey = true;
                parent.eventType = (byte) command;
                switch (command)
                {
                    case 35: // '#'
                        parent.browser.jumpToTop();
                        break;
                    // Claimed with no action, so it still repaints and schedules the follow-up
                    // event instead of falling through.
                    case 42: // '*'
                        break;
                    case 48:
                        parent.openLink(getLabel(84));
                        break;
                    case 49:
                        parent.goTo(null);
                        break;
                    case 50:
                        parent.openLink(getLabel(97));
                        break;
                    case 51:
                    {
                        // Works on the absolute scroll offset of the browser screen, which may
                        // differ from this one.
                        int y = Math.abs(parent.browser.topOffset);
                        if (parent.browser.activePage != null && parent.browser.activePage.sectionOffsets != null)
                        {
                            int sections = parent.browser.activePage.sectionCount;
                            // Already at the last scroll position, so scrollToEnd runs; past the
                            // last section offset jumpToBottom runs; otherwise jumpToSection is
                            // called with the section count; pages without sections go to the
                            // bottom.
                            if (y == parent.browser.activePage.height - parent.browser.viewHeight)
                            {
                                parent.browser.scrollToEnd();
                                break;
                            }
                            if (sections > 0 && y >= parent.browser.activePage.sectionOffsets[sections - 1])
                            {
                                parent.browser.jumpToBottom();
                                break;
                            }
                            if (sections > 0 && y >= 0)
                            {
                                parent.browser.jumpToSection(sections);
                                break;
                            }
                            if (sections <= 0 && y >= 0)
                            {
                                parent.browser.jumpToBottom();
                            }
                        }
                        break;
                    }
                    case 52:
                        parent.openLink(homeLabel);
                        break;
                    case 53:
                        parent.openLink(getLabel(87));
                        break;
                    case 54:
                        if (activePage != null && !parent.browser.activePage.isEmpty())
                        {
                            parent.openLink(getLabel(77));
                        }
                        break;
                    case 55:
                        if (activePage != null && !parent.browser.activePage.isEmpty())
                        {
                            parent.openLink(getLabel(90));
                        }
                        break;
                    case 56:
                        parent.openLink(getLabel(73));
                        break;
                    default:
                        unhandled = true;
                        break;
                }
                parent.handlingKey = !unhandled;
                if (!unhandled)
                {
                    if (parent.animating)
                    {
                        parent.repair();
                    }
                    parent.repaint();
                    // Posts event 22 to the scheduler 50 milliseconds after the repaint is
                    // requested.
                    parent.scheduler.schedule(new BrowserEvent(parent, 22), 50);
                    return;
                }
            }

            // Digit keys act as select while an input field is focused
            if (command >= 48 && command <= 57 && (activePage.typeAt(pendingLink) == 120 || activePage.typeAt(pendingLink) == 112))
            {
                command = 8;
            }

            // The digit case above only rewrites a command, so the same key can reach this switch
            // as select.
            switch (command)
            {
                case 1: // up
                    // At the top there is nothing left above, so a held up key falls back to
                    // moving the focus.
                    if (topOffset == 0)
                    {
                        fastScroll = false;
                    }
                    if (fastScroll)
                    {
                        scrollTo(0, lineStep, true);
                        return;
                    }
                    moveSelection(0, focusStep);
                    return;
                case 2: // left
                    if (!repeated && animateScroll)
                    {
                        scrollSmoothly(0, pageStep);
                        return;
                    }
                    scrollTo(0, pageStep, true);
                    return;
                case 5: // right
                    if (!repeated && animateScroll)
                    {
                        scrollSmoothly(forwardDirection, pageStep);
                        return;
                    }
                    scrollTo(forwardDirection, pageStep, true);
                    return;
                case 6: // down
                    // Once the page bottom is in view, a held down key stops scrolling and moves
                    // the focus instead.
                    if (activePage != null && activePage.height <= Math.abs(topOffset) + viewHeight)
                    {
                        fastScroll = false;
                    }
                    if (fastScroll)
                    {
                        scrollTo(forwardDirection, lineStep, true);
                        return;
                    }
                    moveSelection(forwardDirection, focusStep);
                    return;
                case 8: // select
                {
                    if (activePage == null)
                    {
                        return;
                    }
                    // A link scrolled out of view is ignored, so select never acts on something
                    // the user cannot see.
                    if (!isLinkVisible(pendingLink, 1))
                    {
                        return;
                    }
                    int type = activePage.typeAt(pendingLink);
                    if (pendingLink < 0)
                    {
                        return;
                    }
                    if (type == 76 || type == 90)
                    {
                        String link = activePage.textAt(pendingLink);
                        if (type == 90)
                        {
                            // Text of this type holds a prefix and the link separated by '\0';
                            // only the part after the separator is kept.
                            link = link.substring(link.indexOf(0) + 1);
                        }
                        String post = null;
                        if (link != null)
                        {
                            // Links that start with javascript: after normalizing carry the
                            // encoded form fields of the page as post data.
                            if (normalizeUrl(link).startsWith("javascript:"))
                            {
                                post = encodeForm(activePage.items, null);
                            }
                            parent.forward = forwardOnSelect && command == 8 && classifyUrl(link) == 81;
                            if (link.startsWith("#"))
                            {
                                // The current position is saved first, so returning through
                                // history restores the spot before the jump.
                                saveHistoryPosition();
                                jumpToSection(activePage.findAnchor(link.substring(1)));
                                parent.serviceRepaints();
                                pushHistory(link);
                                return;
                            }
                            // Links that classifyUrl reports as 80 stop the current load and post
                            // event 9 instead of opening a page.
                            if (classifyUrl(link) == 80)
                            {
                                stopLoading();
                                postEvent(new BrowserEvent(parent, 9));
                                return;
                            }
                            if (link.startsWith("0/togglefold:"))
                            {
                                int comma;
                                if ((comma = link.indexOf(44)) >= 1)
                                {
                                    // The prefix "0/togglefold:" is 13 characters long, so
                                    // "0/togglefold:3,5" gives foldIndex 3 and unfoldIndex 5.
                                    int foldIndex = Integer.parseInt(link.substring(13, comma));
                                    int unfoldIndex;
                                    int target;
                                    // When the section being opened lies after the one being
                                    // closed, the target is found before the fold and searched
                                    // again afterwards, because folding the earlier section shifts
                                    // the later links.
                                    if ((unfoldIndex = Integer.parseInt(link.substring(comma + 1))) > foldIndex)
                                    {
                                        activePage.setFolded(activePage.itemIds[unfoldIndex], false);
                                        target = findTargetOffset(0);
                                        activePage.setFolded(activePage.itemIds[foldIndex], true);
                                        if (target >= 0)
                                        {
                                            setFocusedLink(target);
                                            target = findTargetOffset(forwardDirection);
                                        }
                                    }
                                    else
                                    {
                                        activePage.setFolded(activePage.itemIds[unfoldIndex], false);
                                        activePage.setFolded(activePage.itemIds[foldIndex], true);
                                        target = findTargetOffset(forwardDirection);
                                    }
                                    // Focus moves to the target even when none was found, and only
                                    // a visible target scrolls into view and redraws.
                                    setFocusedLink(target);
                                    if (target >= 0 && isLinkVisible(target, 1))
                                    {
                                        ensureFocusVisible();
                                        repaintView(false);
                                        return;
                                    }
                                    return;
                                }
                                // With no comma, "0/togglefold:4" flips the folded state of the
                                // section stored at itemIds[4].
                                int section = activePage.itemIds[Integer.parseInt(link.substring(13))];
                                activePage.setFolded(section, !activePage.isFolded(section));
                                return;
                            }
                            // True while the list page opened by a list item is showing and the
                            // link leads elsewhere, so the choice is applied to the earlier page.
                            if (link != null && activePage.getSource() != null && activePage.getSource().startsWith(getLabel(118))
                                    && !link.startsWith(getLabel(118)))
                            {
                                FormItem oldItem = null;
                                Page oldPage = cachedPage;
                                // "fcb://<item>/<option>" selects an option of a list item on the previous page
                                if (link.startsWith("fcb://"))
                                {
                                    int start = link.indexOf("//") + 2;
                                    int slash = link.lastIndexOf(47);
                                    int itemIndex = Integer.parseInt(link.substring(start, slash));
                                    int optionIndex = Integer.parseInt(link.substring(slash + 1));
                                    (oldItem = oldPage.items[itemIndex]).reset();
                                    oldItem.flags[optionIndex] = true;
                                    oldItem.originalChecked = oldItem.flags;
                                    oldItem.text = null;
                                }
                                cachedItem = null;
                                // The list page closes before dispatchItem, which may submit the
                                // earlier page when its item submits on change.
                                closeScreen(false);
                                dispatchItem(oldItem, oldPage);
                                return;
                            }
                            // Any running load is cancelled before the new URL opens, with the
                            // current page URL given as the referrer.
                            cancelLoading(false);
                            parent.openUrl(link, activePage.url, post);
                            return;
                        }
                        return;
                    }
                    if (type == 87 || type == 80)
                    {
                        String text;
                        if ((text = activePage.textAt(pendingLink)) != null)
                        {
                            parent.pendingText = text;
                            navigate(getLabel(104), false, false, null, null, null);
                            return;
                        }
                        return;
                    }
                    if (type == 94)
                    {
                        String text;
                        if ((text = activePage.textAt(pendingLink)) != null)
                        {
                            parent.pendingText = text;
                            postEvent(new BrowserEvent(parent, 7));
                            return;
                        }
                        return;
                    }
                    if (type == 109)
                    {
                        String text;
                        if ((text = activePage.textAt(pendingLink)) != null)
                        {
                            if (messagingEnabled)
                            {
                                // Three parts separated by '\0'
                                parent.mailTo = text.substring(0, text.indexOf(0));
                                // For "a\0b\0c", mailTo is "a", rest is "b\0c", mailSubject is "b"
                                // and mailBody is "c".
                                String rest = text.substring(parent.mailTo.length() + 1);
                                parent.mailSubject = rest.substring(0, rest.indexOf(0));
                                parent.mailBody = rest.substring(parent.mailSubject.length() + 1);
                                navigate(getLabel(105), false, false, null, null, null);
                                return;
                            }
                            parent.showMessage(getString(92));
                            return;
                        }
                        return;
                    }
                    // Submits the page form: the action comes from the item's url when it has one,
                    // else from the page URL, and the encoded fields and file data are sent
                    // together.
                    if (type == 117 || type == 105)
                    {
                        FormItem item = itemAt(pendingLink);
                        String action = null;
                        if (item != null)
                        {
                            action = item.url;
                        }
                        String query = encodeForm(activePage.items, item);
                        byte[] uploads = encodeFiles(activePage.items);
                        navigate(action != null ? action : activePage.url, false, true, activePage.url, query, uploads);
                        return;
                    }
                    if (type == 120 || type == 112)
                    {
                        FormItem item;
                        if ((item = itemAt(pendingLink)) != null && !item.disabled)
                        {
                            if (fullScreen)
                            {
                                parent.setFullScreenMode(false);
                            }
                            // A field with no value edits an empty string.
                            String text = item.value != null ? item.value : "";
                            if (item.url != null && item.url.equals("goto:///"))
                            {
                                parent.forward = forwardOnSelect && command == 8;
                                parent.fieldCache = item;
                                parent.goTo(text.equals("") ? "www." : text);
                                return;
                            }
                            TextEditor editor = null;
                            // The start size is 5524, or the maxInputLength setting when it is
                            // positive, or the text length when the text is longer than 5524.
                            int maxSize = 5524;
                            if (BrowserApp.maxInputLength > 0)
                            {
                                maxSize = BrowserApp.maxInputLength;
                            }
                            else if (text.length() > 5524)
                            {
                                maxSize = text.length();
                            }
                            // Shrink the editor's maximum size until the device accepts it
                            while (maxSize > 255)
                            {
                                if (text.length() > maxSize)
                                {
                                    text = text.substring(0, maxSize);
                                }
                                try
                                {
                                    editor = new TextEditor(item.getTitle(), text, maxSize, item.constraints, item);
                                }
                                catch (Throwable t)
                                {
                                    // retried with a smaller size
                                }
                                if (editor != null)
                                {
                                    // The title shows the maximum size the editor actually
                                    // accepted.
                                    editor.setTitle(item.getTitle() + " (" + editor.getMaxSize() + ")");
                                    editor.addCommand(BrowserApp.commands[10]);
                                    editor.addCommand(BrowserApp.commands[11]);
                                    onWillSwitch(editor);
                                    parent.forward = forwardOnSelect && command == 8;
                                    editor.setCommandListener(parent);
                                    parent.display.setCurrent(editor);
                                    return;
                                }
                                maxSize -= maxSize / 10;
                            }
                            return;
                        }
                        return;
                    }
                    if (type == 115)
                    {
                        FormItem item = itemAt(pendingLink);
                        // The list height is six times the item's size, and the page and item are
                        // cached so the list page can write the choice back.
                        activePage.setListHeight(item.size * 6);
                        cachedPage = activePage;
                        cachedItem = item;
                        parent.openLink(getLabel(118));
                        return;
                    }
                    if (type == 37)
                    {
                        parent.openLink(getLabel(114));
                        return;
                    }
                    if (type == 99 || type == 114)
                    {
                        FormItem item;
                        if ((item = itemAt(pendingLink)) != null)
                        {
                            if (item.type == 99)
                            {
                                // When a list is open, the toggled option is copied into the
                                // cached list item at the option's index.
                                item.checked = !item.checked;
                                if (cachedItem != null)
                                {
                                    cachedItem.originalChecked[item.index] = item.checked;
                                }
                                layoutValid = false;
                                parent.refresh();
                            }
                            else if (item.type == 114 && !item.checked)
                            {
                                item.checked = true;
                                // Uncheck the other radio buttons of the same group
                                if (activePage != null && activePage.items != null)
                                {
                                    int count = activePage.items.length;
                                    for (int n = 0; n < count; n++)
                                    {
                                        FormItem other;
                                        if ((other = activePage.items[n]) != null
                                                && other != item && other.type == 114
                                                && other.name.equals(item.name))
                                        {
                                            other.checked = false;
                                        }
                                    }
                                }
                                layoutValid = false;
                                parent.refresh();
                            }
                            // Runs for checkboxes and for radios even when nothing changed, and
                            // submits only if the item asks for it.
                            dispatchItem(item, activePage);
                            return;
                        }
                        return;
                    }
                    FormItem item;
                    if (type == 85 && (item = itemAt(pendingLink)) != null)
                    {
                        cachedPage = activePage;
                        parent.itemView = new ItemScreen(parent, item);
                        parent.openLink(getLabel(117));
                        return;
                    }
                    return;
                }
                default:
                    return;
            }
        }
        catch (Throwable t)
        {
            // Running out of memory only reports status 2, without the message, stopping the load
            // or the error screen.
            if (t instanceof OutOfMemoryError)
            {
                parent.status(2);
                return;
            }
            parent.showMessage(getString(63));
            parent.stopLoad();
            if (!suppressErrors)
            {
                parent.showError();
            }
        }
    }

    /**
     * Submits the form of a page right after one of its items changes, sending the encoded fields
     * to the page's own URL with that URL as referrer. Nothing happens when either argument is
     * null or when the item does not have submitOnChange set.
     */
    public final void dispatchItem(FormItem item, Page page)
    {
        if (item != null && page != null)
        {
            if (!item.submitOnChange)
            {
                return;
            }
            String query = encodeForm(page.items, item);
            parent.openUrl(page.url, page.url, query);
            return;
        }
    }

    /**
     * Handles a press either on the scroll bar, where it starts a thumb drag or pages up or down,
     * or on the page, where it focuses the link under the pointer. The scroll bar region is the
     * last scrollBarWidth pixels of the view, and with no scroll bar it begins past the right edge
     * of the view.
     */
    public final void pointerPressed(int x, int y)
    {
        draggingThumb = false;
        this.pointerY = y;
        // Looked up before the region test, though only the page branch uses the result.
        int area = findLinkAt(x, y);
        if (x > viewX + viewWidth - (hasScrollBar ? scrollBarWidth : 0))
        {
            // Pointer on the scroll bar
            int thumbTop = parent.scrollBarY + thumbOffset;
            // Strictly inside the thumb; a press exactly on its top or bottom edge matches none of
            // the three cases.
            if (y > thumbTop && y < thumbTop + thumbHeight)
            {
                draggingThumb = true;
                return;
            }
            if (y < thumbTop)
            {
                dragY = y;
                // Recorded as key 2, the same command that pages back from the keypad.
                parent.setLastKey(2);
                scrollTo(0, pageStep, true);
                return;
            }
            if (y > thumbTop + thumbHeight)
            {
                dragY = y;
                parent.setLastKey(5);
                scrollTo(forwardDirection, pageStep, true);
                return;
            }
        }
        else
        {
            if (area != -1)
            {
                // The found area's fifth entry is the link index, which becomes the focus.
                setFocusedLink(((int[]) linkAreas.elementAt(area))[4]);
            }
            else
            {
                // A press on no link sets the focus to -2 rather than to a link index.
                setFocusedLink(-2);
            }
            if (!deferRepaint)
            {
                parent.repaint();
            }
        }
    }

    // Each area is {x, y, width, height, link index}
    private int findLinkAt(int x, int y)
    {
        for (int n = 0; n < linkAreas.size(); n++)
        {
            int[] area = (int[]) linkAreas.elementAt(n);
            // Edges count as inside; on pointer devices a fold toggle link matches at any x within
            // its rows, and an area whose link has no line (lineOf returns -1) never matches.
            if (y >= area[1] && y <= area[1] + area[3] && (x >= area[0] && x <= area[0] + area[2] || parent
                    .hasPointerEvents() && 76 == activePage.typeAt(area[4])
                    && activePage.textAt(area[4]).startsWith("0/togglefold:")) && activePage.lineOf(area[4]) != -1)
            {
                return n;
            }
        }
        return -1;
    }

    // Appends a big-endian word to the current 16-word block
    private void addWord(byte[] bs, int offset)
    {
        // The bytes are read most significant first and masked with 0xff so negative bytes do not
        // fill the upper bits, so 0x01 0x02 0x03 0x04 gives 0x01020304.
        hashBlock[hashBlockLength++] = (bs[offset] & 0xff) << 24 | (bs[offset + 1] & 0xff) << 16 | (bs[offset + 2] & 0xff) << 8 | bs[offset + 3] & 0xff;
        if (hashBlockLength == 16)
        {
            processBlock();
        }
    }
}
