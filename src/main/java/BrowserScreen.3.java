/*
 * Holds the static helpers and per-instance state for a scrollable content view on a MIDP canvas.
 * The helpers cover record stores, jar resources and images, bitmap or system font text, and an
 * HMAC-style digest finish. One method checks an RSA-signed session expiry and then builds an
 * RSA-encrypted key block. paint draws lines from a ContentLayout, a bevelled scrollbar, brackets
 * beside items and highlighted marker ranges inside a clip that is always restored. Many statics
 * are shared by every instance, so instances draw with the same palette, fonts and flags.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * In the shown code the same type is built in several roles: bitmap fonts (plainFont, boldFont),
 * hashers (digest and the one in checkSession), a random source and a view with a layout, so only
 * some fields matter for each instance.
 */
public final class BrowserScreen {
    public static Vector sharedVector;
    public static Hashtable sharedTable;
    public static boolean initialized;
    /**
     * Stays null until checkSession builds it; afterwards it holds the RSA-encrypted key block as
     * bytes.
     */
    public static byte[] sessionKey;
    public static BrowserScreen plainFont;
    /**
     * 64-byte block that hmacFinish hashes before the inner result.
     */
    public byte[] outerPad;
    public static String statusMessage;
    public int[] glyphWidths;
    public static byte[] workBuffer;
    public static byte[] scratchBuffer;
    public static String pendingText;
    public String title;
    /**
     * 64-byte block fed back into digest at the end of hmacFinish to start the next message.
     */
    public byte[] innerPad;
    public static Controller controller;
    public static byte[] recordData;
    public char[] chars;
    /**
     * Absolute time in milliseconds; checkSession accepts it only while the current time is at or
     * before it and inside the window before it.
     */
    public static long sessionExpiry;
    public static long lastTime;
    public static int largeFontOffset;
    public static int stateCode;
    public static int codeThree;
    public static int stateIndex;
    public static int codeFour;
    public static int dragKey;
    public static String[] labels;
    public static String defaultLabel;
    /**
     * Digest that carries state between hmacUpdate and hmacFinish calls.
     */
    public BrowserScreen digest;
    public static int selection;
    public static BrowserScreen boldFont;
    public static BrowserScreen currentScreen;
    public static boolean settingsChanged;
    public static boolean imagesEnabled;
    public static boolean cacheEnabled;
    public static boolean fullScreen;
    public static boolean keepAlive;
    public static boolean wrapLines;
    public static boolean compact;
    public static boolean dragging;
    public boolean eofReached;
    public boolean hasCachedLayout;
    public boolean hasBody;
    public static int[] keyBuffer;
    public static int activeIndex;
    /**
     * paint reads entries 16 to 24 for the scrollbar's borders, slider and shading.
     */
    public static int[] palette;
    public static boolean bitmapFontsEnabled;
    public static final String[] PRESET_NAMES;
    public Object[] items;
    public static int historyIndex;
    public static byte[] entropyPool;
    public Engine engine;
    public static int smallFontOffset;
    public static int smallFontAltOffset;
    public static int largeFontAltOffset;
    public static final int[] VERIFY_KEY;
    /**
     * Cleared to an empty array once it verifies, so later checkSession calls skip the signature
     * step.
     */
    private static int[] signature;
    /**
     * RSA modulus as int words; key blocks are publicKey.length * 4 bytes long.
     */
    private static int[] publicKey;
    private static BrowserScreen randomSource;
    private static int keyUseCount;
    public int linkIndex;
    /**
     * Vertical content shift, kept at zero or below by paint when content is taller than the view.
     */
    public int scrollOffset;
    public int contentLength;
    /**
     * Holds the scrollOffset of the last cached full draw; paint compares it with the current
     * offset.
     */
    public int colCount;
    public int barHeight;
    public int barOffset;
    public int anchorLine;
    public int bufferPos;
    /**
     * paint uses this as the horizontal extent of the view: right edge = boundsX + viewHeight.
     */
    public int viewHeight;
    public int boundsHeight;
    public int maxFlick;
    public DataInputStream input;
    public boolean focusHit;
    public int anchorItem;
    public BrowserCanvas app;
    public static Image sharedImage;
    public ContentLayout layout;
    public Vector entries;
    public Vector hitRegions;
    /**
     * One-shot request consumed in paint to jump to an anchor line or clamp a flick, then cleared.
     */
    public boolean atTop;
    public static int scrollbarWidth;
    public int boundsX;
    public int boundsY;
    public int currentIndex;
    /**
     * Holds the anchorItem of the last cached full draw, checked with colCount before the cache is
     * reused.
     */
    public int hashWord0;
    public static Image[] icons;
    public static Font smallFont;
    public static String versionText;

