/*
 * Gathers the helpers of a small-device text browser: a bitmap-font renderer, a reader for a typed
 * binary record stream, and image, gradient, big-integer and code-tree utilities. The constructor
 * loads shared glyph width tables once, then turns a glyph sheet into palette indices and row and
 * column positions. selectGlyphSlot must choose a colour slot before drawGlyph renders, and
 * drawGlyph tints sheet rows into per-slot images on first use. Width and height queries use
 * either those bitmap tables or the platform Font, depending on trustedPlatform; measureFont
 * supplies the extra extents for the Font path. readRecord fills the per-record fields from dataIn
 * and can swap dataIn for a decoding stream partway through.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance holds one bitmap font style plus record-reading state; static fields hold the
 * tables and measurements shared by all instances.
 */
public final class BrowserScreen {

    /**
     * Catches Throwable, so a linkage error while loading the class also gives false, not just a
     * missing class.
     */
    public static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns null unchanged; a text that starts with a digit and contains '/' loses everything
     * through the first slash, so "12/abc" gives "abc", while "", "abc" and "/x" come back as they
     * are.
     */
    public static String lowerCase(String text) {
        if (text == null) {
            return text;
        }
        int slash = text.indexOf('/');
        if (slash != -1 && Character.isDigit(text.charAt(0))) {
            return text.substring(slash + 1);
        }
        return text;
    }

    /**
     * Scales src to height newH keeping its aspect ratio, ignores its bottom reserveRows rows, and
     * returns a new opaque image. Example: a 40x20 source with newH 10 gives newW 20 and
     * fixedScale 512, so each destination pixel steps two source pixels; the same scale serves
     * both x and y.
     */
    public static Image scaleImage(Image src, int reserveRows, int newH) {
        int srcH = src.getHeight() - reserveRows;
        int srcW = src.getWidth();
        int newW = (srcW * newH) / srcH;

        // 8.8 fixed point step through the source image
        int fixedScale = (srcH << 8) / newH;

        int[] srcArr = new int[srcW * srcH];
        int[] dstArr = new int[newW * newH];
        src.getRGB(srcArr, 0, srcW, 0, 0, srcW, srcH);

        for (int dy = 0; dy < newH; dy++) {
            // sy is the whole source row and fy the fraction 0..255 toward the next row; sx and fx
            // below do the same for columns.
            int sy = Math.min(dy * fixedScale >> 8, srcH);
            int fy = dy * fixedScale - (sy << 8);
            for (int dx = 0; dx < newW; dx++) {
                int sx = Math.min(dx * fixedScale >> 8, srcW);
                int fx = dx * fixedScale - (sx << 8);

                // The neighbour indices clamp to the last row and column, so the blend does not
                // read past the edge for the last pixels.
                int sx1 = Math.min(sx + 1, srcW - 1);
                int sy1 = Math.min(sy + 1, srcH - 1);

                int c00 = srcArr[sy * srcW + sx];
                int c01 = srcArr[sy * srcW + sx1];
                int c10 = srcArr[sy1 * srcW + sx];
                int c11 = srcArr[sy1 * srcW + sx1];

                int dstOffset = dy * newW + dx;
                // Cleared so that each channel can be added in at its own bit offset.
                dstArr[dstOffset] = 0x00000000;

                // bilinear blend of each colour channel
                for (int shift = 0; shift <= 16; shift += 8) {
                    int comp00 = channel(c00, shift);
                    int comp01 = channel(c01, shift);
                    int comp10 = channel(c10, shift);
                    int comp11 = channel(c11, shift);

                    // The four weights sum to 255 * 255 = 65025, so the division brings the result
                    // back to 0..255; with fx = fy = 0 the result is exactly comp00.
                    int c =
                        (comp00 * (0xFF - fx) * (0xFF - fy) +
                         comp01 * fx * (0xFF - fy) +
                         comp10 * (0xFF - fx) * fy +
                         comp11 * fx * fy) / 65025;
                    dstArr[dstOffset] += c << shift;
                }
                // Alpha is forced to opaque whatever the source alpha was.
                dstArr[dstOffset] |= 0xff000000;
            }
        }

        return Image.createRGBImage(dstArr, newW, newH, true);
    }

