/*
 * Paints one line of a page that is stored as a byte stream of one-character opcodes, and holds a
 * few drawing, big-integer and lookup helpers. paintRun walks the opcodes between lineOffsets[y1]
 * and lineOffsets[y1 + 1]. It draws backgrounds, rules, boxes, form items, images and text, and
 * registers hit rectangles through fillRect. Focus comes from currentIndex, matched against either
 * whole-line ranges or link byte spans, and sets boldFlag for each opcode. Open links are pushed
 * onto stack/stackTop; 'E' pops them, and so does any box or image that consumes a deferred 'i'
 * item held in cursor. hasFooter and savedColor carry state from one opcode to the next.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrowserScreen {
	public static Hashtable sharedTable;
	public static boolean ready;
	public static byte[] buffer;
	public static BrowserScreen instance;
	public static char[] charBuffer;
	public byte[] rawData;
	public PageContent currentRequest;
	/**
	 * Holds data offsets of open links or items; stackTop is the top index and -1 means empty.
	 */
	public int[] stack;
	public static byte[] workBytes;
	public static byte[] tempBytes;
	public static String statusText;
	public String label;
	public static Controller controller;
	public static int cursorPos;
	public static int counter;
	public BrowserScreen next;
	public static BrowserScreen defaultScreen;
	public static long timestamp;
	public static BrowserScreen activeScreen;
	/**
	 * An 'i' item waiting for the next 'J' box or image, which takes its hit area and pops its
	 * stack entry.
	 */
	public FormItem cursor;
	public static boolean debugMode;
	public static boolean paused;
	public static boolean visible;
	public static boolean soundEnabled;
	public static boolean useDrawString;
	public static String title;
	public boolean isLogged;
	public boolean hasFooter;
	public static int[] colorTable2;
	public static int[] palette;
	public static boolean isTrusted;
	public static int state;
	public FormItem focusedItem;
	public static int mode;
	public static byte[] recordData;
	public String contentKey;
	public static int defaultBaseline;
	public static final int[] table;
	/**
	 * Background colour of the latest span or highlight, which glyph drawing uses as the backdrop.
	 */
	public int savedColor;
	public int stackTop;
	public int contentWidth;
	public int margin;
	public int lineWidth;
	public boolean focusHit;
	public int anchorItem;
	public boolean boldFlag;
	public static RuntimeException lastError;
	public BrowserApp app;
	public PageContent page;
	public Vector entries;
	public static int bufferLength;
	public int originX;
	public int currentIndex;
	/**
	 * Scratch buffer that decodeChars fills for each 'T' run before it is measured and drawn.
	 */
	public static char[] hexChars;
	public static Object lock;
	public static Font labelFont;
	public static Font boldFont;

	/**
	 * Paints line {@code y1} of the current page at (w, y). With {@code t} set only the
	 * focus frames are drawn, and only while {@code b} is set.
	 */
	private void paintRun(Graphics g, int y1, int w, int y, boolean t, boolean b) {
		PageContent page = this.page;
		if (page == null || page.data == null || page.lineOffsets == null) return;
		// A pending event aimed at a different item than anchorItem is cancelled, so a stale
		// overlay timer never fires for the new focus.
		if (app.pending != null && app.pending.targetIndex != anchorItem) { app.pending.cancel(); app.pending = null; app.armed = false; }
		// w0 keeps the line's start x for centred and right-aligned content, and fi stays -1 until
		// a 'Y' or 'y' opcode picks a font; text before that is skipped.
		int w0 = w, fi = -1, p = page.lineOffsets[y1];
		if (!t && !page.transparent) paintSpan(0xffffff, g, w, y, y1);
		// Content starts after the margin plus this line's own indent from widths.
		w += margin + page.widths[y1];
		do {
			char op = (char) page.data[p++];
			// Checked before every opcode, with p already past it. In range mode, focus covers
			// lines rangeStart..rangeEnd of currentIndex; otherwise it covers the byte span
			// linkStarts..linkEnds.
			if (currentIndex >= 0 && (page.hasRanges
						? (y1 >= page.rangeStart[currentIndex] && y1 <= page.rangeEnd[currentIndex])
						: (currentIndex < this.page.linkStarts.length && p >= this.page.linkStarts[currentIndex] && p <= this.page.linkEnds[currentIndex]))) {
				focusHit = true; boldFlag = true;
			} else boldFlag = false;
			switch (op) {
			case 'Y': fi = page.data[p++] & 0xff; break;
			case 'y': fi = readShort(page.data, p); p += 2; break;
			case 'R': { int color = readInt(page.data, p); p += 4;
									g.setColor(color);
									g.drawLine(w, y + 1, isLogged ? lineWidth - bufferLength - 2 : lineWidth - 2, y + 1); break; }
			// Skips a payload whose length is the stored short plus three bytes of header.
			case 'F': p += readShort(page.data, p) + 3; break;
			case 'z': w += readShort(page.data, p); p += 2; break;
			case 'h': p += 2; break;
			case 'D': if (!t && !page.transparent) paintSpan(readInt(page.data, p), g, originX, y, y1); p += 4; break;
			// Closes the innermost link; the clamp stops extra closes from driving stackTop below
			// -1.
			case 'E': boldFlag = false; stackTop--; if (stackTop < -1) stackTop = -1; break;
			case 'J': { int wi = readShort(page.data, p); p += 2; int hi = readShort(page.data, p); p += 2;
									// A box wider or taller than 38 is centred in contentWidth, so
									// contentWidth 200 and wi 60 give w = w0 + 70.
									if (wi > 38 || hi > 38) w = w0 + (contentWidth - wi >> 1);
									g.setColor(palette[25]); g.drawRect(w, y, wi - 1, hi - 1);
									// In the frame pass a box gets a bevel when focused, or when
									// an 'i' item before it deferred its frame through hasFooter.
									if (t && !page.hasRanges && ((boldFlag && b) || (b && hasFooter))) {
										drawBevelFrame(g, w - 1, y - 1, wi + 2, hi + 2, getHeaderOffset());
										hasFooter = false;
									}
									if (cursor != null) { boldFlag = false; fillRect(w, y, cursor.getWidth(false), cursor.getHeight(), t);
										stackTop--; cursor = null; }
									else if (!page.hasRanges) fillRect(w, y, wi, hi, t);
									w += wi; break; }
			case '^': case 'Z': case 'W': case 'P': case 'm': case 'L': {
									// Records the opcode's own offset (p - 1) as the open link.
									stack[++stackTop] = p - 1;
									if (page.hasRanges) { int ti = page.findRangeIndex(p - 1); int bh = 0;
										// In range mode the hit area is as tall as all the lines
										// the link spans, added up from lineHeights.
										if (ti >= 0) for (int li = page.rangeStart[ti]; li <= page.rangeEnd[ti]; li++) bh += page.lineHeights[li];
										fillRect(w - margin, y, lineWidth, bh, t);
										if (boldFlag) if (page.transparent) fillSelection(g, w - margin, y, isLogged ? lineWidth - bufferLength : lineWidth, bh, palette[7], palette[8]); else paintSpan(page.linkColor, g, w - margin, y, y1);
									}
									p += readShort(page.data, p) + 2;
									break; }
			// Form-item opcodes carry a two-byte index into page.items.
			case '%': case 'x': case 'u': case 'r': case 'i': case 'p': case 's': case 'c': case 'U': { if (page.hasRanges && boldFlag) paintSpan(page.linkColor, g, w - margin, y, y1);
									int index = readShort(page.data, p); p += 2;
									FormItem item = page.items[index];
									if (op == '%') w++;
									if (t) {
										if (boldFlag) { if (b) {
												// The frame is inset by 2 pixels inside the item; an
												// 'i' item draws no frame itself and passes it to
												// the next box or image through hasFooter.
												if (op != 'i') drawBevelFrame(g, w + 2, y + item.indicatorX + 2, item.getWidth(true) - 4, item.getHeight() - 4, 0);
												else hasFooter = true; } }
									} else
											item.paint(g, w, y, page.lineHeights[y1]);
									stack[++stackTop] = page.linkStarts[item.selectedIndex];
									// An 'i' item leaves its stack entry open; the following 'J'
									// or image pops it.
									if (op == 'i') { cursor = item; break; }
									fillRect(w, y, item.getWidth(false), page.lineHeights[y1], t);
									stackTop--; w += item.getWidth(false); boldFlag = false; break; }
			case 'I':
			case 'K': {
								// Layout is 4 skipped bytes, a two-byte image index and a flag
								// byte; an 'I' also carries a length-prefixed payload, which is
								// skipped.
								p += 4; int ii = readShort(page.data, p); p += 2;
								byte fl = page.data[p++];
								if (op == 'I') { int n = readInt(page.data, p); p += 4; p += n; }
								Image img = page.getImage(ii);
								if (img == null) break;
								if ((fl & 1) != 0) w = w0 + (contentWidth - img.getWidth() >> 1); else if ((fl & 2) != 0) w -= margin;
								// Flag 4 hides the image while focused and flag 8 hides it while
								// unfocused. Leaving here also skips its hit area and width
								// advance.
								if ((fl & 4) != 0 ? boldFlag : (fl & 8) != 0 && !boldFlag) break;
								// Flag 16 right-aligns the image in lineWidth and flag 32 places
								// it at the margin.
								if ((fl & 16) != 0) w = w0 + lineWidth - img.getWidth(); else if ((fl & 32) != 0) w = w0 + margin;
								int yi = y + (page.lineHeights[y1] - img.getHeight() >> 1);
								if (!t || page.hasRanges) { if (img != null) g.drawImage(img, w, yi, Graphics.LEFT + Graphics.TOP); }
								else if ((boldFlag && b) || (b && hasFooter)) {
									drawBevelFrame(g, w - 1, yi - 1, img.getWidth() + 2, img.getHeight() + 2,
											getHeaderOffset());
									hasFooter = false;
									// For a focused 'Z' link, an event of type 13 is scheduled
									// once after 2500 ms, and armed marks it as waiting.
									if (app.pending == null && page.getLinkType(anchorItem) == 'Z') {
										app.pending = new BrowserEvent(app, 13);
										app.pending.targetIndex = anchorItem;
										app.armed = true;
										app.timer.schedule(app.pending, 2500);
									}
									// Shows a two-line label box in the image's bottom-right
									// corner. The second line is the label text cut at its first
									// NUL; if there is no NUL, substring throws, and the catch
									// skips the whole overlay.
									if (app.armed && !app.hasPending && page.getLinkType(anchorItem) == 'Z') {
										try {
											String hint = getString(0x78);
											String coords = page.getLabelText(anchorItem);
											int ov = coords.indexOf(0x00);
											coords = coords.substring(0, ov);
											int nw = textWidth(labelFont, hint, true);
											int cw = textWidth(labelFont, coords, true);
											if (cw > nw) nw = cw;
											int bx = w + img.getWidth() - nw;
											int by = yi + img.getHeight() - (fontHeight(labelFont, true) << 1);
											int cx = (bx + (w + img.getWidth())) >> 1;
											int oldColor = g.getColor();
											int boxFill = palette[35];
											int txtColor = palette[36];
											// When both palette colours are the same, white and
											// black are used so the text stays readable.
											if (boxFill == txtColor) { boxFill = 0xffffff; txtColor = 0x000000; }
											fillBox(g, bx, by, nw + 1, (fontHeight(labelFont, true) << 1) + 1, boxFill);
											g.setColor(txtColor);
											drawLabel(g, labelFont, hint, cx, by, Graphics.HCENTER | Graphics.TOP,
													11277844, true, true);
											drawLabel(g, labelFont, coords, cx,
													by + fontHeight(labelFont, true),
													Graphics.HCENTER | Graphics.TOP, 11277844, true, false);
											g.setColor(oldColor);
										} catch (Throwable ignored) { }
									}
								}
								if (cursor != null) { boldFlag = false; fillRect(w, yi, cursor.getWidth(false), cursor.getHeight(), t); stackTop--; cursor = null; }
								else if (!page.hasRanges) fillRect(w, yi, img.getWidth(), img.getHeight(), t); w += img.getWidth(); break; }
			// textW is the stored run width and n the encoded byte count; decodeChars returns the
			// number of chars l placed in hexChars.
			case 'T': { int textW = readShort(page.data, p); p += 2; int n = readShort(page.data, p); p += 2;
									int l = decodeChars(page.data, p, n, BrowserScreen.hexChars); p += n;
									if (fi == -1 || page.fonts == null || page.fonts[fi] == null) break;
									g.setFont(page.fonts[fi]); g.setColor(page.colors[fi]);
									int h0 = fontHeight(page.fonts[fi], page.fontData), y0 = y + (page.lineHeights[y1] - h0 >> 1);
									// A stored width of 255 or more means the run is measured now.
									if (textW >= 255) textW = measureChars(page.fonts[fi], BrowserScreen.hexChars, 0, l, page.fontData);
									// Unfocused text is drawn in the normal pass and focused text
									// in the frame pass (with b clear), on top of its highlight;
									// range mode draws text in both.
									if (t == boldFlag && !b || page.hasRanges) {
										int t1 = savedColor;
										if (boldFlag) {
											if (!page.hasRanges) {
												// 'P' links use highlight palette[11] and others
												// palette[10], each with text colour palette[12].
												// savedColor is set to the highlight and restored
												// afterwards.
												if (page.getLinkType(anchorItem) == 'P') { savedColor = palette[11]; fillBox(g, w - 1, y0, textW + 2, h0, palette[11]); g.setColor(palette[12]); }
												else { savedColor = palette[10]; fillBox(g, w - 1, y0, textW + 2, h0, palette[10]); g.setColor(palette[12]); }
											}
											else { if (!page.transparent) paintSpan(page.linkColor, g, w - margin, y0, y1); g.setColor(page.linkTextColor); }
										}
										if (isTrusted && !page.fontData) {
											BrowserScreen as = glyphSetFor(page.fonts[fi]);
											as.selectGlyphSlot(g.getColor(), savedColor);
											// glyphs advance a local x; the run width comes from textW below
											for (int ci = 0, gx = w; ci < l; ci++) gx += as.drawGlyph(g, hexChars[ci], gx, y0);
										} else {
											// The bold font gets its own vertical offset,
											// cursorPos; other fonts use defaultBaseline.
											if (useDrawString) g.drawString(new String(BrowserScreen.hexChars, 0, l), w, y0 + (page.fonts[fi] == boldFont ? BrowserScreen.cursorPos : BrowserScreen.defaultBaseline), Graphics.LEFT | Graphics.TOP);
											else g.drawChars(BrowserScreen.hexChars, 0, l, w, y0 + (page.fonts[fi] == boldFont ? BrowserScreen.cursorPos : BrowserScreen.defaultBaseline), Graphics.LEFT | Graphics.TOP);
										}
										if (boldFlag) savedColor = t1; }
									// The hit area and the advance by textW happen whether or not
									// the text was drawn.
									if (!page.hasRanges) fillRect(w, y0, textW, h0, t); w += textW; break; }
			default: break;
			}
		} while (page != null && page.lineOffsets != null && p < page.lineOffsets[y1 + 1]);
	}

	private void paintSpan(int c, Graphics g, int w, int y, int l) {
		int width = lineWidth; if (isLogged) width -= bufferLength;
		// The height is clipped to the bottom of the clip: lineHeight 20, clip bottom 110 and y
		// 100 fill 10 rows.
		int min = Math.min(page.lineHeights[l], g.getClipY() + g.getClipHeight() - y);
		savedColor = c; fillBox(g, w, y, width, min, c);
	}

	/**
	 * Draws a two-pixel border around the rectangle x..x+w-1, y..y+h-1 in three colours from
	 * colorTable2 at 13, 14 and 15 plus offset. The first colour gets the corner dots and inner
	 * bottom/right edges, the second the outer left/top, and the third the outer bottom/right and
	 * inner left/top.
	 */
	private static void drawBevelFrame(Graphics g, int x, int y, int w, int h, int offset) {
		g.setColor(colorTable2[13 + offset]);
		g.drawLine(x - 2, y - 2, x - 2, y - 2); g.drawLine(x - 2, y + h + 1, x - 2, y + h + 1);
		g.drawLine(x + w + 1, y - 2, x + w + 1, y - 2); g.drawLine(x + w + 1, y + h + 1, x + w + 1, y + h + 1);
		g.drawLine(x - 1, y + h, x + w, y + h); g.drawLine(x + w, y + h, x + w, y - 1);
		g.setColor(colorTable2[14 + offset]);
		g.drawLine(x - 2, y + h, x - 2, y - 1); g.drawLine(x - 1, y - 2, x + w, y - 2);
		g.setColor(colorTable2[15 + offset]);
		g.drawLine(x - 1, y + h + 1, x + w, y + h + 1); g.drawLine(x + w + 1, y + h, x + w + 1, y - 1);
		g.drawLine(x - 1, y + h - 1, x - 1, y - 1);	g.drawLine(x, y - 1, x + w - 1, y - 1);
	}

	/**
	 * Entries are Object[] arrays. When idx is 0, entry[0] joined with entry[3] is compared, and
	 * so is entry[4]; otherwise only entry[0] is. The first matching index is returned, or -1.
	 */
	public static int findEntryIndex(String url, Vector e, int idx) {
		if (url == null || e == null)
		 return -1;
		for (int i = 0; i < e.size(); i++) {
						Object[] entry = (Object[]) e.elementAt(i);
						String eUrl = (String) entry[0];
						String eLabel = idx == 0 ? (String) entry[3] : null;
						String ePath = idx == 0 ? (String) entry[4] : null;
						if (eUrl != null && eUrl.length() != 0)
							if (eLabel != null && eLabel.length() > 0) {
								// Adds a single slash between the parts, so "x" and "y" become
								// "x/y", while "x/" and "y" become "x/y" with no slash added.
								if (eUrl.charAt(eUrl.length() - 1) != '/' && eLabel.charAt(0) != '/')
									eUrl += "/";
								eUrl += eLabel;
							}
						if (url.equals(eUrl) || url.equals(ePath))
							return i;
					}
		return -1;
	}

	/**
	 * Reduces a in place by b through shift-and-subtract long division with no quotient kept.
	 * Words are most significant first, and readEntryCount gives the leading index used for each
	 * array.
	 */
	public static void subtractBigInt(int[] a, int[] b) {
		int aStart = a.length - readEntryCount(0, a);
		int bStart = b.length - readEntryCount(0, b);
		int sl = a.length - aStart - (b.length - bStart);
		int[] t = new int[b.length - bStart + sl];
		// Goes through every shift from sl words down to zero bits, so each digit of the quotient
		// is removed in turn.
		for (int i = sl << 5; i >= 0; i--) {
			// t = b shifted left by i bits, aligned to the end of t
			int words = i >>> 5;
			int n = i & 31;
			int bl = b.length - bStart;
			if (n == 0) {
				System.arraycopy(b, bStart, t, t.length - bl - words, bl);
			} else {
				int shiftBig = 32 - n;
				int top = b[bStart] >>> shiftBig;
				// With n = 4, top holds b's high 4 bits; if any are set, the shifted value needs
				// one more word.
				if (top != 0) words++;
				int ex = t.length - bl - words;
				if (top != 0) t[ex++] = top;
				int inb = b[bStart];
				for (int j = bStart + 1; j < bl; j++) {
					int ind = b[j];
					t[ex++] = (inb << n) | (ind >>> shiftBig);
					inb = ind;
				}
				t[ex] = b[bl + bStart - 1] << n;
			}
			int ts = t.length - bl - words;
			// subtract t from a as long as a >= t
			while (true) {
				int ai = a.length - readEntryCount(aStart, a);
				int ti = t.length - readEntryCount(ts, t);
				// A shorter a is smaller. At equal length, leading equal words are skipped and the
				// first differing word is compared unsigned; a sign of -1 from ">> 63" means a is
				// smaller.
				if (a.length - ai != t.length - ti) {
					if (a.length - ai - (t.length - ti) < 0) break;
				} else {
					for (; ai < a.length - 1 && a[ai] == t[ti]; ai++, ti++);
					if ((int) ((a[ai] & 0xffffffffL) - (t[ti] & 0xffffffffL) >> 63) < 0) break;
				}
				int ci = a.length - 1;
				int bi = t.length - 1;
				int borrow = 0;
				long rr;
				do {
					rr = (a[ci] & 0xffffffffL) - (t[bi--] & 0xffffffffL) + borrow;
					a[ci--] = (int) rr;
					// The arithmetic shift turns a negative difference into a borrow of -1 for the
					// next word.
					borrow = (int) (rr >> 63);
				} while (bi >= ts);
				// Passes the last borrow up through a's higher words.
				while (ci >= aStart && rr < 0L) {
					rr = (a[ci] & 0xffffffffL) + borrow;
					a[ci--] = (int) rr;
				}
			}
		}
	}

	/**
	 * Reads the first (field 0) or second (field 1) big-endian short of the byte array at index
	 * entryOffset in entries. Any other field, and any failure such as a bad index, a null vector
	 * or a short array, returns -1.
	 */
	private int readEntryField(int field, int entryOffset) {
		Vector e = entries;
		try {
			byte[] vec = (byte[]) e.elementAt(entryOffset);
			if (field == 0) return readShort(vec, 0);
			if (field != 1) return -1;
			return readShort(vec, 2);
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Fills a white interior, outlines it in grey with drawRect (which covers h + 1 rows), then
	 * draws a white top-left highlight and a light grey bottom-right inner shade.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		fillBox(g, x + 2, y + 2, w - 3, h - 3, 0xffffff);
		g.setColor(0x5C5C5C);
		g.drawRect(x, y, w - 1, h);
		g.setColor(0xffffff);
		g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
		g.drawLine(x + 1, y + 2, x + 1, y + h - 1);
		g.setColor(0xCECECE);
		g.drawLine(x + 2, y + h - 1, x + w - 2, y + h - 1);
		g.drawLine(x + w - 2, y + 2, x + w - 2, y + h - 1);
	}

}