    /**
     * Any failure, such as an index out of range, a non-byte[] element or a failed decode, gives
     * null instead of throwing.
     */
    public final String entryAt(int index) {
        Vector vector = entries;
        try {
            return bytesToString((byte[]) vector.elementAt(index));
        } catch (Throwable e1) {
            return null;
        }
    }

    /**
     * A RecordStoreException, such as a missing store, is ignored, so callers can delete without
     * checking first.
     */
    public static final void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e1) {
        }
    }

    /**
     * Checks for the resource stream first so a missing resource returns null before createImage
     * is tried; the check stream is closed because createImage opens the resource again by path.
     */
    public static final Image loadImage(String path) {
        try {
            InputStream in;
            if ((in = path.getClass().getResourceAsStream(path)) == null) {
                return null;
            }
            closeStream(in);
            return Image.createImage(path);
        } catch (Throwable e1) {
            return null;
        }
    }

    /**
     * An empty record means no image; a decode or read failure also gives null.
     */
    public static final Image loadRecordImage(int id) {
        try {
            byte[] data;
            if ((data = readRecord(id)).length == 0) {
                return null;
            }
            return Image.createImage(data, 0, data.length);
        } catch (Exception e1) {
            return null;
        }
    }

    /**
     * Two stages. First, if a signature is pending, it is verified once against VERIFY_KEY.
     * Second, if no session key exists yet, a fresh key block is encrypted with publicKey.
     * Anything outside the time window, an empty publicKey or a bad signature goes to failSession.
     */
    public static synchronized void checkSession() {
        // The session is valid for at most 21 days before its expiry time
        if (sessionExpiry >= System.currentTimeMillis() && sessionExpiry - 1814400000L <= System.currentTimeMillis() && publicKey.length != 0) {
            // With a 128-byte recovered block, the code checks bytes 0 and 1 and the separator at
            // 95, loops over bytes 2 to 93, and then compares the hash to bytes 96 to 127.
            if (signature.length > 0) {
                BrowserScreen hasher = new BrowserScreen(0, 0);
                byte[] block;
                // Signed block: 00 01 FF..FF 00 followed by a 32-byte hash
                if ((block = intsToBytes(rsaTransform(signature, VERIFY_KEY)))[0] != 0 || block[1] != 1 || block[block.length - 32 - 1] != 0) {
                    failSession();
                    return;
                }
                for (int i = 2; i < block.length - 32 - 2; i++) {
                    if (block[i] != -1) {
                        failSession();
                        return;
                    }
                }
                // The signed hash covers the expiry's high word, then its low word, then every
                // publicKey word, in that order; changing the order breaks every existing
                // signature.
                hasher.update(intToBytes((int) (sessionExpiry >> 32)), 0, 4);
                hasher.update(intToBytes((int) sessionExpiry), 0, 4);
                hasher.update(intsToBytes(publicKey), 0, publicKey.length << 2);
                // The computed hash goes into the first 32 bytes of block, over the header that
                // was already checked, so it can be compared with the trailing 32 bytes.
                hasher.finish(block, 0);
                for (int i = 0; i < 32; i++) {
                    if (block[i] != block[i + block.length - 32]) {
                        failSession();
                        return;
                    }
                }
                signature = new int[0];
            }
            if (sessionKey == null && publicKey.length > 0) {
                fillRandom(entropyPool);
                byte[] block;
                // The block is as long as the modulus; for a 32-word key that is 128 bytes.
                fillRandom(block = new byte[publicKey.length << 2]);
                // Key block: 00 02, non-zero padding, 00, then 32 secret bytes
                block[0] = 0;
                block[1] = 2;
                for (int i = 2; i < block.length - 32; i++) {
                    // Each padding byte is drawn again until it is non-zero, so the single zero
                    // separator stays unambiguous; for 128 bytes this covers indices 2 to 95
                    // before 95 is set to zero.
                    while (block[i] == 0) {
                        randomSource.nextRandom(block, i);
                    }
                }
                block[block.length - 32 - 1] = 0;
                randomSource.nextRandom(block, block.length - 32);
                // The 32 random bytes at the block's end are kept in randomSource before the whole
                // block is encrypted, so the secret is known locally and sent only in encrypted
                // form.
                randomSource.storeSecret(block, block.length - 32);
                sessionKey = intsToBytes(rsaTransform(bytesToInts(block, block.length), publicKey));
                // A new key starts with a use count of zero.
                keyUseCount = 0;
            }
            return;
        }
        failSession();
    }

    public static void reseed() {
        // Mixes the low 32 bits of the current time into the entropy.
        addEntropy((int) System.currentTimeMillis());
    }

    /**
     * Finishes the inner hash into out, hashes outerPad plus that 32-byte inner result, and writes
     * the final tag over out[offset..offset+31]. It then feeds innerPad into digest so the next
     * message can start straight away with hmacUpdate. This assumes digest already held innerPad
     * before the first update.
     */
    public final void hmacFinish(byte[] out, int offset) {
        digest.finish(out, offset);
        digest.update(outerPad, 0, 64);
        digest.update(out, offset, 32);
        digest.finish(out, offset);
        digest.update(innerPad, 0, 64);
    }

    public final void hmacUpdate(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    /**
     * Looks the name up through a system class, giving null when the resource is absent.
     */
    public static InputStream openResource(String name) {
        return Runtime.getRuntime().getClass().getResourceAsStream(name);
    }

    /**
     * Builds only the fonts that are missing. If memory runs out partway, bitmap fonts are
     * switched off and drawText falls back to system fonts, even if plainFont was already built.
     */
    public static void loadBitmapFonts() {
        if (bitmapFontsEnabled) {
            try {
                if (plainFont == null) {
                    plainFont = new BrowserScreen(false);
                }
                if (boldFont != null) {
                    return;
                }
                boldFont = new BrowserScreen(true);
                return;
            } catch (OutOfMemoryError e1) {
            }
            // Not enough memory for the bitmap fonts: fall back to system fonts
            System.gc();
            bitmapFontsEnabled = false;
        }
    }

    /**
     * Bitmap glyphs are used only when bitmap fonts are enabled and the caller did not ask for a
     * system font; otherwise the system font is drawn with a baseline correction.
     */
    public static void drawText(Graphics g, Font font, String text, int x, int y, int anchor, int shadeColor, boolean systemFont,
            boolean altBaseline) {
        if (bitmapFontsEnabled && !systemFont) {
            BrowserScreen bitmapFont = fontFor(font);
            int length;
            if ((length = text.length()) != 0) {
                // Horizontal centring
                if ((anchor & 1) != 0) {
                    // Anchor bit 1 is Graphics.HCENTER; a string 40 pixels wide moves x left by
                    // 20.
                    x -= bitmapFont.stringWidth(text) >> 1;
                }
                // The clip is saved because the glyph loop may narrow it; it is restored after the
                // string is drawn.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                bitmapFont.setColors(g.getColor(), shadeColor);
                int index = 0;
                while (index < length) {
                    int advance = bitmapFont.drawChar(g, text.charAt(index), x, y);
                    if (x + advance > Integer.MAX_VALUE) {
                        bitmapFont.setColors(g.getColor(), shadeColor);
                        int left = Math.max(Integer.MAX_VALUE, clipX);
                        g.setClip(left, clipY, clipWidth + clipX - left, clipHeight);
                        continue;
                    }
                    x += advance;
                    index++;
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            return;
        }
        g.setFont(font);
        // Fonts are compared by identity, so any font other than smallFont uses the large offsets.
        if (font == smallFont) {
            g.drawString(text, x, y + (altBaseline ? smallFontAltOffset : smallFontOffset), anchor);
            return;
        }
        g.drawString(text, x, y + (altBaseline ? largeFontAltOffset : largeFontOffset), anchor);
    }

    /**
     * Reads the record from the store named "b"; a missing or empty record gives null.
     */
    public static final Image loadNamedRecordImage(int id) {
        try {
            byte[] data;
            if ((data = readNamedRecord(id, "b")) == null || data.length <= 0) {
                return null;
            }
            return Image.createImage(data, 0, data.length);
        } catch (Throwable e1) {
            return null;
        }
    }

    public final void paint(Graphics gfx) {
        // Whenever the app asks for an offset, boundsX is realigned to the app's origin and
        // eofReached forces a background clear below.
        if (app.needsOffset) {
            eofReached = true;
            boundsX = app.originX;
            if (!app.rightAligned) {
                boundsX -= ((Displayable) app).getWidth();
            }
        }

        int prevClipX = gfx.getClipX();
        int prevClipY = gfx.getClipY();
        int prevClipW = gfx.getClipWidth();
        int prevClipH = gfx.getClipHeight();

        // Right and bottom edges of the caller's clip, used to intersect it with the view bounds.
        int prevRX = prevClipX + prevClipW;
        int prevBY = prevClipY + prevClipH;

        ContentLayout code = layout;
        int boundsLeft = boundsX;

        try {

            int clipLeft = Math.max(prevClipX, boundsLeft);
            int clipTop = Math.max(boundsY, prevClipY);
            int clipRight = Math.min(prevRX, boundsX + viewHeight);
            int clipBottom = Math.min(prevBY, boundsY + boundsHeight);
            // If the view and the caller's clip do not overlap, nothing is drawn, but finally
            // still restores the clip.
            if (clipLeft < clipRight && clipTop < clipBottom) {
                gfx.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);

                BrowserScreen eh = this;

                Graphics gfxO1 = gfx;

                // Clear clip
                if (layout != null && gfx != null && eh.eofReached && !eh.layout.hidden || eh.layout == null && gfx != null && eh.eofReached) {
                    int clrClipX1 = gfxO1.getClipX();
                    int clrClipY1 = gfxO1.getClipY();
                    int clrClipW1 = gfxO1.getClipWidth();
                    int clrClipH1 = gfxO1.getClipHeight();

                    gfxO1.setClip(eh.boundsX, eh.boundsY, eh.viewHeight, eh.boundsHeight);
                    int clrClr1 = gfxO1.getColor();

                    drawBevelFrame(gfxO1, eh.boundsX, eh.boundsY, eh.viewHeight, eh.boundsHeight, 0xFFFFFF);

                    gfxO1.setColor(clrClr1);
                    gfxO1.setClip(clrClipX1, clrClipY1, clrClipW1, clrClipH1);

                    eh.hasCachedLayout = false;

                }

                eh.eofReached = false;

                // Jumps to a pending anchor line if the content can still scroll past it. For
                // example, lineOffsets[anchorLine - 1] = 300 gives scrollOffset -300. All anchor
                // state is then reset so the jump happens once.
                if (atTop && anchorLine > 1 && code != null && code.contentHeight > boundsHeight && code.contentHeight - boundsHeight > code.lineOffsets[anchorLine] && bufferPos == codeThree) {
                    if (!code.isExpanded(anchorLine)) {
                        code.setExpanded(anchorLine, true);
                    }

                    scrollOffset = -code.lineOffsets[anchorLine - 1];
                    atTop = false;
                    bufferPos = 0;
                    anchorLine = -1;
                    anchorItem = -1;
                    linkIndex = -2;
                } else if (atTop && !dragging && bufferPos == codeFour && code != null && code.groupKey == dragKey && (boundsHeight - code.contentHeight <= maxFlick || -maxFlick <= boundsHeight) && code.anchors != null) {
                    scrollOffset = Math.min(0, Math.max(boundsHeight - code.contentHeight, maxFlick));

                    atTop = false;
                    bufferPos = 0;
                }

                // Draw scrollbars
                if (!app.scrollbarHidden) {
                    // A scrollbar is drawn only when content is taller than the view; hasBody
                    // records whether it was drawn.
                    if (layout != null && eh.layout.contentHeight > eh.boundsHeight && eh.layout.contentHeight > 0) {
                        eh.hasBody = true;

                        int prevColor = gfxO1.getColor();
                        int clipX = gfxO1.getClipX();
                        int clipY = gfxO1.getClipY();

                        // Track
                        int trackTop = eh.boundsHeight;
                        int left = Math.max(clipX, eh.viewHeight + eh.boundsX - scrollbarWidth);
                        int top = Math.max(clipY, eh.boundsY);
                        int trackEnd = trackTop - 2;

                        // Track slider
                        int sliderY;
                        // Slider size in 1/1024 fixed point: with track 200 and content 800,
                        // 1024*200/800 = 256, times 198 gives 50688, and >>10 gives 49. Adding 3
                        // makes 52, raised to at least boundsHeight/8 = 25 on pointer devices.
                        int sliderH = 1024 * trackTop / eh.layout.contentHeight * trackEnd >> 10;

                        sliderH = Math.max(sliderH + 3, (((Canvas) eh.app).hasPointerMotionEvents() ? eh.boundsHeight >> 3 : 0));

                        // At the bottom of the content the slider is pinned to the track end: 198
                        // - 52 + 1 = 147.
                        if (Math.abs(eh.scrollOffset) + eh.boundsHeight >= eh.layout.contentHeight) {
                            sliderY = trackEnd - sliderH + 1;
                        } else {
                            int ye = eh.layout.contentHeight - trackTop;
                            // Otherwise the position is proportional: offset -300 with ye 600
                            // gives 512, times 148 gives 75776, and >>10 gives 74, capped at 147.
                            int yg = Math.min(1024 * Math.abs(eh.scrollOffset) / ye * (trackTop - sliderH) >> 10, trackEnd - sliderH + 1);

                            sliderY = yg;
                        }

                        // Track edges
                        gfxO1.setColor(palette[16]);
                        gfxO1.drawLine(left, top, left, top + trackTop - 1);
                        gfxO1.drawLine(left + scrollbarWidth - 1, top, left + scrollbarWidth - 1, top + trackTop - 1);

                        // Track shading
                        int[] colorTable = {0, 0, 0, 0};
                        colorTable[0] = palette[21];
                        colorTable[1] = palette[22];
                        colorTable[2] = palette[23];
                        colorTable[3] = palette[24];

                        // Four one-pixel columns in palette shades 21 to 24 form the track's left
                        // shading.
                        for (int u = 0; u < 4; u++) {
                            gfxO1.setColor(colorTable[u]);
                            gfxO1.drawLine(left + 1 + u, top, left + 1 + u, top + trackTop - 1);
                        }

                        // Track fill
                        drawBevelFrame(gfxO1, left + 1 + 4, top, scrollbarWidth - 6, trackTop, gfxO1.getColor());

                        // Slider
                        int barX2 = left + 1;
                        int barY2 = sliderY + eh.boundsY;
                        int barX1 = barX2 + scrollbarWidth - 3;
                        // The slider is drawn at least 4 pixels tall even when sliderH is smaller.
                        int barY1 = barY2 + Math.max(sliderH, 4);

                        // Border 1
                        gfxO1.setColor(palette[16]);
                        gfxO1.drawLine(barX2 - 1, barY2, barX1 + 1, barY2);
                        gfxO1.drawLine(barX2 - 1, barY1, barX1 + 1, barY1);

                        // Border 2
                        gfxO1.setColor(palette[17]);
                        gfxO1.drawLine(barX2, barY2 + 1, barX2, barY1 - 1);
                        gfxO1.drawLine(barX2, barY2 + 1, barX1, barY2 + 1);

                        // Border 3
                        gfxO1.setColor(palette[18]);
                        gfxO1.drawLine(barX2 + 1, barY1 - 1, barX1, barY1 - 1);
                        gfxO1.drawLine(barX1, barY1 - 1, barX1, barY2 + 2);

                        // Fill
                        drawBevelFrame(gfxO1, barX2 + 1, barY2 + 2, barX1 - barX2 - 1, barY1 - barY2 - 3, palette[19]);

                        // Highlight
                        gfxO1.setColor(palette[20]);
                        gfxO1.drawLine(barX1 - 1, barY2 + 3, barX1 - 1, barY1 - 2);

                        // Reset
                        gfxO1.setColor(prevColor);
                        // Slider geometry is kept in fields so other members can read what was
                        // drawn.
                        eh.barHeight = sliderH;
                        eh.barOffset = sliderY;

                    } else {
                        eh.hasBody = false;

                    }
                }

                // Pinned or locked layouts always redraw. Others reuse the cached drawing only
                // when not compact, a cache exists, and scrollOffset and anchorItem match what was
                // saved at the last full draw.
                if (code != null && (code.pinned || code.locked)) {
                    hasCachedLayout = false;
                } else {
                    boolean redraw = !compact && hasCachedLayout && colCount == scrollOffset && hashWord0 == anchorItem;
                    hasCachedLayout = redraw;
                }

                // Draw text
                ContentLayout browserBox = layout;

                eh.focusHit = false;

                // Text is drawn only when the cache cannot be reused and the layout has lines and
                // their metrics.
                if (browserBox != null && browserBox.text != null && browserBox.lineHeights != null && browserBox.lineOffsets != null && gfxO1 != null && browserBox.lineCount > 0 && !eh.hasCachedLayout) {
                    int textClipX = gfxO1.getClipX();
                    int textClipY = gfxO1.getClipY();
                    int textClipW = gfxO1.getClipWidth();
                    int textClipH = gfxO1.getClipHeight();

                    if (browserBox.contentHeight > eh.boundsHeight) {
                        int width = eh.viewHeight - scrollbarWidth;
                        int rx = scrollbarWidth;
                        int by = eh.boundsHeight;

                        int y1 = by;
                        int x2 = width;
                        int h = textClipH;
                        int w = textClipW;
                        int y = textClipY;

                        // Keep the text out of the scrollbar
                        if (textClipX + w >= x2 && y + h >= 0 && x2 + rx >= textClipX && y1 >= y) {
                            textClipW = eh.boundsX + eh.viewHeight - textClipX - scrollbarWidth;
                        }
                        // Clamps scrollOffset to [boundsHeight - contentHeight, 0]; with 200 and
                        // 800 an offset of -700 becomes -600.
                        eh.scrollOffset = Math.min(0, (eh.boundsHeight - browserBox.contentHeight > eh.scrollOffset ? eh.boundsHeight - browserBox.contentHeight : eh.scrollOffset));
                    }

                    // Maps the clip's top and bottom to line indices; a start of -1 means nothing
                    // to draw, and an end of -1 means the drawing runs to lineCount.
                    int startL = browserBox.lineAt(eh.scrollOffset - (textClipY - eh.boundsY));
                    int endL = browserBox.lineAt(eh.scrollOffset - (textClipY - eh.boundsY) - textClipH);

                    if (startL != -1) {

                        if (endL == -1) {
                            endL = browserBox.lineCount;
                        }

                        // Real offset
                        int offset = eh.scrollOffset;
                        // lineOffsets[k] is treated as the y where line k ends, so the first drawn
                        // line begins at lineOffsets[startL - 1].
                        if (startL > 0) {
                            offset += browserBox.lineOffsets[startL - 1];
                        }

                        // Reset stuff
                        eh.hitRegions.removeAllElements();
                        eh.contentLength = -1;

                        if (browserBox.groupKey == dragKey) {
                            eh.scrollToCurrentLink();
                        }

                        // Draw text
                        gfxO1.setClip(textClipX, textClipY, textClipW, textClipH);

                        int beginY = offset + eh.boundsY;

                        for (int i = startL; i <= endL; i++) {
                            // Collapsed lines are skipped without moving y.
                            if (!browserBox.isExpanded(i)) {
                                continue;
                            }

                            int rx = eh.boundsX;
                            int ty = beginY;

                            eh.drawEntry(gfxO1, i, rx, ty, false, false);
                            beginY += browserBox.lineHeights[i];
                        }

                        // Clear the area below the last line
                        if (beginY < textClipY + textClipH) {
                            drawBevelFrame(gfxO1, 0, beginY, eh.viewHeight, textClipY + textClipH - beginY, 0xFFFFFF);
                        }

                        // Cache
                        if (beginY > eh.boundsHeight) {
                            if (!eh.app.needsOffset) {
                                eh.hasCachedLayout = true;
                            }
                            eh.colCount = eh.scrollOffset;
                            eh.hashWord0 = eh.anchorItem;
                        }

                        int beginX1 = startL;
                        int beginY1 = endL;

                        Graphics gfx2 = gfxO1;

                        BrowserScreen eh2 = eh;
                        // Brackets go beside visible items not yet marked seen whose line range
                        // overlaps the drawn lines: A is a start inside, B an end inside, C a
                        // range spanning the whole view.
                        for (int i = 0; i < eh2.layout.itemCount; i++) {
                            if (!eh2.layout.visible[i] || eh2.layout.seen[i]) {
                                continue;
                            }

                            boolean A = eh2.layout.startLine[i] >= beginX1 && eh2.layout.startLine[i] <= beginY1;
                            boolean B = eh2.layout.endLine[i] >= beginX1 && eh2.layout.endLine[i] <= beginY1;
                            boolean C = eh2.layout.startLine[i] <= beginX1 && eh2.layout.endLine[i] >= beginY1;
                            // Index bounds are checked first so lineOffsets[start + 1] and
                            // lineHeights stay inside their arrays.
                            if (eh2.layout.startLine[i] >= 0 && eh2.layout.startLine[i] < eh2.layout.lineHeights.length && eh2.layout.endLine[i] < eh2.layout.lineHeights.length && (A || B || C)) {
                                // The top of the item's start line equals lineOffsets[start + 1] -
                                // lineHeights[start + 1]; y2 is the bottom of its end line, both
                                // shifted into screen space.
                                int y1 = eh2.scrollOffset + eh2.boundsY + eh2.layout.lineOffsets[eh2.layout.startLine[i] + 1] - eh2.layout.lineHeights[eh2.layout.startLine[i] + 1];
                                int y2 = eh2.scrollOffset + eh2.boundsY + eh2.layout.lineOffsets[eh2.layout.endLine[i]];
                                // Border
                                drawBevelFrame(gfx2, 1, y1 + 2, 2, y2 - y1 - 2, 0);
                                // Top edge
                                drawBevelFrame(gfx2, 1, y1 + 1, 4, 2, 0);
                                // Bottom edge
                                drawBevelFrame(gfx2, 1, y2 - 1, 4, 2, 0);
                            }
                        }

                        // Draw markers
                        if (!browserBox.noMarks && eh.currentIndex != -1) {
                            int tb = browserBox.rangeStart[eh.currentIndex];
                            int rb = browserBox.rangeEnd[eh.currentIndex];
                            // Clip
                            int minIndex0 = Math.max(startL, tb);
                            int maxIndex1 = Math.min(endL, rb);

                            // Offset
                            int y = eh.scrollOffset + eh.boundsY;
                            if (minIndex0 > 0) {
                                y += browserBox.lineOffsets[minIndex0 - 1];
                            }

                            // First pass
                            for (int yy = y, u = minIndex0; u <= maxIndex1; u++) {
                                if (!browserBox.isExpanded(u)) {
                                    continue;
                                }

                                eh.drawEntry(gfxO1, u, eh.boundsX, yy, true, true);
                                yy += browserBox.lineHeights[u];
                            }

                            // Second pass
                            for (int u = minIndex0; u <= maxIndex1; u++) {
                                if (!browserBox.isExpanded(u)) {
                                    continue;
                                }
                                eh.drawEntry(gfxO1, u, eh.boundsX, y, true, false);
                                y += browserBox.lineHeights[u];
                            }
                        }

                    }
                }
            }

        } catch (Throwable throwable) {

            // Out-of-memory is raised again for the caller; any other failure just ends this
            // paint, and finally still restores the caller's clip.
            if (throwable instanceof OutOfMemoryError) {
                throw new OutOfMemoryError();
            }
        } finally {
            gfx.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
        }

    }

}