    /**
     * Fills the rectangle with color; when underlineFills is set and both sizes are positive, it
     * also draws the bottom row in that same colour.
     */
    public static void drawBevelFrame(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if (underlineFills && h > 0 && w > 0) {
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        }
    }

    // Renders a sample string and records how far its glyphs reach above and below the baseline.
    public static void measureFont(boolean bold, String sample) {
        Font font = bold ? boldFont : smallFont;
        int textW = font.stringWidth(sample);
        int firstCharWidth = font.charWidth(sample.charAt(0));
        // The text is drawn 10 rows down, so the image is 10 rows taller than the font to catch
        // glyph parts that rise above the font's top. sample must be non-empty, since charAt(0) is
        // read.
        int height = font.getHeight() + 10;
        Image image = Image.createImage(textW, height);
        Graphics graphics = image.getGraphics();
        int[] row = new int[textW];
        drawBevelFrame(graphics, 0, 0, textW, height, 0xFFFFFF);
        // Reading back the filled pixel gives the exact value getRGB reports for the background.
        image.getRGB(row, 0, 1, 0, 0, 1, 1);
        int background = row[0];
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(sample, 0, 10, 0);
        int topExtent = 0;
        int bottomExtent = 0;
        boolean found = false;
        boolean pastFirstChar = false;
        // Scans rows bottom-up: the first lit row found sets bottomExtent (zero or negative), and
        // every lit pixel overwrites topExtent, which ends as minus the topmost lit row. Example:
        // with height 25, lowest lit row 22 and topmost lit row 8, bottomExtent is -2 and
        // topExtent is -8, which is stored as 2 after adding 10.
        for (int y = height - 1; y >= 0; y--) {
            image.getRGB(row, 0, textW, 0, y, textW, 1);
            for (int x = 0; x < textW; x++) {
                if (row[x] != background) {
                    if (!found) {
                        found = true;
                        bottomExtent = y + 1 - height;
                    }
                    // Only the last lit pixel's outcome survives, which is whether the rightmost
                    // lit pixel of the topmost lit row lies beyond the first character.
                    pastFirstChar = x >= firstCharWidth;
                    topExtent = -y;
                }
            }
        }
        if (pastFirstChar) {
            topExtent++;
        }
        // Results merge with Math.max into the bold pair or the plain pair, so measuring several
        // samples keeps the largest extents; lineHeight adds them to the Font height.
        if (bold) {
            cursorPos = Math.max(bottomExtent, cursorPos);
            maxLeftBearing = Math.max(maxLeftBearing, topExtent + 10);
            return;
        }
        defaultBaseline = Math.max(defaultBaseline, bottomExtent);
        maxDescent = Math.max(maxDescent, topExtent + 10);
    }

