/*
 * Renders lines of a parsed page from a tagged byte stream, and holds the font offsets, colors and
 * shared flags that this rendering reads. drawLine walks the bytes of one line, from
 * lineOffsets[line] up to lineOffsets[line + 1], and acts on each tag character to draw text,
 * images, widgets, rules and link highlights. fillLine, drawText and measureFont supply the
 * background fills, the string output and the vertical offsets that text drawing adds. Each
 * drawLine call runs either as a full paint or as a highlight-only pass. The fields charIndex,
 * charCounter, pendingWidget, mbActive and inverseHighlightBackground carry state from one tag to
 * the next. reduce does in-place multi-word modular reduction, and findEntry looks up an entry
 * list by path.
 */
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine {
    public static Engine instance;
    public static Vector entries;
    public static Config config;
    public static String[] strings;
    public static byte[] buffer;
    public static long lastTime;
    public Page pendingPage;
    public static byte[] data;
    /**
     * Widget announced by an 'i' tag that waits for the image or 'J' box after it; that next item
     * uses the widget's size as its hit area, pops the widget's stack entry and sets this back to
     * null.
     */
    public Widget pendingWidget;
    public byte[] bytes;
    public Engine next;
    public static Engine shared;
    public static byte[] scratch;
    public Vector items;
    public Page previousPage;
    /**
     * Subtracted from viewWidth whenever scrollNeeded is set, so line fills, highlights and rules
     * stop short of the scrollbar.
     */
    public static int scrollbarWidth;
    public static boolean bitmapFonts;
    public static boolean started;
    public static String title;
    public static char[] charBuffer;
    public Page currentPage;
    public static boolean ready;
    public static boolean running;
    public static boolean visible;
    public static boolean active;
    /**
     * Vertical offset added to y when drawing non-bold native text in defaultFont; measureFont
     * only ever raises it.
     */
    public static int extraLeading;
    public static boolean stopped;
    public static boolean useStringDraw;
    public static int state;
    public static int descentBold;
    public static final String[] labels;
    public static int mode;
    public static int extraHeight;
    public static int altAscent;
    public static int maxPages;
    public static Font defaultFont;
    public static int altDescent;
    /**
     * Stack of link start offsets, with charCounter as its top index and -1 when empty; link tags
     * and widgets push onto it and 'E' tags pop it.
     */
    public int[] charIndex;
    public int selectedLink;
    public static final int[] table;
    private static int[] values;
    public int charCounter;
    public int contentWidth;
    public int leftMargin;
    public int viewWidth;
    public DataInputStream input;
    public static int[] colors;
    public boolean inMap;
    public int blinkCounter;
    public boolean drawMap;
    public Browser browser;
    public Widget activeWidget;
    public boolean scrollNeeded;
    public int lineX;
    /**
     * Background color most recently filled; fillLine sets it, and bitmap-font text passes it to
     * setColors as the glyph background.
     */
    public int inverseHighlightBackground;
    public boolean mbActive;
    public static Font altFont;

    /**
     * Draws one line of the current page, interpreting its tagged content.
     */
    private void drawLine(Graphics graphics, int line, int x, int y, boolean highlightOnly, boolean selected) {
        Page page;
        // Nothing is drawn until a page with content and line offsets is current; lineOffsets must
        // also hold an entry for line + 1, which marks where this line's bytes end.
        if ((page = currentPage) != null && page.content != null && page.lineOffsets != null) {
            // a pending tooltip timer that belongs to another link is dropped
            if (browser.delayedTask != null && browser.delayedTask.targetIndex != blinkCounter) {
                browser.delayedTask.cancel();
                browser.delayedTask = null;
                browser.tooltipVisible = false;
            }
            // startX keeps the line origin for items placed absolutely, such as centered or
            // right-aligned images and centered boxes, while drawX advances item by item.
            int startX = x;
            int fontIndex = -1;
            int pos = page.lineOffsets[line];
            // The full pass clears the line first unless the page paints its own background; the
            // highlight pass draws on top of what is already there.
            if (!highlightOnly && !page.customBackground) {
                fillLine(16777215, graphics, x, y, line);
            }
            int drawX = x + (leftMargin + page.lineIndents[line]);
            do {
                // Each item is a one-byte tag followed by operands whose size depends on the tag;
                // every case must move pos past exactly its operands, or the rest of the line is
                // misread.
                char tag = (char) page.content[pos];
                pos++;
                // check whether this position lies inside the selected link
                if (selectedLink >= 0 && (!page.blockLinks && selectedLink < currentPage.linkStart.length
                        && pos >= currentPage.linkStart[selectedLink] && pos <= currentPage.linkEnd[selectedLink]
                        || page.blockLinks && line >= page.linkFirstLine[selectedLink]
                                && line <= page.linkLastLine[selectedLink])) {
                    // Inline links are matched by byte position against linkStart and linkEnd,
                    // block links by line number against their first and last lines. drawMap holds
                    // only for the current tag, while inMap records that the selected link was
                    // met.
                    inMap = true;
                    drawMap = true;
                } else {
                    drawMap = false;
                }
                switch (tag) {
                    // Widget tags carry a two-byte index into page.widgets.
                    case '%':
                    case 'U':
                    case 'c':
                    case 'i':
                    case 'p':
                    case 'r':
                    case 's':
                    case 'u':
                    case 'x':
                        {
                            // In block-link mode a selected widget's line gets the highlight fill
                            // before the widget is painted over it.
                            if (page.blockLinks && drawMap) {
                                fillLine(page.highlightColor, graphics, drawX - leftMargin, y, line);
                            }
                            int widgetIndex = readShort(page.content, pos);
                            pos += 2;
                            Widget widget = page.widgets[widgetIndex];
                            // '%' widgets are shifted one pixel right.
                            if (tag == '%') {
                                drawX++;
                            }
                            // The highlight pass only draws a frame, inset by 2 pixels, around a
                            // widget of the selected link when selected is true. An 'i' widget
                            // instead sets mbActive, so that the image after it is framed.
                            if (highlightOnly) {
                                if (drawMap && selected) {
                                    if (tag == 'i') {
                                        mbActive = true;
                                    } else {
                                        drawFrame(graphics, drawX + 2, y + 2 + widget.offsetY, widget.getWidth(true) - 4,
                                                widget.getHeight() - 4, 0);
                                    }
                                }
                            } else {
                                widget.paint(graphics, drawX, y, page.lineHeights[line]);
                            }
                            // The widget's link start is pushed and, for every tag except 'i',
                            // popped again after its area is tracked; an 'i' entry is popped by
                            // the image or box that consumes pendingWidget.
                            charIndex[++charCounter] = page.linkStart[widget.linkIndex];
                            if (tag == 'i') {
                                // the widget is attached to the image that follows
                                pendingWidget = widget;
                                break;
                            }
                            trackArea(drawX, y, widget.getWidth(false), page.lineHeights[line], highlightOnly);
                            charCounter--;
                            drawX += widget.getWidth(false);
                            drawMap = false;
                            break;
                        }
                    // 'D' carries a four-byte color that repaints the line from lineX; the operand
                    // is skipped in the highlight pass too, so pos stays aligned.
                    case 'D':
                        if (!highlightOnly && !page.customBackground) {
                            fillLine(readInt(page.content, pos), graphics, lineX, y, line);
                        }
                        pos += 4;
                        break;
                    // 'E' closes a link by popping the stack; charCounter never drops below -1,
                    // even if closes outnumber opens.
                    case 'E':
                        drawMap = false;
                        charCounter--;
                        if (charCounter < -1) {
                            charCounter = -1;
                        }
                        break;
                    // 'F' is skipped whole: a two-byte length, that many bytes and one more byte.
                    // Example: length 5 read at pos 10 moves pos to 18.
                    case 'F':
                        pos += readShort(page.content, pos) + 2 + 1;
                        break;
                    case 'I':
                    case 'K':
                        {
                            // 'I' and 'K' share a header of two skipped two-byte fields, a
                            // two-byte image index and a flags byte; 'I' then has a four-byte
                            // length and that many bytes, which are skipped as well.
                            pos += 2;
                            pos += 2;
                            int imageIndex = readShort(page.content, pos);
                            pos += 2;
                            byte flags = page.content[pos];
                            pos++;
                            if (tag == 'I') {
                                int length = readInt(page.content, pos);
                                pos += 4;
                                pos += length;
                            }
                            Image image;
                            // With no image available nothing is drawn and drawX does not advance,
                            // but the operands have already been consumed.
                            if ((image = page.getImage(imageIndex)) != null) {
                                // Bit 1 centers the image in contentWidth from startX;
                                // contentWidth 200 with a 50-pixel image gives startX + 75. Bit 2
                                // pulls the image back into the left margin.
                                if ((flags & 1) != 0) {
                                    drawX = startX + (contentWidth - image.getWidth() >> 1);
                                } else if ((flags & 2) != 0) {
                                    drawX -= leftMargin;
                                }
                                // Bit 4 hides the image while it is inside the selected link, and
                                // bit 8 shows it only there, so two images can swap on selection;
                                // a hidden image takes no width.
                                if ((flags & 4) != 0 ? drawMap : (flags & 8) != 0 && !drawMap) {
                                    break;
                                }
                                // Bits 0x10 and 0x20 override the horizontal position, placing the
                                // image flush right against viewWidth or at the left margin.
                                if ((flags & 0x10) != 0) {
                                    drawX = startX + viewWidth - image.getWidth();
                                } else if ((flags & 0x20) != 0) {
                                    drawX = startX + leftMargin;
                                }
                                int savedY = y;
                                // Images are centered vertically in the line height; a 30-pixel
                                // line with a 20-pixel image gives imageY = y + 5.
                                int imageY = y + (page.lineHeights[line] - image.getHeight() >> 1);
                                // In the highlight pass an inline link image is framed one pixel
                                // outside its bounds when it is selected by position or through
                                // mbActive from a preceding 'i' widget; mbActive is then cleared.
                                if (highlightOnly && !page.blockLinks) {
                                    if (drawMap && selected || selected && mbActive) {
                                        drawFrame(graphics, drawX - 1, imageY - 1, image.getWidth() + 2,
                                                image.getHeight() + 2, selectionColor());
                                        mbActive = false;
                                        // For links whose linkType is 90, one 2500 ms task is
                                        // scheduled and tied to this link through targetIndex; the
                                        // check at the top of drawLine cancels it once another
                                        // link is current.
                                        if (browser.delayedTask == null && page.linkType(blinkCounter) == 90) {
                                            browser.delayedTask = new DelayedTask(browser, 13);
                                            browser.delayedTask.targetIndex = blinkCounter;
                                            browser.tooltipVisible = true;
                                            browser.timer.schedule(browser.delayedTask, 2500);
                                        }
                                        // The tooltip is drawn only while tooltipVisible is set
                                        // and the browser is not busy.
                                        if (browser.tooltipVisible && !browser.busy && page.linkType(blinkCounter) == 90) {
                                            // tooltip box with a caption and the link text up to the first NUL
                                            try {
                                                String caption = getString(120);
                                                String text;
                                                String name = (text = page.linkText(blinkCounter)).substring(0,
                                                        text.indexOf(0));
                                                // If the link text has no NUL, indexOf gives -1 and
                                                // substring throws; the catch then skips the
                                                // tooltip. The box is as wide as the wider of
                                                // caption and name, and two text lines tall.
                                                int boxWidth = stringWidth(defaultFont, caption, true);
                                                int nameWidth;
                                                if ((nameWidth = stringWidth(defaultFont, name, true)) > boxWidth) {
                                                    boxWidth = nameWidth;
                                                }
                                                // The box is right-aligned to the image's right edge
                                                // and bottom-aligned with the image.
                                                int boxX = drawX + image.getWidth() - boxWidth;
                                                int boxY = imageY + image.getHeight()
                                                        - (fontHeight(defaultFont, true) << 1);
                                                // The shift binds after the additions, so this is
                                                // the midpoint of boxX and the image's right edge;
                                                // boxX 40 with a right edge of 100 gives 70.
                                                int centerX = boxX + drawX + image.getWidth() >> 1;
                                                int color = graphics.getColor();
                                                int background = colors[35];
                                                int foreground = colors[36];
                                                // Equal configured colors would leave the text
                                                // unreadable, so black (0) on 16777215 is used
                                                // instead.
                                                if (background == foreground) {
                                                    background = 16777215;
                                                    foreground = 0;
                                                }
                                                fillRect(graphics, boxX, boxY, boxWidth + 1,
                                                        (fontHeight(defaultFont, true) << 1) + 1, background);
                                                graphics.setColor(foreground);
                                                drawText(graphics, defaultFont, caption, centerX, boxY, 17, 11277844, true,
                                                        true);
                                                drawText(graphics, defaultFont, name, centerX,
                                                        boxY + fontHeight(defaultFont, true), 17, 11277844, true, false);
                                                // The caller's color is restored so that later tags
                                                // are unaffected.
                                                graphics.setColor(color);
                                            } catch (Throwable ignored) {}
                                        }
                                    }
                                } else if (image != null) {
                                    // Anchor 20 is TOP | LEFT in MIDP Graphics.
                                    graphics.drawImage(image, drawX, imageY, 20);
                                }
                                // A pending 'i' widget makes the image its hit area, sized as the
                                // widget, and pops the widget's entry. Otherwise inline-mode
                                // images track their own bounds, while block mode already tracked
                                // the whole block at the link tag.
                                if (pendingWidget != null) {
                                    drawMap = false;
                                    trackArea(drawX, imageY, pendingWidget.getWidth(false), pendingWidget.getHeight(),
                                            highlightOnly);
                                    charCounter--;
                                    pendingWidget = null;
                                } else if (!page.blockLinks) {
                                    trackArea(drawX, imageY, image.getWidth(), image.getHeight(), highlightOnly);
                                }
                                drawX += image.getWidth();
                                y = savedY;
                            }
                            break;
                        }
                    // 'J' draws an empty outlined box of the given width and height, and centers
                    // it in contentWidth when either side exceeds 38. It follows the same framing
                    // and pendingWidget rules as images.
                    case 'J':
                        {
                            int boxWidth = readShort(page.content, pos);
                            pos += 2;
                            int boxHeight = readShort(page.content, pos);
                            pos += 2;
                            if (boxWidth > 38 || boxHeight > 38) {
                                drawX = startX + (contentWidth - boxWidth >> 1);
                            }
                            graphics.setColor(colors[25]);
                            graphics.drawRect(drawX, y, boxWidth - 1, boxHeight - 1);
                            if (highlightOnly && !page.blockLinks && (drawMap && selected || selected && mbActive)) {
                                drawFrame(graphics, drawX - 1, y - 1, boxWidth + 2, boxHeight + 2, selectionColor());
                                mbActive = false;
                            }
                            if (pendingWidget != null) {
                                drawMap = false;
                                trackArea(drawX, y, pendingWidget.getWidth(false), pendingWidget.getHeight(),
                                        highlightOnly);
                                charCounter--;
                                pendingWidget = null;
                            } else if (!page.blockLinks) {
                                trackArea(drawX, y, boxWidth, boxHeight, highlightOnly);
                            }
                            drawX += boxWidth;
                            break;
                        }
                    // Link-opening tags push the offset of the tag byte itself; their payload, a
                    // two-byte length and that many bytes, is skipped at the end.
                    case 'L':
                    case 'P':
                    case 'W':
                    case 'Z':
                    case '^':
                    case 'm':
                        charIndex[++charCounter] = pos - 1;
                        if (page.blockLinks) {
                            int link = page.linkAt(pos - 1);
                            int height = 0;
                            if (link >= 0) {
                                for (int row = page.linkFirstLine[link]; row <= page.linkLastLine[link]; row++) {
                                    height += page.lineHeights[row];
                                }
                            }
                            trackArea(drawX - leftMargin, y, viewWidth, height, highlightOnly);
                            if (drawMap) {
                                // Pages with their own background get fillHighlight over the whole
                                // block, kept clear of the scrollbar; other pages fill only this
                                // line.
                                if (page.customBackground) {
                                    int boxX = drawX - leftMargin;
                                    int boxWidth = viewWidth;
                                    if (scrollNeeded) {
                                        boxWidth -= scrollbarWidth;
                                    }
                                    fillHighlight(graphics, boxX, y, boxWidth, height, colors[7], colors[8]);
                                } else {
                                    fillLine(page.highlightColor, graphics, drawX - leftMargin, y, line);
                                }
                            }
                        }
                        pos += readShort(page.content, pos) + 2;
                        break;
                    // 'R' draws a one-pixel rule in its four-byte color, one pixel below the line
                    // top. Its end x is an absolute coordinate near the right edge, moved left by
                    // the scrollbar width when a scrollbar is shown.
                    case 'R':
                        {
                            int color = readInt(page.content, pos);
                            pos += 4;
                            graphics.setColor(color);
                            graphics.drawLine(drawX, y + 1, scrollNeeded ? viewWidth - scrollbarWidth - 2 : viewWidth - 2,
                                    y + 1);
                            break;
                        }
                    case 'T':
                        {
                            // 'T' operands are a two-byte stored width, a two-byte byte count and
                            // the encoded text; decodeChars fills charBuffer and returns the
                            // character count, which can differ from the byte count.
                            int textWidth = readShort(page.content, pos);
                            pos += 2;
                            int length = readShort(page.content, pos);
                            pos += 2;
                            int count = decodeChars(page.content, pos, length, charBuffer);
                            pos += length;
                            // Text is drawn only once a 'Y' or 'y' tag has picked a font that
                            // exists; otherwise the text is skipped without advancing drawX.
                            if (fontIndex != -1 && page.fonts != null && page.fonts[fontIndex] != null) {
                                graphics.setFont(page.fonts[fontIndex]);
                                graphics.setColor(page.fontColors[fontIndex]);
                                int textHeight = fontHeight(page.fonts[fontIndex], page.nativeFonts);
                                // A stored width of 255 or more means the width was not
                                // precomputed, so it is measured now.
                                if (textWidth >= 255) {
                                    textWidth = charsWidth(page.fonts[fontIndex], charBuffer, 0, count, page.nativeFonts);
                                }
                                int savedY = y;
                                int textY = y + (page.lineHeights[line] - textHeight >> 1);
                                // Without block links, the full pass draws text outside the
                                // selected link and the highlight pass draws text inside it, and
                                // neither draws when selected is true; block-link pages draw text
                                // in both passes.
                                if (highlightOnly == drawMap && !selected || page.blockLinks) {
                                    int savedBackground = inverseHighlightBackground;
                                    // Selected inline text gets a fill one pixel wider on each
                                    // side, colors[11] when linkType is 80 and colors[10]
                                    // otherwise. inverseHighlightBackground is switched to match
                                    // for bitmap glyphs and restored after drawing.
                                    if (drawMap) {
                                        if (!page.blockLinks) {
                                            if (page.linkType(blinkCounter) == 80) {
                                                inverseHighlightBackground = colors[11];
                                                fillRect(graphics, drawX - 1, textY, textWidth + 2, textHeight, colors[11]);
                                                graphics.setColor(colors[12]);
                                            } else {
                                                inverseHighlightBackground = colors[10];
                                                fillRect(graphics, drawX - 1, textY, textWidth + 2, textHeight, colors[10]);
                                                graphics.setColor(colors[12]);
                                            }
                                        } else {
                                            if (!page.customBackground) {
                                                fillLine(page.highlightColor, graphics, drawX - leftMargin, textY, line);
                                            }
                                            graphics.setColor(page.selectedTextColor);
                                        }
                                    }
                                    // Bitmap fonts draw glyph by glyph, each drawChar returning
                                    // its advance; native fonts draw the whole run, moved down by
                                    // the measured offset of the font in use.
                                    if (bitmapFonts && !page.nativeFonts) {
                                        Engine font = getBitmapFont(page.fonts[fontIndex]);
                                        int charX = drawX;
                                        font.setColors(graphics.getColor(), inverseHighlightBackground);
                                        for (int k = 0; k < count; k++) {
                                            charX += font.drawChar(graphics, charBuffer[k], charX, textY);
                                        }
                                    } else if (useStringDraw) {
                                        graphics.drawString(new String(charBuffer, 0, count), drawX,
                                                textY + (page.fonts[fontIndex] == altFont ? altAscent : extraLeading), 20);
                                    } else {
                                        graphics.drawChars(charBuffer, 0, count, drawX,
                                                textY + (page.fonts[fontIndex] == altFont ? altAscent : extraLeading), 20);
                                    }
                                    if (drawMap) {
                                        inverseHighlightBackground = savedBackground;
                                    }
                                }
                                if (!page.blockLinks) {
                                    trackArea(drawX, textY, textWidth, textHeight, highlightOnly);
                                }
                                drawX += textWidth;
                                y = savedY;
                            }
                            break;
                        }
                    case 'Y':
                        // 'Y' selects a font with a one-byte unsigned index and 'y' with a
                        // two-byte index; the choice lasts only to the end of this call, since
                        // fontIndex starts at -1.
                        fontIndex = page.content[pos] & 0xff;
                        pos++;
                        break;
                    // 'h' carries two bytes that drawing does not use.
                    case 'h':
                        pos += 2;
                        break;
                    case 'y':
                        fontIndex = readShort(page.content, pos);
                        pos += 2;
                        break;
                    // 'z' moves drawX by a two-byte amount.
                    case 'z':
                        drawX += readShort(page.content, pos);
                        pos += 2;
                        break;
                    default:
                        break;
                }
            } while (page != null && page.lineOffsets != null && pos < page.lineOffsets[line + 1]);
        }
    }

    /**
     * Fills the background of one line, clipped to the visible area.
     */
    private void fillLine(int color, Graphics graphics, int x, int y, int line) {
        int width = viewWidth;
        if (scrollNeeded) {
            width -= scrollbarWidth;
        }
        // The height is cut at the bottom of the clip, so a tall line does not paint below the
        // area being repainted.
        int height = Math.min(currentPage.lineHeights[line], graphics.getClipY() + graphics.getClipHeight() - y);
        inverseHighlightBackground = color;
        fillRect(graphics, x, y, width, height, color);
    }

    /**
     * Draws a string either with the bitmap font or with the native font.
     */
    public static void drawText(Graphics graphics, Font font, String text, int x, int y, int anchor, int background,
            boolean useNative, boolean bold) {
        // The bitmap path runs only when bitmap fonts are on and the caller did not ask for native
        // drawing; an empty string draws nothing.
        if (bitmapFonts && !useNative) {
            Engine bitmapFont = getBitmapFont(font);
            int length;
            if ((length = text.length()) != 0) {
                // Anchor bit 1 is HCENTER, so x moves left by half the measured width; the other
                // anchor bits are not used on this path.
                if ((anchor & 1) != 0) {
                    x -= bitmapFont.measure(text) >> 1;
                }
                // The clip is saved here and restored after the loop.
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                bitmapFont.setColors(graphics.getColor(), background);
                int index = 0;
                while (index < length) {
                    int advance = bitmapFont.drawChar(graphics, text.charAt(index), x, y);
                    if (x + advance > Integer.MAX_VALUE) {
                        bitmapFont.setColors(graphics.getColor(), background);
                        int max = Math.max(Integer.MAX_VALUE, clipX);
                        graphics.setClip(max, clipY, clipWidth + clipX - max, clipHeight);
                        index--;
                        index++;
                        continue;
                    }
                    x += advance;
                    index++;
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            return;
        }
        // On the native path the text is moved down by a font-specific offset: defaultFont uses
        // descentBold or extraLeading, and any other font uses maxPages or altAscent, chosen by
        // bold.
        graphics.setFont(font);
        if (font == defaultFont) {
            graphics.drawString(text, x, y + (bold ? descentBold : extraLeading), anchor);
            return;
        }
        graphics.drawString(text, x, y + (bold ? maxPages : altAscent), anchor);
    }

    /**
     * Reduces value in place by repeatedly subtracting the shifted modulus.
     */
    public static void reduce(int[] value, int[] modulus) {
        // value and modulus are arrays of 32-bit words read as unsigned, most significant word
        // first; valueStart and modulusStart skip the leading words, as computed through
        // significantLength.
        int valueStart = value.length - significantLength(0, value);
        int modulusStart = modulus.length - significantLength(0, modulus);
        // wordShift is how many more significant words value has than modulus, so modulus shifted
        // left by wordShift * 32 bits lines up with value's top word.
        int wordShift = value.length - valueStart - (modulus.length - modulusStart);
        int[] shifted = new int[modulus.length - modulusStart + wordShift];
        // Shift-and-subtract: for each shift from wordShift * 32 bits down to 0, modulus << bits
        // is subtracted from value as many times as it fits, which reduces value modulo modulus in
        // place.
        for (int bits = wordShift << 5; bits >= 0; bits--) {
            // shifted = modulus << bits
            int words = bits >>> 5;
            int bitShift = bits & 0x1f;
            int count = modulus.length - modulusStart;
            // A whole-word shift is a plain copy; shiftedStart below marks where this shift's
            // words begin, so stale words to its left left over from larger shifts are ignored.
            if (bitShift == 0) {
                System.arraycopy(modulus, modulusStart, shifted, shifted.length - count - words, count);
            } else {
                int rightShift = 32 - bitShift;
                int high;
                // Bits pushed out of the top word need an extra word; for example, a top word of
                // 0x80000000 shifted by 1 gives high = 1.
                if ((high = modulus[modulusStart] >>> rightShift) != 0) {
                    words++;
                }
                int target = shifted.length - count - words;
                if (high != 0) {
                    shifted[target++] = high;
                }
                int previous = modulus[modulusStart];
                for (int k = modulusStart + 1; k < count; k++) {
                    int current = modulus[k];
                    // Each word combines the previous word's low bits moved up with the current
                    // word's high bits moved down.
                    shifted[target++] = previous << bitShift | current >>> rightShift;
                    previous = current;
                }
                shifted[target] = modulus[count + modulusStart - 1] << bitShift;
            }
            int shiftedStart = shifted.length - count - words;
            while (true) {
                // stop once value < shifted
                int valueIndex = value.length - significantLength(valueStart, value);
                int shiftedIndex = shifted.length - significantLength(shiftedStart, shifted);
                if (value.length - valueIndex != shifted.length - shiftedIndex) {
                    if (value.length - valueIndex - (shifted.length - shiftedIndex) < 0) {
                        break;
                    }
                } else {
                    for (; valueIndex < value.length - 1 && value[valueIndex] == shifted[shiftedIndex];
                            valueIndex++, shiftedIndex++) {}
                    // The 64-bit difference of the unsigned words is negative exactly when value's
                    // word is smaller; 5 - 7 gives -2, whose sign shift gives -1.
                    if ((int) ((value[valueIndex] & 0xffffffffL) - (shifted[shiftedIndex] & 0xffffffffL) >> 63) < 0) {
                        break;
                    }
                }
                // value -= shifted
                int v = value.length - 1;
                int s = shifted.length - 1;
                int borrow = 0;
                long diff;
                do {
                    // Subtraction runs from the least significant end; diff >> 63 is -1 after a
                    // negative difference and carries the borrow into the next word.
                    diff = (value[v] & 0xffffffffL) - (shifted[s--] & 0xffffffffL) + borrow;
                    value[v--] = (int) diff;
                    borrow = (int) (diff >> 63);
                } while (s >= shiftedStart);
                // Once shifted is used up, the remaining borrow moves through value's higher words
                // until one no longer goes negative.
                while (v >= valueStart && diff < 0L) {
                    diff = (value[v] & 0xffffffffL) + borrow;
                    value[v--] = (int) diff;
                }
            }
        }
    }

    /**
     * Returns the index of the entry whose path (base plus file) or alias equals the given path, or -1.
     */
    public static int findEntry(String path, Vector list, int mode) {
        if (path != null && list != null) {
            for (int index = 0; index < list.size(); index++) {
                Object[] entry;
                // Each entry is an Object[] whose index 0 is a base path; in mode 0, indexes 3 and
                // 4 hold a file name and an alias, while other modes compare against the base path
                // alone.
                String url = (String) (entry = (Object[]) list.elementAt(index))[0];
                String file = mode == 0 ? (String) entry[3] : null;
                String alias = mode == 0 ? (String) entry[4] : null;
                if (url != null && url.length() != 0 && file != null && file.length() > 0) {
                    // One slash is inserted only when neither side has one; "a/b" with "c.html"
                    // gives "a/b/c.html", while "a/" with "c.html" gives "a/c.html".
                    if (url.charAt(url.length() - 1) != '/' && file.charAt(0) != '/') {
                        url = url + "/";
                    }
                    url = url + file;
                }
                // The first match wins, so duplicate paths return the lowest index; a null path or
                // list gives -1.
                if (path.equals(url) || path.equals(alias)) {
                    return index;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Measures the real vertical extent of a font by rendering a sample string offscreen.
     */
    public static void measureFont(boolean alternate, String sample) {
        // The sample is drawn at y 10 into an image of the font height plus 10 rows, so that the
        // scan can find where ink really begins and ends.
        Font font;
        int width = (font = alternate ? altFont : defaultFont).stringWidth(sample);
        int firstCharWidth = font.charWidth(sample.charAt(0));
        int height = font.getHeight() + 10;
        Image image;
        Graphics graphics = (image = Image.createImage(width, height)).getGraphics();
        int[] pixels = new int[width];
        // The background pixel is read back after the fill, so the comparison uses whatever value
        // the image actually holds.
        fillRect(graphics, 0, 0, width, height, 16777215);
        image.getRGB(pixels, 0, 1, 0, 0, 1, 1);
        int background = pixels[0];
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(sample, 0, 10, 0);
        int highest = 0;
        int lowest = 0;
        boolean found = false;
        boolean pastFirstChar = false;
        // Rows are scanned bottom to top. The first inked row sets lowest, a non-positive distance
        // from the image bottom, while highest keeps being overwritten and ends as minus the
        // topmost inked row.
        for (int row = height - 1; row >= 0; row--) {
            image.getRGB(pixels, 0, width, 0, row, width, 1);
            for (int col = 0; col < width; col++) {
                if (pixels[col] != background) {
                    if (!found) {
                        found = true;
                        lowest = row + 1 - height;
                    }
                    // pastFirstChar ends up describing the last inked pixel scanned, the rightmost
                    // one in the topmost inked row; when that pixel lies beyond the first
                    // character, highest is raised by one.
                    pastFirstChar = col >= firstCharWidth;
                    highest = -row;
                }
            }
        }
        if (pastFirstChar) {
            highest++;
        }
        // highest + 10 is the offset that brings the topmost ink up to y; ink first met at row 12
        // gives -12 + 10 = -2, two pixels higher. Math.max means the stored values only grow
        // across calls.
        if (alternate) {
            altDescent = Math.max(lowest, altDescent);
            altAscent = Math.max(altAscent, highest + 10);
            return;
        }
        // For the default font, the bottom measurement goes to extraHeight and the top offset to
        // extraLeading; the alternate font stores them in altDescent and altAscent instead.
        extraHeight = Math.max(extraHeight, lowest);
        extraLeading = Math.max(extraLeading, highest + 10);
    }
}
