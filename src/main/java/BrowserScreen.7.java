/*
 * Keeps one scrollable browser view: the page shown, its vertical scroll offset, the selected
 * item, a history list with a current position, and a list of recent pages. Key moves go through
 * moveSelection, which asks findTargetOffset for a target and checks it with isLinkVisible. It
 * then scrolls with scrollBy or clampScrollOffset and repaints with repaintViewport, while pointer
 * input goes through handlePointerDrag and selectLinkAt. Page notifications arrive in
 * onPageChanged, which sizes the view by page kind and calls handleNavigation to update history
 * and recents. The scroll offset runs from 0 at the top down to boundsHeight minus the page's
 * totalHeight, and the fields declared static are shared by every view.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrowserScreen {

    public static Hashtable sharedTable;

    public static byte[] buffer;

    public static BrowserScreen activeView;

    public static char[] charBuffer;

    public byte[] payload;

    /**
     * Page that canReload inspects; onPageChanged installs it as currentPage when a page of kind 5
     * arrives.
     */
    public Page currentRequest;

    public static byte[] workBytes;

    public static byte[] inputBytes;

    public static String currentSelection;

    public String title;

    public byte[] data;

    public static byte[] digestBuffer;

    public static long timestamp;

    /**
     * Set to the current time when onPageChanged receives a page of kind 1.
     */
    public long eventTime;

    public static DataOutputStream outStream;

    public static int counter;

    public static int lastCount;

    public static int lastTick;

    public static int flags;

    public static int screenMode;

    /**
     * Direction value for moving toward the end of the page; the scrolling methods treat 0 as the
     * opposite direction.
     */
    public static int downDirection;

    /**
     * scrollToSelectedLink ignores the stored linkIndex while bufferPos equals this value.
     */
    public static int inactiveState;

    public static String[] labels;

    public static String[] titles;

    public static int largeBaseline;

    public static String label;

    public static int lineCount;

    public BrowserScreen boldVariant;

    public static int cursorPos;

    public static long lastEventTime;

    public static BrowserScreen savedView;

    public static BrowserScreen spareView;

    public FormItem cursor;

    public static boolean active;

    public static boolean compact;

    public static boolean allowsScroll;

    public static boolean autoScroll;

    public static boolean busy;

    public static boolean suspended;

    public static boolean offline;

    public static boolean silent;

    public static boolean delayedRefresh;

    public boolean eofReached;

    public boolean hasCachedLayout;

    public boolean hasBody;

    /**
     * Position in history of the entry being shown; hasPrevItem and hasNextItem compare it with
     * the list bounds.
     */
    public int historyIndex;

    public static Graphics canvasGraphics;

    public static String[] menuItems;

    public static BrowserEvent currentTask;

    public static Vector queue;

    public static int progress;

    public static int progressMax;

    public static int progressStep;

    public static final int[] keyCodes;

    /**
     * Last pointer y seen by handlePointerDrag; each drag step scrolls by the difference from it
     * and then stores the new y.
     */
    public int hashWord2;

    /**
     * Index into currentPage.linkTargets used by scrollToSelectedLink; scrolling sets it to -2 and
     * onShow to -1, and either value makes that method fall back to the first visible item.
     */
    public int linkIndex;

    /**
     * Content offset in pixels, 0 at the top and negative further down, bounded below by
     * boundsHeight - totalHeight; e.g. totalHeight 500 and boundsHeight 200 give the range -300 to
     * 0.
     */
    public int scrollOffset;

    /**
     * Height of the scrollbar thumb; handlePointerDrag divides by boundsHeight minus this value to
     * scale thumb movement.
     */
    public int barHeight;

    /**
     * Thumb top relative to app.topMargin, compared with byteCount in scrollBy.
     */
    public int barOffset;

    /**
     * Time of the last refresh issued during a drag, limiting refreshes to one per 100 ms on the
     * scrollbar and one per 25 ms on the content.
     */
    public long expiryMillis;

    /**
     * Pointer y of a press that may still become a scrollbar drag, or -1 when there is none;
     * scrollBy turns it into dragging2.
     */
    public int byteCount;

    public int bufferPos;

    public int hashWord6;

    public int hashWord5;

    /**
     * Used as the view's width in pixels: onPageChanged sizes it from contentWidth and
     * repaintViewport passes it as the update width.
     */
    public int viewHeight;

    /**
     * Visible height of the view in pixels; scrolling only happens when the page's totalHeight
     * exceeds it.
     */
    public int boundsHeight;

    public DataInputStream inStream;

    /**
     * History position chosen by a history step; handleNavigation adopts it as historyIndex when
     * it differs, and -1 means no step was chosen.
     */
    public int lastIndex;

    /**
     * Second item whose lines repaintViewport includes in a partial update, alongside anchorItem.
     */
    public int focusIndex2;

    /**
     * Selected item offset in the page; -1 means no selection, so moves start from the visible
     * lines, and -2 lets a pointer drag scroll the content.
     */
    public int anchorItem;

    public boolean isHighlighted;

    /**
     * When set, the next handleNavigation leaves history untouched; it is cleared at the end of
     * that call.
     */
    public boolean suppressHistory;

    public Session session;

    public BrowserApp app;

    public Page currentPage;

    /**
     * Object[] history entries with the most recently shown first, capped at 30.
     */
    public Vector recentPages;

    public Vector history;

    /**
     * int[] records for pointer hit testing, in which element 4 is the item offset that the region
     * selects.
     */
    public Vector hitRegions;

    /**
     * Cleared by every scroll or selection move.
     */
    public boolean atTop;

    /**
     * Added to the view width when the page is taller than the view, and left out of partial
     * repaints when hasBody is set.
     */
    public static int scrollbarWidth;

    public int boundsX;

    public int boundsY;

    /**
     * True while the pointer drags the scrollbar thumb rather than the content.
     */
    public boolean dragging2;

    /**
     * Set by selectNextLink so that the handleNavigation which follows does not add a new history
     * entry; cleared at the end of that call.
     */
    public boolean isUnderlined;

    public static Object lock;

    public static Graphics offscreenGraphics;

    /**
     * A non-null value makes canReload true for any request kind.
     */
    public static BrowserEvent pendingEvent;

    public static Image[] icons;

    /**
     * Runs after a page is shown. Unless skipRecent is set, it moves the page's entry to the front
     * of recentPages, then updates the history position, and finally clears the one-shot flags
     * suppressHistory and isUnderlined.
     */
    public final void handleNavigation(boolean skipRecent) {
        if (this.currentPage != null && this.currentPage.isReady && this.currentPage.isLoaded() && !skipRecent) {
            Page page = this.currentPage;
            if (page != null && page.historyEntry != null && page.currentKey() != null) {
                int index;
                // Looks the page up by getUrl(false) first and by currentKey second, so either
                // form finds an existing entry.
                if ((index = indexOfEntry(page.getUrl(false), this.recentPages, 0)) == -1) {
                    index = indexOfEntry(page.currentKey(), this.recentPages, 0);
                }
                // move the page to the front of the recent list
                if (index == -1) {
                    this.recentPages.insertElementAt(page.historyEntry, 0);
                } else {
                    Object[] entry = (Object[]) this.recentPages.elementAt(index);
                    this.recentPages.removeElementAt(index);
                    this.recentPages.insertElementAt(entry, 0);
                }
                // At most one entry is added per call, so dropping the last one keeps the list at
                // 30 or fewer.
                if (this.recentPages.size() > 30) {
                    this.recentPages.removeElement(this.recentPages.lastElement());
                }
            }
        }
        if (this.currentPage != null && !this.suppressHistory) {
            String url = this.currentPage.getUrl(true);
            // Pages in state 2 are never recorded in history.
            if (url != null && (this.currentPage == null || this.currentPage.state != 2)) {
                // A history step has already chosen lastIndex, so that index is adopted and no
                // entry is added.
                if (this.lastIndex != -1 && (this.lastIndex < this.historyIndex || this.lastIndex > this.historyIndex)) {
                    this.historyIndex = this.lastIndex;
                } else if (this.lastIndex == this.historyIndex) {
                    String entry;
                    // Showing the same URL as the current entry calls reload instead of adding a
                    // duplicate; e.g. history [a, b] with historyIndex 1 and url b reloads.
                    if ((entry = this.getEntry(this.historyIndex)) != null && url.equals(entry)) {
                        this.reload();
                    } else if (!this.isUnderlined && !normalizeUrl(url).startsWith("eula:")) {
                        this.addToHistory(url);
                    }
                }
            }
        }
        this.suppressHistory = false;
        this.isUnderlined = false;
    }

    /**
     * Jumps to the bottom with offset boundsHeight - totalHeight (e.g. 200 - 500 = -300) and
     * selects the first visible item; a page that fits the view is left alone.
     */
    public final void scrollToEnd() {
        this.atTop = false;
        if (this.currentPage != null && this.currentPage.totalHeight > this.boundsHeight) {
            this.scrollOffset = this.boundsHeight - this.currentPage.totalHeight;
            this.setCurrentPage(this.getVisibleLinkIndex());
            this.app.refresh();
        }
    }

    /**
     * Restores the selection from linkTargets[linkIndex] when that index is in range and bufferPos
     * is not inactiveState; otherwise it selects the first visible item, but only when nothing is
     * selected.
     */
    private void scrollToSelectedLink() {
        if (this.currentPage != null && this.currentPage.linkTargets != null && this.linkIndex > -1
                && this.linkIndex < this.currentPage.linkTargets.length && this.bufferPos != inactiveState) {
            this.setCurrentPage(this.currentPage.linkTargets[this.linkIndex]);
            return;
        }
        if (this.anchorItem == -1)
            this.setCurrentPage(this.getVisibleLinkIndex());
    }

    public final boolean hasPrevItem() {
        return this.history.isEmpty() ? false
                : this.historyIndex > 0;
    }

    /**
     * True while an entry follows historyIndex; e.g. size 3 gives true at index 1 and false at
     * index 2.
     */
    public final boolean hasNextItem() {
        return this.history.isEmpty() ? false
                : this.historyIndex + 1 < this.history.size();
    }

    /**
     * True only when there is a current request, the app has no other current screen, and either a
     * pending event exists or the request kind is one of those listed.
     */
    public final boolean canReload() {
        return this.currentRequest != null
                && this.app.currentScreen == null
                && (this.currentRequest.kind == 1
                || this.currentRequest.kind == 2 || this.currentRequest.kind == 3 || this.currentRequest.kind == 5
                || this.currentRequest.kind == 12 || pendingEvent != null ||
                    this.currentRequest.kind == 6);
    }

    /**
     * Steps forward in history: lastIndex becomes historyIndex + 1, which handleNavigation then
     * adopts because it differs, and isUnderlined keeps the visit from adding an entry.
     */
    public final void selectNextLink() {
        if (this.hasNextItem()) {
            this.lastIndex = this.historyIndex;
            this.lastIndex++;
            this.isUnderlined = true;
            this.navigateTo(this.getEntry(this.lastIndex), false, false, null, null, null);
        }
    }

    /**
     * Jumps to offset 0 and selects the first visible item; a page that fits the view is left
     * alone.
     */
    public final void scrollToTop() {
        this.atTop = false;
        if (this.currentPage != null && this.currentPage.totalHeight > this.boundsHeight) {
            this.scrollOffset = 0;
            this.setCurrentPage(this.getVisibleLinkIndex());
            this.app.refresh();
        }
    }

    /**
     * Finds the item a selection move goes to. In downDirection it starts from the anchor, or
     * without one from the first line whose top is on screen, and asks itemOffset; otherwise it
     * starts from the anchor, or from the line at the view's bottom edge, and asks nextOffset.
     * Returns -1 when line data is missing or no line is found.
     */
    private int findTargetOffset(int direction) {
        if (this.currentPage != null && this.currentPage.lineStarts != null && this.currentPage.lineHeights != null && this.currentPage.lineOffsets != null) {
            boolean circular = this.currentPage.isCircular;
            int item = this.anchorItem;
            if (direction == downDirection) {
                if (this.anchorItem == -1) {
                    int line;
                    if ((line = this.currentPage.findLineIndex(this.scrollOffset)) == -1)
                        return -1;
                    // lineHeights minus lineOffsets gives a line's top y; when that top is above
                    // the view top, the next line's start is used instead.
                    if (this.currentPage.lineHeights[line] - this.currentPage.lineOffsets[line] < Math.abs(this.scrollOffset))
                        item = this.currentPage.lineStarts[line + 1];
                    else
                        item = this.currentPage.lineStarts[line];
                }
                return this.currentPage.itemOffset(item, circular);
            }
            if (this.anchorItem == -1) {
                int line;
                // Without an anchor, the search starts at the line under the bottom edge of the
                // view, |scrollOffset| + boundsHeight.
                if ((line = this.currentPage.findLineIndex(Math.abs(this.scrollOffset) + this.boundsHeight)) == -1)
                    return -1;
                item = this.currentPage.lineStarts[line];
            }
            return this.currentPage.nextOffset(item, circular);
        }
        return -1;
    }

    /**
     * Returns the itemOffset result for the first line whose top lies on screen, or -1 when line
     * data is missing or no such line exists.
     */
    private int getVisibleLinkIndex() {
        if (this.currentPage != null && this.currentPage.lineStarts != null) {
            int line;
            if ((line = this.currentPage.findLineIndex(this.scrollOffset)) < this.currentPage.lineStarts.length && line >= 0) {
                // the first line is only partly visible: use the next one
                if (this.currentPage.lineHeights[line] - this.currentPage.lineOffsets[line] < -this.scrollOffset && ++line >= this.currentPage.lineStarts.length)
                    return -1;
                return this.currentPage.itemOffset(this.currentPage.lineStarts[line] - 1, this.currentPage.isCircular);
            }
            return -1;
        }
        return -1;
    }

    /**
     * On pointer release, activates the item under (x, y) through handleKey(8, 0), but only when
     * it is already the anchor and no scrollbar drag is running.
     */
    public final void selectLinkAt(int x, int y) {
        int region;
        int item;
        if (!this.dragging2 && (region = this.findHitRegion(x, y)) != -1)
            if ((item = ((int[]) this.hitRegions.elementAt(region))[4]) == this.anchorItem) {
                this.setCurrentPage(item);
                this.handleKey(8, 0);
            }
        // Any pending scrollbar press ends with the release.
        this.byteCount = -1;
    }

    /**
     * Handles a drag in one of four modes: dragging the thumb scales pointer movement to content
     * distance; a pending press only records y; with anchorItem -2 on a non-fixed layout the
     * content follows the pointer; and on a fixed layout, moving onto a different item repeats the
     * press there.
     */
    public final void handlePointerDrag(int x, int y) {
        if (this.dragging2) {
            int delta;
            if ((delta = y - this.hashWord2) == 0)
                return;
            // scale the scrollbar movement to the content height
            int distance = Math.abs(delta * (this.currentPage.totalHeight - this.boundsHeight) / (this.boundsHeight - this.barHeight));
            if (y > this.hashWord2)
                this.scrollBy(downDirection, distance, false);
            else
                this.scrollBy(0, distance, false);
            this.hashWord2 = y;
            if (System.currentTimeMillis() - this.expiryMillis > 100L) {
                this.app.refresh();
                this.expiryMillis = System.currentTimeMillis();
            }
        } else if (this.byteCount >= 0)
            this.byteCount = y;
        else if (this.anchorItem == -2 && this.currentPage != null && !this.currentPage.fixedLayout) {
            int distance;
            if ((distance = Math.abs(y - this.hashWord2)) == 0)
                return;
            // Content follows the pointer, so moving the pointer up scrolls toward the end.
            if (y < this.hashWord2)
                this.scrollBy(downDirection, distance, false);
            else
                this.scrollBy(0, distance, false);
            this.hashWord2 = y;
            if (System.currentTimeMillis() - this.expiryMillis > 25L) {
                this.app.refresh();
                this.expiryMillis = System.currentTimeMillis();
            }
        } else if (this.currentPage != null && this.currentPage.fixedLayout) {
            int region = this.findHitRegion(x, y);
            int item = -2;
            if (region != -1) {
                item = ((int[]) this.hitRegions.elementAt(region))[4];
            }
            // A miss yields -2, so leaving every region while anchorItem is not -2 also triggers a
            // new press.
            if (item != this.anchorItem) {
                this.handlePointerPressed(x, y);
            }
        }
    }

    /**
     * Scrolls the least amount that brings the anchor fully into view, then limits the offset to
     * the page range, and returns whether the offset changed. E.g. top 450, height 30, offset
     * -200, boundsHeight 200: the bottom, 480, is past 400, so the offset becomes -(480 - 200) =
     * -280.
     */
    private boolean clampScrollOffset() {
        if (this.currentPage == null || this.currentPage.lineOffsets == null || this.currentPage.lineHeights == null)
            return false;
        int line;
        if ((line = this.currentPage.itemLineIndex(this.anchorItem)) < 0 || line > this.currentPage.lineOffsets.length)
            return false;
        // The value from lookupCharIndex is used here as the item's height in pixels.
        int height = this.lookupCharIndex(this.anchorItem);
        if (line == -1)
            return false;
        int top = this.currentPage.lineHeights[line] - this.currentPage.lineOffsets[line];
        int bottom = top + height;
        int viewTop = Math.abs(this.scrollOffset);
        int previousOffset = this.scrollOffset;
        if (top < viewTop && line != -1)
            this.scrollOffset = -top;
        else if (bottom > viewTop + this.boundsHeight && line != -1)
            this.scrollOffset = -(bottom - this.boundsHeight);
        // The range limit applies only when the page is taller than the view.
        if (this.currentPage.totalHeight > this.boundsHeight)
            this.scrollOffset = Math.min(0, Math.max(this.scrollOffset, this.boundsHeight - this.currentPage.totalHeight));
        boolean changed;
        if (previousOffset != this.scrollOffset)
            changed = true;
        else
            changed = false;
        return changed;
    }

    /**
     * Accepts line values from 1 to segmentCount, loads that segment first when needed, and sets
     * the offset to minus lineHeights[line - 1]; other values and pages that fit the view are
     * ignored.
     */
    private void scrollToLinkIndex(int line) {
        this.atTop = false;
        if (this.currentPage != null && this.currentPage.totalHeight > this.boundsHeight && this.currentPage.lineHeights != null
                && line > 0 && line <= this.currentPage.segmentCount) {
            if (!this.currentPage.isSegmentLoaded(line))
                this.currentPage.loadSegment(line, true);
            this.scrollOffset = -this.currentPage.lineHeights[line - 1];
            this.setCurrentPage(this.getVisibleLinkIndex());
            this.app.refresh();
        }
    }

    /**
     * Dispatches on the page's kind: 5 makes currentRequest the current page, records the
     * navigation and resets selection and scroll; 8 sizes the view for the page; 9 shows a
     * message; 10 refreshes; 1 and 12 reach the shared tail below; other kinds are ignored.
     * Synchronized with repaintViewport on this view.
     */
    public final synchronized void onPageChanged(Page page) {
        if (page == null)
            return;
        switch (page.kind) {
            case 1:
                this.eventTime = System.currentTimeMillis();
                break;

            case 5:
                // When the page still needs layout, finishLoading is left to the kind-8
                // notification, which calls it in exactly that case.
                if (!page.fixedLayout)
                    this.app.beginLoading();
                this.currentPage = this.currentRequest;
                this.handleNavigation(false);
                this.anchorItem = -1;
                this.scrollOffset = 0;
                if (!page.fixedLayout && !page.needsLayout)
                    this.app.finishLoading();
                return;

            case 8:
                // For a page whose key maps to 118, scrolls to the page's anchor link when that
                // link is not even partly visible.
                if (keyCode(page.currentKey()) == 118 && page.linkTargets != null && page.anchor > -1 && page.anchor < page.linkTargets.length) {
                    int item = page.linkTargets[page.anchor];
                    if (!this.isLinkVisible(item, 1))
                        this.scrollToLinkIndex(page.itemLineIndex(item));
                }
                if (page.totalHeight <= this.boundsHeight)
                    this.eofReached = true;
                // The page's anchor becomes linkIndex only when nothing is selected or the
                // selection is still the first visible item.
                if (page.anchor != 0 && (this.anchorItem == -1 || this.anchorItem == this.getVisibleLinkIndex()))
                    this.linkIndex = page.anchor;
                switch (keyCode(page.currentKey())) {
                    case 66:
                    case 68:
                        // Bottom-anchored panel whose height is capped at the screen height less
                        // the title and 4 px; e.g. screen 320, title 20 and page 400 give height
                        // 296 and boundsY 320 - 296 - 2 - 20 = 2.
                        this.boundsHeight = Math.min(page.totalHeight, ((Displayable) this.app).getHeight() - 4 - this.app.titleHeight);
                        this.boundsY = ((Displayable) this.app).getHeight() - this.boundsHeight - 2 - this.app.titleHeight;
                        // The width is contentWidth plus hashWord6 and hashWord5, plus
                        // scrollbarWidth when the page is taller than the view, capped at the
                        // screen width minus 2.
                        this.viewHeight = page.contentWidth + this.hashWord6 + this.hashWord5;
                        if (page.totalHeight > this.boundsHeight)
                            this.viewHeight += scrollbarWidth;
                        this.viewHeight = Math.min(this.viewHeight, ((Displayable) this.app).getWidth() - 2);
                        this.boundsX = 0;
                        this.eofReached = false;
                        page.refresh();
                        break;
                    case 67:
                        this.boundsHeight = Math.min(page.totalHeight, ((Displayable) this.app).getHeight() - 4 - this.app.titleHeight);
                        // Placed 14 px above the bottom of the main screen's view, no lower than
                        // the bottom-anchored position and no higher than y = 2; x is then kept 10
                        // px clear of the right edge and at least 2 px from the left.
                        this.boundsY = Math.min(this.app.mainScreen.boundsY + this.app.mainScreen.boundsHeight - 14 - this.boundsHeight,
                                ((Displayable) this.app).getHeight() - this.boundsHeight - 2 - this.app.titleHeight);
                        this.boundsY = Math.max(this.boundsY, 2);
                        this.viewHeight = page.contentWidth + this.hashWord6 + this.hashWord5;
                        if (page.totalHeight > this.boundsHeight)
                            this.viewHeight += scrollbarWidth;
                        this.viewHeight = Math.min(this.viewHeight, ((Displayable) this.app).getWidth() - 4);
                        this.boundsX = Math.min(this.boundsX, ((Displayable) this.app).getWidth() - this.viewHeight - 10);
                        this.boundsX = Math.max(this.boundsX, 2);
                        this.eofReached = true;
                        break;
                    case 70:
                    case 76:
                        // centred dialog
                        if (this == this.app.currentScreen) {
                            this.viewHeight = Math.max(4 * 16, page.contentWidth + this.hashWord6 + this.hashWord5);
                            this.boundsHeight = Math.min(page.totalHeight, ((Displayable) this.app).getHeight() - (this.app.topMargin + this.app.titleHeight) - 10);
                            // >> 1 binds after the subtraction, so this is (screen width -
                            // viewHeight) / 2.
                            this.boundsX = ((Displayable) this.app).getWidth() - this.viewHeight >> 1;
                            this.boundsY = ((Displayable) this.app).getHeight() - this.boundsHeight >> 1;
                            this.eofReached = true;
                        }
                        break;
                    default:
                        break;
                }
                this.app.invalidateLayout();
                if (!page.fixedLayout && page.needsLayout)
                    this.app.finishLoading();
                ((Canvas) this.app).repaint();
                return;

            case 9:
                this.app.showText(getString(62));
                return;

            case 10:
                this.app.invalidateLayout();
                this.eofReached = true;
                this.app.refresh();
                ((Canvas) this.app).repaint();
                return;

            case 12:
                break;

            default:
                return;
        }
        // Shared tail for kinds 1 and 12.
        this.app.invalidateLayout();
        this.app.notifyChanged();
        ((Canvas) this.app).repaint();
    }

    /**
     * Tests an item on a loaded line against the view: check 0 needs both its top and bottom
     * inside, check 1 accepts any overlap, and any other check returns false.
     */
    private boolean isLinkVisible(int item, int check) {
        if (this.currentPage != null && this.currentPage.markers != null && this.currentPage.lineOffsets != null && this.currentPage.lineHeights != null
                && this.currentPage.lineStarts != null) {
            if (item >= 0 && item <= this.currentPage.markers.length) {
                int line = this.currentPage.itemLineIndex(item);
                if (!this.currentPage.isSegmentLoaded(line))
                    return false;
                // an element ending exactly at the next line start belongs to that line
                if (this.currentPage.markers[item] == 76 || this.currentPage.markers[item] == 87
                        || this.currentPage.markers[item] == 94 || this.currentPage.markers[item] == 80
                        || this.currentPage.markers[item] == 109 || this.currentPage.markers[item] == 90) {
                    // readVarInt gives the length at item + 1, and adding 2 gives the last offset;
                    // e.g. item 40 with length 10 ends at 52, which moves the test to line + 1
                    // when that line starts at 53.
                    int end = item + readVarInt(this.currentPage.markers, item + 1) + 2;
                    if (line < this.currentPage.segmentCount && end == this.currentPage.lineStarts[line + 1] - 1)
                        line++;
                }
                if (line == -1)
                    return false;
                int height = this.lookupCharIndex(item);
                int top = this.currentPage.lineHeights[line] - this.currentPage.lineOffsets[line];
                int bottom = top + height;
                int viewTop = Math.abs(this.scrollOffset);
                boolean topAfterStart = top >= viewTop;
                boolean topBeforeEnd = top < viewTop + this.boundsHeight;
                boolean bottomAfterStart = bottom >= viewTop;
                boolean bottomBeforeEnd = bottom < viewTop + this.boundsHeight;
                switch (check) {
                    case 0:
                        return topAfterStart && topBeforeEnd && bottomAfterStart && bottomBeforeEnd;
                    case 1:
                        return topBeforeEnd && bottomAfterStart;
                    default:
                        return false;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Moves the selection one step: drops an anchor that has scrolled fully out of view, finds the
     * target, then selects it, scrolls by step, or both, and finally repaints either the whole
     * view or only the changed lines.
     */
    private void moveSelection(int direction, int step) {
        if (this.currentPage == null)
            return;
        this.atTop = false;
        this.linkIndex = -2;
        if (!this.isLinkVisible(this.anchorItem, 1))
            this.anchorItem = -1;
        int target = this.findTargetOffset(direction);
        // On a non-circular page with no target and the offset already at that end, nothing moves.
        if (!this.currentPage.isCircular && target == -1 && (direction == 0 && this.scrollOffset == 0 || direction == downDirection && this.scrollOffset == this.boundsHeight - this.currentPage.totalHeight))
            return;
        boolean scrolled = false;
        boolean clamped = false;
        // wrap around at the ends of a circular page
        if (this.currentPage.isCircular && !this.isLinkVisible(target, 1)
                && (this.scrollOffset == 0 && direction == 0
                        || this.scrollOffset == this.boundsHeight - this.currentPage.totalHeight && direction == downDirection)) {
            if (direction == 0)
                this.scrollToEnd();
            else
                this.scrollToTop();
            this.setCurrentPage(target);
            scrolled = true;
        }
        // A fully visible target is just selected; a partly visible one is selected and then
        // either scrolled by step when taller than the view or brought into view by
        // clampScrollOffset; an invisible one keeps the old selection and the view scrolls by
        // step.
        int height = this.lookupCharIndex(target);
        if (this.isLinkVisible(target, 0))
            this.setCurrentPage(target);
        else if (this.isLinkVisible(target, 1)) {
            this.setCurrentPage(target);
            if (height > this.boundsHeight) {
                scrolled = scrolled || this.scrollBy(direction, step, false);
            } else
                clamped = this.clampScrollOffset();
        } else
            scrolled = scrolled || this.scrollBy(direction, step, false);
        // Any change of offset forces a full refresh; otherwise only the lines of the old and new
        // selection are repainted.
        this.repaintViewport(scrolled || clamped);
    }

    /**
     * Moves scrollOffset by step toward the top (direction 0) or toward the end, stopping at 0 and
     * at boundsHeight - totalHeight, and returns whether it moved. E.g. totalHeight 500,
     * boundsHeight 200, offset -250, step 80 down: 250 + 200 + 80 = 530 is not below 500, so the
     * offset becomes -300.
     */
    private boolean scrollBy(int direction, int step, boolean refresh) {
        int previousOffset = this.scrollOffset;
        this.atTop = false;
        this.linkIndex = -2;
        if (this.currentPage != null) {
            int total;
            // A page shorter than the view never scrolls while it sits at the top.
            if ((total = this.currentPage.totalHeight) < this.boundsHeight && this.scrollOffset == 0)
                return false;
            if (direction == 0) {
                if (this.scrollOffset == 0)
                    return false;
                this.scrollOffset = Math.min(this.scrollOffset + step, 0);
            } else {
                if (this.scrollOffset == this.boundsHeight - total)
                    return false;
                if (Math.abs(this.scrollOffset) + this.boundsHeight + step < total)
                    this.scrollOffset -= step;
                else
                    this.scrollOffset = this.boundsHeight - total;
            }
        }
        // A pending press becomes a thumb drag when it lies below the thumb top while scrolling
        // toward the top, or above the thumb bottom while scrolling toward the end.
        if (this.byteCount >= 0) {
            int barTop = this.app.topMargin + this.barOffset;
            if (this.byteCount > barTop && direction == 0
                    || this.byteCount < barTop + this.barHeight && direction == downDirection) {
                this.byteCount = -1;
                this.app.clearSelection();
                this.dragging2 = true;
            }
        }
        this.isHighlighted = false;
        if (refresh)
            this.app.refresh();
        boolean changed;
        if (previousOffset != this.scrollOffset)
            changed = true;
        else
            changed = false;
        return changed;
    }

    /**
     * Refreshes everything when asked to or on pointer devices; otherwise it repaints only the
     * strip from the first to the last line of anchorItem and focusIndex2, padded by 3 px unless
     * compactLayout is set, leaving out the scrollbar when hasBody is set.
     */
    private synchronized void repaintViewport(boolean refresh) {
        if (this.currentPage == null || this.currentPage.lineOffsets == null || this.currentPage.lineHeights == null)
            return;

        if (refresh || ((Canvas) this.app).hasPointerEvents()) {
            this.app.refresh();
            return;
        }

        int anchorLine = this.currentPage.indexOfItem(this.anchorItem);
        int focusLine = this.currentPage.indexOfItem(this.focusIndex2);

        int first = Math.min(this.currentPage.firstLineAt(anchorLine), this.currentPage.firstLineAt(focusLine));
        int last = Math.max(this.currentPage.lastLineAt(anchorLine), this.currentPage.lastLineAt(focusLine));

        // A negative line index for either selection falls back to a full refresh.
        if (first >= 0 && last >= 0) {
            int padding = (this.currentPage.compactLayout ? 0 : 1) * 3;
            // Example: lines from top 100 to bottom 140 with padding 3, boundsY 20 and offset -60
            // give y = 20 + 97 - 60 = 57 and height 143 - 97 = 46.
            int top = this.currentPage.lineHeights[first] - this.currentPage.lineOffsets[first] - padding;
            int bottom = this.currentPage.lineHeights[last] + padding;
            int width = this.viewHeight;
            int barWidth = 0;
            if (this.hasBody)
                barWidth = scrollbarWidth;
            // repaint only the lines between the old and new selection
            this.app.updateHighlight(
                    this.boundsX,
                    this.boundsY + top + this.scrollOffset,
                    width - barWidth,
                    bottom - top
            );
        } else {
            this.app.refresh();
        }
    }

    /**
     * Prepares the view when it is shown. For pages not in state 2 it clears icons[2] and the
     * app's pending request. It restores the selected link, then sets linkIndex to -1 so the
     * restore happens only once. Event 17 is scheduled after 4 s when delayedRefresh is set and a
     * timer exists, and event 22 after 50 ms while the app is busy with more than 64 pending
     * items.
     */
    public final void onShow() {
        if (this.currentPage != null && this.currentPage.state != 2) {
            icons[2] = null;
            BrowserApp.pendingRequest = null;
        }
        this.app.invalidateLayout();
        this.scrollToSelectedLink();
        this.linkIndex = -1;
        this.hasCachedLayout = false;
        ((Canvas) this.app).repaint();
        if (delayedRefresh && this.app.timerTask != null && this.app.scheduler != null) {
            BrowserEvent task = new BrowserEvent(this.app, 17);
            this.app.scheduler.schedule(task, 4000L);
        }
        if (this.app.busy && this.app.pendingCount > 64) {
            this.app.scheduler.schedule(new BrowserEvent(this.app, 22), 50L);
            ((Canvas) this.app).repaint();
        }
    }
}