    /**
     * Tests the character after the last '.', or the first character when there is no dot; "v1.2"
     * gives true, while null, "" or "abc." throw inside the try and give false.
     */
    public static boolean isNumericSuffix(String text) {
        try {
            return Character.isDigit(text.charAt(text.lastIndexOf('.') + 1));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads two hex digits per byte, high digit first, so "0aFF" gives {10, -1}. An odd last digit
     * is ignored, and non-hex text throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() >> 1];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * block holds one palette index 0..7 per glyph-sheet pixel; payload points at the shared width
     * table for this instance's style.
     */
    public byte[] block, payload;

    public static Hashtable cacheTable;
    public static Vector cacheList;

    /**
     * Each element is an int[5] of {row, col, width, height, item}, added by recordHit.
     */
    public Vector hitRegions;
    public int boundsHeight;
    public int boundsWidth;
    public int glyphWidth;

    public boolean boldFlag;

    public int historyIndex;

    public static Font smallFont;
    public static Font boldFont;
    public static BrowserScreen current;
    public int scrollOffset, boundsY, boundsX, contentMaxX;
    /**
     * Target array that decodeChars fills for text records.
     */
    public char[] charBuffer;
    public boolean focusHit;
    public int anchorItem;
    /**
     * When true, width and height queries without force use the bitmap tables instead of Font.
     */
    public static boolean trustedPlatform;
    public boolean eofReached;
    public DataInputStream dataIn;
    public static RelayStream relayStream;
    public int bottomLine;
    /**
     * Column of each glyph within its sheet row; text records also read their raw bytes into this
     * array, limited to its 225 entries.
     */
    public byte[] cipherState;
    public String label;
    public boolean isHighlighted;

    public String formatString;
    public int[] cipherWords;
    public int contentLength;
    public InputStream source;
    public static boolean done;
    public static int defaultTimeout;
    public String contentKey;
    /**
     * Indexed by glyph index, shared by all instances and filled by the first constructor.
     */
    public static byte[] plainGlyphWidths;
    public static byte[] boldGlyphWidths;
    public int focusIndex2;
    /**
     * Sheet row of each glyph, each row 11 pixels high; drawGlyph uses it to pick the cached row
     * image.
     */
    public byte[] innerKeyPad;
    public Chunk currentChunk;
    /**
     * Scratch pixels for building one row image, replaced by a larger array when shorter than 11 *
     * glyphWidth.
     */
    public static int[] colorTable;
    public BrowserApp app;
    /**
     * Colour slots, each caching a palette and up to 10 tinted row images; anchorItem holds how
     * many there are.
     */
    public Chunk[] chunks;
    public int lastIndex;
    public FormItem formItem;
    public PageDecoder decoder;

    /**
     * Extra rows found by measureFont beyond the Font height: maxLeftBearing and cursorPos for
     * bold, maxDescent and defaultBaseline for plain.
     */
    public static int maxLeftBearing;
    public static int maxDescent;
    public static int defaultBaseline;
    public static int cursorPos;
    public static boolean underlineFills;
    public static boolean started;
    public static boolean stopped;
    public static boolean paused;
    public static int selectedIndex;
    public static long timestamp;
    public static String[] strings;
    public static RuntimeException pendingError;

    /**
     * Loads the width tables on first use, then takes sheet image 6 (bold: no extra spacing, 4
     * colour slots) or 7 (plain: one pixel of extra spacing, 7 slots). When the tables fail to
     * load or the image is null, it returns early without chunks or sheet data.
     */
    public BrowserScreen(boolean bold) {
        bottomLine = 1;
        if (plainGlyphWidths == null) {
            plainGlyphWidths = new byte[225];
            boldGlyphWidths = new byte[225];
            DataInputStream stream = null;
            try {
                stream = openResource(0);
                // plain widths are stored as running deltas, bold widths relative to plain ones
                short sum = 0;
                for (int i = 0; i < 225; i++) {
                    // Sums build up in a short and are cut to a byte; deltas 5, 1, -2 give widths
                    // 5, 6, 4.
                    plainGlyphWidths[i] = (byte) (sum += stream.readByte());
                }
                for (int i = 0; i < 225; i++) {
                    boldGlyphWidths[i] = (byte) (plainGlyphWidths[i] + stream.readByte());
                }
            } catch (IOException ioe) {
                // The finally block still closes the stream on this early return.
                return;
            } finally {
                closeQuietly(stream);
            }
        }
        Image image;
        if (bold) {
            image = loadImage(6);
            payload = boldGlyphWidths;
            bottomLine = 0;
            anchorItem = 4;
        } else {
            image = loadImage(7);
            payload = plainGlyphWidths;
            bottomLine = 1;
            anchorItem = 7;
        }
        if (image == null) {
            return;
        }
        // glyphWidth and contentMaxX take the sheet's width and height.
        glyphWidth = image.getWidth();
        contentMaxX = image.getHeight();
        chunks = new Chunk[anchorItem];
        for (int i = 0; i < anchorItem; i++) {
            chunks[i] = new Chunk(null);
        }
        focusIndex2 = 0;
        int[] pixels = new int[glyphWidth * contentMaxX];
        image.getRGB(pixels, 0, glyphWidth, 0, 0, glyphWidth, contentMaxX);
        block = new byte[glyphWidth * contentMaxX];
        int length = pixels.length;
        // darker pixels map to higher palette indices (7 = foreground)
        for (int i = 0; i < length; i++) {
            // Only the low (blue) byte is used: 0xFF gives 0, 0x80 gives 3 and 0x00 gives 7.
            block[i] = (byte) (7 - ((pixels[i] & 0xff) >> 5));
        }
        cipherState = new byte[225];
        innerKeyPad = new byte[225];
        byte column = 0;
        byte line = 0;
        // Places glyphs left to right along the sheet rows and starts a new row when the next
        // glyph would reach glyphWidth; with glyphWidth 100, column 95 and width 6, that glyph
        // moves to column 0 of the next row.
        for (int i = 0; i < 225; i++) {
            if (column + payload[i] >= glyphWidth) {
                column = 0;
                line++;
            }
            cipherState[i] = column;
            innerKeyPad[i] = line;
            column += payload[i];
        }
        // drawGlyph and charsWidthOf add bottomLine back to every advance, so after this step
        // glyph 0's total advance equals its table width.
        payload[0] -= bottomLine;
    }

    /**
     * Flags and strings are cleared first so that no values carry over from the previous record. A
     * failed read of the type byte sets lastIndex to 0 and eofReached to false instead of
     * throwing, but failures in later fields still throw IOException.
     */
    public final void readRecord() throws IOException {
        isHighlighted = false;
        focusHit = false;
        label = null;
        contentKey = null;

        int recordType;
        try {
            recordType = dataIn.readUnsignedByte();
        } catch (IOException ioe) {
            lastIndex = 0;
            eofReached = false;
            return;
        }
        lastIndex = (char) recordType;
        switch (lastIndex) {

            // These types carry only the two strings read after the switch.
            case '%':
            case 'a':
            case 'b':
            case 'e':
            case 'h':
            case 'i':
            case 'p':
            case 'u':
                break;

            // The flag is set after the nested read because that read clears isHighlighted at its
            // start; 'C' does the same with focusHit.
            case '+':
                readRecord();
                isHighlighted = true;
                return;

            case '0':
                historyIndex = dataIn.readUnsignedByte();
                return;

            case '2':
                scrollOffset = dataIn.readInt();
                // Both source and dataIn are replaced, so every later read goes through the
                // decoding stream.
                source = new DecodingStream(source);
                dataIn = new DataInputStream(source);
                return;

            case '3':
                scrollOffset = dataIn.readInt();
                return;

            case '@':
                historyIndex = dataIn.readUnsignedByte();
                focusIndex2 = dataIn.readUnsignedByte();
                label = dataIn.readUTF();
                return;

            case 'A':
                contentKey = dataIn.readUTF();
                return;

            case 'C':
                readRecord();
                focusHit = true;
                return;

            case 'D':
            case 'R':
                historyIndex = dataIn.readInt();
                return;

            case 'F':
                label = dataIn.readUTF();
                historyIndex = dataIn.readUnsignedByte();
                dataIn.readUTF();
                return;

            case 'I':
                historyIndex = dataIn.readUnsignedShort();
                focusIndex2 = dataIn.readUnsignedShort();
                anchorItem = dataIn.readUnsignedShort();
                contentMaxX = dataIn.readUnsignedShort();
                return;

            case 'J':
                historyIndex = dataIn.readUnsignedShort();
                focusIndex2 = dataIn.readUnsignedShort();
                return;

            case 'K':
                historyIndex = dataIn.readUnsignedShort();
                focusIndex2 = dataIn.readUnsignedShort();
                anchorItem = dataIn.readUnsignedShort();
                return;

            case 'L':
            case 'P':
            case 'T':
            case 'W':
            case 'Z':
            case '^':
            case 'm':
                char[] chars = charBuffer;
                int numBytes = dataIn.readUnsignedShort();
                // The byte count is checked against cipherState's length so readFully stays inside
                // it; contentMaxX takes the result of decodeChars.
                if (numBytes > cipherState.length) {
                    throw new IOException("record too long: " + numBytes);
                }
                dataIn.readFully(cipherState, 0, numBytes);
                contentMaxX = decodeChars(cipherState, 0, numBytes, chars);
                return;

            // Falls through, so 'M' reads contentKey and then label.
            case 'M':
                contentKey = dataIn.readUTF();
            case 'N':
            case 'U':
                label = dataIn.readUTF();
                return;

            case 'Q':
                eofReached = false;
                // a finished decoding stream still has one trailing byte to consume
                final boolean isStream = DecodingStream.class.isInstance(source);
                if (isStream && ((DecodingStream) source).remaining == -1) {
                    dataIn.readByte();
                }
                return;

            case 'S':
                bottomLine = dataIn.readByte();
                glyphWidth = dataIn.readInt();
                dataIn.readByte();
                return;

            case 'X':
                dataIn.readUnsignedByte();
                dataIn.readUnsignedByte();
                anchorItem = dataIn.readUnsignedShort();
                return;

            case 'Y':
                anchorItem = dataIn.readUnsignedByte();
                return;

            case 'c':
            case 'r':
                // The short index field is read only when formatString is empty.
                if (formatString.length() == 0) {
                    historyIndex = dataIn.readShort();
                }
                label = dataIn.readUTF();
                contentKey = dataIn.readUTF();
                boldFlag = dataIn.readByte() != 0;
                return;

            case 'k':
                historyIndex = dataIn.readUnsignedByte();
                label = dataIn.readUTF();
                return;

            case 'o':
                label = dataIn.readUTF();
                contentKey = dataIn.readUTF();
                boldFlag = dataIn.readByte() != 0;
                return;

            case 's':
                label = dataIn.readUTF();
                byte escaped = dataIn.readByte();
                // True exactly when the byte is non-zero: for any non-zero x, x | -x is negative,
                // so its top bit is 1, while 0 gives 0.
                boldFlag = (escaped | -escaped) >>> 31 == 1;
                historyIndex = dataIn.readShort();
                return;

            case 'x':
                // Casting the signed byte to char makes it an unsigned 16-bit value, so -1 becomes
                // 65535; then break leads on to the two trailing strings.
                historyIndex = (char) dataIn.readByte();
                break;

            case 'y':
                anchorItem = dataIn.readUnsignedShort();
                return;

            case 'z':
                historyIndex = dataIn.readUnsignedShort();
                return;

            default:
                return;
        }

        label = dataIn.readUTF();
        contentKey = dataIn.readUTF();
    }

    // acc += a * b on big-endian arrays of unsigned 32-bit words
    public static int[] multiplyBig(int[] acc, int[] a, int[] b) {
        int i, j;
        long bj, t, carry;
        // Long multiplication: row j adds b[j] * a into acc starting at offset j + 1 and assigns
        // its final carry to acc[j], which earlier rows (larger j) never write. acc needs at least
        // a.length + b.length words.
        for (j = b.length - 1; j >= 0; j--) {
            bj = b[j] & 0xffffffffL;
            carry = 0L;
            for (i = a.length - 1; i >= 0; i--) {
                // The sum can reach 2^64 - 1, beyond the signed long range, but the bits stay
                // exact, and >>> 32 reads the carry as unsigned.
                t = carry + (bj * (a[i] & 0xffffffffL) + (acc[i + j + 1] & 0xffffffffL));
                acc[i + j + 1] = (int) t;
                carry = t >>> 32;
            }
            acc[j] = (int) carry;
        }
        return acc;
    }

    /**
     * Walks cipherWords from contentLength down to the first word whose decoder class is neither
     * 80 nor 90, falling back to word 0, and records the region only when yup is false and app, as
     * a Canvas, reports pointer events.
     */
    private void recordHit(int row, int col, int width, int height, boolean yup) {

        int item = -1;
        for (int i = contentLength; i >= 0; i--) {
            int d = cipherWords[i];
            if (i == 0 || (decoder.classOf(d) != 80 && decoder.classOf(d) != 90)) {
                item = d;
                break;
            }
        }

        if (item != -1 && !yup
                && ((Canvas) app).hasPointerEvents()) {
            int[] hit = {row, col, width, height, item};
            hitRegions.addElement(hit);
        }
    }

    /**
     * Bounds are inclusive on both sides: with boundsX 10 and boundsWidth 20, any x from 10 to 30
     * hits.
     */
    public final boolean hitTest(int mouseX, int mouseY) {
        if (mouseX >= boundsX && mouseX <= boundsX + boundsWidth
                && mouseY >= boundsY && mouseY <= boundsY + boundsHeight) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reuses a slot whose colour pair matches exactly; otherwise it overwrites the next slot in
     * round-robin order, dropping its row images and rebuilding its palette. It must run before
     * drawGlyph, which reads currentChunk.
     */
    private void selectGlyphSlot(int foreground, int background) {
        int i;
        if (currentChunk == null || currentChunk.key != foreground || currentChunk.tint != background) {
            for (i = 0; i < anchorItem; i++) {
                if (foreground == chunks[i].key
                        && background == chunks[i].tint) {
                    currentChunk = chunks[i];
                    return;
                }
            }

            focusIndex2 = (focusIndex2 + 1) % anchorItem;
            currentChunk = chunks[focusIndex2];

            currentChunk.images = new Image[10];

            if (colorTable == null || colorTable.length < 11 * glyphWidth) {
                colorTable = new int[11 * glyphWidth];
            }

            currentChunk.key = foreground;
            currentChunk.tint = background;
            currentChunk.palette = new int[8];
            int fgRed = foreground >> 16 & 0xff;
            int fgGreen = foreground >> 8 & 0xff;
            int fgBlue = foreground & 0xff;
            int bgRed = background >> 16 & 0xff;
            int bgGreen = background >> 8 & 0xff;
            int bgBlue = background & 0xff;
            currentChunk.palette[0] = background;
            // Entries 1..6 blend from background toward foreground in eighths; a white background
            // and black foreground give 127 per channel at i = 4.
            for (i = 1; i < 7; i++) {
                currentChunk.palette[i] =
                        (((bgRed*(8-i) + fgRed*i) >> 3) << 16) |
                        (((bgGreen*(8-i) + fgGreen*i) >> 3) << 8) |
                        (((bgBlue*(8-i) + fgBlue*i) >> 3));
            }
            currentChunk.palette[7] = foreground;
        }
    }

    /**
     * Returns the advance, which is the table width plus bottomLine; index 0 draws nothing but
     * still advances.
     */
    private int drawGlyph(Graphics g, int c, int x, int y) {
        int idx = glyphIndexOf(c);
        if (idx != 0) {
            byte page = innerKeyPad[idx];

            if (currentChunk.images[page] == null) {
                byte[] src = block;
                int[] dst = colorTable;
                int[] palette = currentChunk.palette;
                int len = 11 * glyphWidth;
                int srcOffset = page * len;

                // Sheet row page starts at page * 11 * glyphWidth in block, because each row is 11
                // pixels high.
                for (int i = 0; i < len; i++) {
                    dst[i] = palette[src[i + srcOffset]];
                }

                currentChunk.images[page] = Image.createRGBImage(dst, glyphWidth, 11, false);
            }

            // Copies only this glyph's columns, starting at cipherState[idx] and spanning
            // payload[idx] pixels.
            g.drawRegion(currentChunk.images[page], cipherState[idx], 0, payload[idx], 11, 0, x, y, 0);
        }

        return payload[idx] + bottomLine;
    }

    /**
     * The bitmap path sums table width plus bottomLine per char, so widths 4, 5 and 4 with
     * bottomLine 1 give 16; force or a false trustedPlatform hands the work to the Font.
     */
    public static int charsWidthOf(Font font, char[] data, int offset, int length, boolean force) {
        if (trustedPlatform && !force) {
            BrowserScreen fontImage = forFont(font);
            byte[] index = fontImage.payload;
            int width = 0;
            int end = offset + length;
            for (int i = offset; i < end; i++) {
                width += index[glyphIndexOf(data[i])] + fontImage.bottomLine;
            }
            return width;
        } else {
            return font.charsWidth(data, offset, length);
        }
    }

    public static int textWidth(Font font, String data, boolean force) {
        if (trustedPlatform && !force) {
            return forFont(font).glyphStringWidth(data);
        } else {
            return font.stringWidth(data);
        }
    }

    /**
     * Bitmap mode returns 11, the sheet row height; otherwise it returns the Font height plus the
     * extents measureFont stored for that style, cut to a short.
     */
    public static int lineHeight(Font font, boolean force) {
        if (trustedPlatform && !force) {
            return 11;
        }
        int height = font.getHeight();
        if (font == boldFont) {
            return (short) (height + maxLeftBearing + cursorPos);
        } else {
            return (short) (height + maxDescent + defaultBaseline);
        }
    }

    /**
     * notify needs the lock's monitor, so the call runs inside synchronized; it wakes one waiting
     * thread.
     */
    public static void notifyOn(Object lock) {
        synchronized (lock) {
            lock.notify();
        }
    }

    // Vertical gradient; colour channels are stepped in 8.8 fixed point.
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor) {
        // Each channel sits in bits 8..15 so the low byte keeps a fraction. From black to red over
        // h 256, redStep is 255, and after 128 rows red is 32640, which is drawn as 0x7F. h must
        // be non-zero or the step division throws ArithmeticException.
        int red = topColor >> 8 & 0xff00;
        int green = topColor & 0xff00;
        int blue = topColor << 8 & 0xff00;
        int redStep = ((bottomColor >> 8 & 0xff00) - red) / h;
        int greenStep = ((bottomColor & 0xff00) - green) / h;
        int blueStep = ((bottomColor << 8 & 0xff00) - blue) / h;
        int right = x + w - 1;
        int bottom = y + h - 1;
        for (; y < bottom; y++) {
            g.setColor((red & 0xff00) << 8 | green & 0xff00 | blue >> 8);
            g.drawLine(x, y, right, y);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    // Builds a binary decoding tree from code lengths; leaves are stored as symbol | 0x8000.
    public static void buildDecodeTable(byte[] codeLengths, int count, short[] tree) {
        // Cleared first because 0 marks an empty child slot.
        for (int i = 0; i < tree.length; i++) {
            tree[i] = 0;
        }
        // Entries node and node + 1 are a pair holding the 0 and 1 children, and the root pair is
        // 0 and 1, so new pairs start at 2; internal entries hold the index of their child pair.
        short next = 2;
        int code = 0;
        // Within each length, symbols get consecutive codes in index order, and the code doubles
        // on moving to the next length. Lengths 1, 2, 2 for symbols 0, 1, 2 give codes 0, 10, 11,
        // so tree[0] = 0x8000, tree[1] = 2, tree[2] = 1 | 0x8000 and tree[3] = 2 | 0x8000; length
        // 0 symbols are skipped.
        for (int bits = 1; bits <= 16; bits++) {
            for (short symbol = 0; symbol < count; symbol++) {
                if (codeLengths[symbol] == bits) {
                    int node = 0;
                    int bit = bits - 1;
                    while (bit >= 0) {
                        // Adding the bit selects the 1 child within the current pair.
                        if ((code & 1 << bit) != 0) {
                            node++;
                        }
                        if (bit == 0) {
                            break;
                        }
                        if (tree[node] == 0) {
                            tree[node] = next;
                            node = next;
                            next += 2;
                            bit--;
                            continue;
                        }
                        node = tree[node];
                        bit--;
                    }
                    tree[node] = (short) (symbol | 0x8000);
                    code++;
                }
            }
            code <<= 1;
        }
    }
}
