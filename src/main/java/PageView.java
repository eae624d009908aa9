/*
 * Holds the state of one scrollable text view and does three jobs for it: it saves byte records to
 * a named RecordStore, decodes a stream of one-character tags with their arguments, and paints the
 * view. readTag fills the tag fields (tag, tagText, tagValue, firstValue to fourthValue, checked,
 * prefixed, conditional) from input; it can swap input for an inflating stream partway through.
 * paint takes the TextLayout in layout and the fields scrollY, dirty, upToDate and pendingScroll,
 * all of which other code sets, and draws a white background, a scrollbar, the visible lines,
 * block brackets and the selection into the view rectangle given by left, top, width and height.
 * paint also writes scrollY, thumbHeight, thumbY and the painted* fields back, so the next call
 * can skip work when nothing has changed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class PageView {
    public static PageView instance;
    public static byte[] sharedBytes;
    public static long lastTime;
    public static String[] stringTable;
    public static String statusText;
    public TextLayout previousLayout;
    public static String savedText;
    /**
     * Holds the raw bytes of a text tag before decoding. Its length sets the largest text length
     * readTag accepts.
     */
    public byte[] readBuffer;
    public static byte[] savedBytes;
    public PageView parent;
    public static long startTime;
    public static int counter;
    public static byte[] recordBytes;
    public Vector elements;
    public static int scrollbarWidth;
    public static boolean active;
    public static int activeLayoutId;
    public static PageView current;
    /**
     * Set by readTag when a '+' byte came before the tag it just read. It is cleared at the start
     * of every readTag call.
     */
    public boolean prefixed;
    /**
     * True when the last paint drew lines past the bottom of the view for the current scrollY and
     * thirdValue, so the next paint may skip redrawing the lines.
     */
    public boolean upToDate;
    public Vector paintedItems;
    public int paintedThirdValue;
    public int paintedScrollY;
    public TextLayout layout;
    public static boolean autoScrollDisabled;
    public static boolean switchedOn;
    public static boolean paused;
    public static boolean loading;
    public static boolean ready;
    public static boolean visible;
    /**
     * When true, paint redraws the lines even if upToDate and the painted scroll state still
     * match.
     */
    public static boolean fullRepaint;
    public static boolean initialized;
    public static int state;
    public static final String[] labels;
    public static int mode;
    public static int bottomScrollMode;
    public String tagValue;
    public int styleValue;
    public static int lineScrollMode;
    public int focusIndex;
    /**
     * When true, paint clears the whole view rectangle to white before drawing. readTag clears it
     * at end of stream and on a 'Q' tag.
     */
    public boolean dirty;
    public static Font font;
    public static RuntimeException pendingError;
    public int selectedBlock;
    /**
     * Vertical content offset, zero or negative. When the layout is taller than the view, paint
     * clamps it to the range from height minus layout height up to 0.
     */
    public int scrollY;
    public int hoverIndex;
    /**
     * Thumb size and offset in pixels, which paint stores after it draws the scrollbar.
     */
    public int thumbHeight;
    public int styleId;
    public int thumbY;
    /**
     * Screen origin of the view. During a slide, paint takes left from the canvas.
     */
    public int top;
    public int targetLine;
    public int scrollMode;
    public int tag;
    public int width;
    public int height;
    /**
     * Lower bound that paint's bottom auto-scroll uses together with height minus layout height.
     */
    public int minScroll;
    public String context;
    /**
     * Tag source. A '2' tag replaces it with a reader over an inflating wrapper of rawInput, so
     * every later read is decompressed.
     */
    public DataInputStream input;
    public InputStream rawInput;
    public static int[] colors;
    /**
     * Set by readTag when a 'C' byte came before the tag. paint resets it to false on every
     * content pass.
     */
    public boolean conditional;
    public int firstValue;
    public int secondValue;
    public int thirdValue;
    public int fourthValue;
    public String tagText;
    /**
     * Receives the decoded characters of text tags; fourthValue holds how many were written.
     */
    public char[] charBuffer;
    public boolean checked;
    public ViewCanvas canvas;
    public boolean scrollbarShown;
    public boolean pendingScroll;
    public int left;
    public static String title;

    // Writes data to the named record store; id -1 adds a new record. Returns the record id, or -1 on failure.
    public static final synchronized int saveRecord(int id, byte[] data, String name, boolean clearFirst) {
        // result keeps the caller's id when updating an existing record, and becomes the new id
        // from addRecord when id is -1. Since the method is static synchronized, only one call at
        // a time can delete, open or write through it.
        int result = id;
        // Deleting the store first means the update starts from an empty, newly created store.
        if (clearFirst) {
            deleteStore(name);
        }
        RecordStore rs = null;
        try {
            // The true argument creates the store when it does not exist yet.
            rs = RecordStore.openRecordStore(name, true);
            if (id == -1) {
                result = addRecord(rs, data);
            } else {
                // An update writes the packRecord result, not data itself, across the whole stored
                // array.
                byte[] stored = packRecord(data);
                rs.setRecord(id, stored, 0, stored.length);
            }
        } catch (Throwable tr) {
            close(rs);
            return -1;
        }
        close(rs);
        return result;
    }

    // Reads the next tag and its arguments from the input stream.
    public final void readTag() throws IOException {
        // These four flags and strings are reset on every call, but firstValue through
        // fourthValue, scrollY and checked are not, so a tag that leaves one of them unset keeps
        // the value from an earlier tag.
        this.prefixed = false;
        this.conditional = false;
        this.tagText = null;
        this.tagValue = null;
        char tag;
        try {
            tag = (char)this.input.readUnsignedByte();
        } catch (IOException exc) {
            this.tag = 0;
            this.dirty = false;
            return;
        }
        this.tag = tag;
        switch (tag) {
            // These tags break out of the switch and then read the two UTF strings at the end:
            // tagText, then tagValue.
            case '%': 
            case 'a': 
            case 'b': 
            case 'e': 
            case 'h': 
            case 'i': 
            case 'p': 
            case 'u': {
                break;
            }
            // The prefix flag is set only after the recursive read, because that call resets
            // prefixed and conditional at its start. Setting the flag first would erase it. The
            // 'C' case works the same way.
            case '+': {
                this.readTag();
                this.prefixed = true;
                return;
            }
            case '0': {
                this.firstValue = this.input.readUnsignedByte();
                return;
            }
            // The offset is read from the plain stream. Every read after it, this tag's included,
            // comes through InflatingInputStream.
            case '2': {
                this.scrollY = this.input.readInt();
                this.rawInput = new InflatingInputStream(this.rawInput);
                this.input = new DataInputStream(this.rawInput);
                return;
            }
            case '3': {
                this.scrollY = this.input.readInt();
                return;
            }
            case '@': {
                this.firstValue = this.input.readUnsignedByte();
                this.secondValue = this.input.readUnsignedByte();
                this.tagText = this.input.readUTF();
                return;
            }
            case 'A': {
                this.tagValue = this.input.readUTF();
                return;
            }
            case 'C': {
                this.readTag();
                this.conditional = true;
                return;
            }
            case 'D': 
            case 'R': {
                this.firstValue = this.input.readInt();
                return;
            }
            case 'F': {
                this.tagText = this.input.readUTF();
                this.firstValue = this.input.readUnsignedByte();
                this.input.readUTF();
                return;
            }
            case 'I': {
                this.firstValue = this.input.readUnsignedShort();
                this.secondValue = this.input.readUnsignedShort();
                this.thirdValue = this.input.readUnsignedShort();
                this.fourthValue = this.input.readUnsignedShort();
                return;
            }
            case 'J': {
                this.firstValue = this.input.readUnsignedShort();
                this.secondValue = this.input.readUnsignedShort();
                return;
            }
            case 'K': {
                this.firstValue = this.input.readUnsignedShort();
                this.secondValue = this.input.readUnsignedShort();
                this.thirdValue = this.input.readUnsignedShort();
                return;
            }
            // The text length is an unsigned short checked against readBuffer. For example, a
            // length of 300 against a 256-byte buffer throws an IOException before any bytes are
            // consumed.
            case 'L': 
            case 'P': 
            case 'T': 
            case 'W': 
            case 'Z': 
            case '^': 
            case 'm': {
                char[] buf = this.charBuffer;
                int len = this.input.readUnsignedShort();
                if (len > this.readBuffer.length) {
                    throw new IOException("Text too long: " + len);
                }
                this.input.readFully(this.readBuffer, 0, len);
                this.fourthValue = decodeChars(this.readBuffer, 0, len, buf);
                return;
            }
            // Falls through into the 'N'/'U' case, so 'M' reads tagValue first and then tagText.
            case 'M': {
                this.tagValue = this.input.readUTF();
            }
            case 'N': 
            case 'U': {
                this.tagText = this.input.readUTF();
                return;
            }
            // Falls through to default and returns. Only when rawInput is an InflatingInputStream
            // whose remaining is -1 is one extra byte consumed.
            case 'Q': {
                this.dirty = false;
                boolean deflated = this.rawInput instanceof InflatingInputStream
                        && ((InflatingInputStream)this.rawInput).remaining == -1;
                if (deflated) {
                    this.input.readByte();
                }
            }
            default: {
                return;
            }
            // styleId is a signed byte. The byte after the int is read and discarded.
            case 'S': {
                this.styleId = this.input.readByte();
                this.styleValue = this.input.readInt();
                this.input.readByte();
                return;
            }
            // The two leading bytes are skipped; only the short that follows is kept.
            case 'X': {
                this.input.readUnsignedByte();
                this.input.readUnsignedByte();
                this.thirdValue = this.input.readUnsignedShort();
                return;
            }
            case 'Y': {
                this.thirdValue = this.input.readUnsignedByte();
                return;
            }
            case 'c': 
            case 'r': {
                // The short argument exists only when context is empty. With a non-empty context
                // the two strings come right after the tag byte.
                if (this.context.length() == 0) {
                    this.firstValue = this.input.readShort();
                }
                this.tagText = this.input.readUTF();
                this.tagValue = this.input.readUTF();
                this.checked = this.input.readByte() != 0;
                return;
            }
            case 'k': {
                this.firstValue = this.input.readUnsignedByte();
                this.tagText = this.input.readUTF();
                return;
            }
            case 'o': {
                this.tagText = this.input.readUTF();
                this.tagValue = this.input.readUTF();
                this.checked = this.input.readByte() != 0;
                return;
            }
            case 's': {
                this.tagText = this.input.readUTF();
                this.checked = this.input.readByte() != 0;
                this.firstValue = this.input.readShort();
                return;
            }
            // readByte is signed, and the char cast makes it unsigned 16-bit. A byte 0xFF gives
            // -1, then 65535. The break then also reads tagText and tagValue.
            case 'x': {
                this.firstValue = (char)this.input.readByte();
                break;
            }
            case 'y': {
                this.thirdValue = this.input.readUnsignedShort();
                return;
            }
            case 'z': {
                this.firstValue = this.input.readUnsignedShort();
                return;
            }
        }
        this.tagText = this.input.readUTF();
        this.tagValue = this.input.readUTF();
    }

    // Draws a white box with a grey frame and a light bevel.
    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        // The white fill is inset two pixels so the frame and bevel lines around it are not
        // painted over.
        fillRect(g, x + 2, y + 2, w - 3, h - 3, 0xFFFFFF);
        g.setColor(0x5C5C5C);
        g.drawRect(x, y, w - 1, h);
        g.setColor(0xFFFFFF);
        g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
        g.drawLine(x + 1, y + 2, x + 1, y + h - 1);
        // The lighter top-left lines and the grey bottom-right lines give the raised look.
        g.setColor(0xCECECE);
        g.drawLine(x + 2, y + h - 1, x + w - 2, y + h - 1);
        g.drawLine(x + w - 2, y + 2, x + w - 2, y + h - 1);
    }

    // Mixes x and y with weight a (0..255) on x.
    public static int blend(int a, int x, int y) {
        // The shift comes after the addition, because >> binds looser than + and *. Dividing by
        // 256 instead of 255 loses a little: a=255, x=200, y=0 gives 51000>>8 = 199; a=128, x=255,
        // y=0 gives 127.
        return a * x + (255 - a) * y >> 8;
    }

    /**
     * Draws within the intersection of the current clip and the view rectangle. The finally block
     * always restores the caller's clip, even after the early return and after a swallowed error.
     */
    public final void paint(Graphics g) {
        if (this.canvas.sliding) {
            this.dirty = true;
            this.left = this.canvas.slideX;
            // When sliding backwards, the view starts one canvas width to the left of slideX, so
            // it enters from the left edge.
            if (!this.canvas.slideForward) {
                this.left -= this.canvas.getWidth();
            }
        }
        int oldclipX = g.getClipX();
        int oldclipY = g.getClipY();
        int oldclipWidth = g.getClipWidth();
        int oldclipHeight = g.getClipHeight();
        int clipRight = oldclipX + oldclipWidth;
        int clipBottom = oldclipY + oldclipHeight;
        TextLayout cu = this.layout;
        try {
            int minx = Math.max(oldclipX, this.left);
            int miny = Math.max(this.top, oldclipY);
            int maxx = Math.min(clipRight, this.width + this.left);
            int maxy = Math.min(clipBottom, this.height + this.top);
            // When the view does not overlap the clip at all, nothing is drawn.
            if (minx >= maxx || miny >= maxy) {
                return;
            }
            g.setClip(minx, miny, maxx - minx, maxy - miny);
            // clear the whole view area when it has to be redrawn from scratch
            if (this.layout != null && g != null && this.dirty && !this.layout.noBackground
                    || this.layout == null && g != null && this.dirty) {
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                g.setClip(this.left, this.top, this.width, this.height);
                int color = g.getColor();
                fillRect(g, this.left, this.top, this.width, this.height, 0xFFFFFF);
                g.setColor(color);
                g.setClip(cx, cy, cw, ch);
                this.upToDate = false;
            }
            this.dirty = false;
            // Line scroll applies only when the content is taller than the view and the target
            // line's bottom lies above the maximum scroll. It reveals the line, then sets scrollY
            // to minus the bottom of the line before it, which puts the target line at the top.
            // The target and focus state are then reset so this happens once.
            if (this.pendingScroll && this.targetLine > 1 && cu != null && cu.height > this.height
                    && cu.height - this.height > cu.lineBottoms[this.targetLine] && this.scrollMode == lineScrollMode) {
                if (!cu.isLineVisible(this.targetLine)) {
                    cu.setLineVisible(this.targetLine, true);
                }
                this.scrollY = -cu.lineBottoms[this.targetLine - 1];
                this.pendingScroll = false;
                this.scrollMode = 0;
                this.targetLine = -1;
                this.thirdValue = -1;
                this.focusIndex = -2;
            } else if (this.pendingScroll && !autoScrollDisabled && this.scrollMode == bottomScrollMode && cu != null
                    && cu.id == activeLayoutId && (this.height - cu.height <= this.minScroll || -this.minScroll <= this.height)
                    && cu.source != null) {
                this.scrollY = Math.min(0, Math.max(this.height - cu.height, this.minScroll));
                this.pendingScroll = false;
                this.scrollMode = 0;
            }
            if (!this.canvas.hideScrollbar) {
                if (this.layout != null && this.layout.height > this.height && this.layout.height > 0) {
                    this.scrollbarShown = true;
                    int oldcolor = g.getColor();
                    int ix = g.getClipX();
                    int iy = g.getClipY();
                    int h = this.height;
                    int sbx = Math.max(ix, this.width + this.left - scrollbarWidth);
                    int y = Math.max(iy, this.top);
                    int track = h - 2;
                    // The thumb length is track times the visible fraction, in 1/1024 fixed point,
                    // plus 3. With h 200 and layout height 800, 1024*200/800 = 256, times 198
                    // gives 50688, shifted by 10 gives 49, plus 3 gives 52. On pointer devices it
                    // is at least an eighth of the view height.
                    int sliderH = Math.max((1024 * h / this.layout.height * track >> 10) + 3,
                            this.canvas.hasPointerMotionEvents() ? this.height >> 3 : 0);
                    int sliderY;
                    // At the end of the content, the thumb is pinned to the bottom of the track.
                    // Otherwise its position is proportional: scrollY -300 in the example above
                    // gives 1024*300/600 = 512, times 148 gives 75776, shifted by 10 gives 74.
                    if (Math.abs(this.scrollY) + this.height >= this.layout.height) {
                        sliderY = track - sliderH + 1;
                    } else {
                        sliderY = Math.min(1024 * Math.abs(this.scrollY) / (this.layout.height - h) * (h - sliderH) >> 10,
                                track - sliderH + 1);
                    }
                    g.setColor(colors[16]);
                    g.drawLine(sbx, y, sbx, y + h - 1);
                    g.drawLine(sbx + scrollbarWidth - 1, y, sbx + scrollbarWidth - 1, y + h - 1);
                    int[] bandColors = new int[]{0, 0, 0, 0};
                    bandColors[0] = colors[21];
                    bandColors[1] = colors[22];
                    bandColors[2] = colors[23];
                    bandColors[3] = colors[24];
                    int i = 0;
                    // Four bands of colours 21 to 24 run down the track, then the last of them
                    // fills the rest of its width.
                    while (i < 4) {
                        g.setColor(bandColors[i]);
                        g.drawLine(sbx + 1 + i, y, sbx + 1 + i, y + h - 1);
                        ++i;
                    }
                    fillRect(g, sbx + 1 + 4, y, scrollbarWidth - 6, h, g.getColor());
                    int tx1 = sbx + 1;
                    int ty1 = sliderY + this.top;
                    int tx2 = tx1 + scrollbarWidth - 3;
                    int ty2 = sliderY + this.top + Math.max(sliderH, 4);
                    g.setColor(colors[16]);
                    g.drawLine(tx1 - 1, ty1, tx2 + 1, ty1);
                    g.drawLine(tx1 - 1, ty2, tx2 + 1, ty2);
                    g.setColor(colors[17]);
                    g.drawLine(tx1, ty1 + 1, tx1, ty2 - 1);
                    g.drawLine(tx1, ty1 + 1, tx2, ty1 + 1);
                    g.setColor(colors[18]);
                    g.drawLine(tx1 + 1, ty2 - 1, tx2, ty2 - 1);
                    g.drawLine(tx2, ty2 - 1, tx2, ty1 + 2);
                    fillRect(g, tx1 + 1, ty1 + 2, tx2 - tx1 - 1, ty2 - ty1 - 3, colors[19]);
                    g.setColor(colors[20]);
                    g.drawLine(tx2 - 1, ty1 + 3, tx2 - 1, ty2 - 2);
                    g.setColor(oldcolor);
                    this.thumbHeight = sliderH;
                    this.thumbY = sliderY;
                } else {
                    this.scrollbarShown = false;
                }
            }
            // A locked or busy layout always forces a repaint. Otherwise the lines are skipped
            // only if the scroll offset and thirdValue match the values from the last full paint
            // and fullRepaint is off.
            if (cu != null && (cu.locked || cu.busy)) {
                this.upToDate = false;
            } else if (!fullRepaint && this.upToDate && this.paintedScrollY == this.scrollY
                    && this.paintedThirdValue == this.thirdValue) {
                this.upToDate = true;
            } else {
                this.upToDate = false;
            }
            TextLayout lay = this.layout;
            this.conditional = false;
            if (lay != null && lay.lines != null && lay.lineHeights != null && lay.lineBottoms != null
                    && g != null && lay.lineCount > 0 && !this.upToDate) {
                int ix = g.getClipX();
                int iy = g.getClipY();
                int iw = g.getClipWidth();
                int ih = g.getClipHeight();
                if (lay.height > this.height) {
                    // keep the content from painting over the scrollbar
                    int barX = this.width - scrollbarWidth;
                    // When the clip reaches the scrollbar column, its width is cut so that lines
                    // stop at the scrollbar.
                    if (ix + iw >= barX && iy + ih >= 0 && barX + scrollbarWidth >= ix && this.height >= iy) {
                        iw = this.left + this.width - ix - scrollbarWidth;
                    }
                    // Clamp example: height 200 with layout 800 keeps scrollY between -600 and 0.
                    this.scrollY = Math.min(0, Math.max(this.scrollY, this.height - lay.height));
                }
                // lineAt gets content offsets for the top and bottom of the clip. When the end is
                // -1 the clip runs past the last line, so painting goes to lineCount.
                int startIndex = lay.lineAt(this.scrollY - (iy - this.top));
                int endIndex = lay.lineAt(this.scrollY - (iy - this.top) - ih);
                if (startIndex != -1) {
                    if (endIndex == -1) {
                        endIndex = lay.lineCount;
                    }
                    int yo = this.scrollY;
                    if (startIndex > 0) {
                        yo += lay.lineBottoms[startIndex - 1];
                    }
                    // The painted-item list and hover index are cleared before the lines are
                    // painted again.
                    this.paintedItems.removeAllElements();
                    this.hoverIndex = -1;
                    if (lay.id == activeLayoutId) {
                        this.restoreSelection();
                    }
                    g.setClip(ix, iy, iw, ih);
                    int cy = yo + this.top;
                    int i = startIndex;
                    // Hidden lines are skipped without moving cy, so the lines below them move up.
                    while (i <= endIndex) {
                        if (lay.isLineVisible(i)) {
                            this.paintLine(g, i, this.left, cy, false, false);
                            cy += lay.lineHeights[i];
                        }
                        ++i;
                    }
                    // Anything left below the last painted line inside the clip is cleared to
                    // white.
                    if (cy < ih + iy) {
                        fillRect(g, 0, cy, this.width, ih + iy - cy, 0xFFFFFF);
                    }
                    // The paint counts as complete only once the lines reach past the view height,
                    // and never while a slide is running. Only then are the scroll state values
                    // kept for the skip check.
                    if (cy > this.height) {
                        if (!this.canvas.sliding) {
                            this.upToDate = true;
                        }
                        this.paintedScrollY = this.scrollY;
                        this.paintedThirdValue = this.thirdValue;
                    }
                    // mark the visible blocks with a bracket at the left edge
                    for (int b = 0; b < this.layout.blockCount; b++) {
                        // A block gets a bracket when it is enabled, not collapsed, its line
                        // indices are within range, and it overlaps the painted range: it starts
                        // inside it, ends inside it, or covers it.
                        if (this.layout.blockEnabled[b] && !this.layout.blockCollapsed[b] && this.layout.blockStarts[b] >= 0
                                && this.layout.blockStarts[b] < this.layout.lineHeights.length
                                && this.layout.blockEnds[b] < this.layout.lineHeights.length
                                && (this.layout.blockStarts[b] >= startIndex && this.layout.blockStarts[b] <= endIndex
                                || this.layout.blockEnds[b] >= startIndex && this.layout.blockEnds[b] <= endIndex
                                || this.layout.blockStarts[b] <= startIndex && this.layout.blockEnds[b] >= endIndex)) {
                            // The bracket top is the top of line blockStarts, found by subtracting
                            // that line's height from its bottom. The bracket ends at the bottom of
                            // blockEnds.
                            int by1 = this.scrollY + this.top + this.layout.lineBottoms[this.layout.blockStarts[b]]
                                    - this.layout.lineHeights[this.layout.blockStarts[b]];
                            int by2 = this.scrollY + this.top + this.layout.lineBottoms[this.layout.blockEnds[b]];
                            fillRect(g, 1, by1 + 2, 2, by2 - by1 - 2, 0);
                            fillRect(g, 1, by1 + 1, 4, 2, 0);
                            fillRect(g, 1, by2 - 1, 4, 2, 0);
                        }
                    }
                    // The selected block is limited to the painted range and drawn in two passes
                    // from the same starting y. The first pass uses paintLine flags true,true and
                    // the second true,false, so the second pass draws over the first.
                    if (!lay.selectionHidden && this.selectedBlock != -1) {
                        int first = Math.max(startIndex, lay.starts[this.selectedBlock]);
                        int last = Math.min(endIndex, lay.ends[this.selectedBlock]);
                        int ay1 = this.scrollY + this.top;
                        if (first > 0) {
                            ay1 += lay.lineBottoms[first - 1];
                        }
                        int ay2 = ay1;
                        int line = first;
                        while (line <= last) {
                            if (lay.isLineVisible(line)) {
                                this.paintLine(g, line, this.left, ay2, true, true);
                                ay2 += lay.lineHeights[line];
                            }
                            ++line;
                        }
                        while (first <= last) {
                            if (lay.isLineVisible(first)) {
                                this.paintLine(g, first, this.left, ay1, true, false);
                                ay1 += lay.lineHeights[first];
                            }
                            ++first;
                        }
                    }
                }
            }
        }
        catch (Throwable e) {
            // Every other Throwable is swallowed, which leaves the frame partly drawn.
            // Out-of-memory errors are thrown again as a new instance.
            if (e instanceof OutOfMemoryError) {
                throw new OutOfMemoryError();
            }
        }
        finally {
            g.setClip(oldclipX, oldclipY, oldclipWidth, oldclipHeight);
        }
    }
}
