import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;

public final class BitmapFont {

	public static Hashtable imageCache;

	public static BitmapFont primaryFont;

	public static byte[] dataBytes;

	public static long lastTime;

	public Vector history;

	public static long deadline;

	public static byte[] challenge;

	public Connection2 activeConnection;

	public byte[] buffer;

	public static byte[] keyPrimary;

	public static byte[] defaultKey;

	public BitmapFont parent;

	public static BitmapFont secondaryFont;

	public static byte[] ioBuffer;

	public static boolean memoryLow;

	public Object[] slots;

	public static Object[] cache;

	public static boolean commandsEnabled;

	public Vector changedLines;

	public CodeTable codeTable;

	public static boolean enabled;
	public static boolean bold;
	public static boolean debugMode;

	public static int extraLeading;

	public static boolean cacheEnabled;
	public static boolean verbose;

	public static String[] textTable;

	public byte[] blockBuffer;

	public static int extraHeight;

	public static Vector cacheList;

	public int glyphWidth;

	public static int altAscent;

	public static Font defaultFont;

	public static int altDescent;

	public int[] charCodes;

	private static int[] keyA;
	private static int[] colorPalette;

	public int charPos;

	public int letterSpacing;

	public byte[] glyphWidths;
	public byte[] glyphRows;

	public InputStream inputStream;

	public int cacheIndex;
	public int blockIndex;

	public int glyphHeight;

	public char[] charBuffer;

	public Element[] cacheEntries;
	public Element currentEntry;

	public static byte[] widthTableB;

	public static int[] rowBuffer;

	public BlinkHolder blinkHolder;

	public static int[] palette;

	public static Font altFont;

	// Multiplies the big-endian word arrays x and y into result.
	public static int[] multiply(final int[] result, final int[] x, final int[] y) {

		for (int i = y.length - 1; i >= 0; i--) {

			final long factor = y[i] & 0xFFFFFFFFL;

			long carry = 0L;

			for (int j = x.length - 1; j >= 0; j--) {

				final long sum = carry + (factor * (x[j] & 0xFFFFFFFFL) + (result[i + j + 1] & 0xFFFFFFFFL));

				result[i + j + 1] = (int) sum;

				carry = sum >>> 32;
			}

			result[i] = (int) carry;
		}

		return result;
	}

	public static byte[] buildPayload(final Connection2[] c) {

		final StringBuffer sb = new StringBuffer();

		byte[] d = null;

		int l = 0;

		int n = 0;

		if (c != null) {

			for (int i = 0; i < c.length; i++) {

				if (c[i] != null) {

					if (c[i].type == 85 && c[i].data != null) {

						if (n == 0) {

							sb.append('I').append('=');

						}

						d = c[i].data;

						sb.append('\u0001').append(c[i].name).append('\u0001').append(
								d.length).append(':');

						l += d.length;

						n++;
					}

				}
			}
		}

		if (n > 0) {


			sb.append('\u0000');

			d = sb.toString().getBytes();

			byte[] d2 = new byte[l + d.length];

			System.arraycopy(d, 0, d2, 0, d.length);

			int p = d.length;

			for (int i = 0; i < c.length; i++) {

				if (c[i] != null && c[i].type == 85 && c[i].data != null) {

					System.arraycopy(c[i].data, 0, d2, p, c[i].data.length);
					p += c[i].data.length;
				}

			}

			return d2;

		}

		return null;

	}

	public final Connection2 getElement(final int i) {
		return codeTable.elements[readIntBigEndian(codeTable.index, i + 1)];
	}

	public static void addCommandIfEnabled(final Screen screen) {

		if (screen == null || !commandsEnabled) {
			return;
		}

		((Displayable) screen).addCommand(BlinkHolder.menuCommands[13]);

	}


	public static void startThread(final Runnable r) {

		new Thread(r).start();

	}

	public static int measureChars(final Font f, final char[] d, final int i,
			final int n, final boolean l) {

		if (BitmapFont.memoryLow && !l) {

			int w = 0;

			final BitmapFont f2 = cacheFor(f);


			for (int p = i, e = i + n; p < e; p++) {


				w += f2.glyphWidths[f2.mapCharacter(d[p])] + f2.letterSpacing;

			}

			return w;

		} else {

			return f.charsWidth(d, i, n);
		}

	}

	public BitmapFont(final boolean b) {

		super();

		this.letterSpacing = 1;

		if (BitmapFont.ioBuffer == null) {
			BitmapFont.ioBuffer = new byte[225];
			BitmapFont.widthTableB = new byte[225];
			DataInputStream dis = null;
			try {
				short v = 0;
				dis = openStream(0);

				// the first width table is delta coded, the second is stored relative to the first
				for (int i = 0; i < 225; ++i) {

					v += dis.readByte();
					BitmapFont.ioBuffer[i] = (byte) v;
				}

				for (int i = 0; i < 225; ++i) {
					BitmapFont.widthTableB[i] = (byte) (BitmapFont.ioBuffer[i] + dis.readByte());
				}

			} catch (final IOException e) {
				return;
			} finally {
				closeQuietly(dis);
			}
		}
		{
			Image img;
			if (b) {
				img = imageAt(6);
				this.glyphWidths = BitmapFont.widthTableB;
				this.letterSpacing = 0;
				this.blockIndex = 4;
			} else {
				img = imageAt(7);
				this.glyphWidths = BitmapFont.ioBuffer;
				this.letterSpacing = 1;
				this.blockIndex = 7;
			}
			if (img == null) {
				return;
			}
			this.glyphWidth = img.getWidth();
			this.glyphHeight = img.getHeight();
			this.cacheEntries = new Element[this.blockIndex];
			for (int i = 0; i < this.blockIndex; i++) {
				this.cacheEntries[i] = new Element(null);
			}
			this.cacheIndex = 0;
			final int pixels[] = new int[this.glyphWidth * this.glyphHeight];
			img.getRGB(pixels, 0, this.glyphWidth, 0, 0, this.glyphWidth, this.glyphHeight);
			this.blockBuffer = new byte[this.glyphWidth * this.glyphHeight];
			for (int i = 0, len = pixels.length; i < len; ++i) {
				this.blockBuffer[i] = (byte) (7 - ((pixels[i] & 0xFF) >> 5));
			}
			this.buffer = new byte[225];
			this.glyphRows = new byte[225];
			byte v = 0;
			byte w3 = 0;
			for (int i = 0; i < 225; ++i) {
				if (v + this.glyphWidths[i] >= this.glyphWidth) {
					++w3;
					v = 0;
				}
				this.buffer[i] = (byte) v;
				this.glyphRows[i] = (byte) w3;
				v += this.glyphWidths[i];
			}
			final byte[] glyphWidths = this.glyphWidths;
			final int n = 0;
			glyphWidths[n] -= this.letterSpacing;
		}
	}

	// Builds a Huffman decoding tree from the code lengths.
	public static void buildTable(final byte[] i, final int a, final short[] s) {
		int c = 0;
		short p = 2;

		for (int n = 0; n < s.length; n++) {
			s[n] = 0;
		}

		for (int z = 1; z <= 16; z++) {

			for (short s2 = 0; s2 < a; s2++) {

				if (i[s2] != z) {
					continue;
				}

				int r = 0;

				for (int n = z - 1; n >= 0; n--) {

					if ((c & 1 << n) != 0) {
						r++;
					}

					if (n == 0) {
						break;
					}

					if (s[r] != 0) {

						r = s[r];

					} else {

						s[r] = (short) p;
						r = p;
						p += 2;
					}


				}

				s[r] = (short) (s2 | 0x8000);

				c++;
			}

			c = c << 1;
		}
	}

	public final void mixBlock(final byte[] bb, final int n) {
		parent.readBlockAt(bb, n);
		parent.writeBlockRange(this.buffer, 0, 64);
		parent.writeBlockRange(bb, n, 32);
		parent.readBlockAt(bb, n);
		parent.writeBlockRange(this.glyphWidths, 0, 64);
	}


	public static synchronized void setKeys(final byte[] pk, final int[] a, final int[] c,
			final long t) {

		resetState();

		BitmapFont.keyPrimary = pk;
		BitmapFont.keyA = a;
		BitmapFont.colorPalette = c;
		BitmapFont.deadline = t;

	}

	private static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h,
			final int p) {


		final int[] t = BitmapFont.palette;
		g.setColor(t[13 + p]);
		g.drawLine(x - 2, y - 2, x - 2, y - 2);
		g.drawLine(x - 2, y + h + 1, x - 2, y + h + 1);
		g.drawLine(x + w + 1, y - 2, x + w + 1, y - 2);
		g.drawLine(x + w + 1, y + h + 1, x + w + 1, y + h + 1);
		g.drawLine(x - 1, y + h, x + w, y + h);
		g.drawLine(x + w, y + h, x + w, y - 1);
		g.setColor(t[14 + p]);
		g.drawLine(x - 2, y + h, x - 2, y - 1);
		g.drawLine(x - 1, y - 2, x + w, y - 2);
		g.setColor(t[15 + p]);
		g.drawLine(x - 1, y + h + 1, x + w, y + h + 1);
		g.drawLine(x + w + 1, y + h, x + w + 1, y - 1);
		g.drawLine(x - 1, y + h - 1, x - 1, y - 1);
		g.drawLine(x, y - 1, x + w - 1, y - 1);

	}

	public static int measureText(final Font f, final String s, final boolean largeText) {

		if (memoryLow && !largeText) {
			return cacheFor(f).measureString(s);
		} else {
			return f.stringWidth(s);
		}

	}


	public static String getStringValue(final String s) {

		if (s != null) {

			final int i = s.indexOf('/');
			if (i != -1) {

				if (Character.isDigit(s.charAt(0))) {
					return s.substring(i + 1);
				}

			}

		}

		return s;
	}

	public static int fontHeight(final Font font, final boolean largeText) {

		if (memoryLow && !largeText) {
			return 11;
		}

		final int i = font.getHeight();

		if (font == altFont) {
			return (short) (i + (altAscent + altDescent));
		}

		return (short) (i + (extraLeading + extraHeight));

	}

	private void recordOffset(final int x, final int y, final int w, final int h,
			final boolean f) {

		int s = charPos;

		int c = -1;

		while (s >= 0) {

			c = charCodes[s];

			if (s == 0
					|| codeTable.lookupKind(c) != 80 && codeTable.lookupKind(c) != 90) {
				break;
			}

			s--;

		}

		if (c != -1) {

			if (!f && ((Canvas) blinkHolder).hasPointerEvents()) {

				changedLines.addElement(new int[] { x, y, w, h, c
				});

			}

		}

	}

	public static void fillGradient(final Graphics g, final int x, final int y, final int w, final int h,
			final int colorA, final int colorB) {

		final int rA = (colorA >> 8) & 0x0000FF00;
		final int gA = (colorA) & 0x0000FF00;
		final int bA = (colorA << 8) & 0x0000FF00;
		final int rB = ((colorB >> 8) & 0x0000FF00);
		final int gB = (colorB & 0x0000FF00);
		final int bB = ((colorB << 8) & 0x0000FF00);
		final int rD = (rB - rA) / h;
		final int gD = (gB - gA) / h;
		final int bD = (bB - bA) / h;

		int p1 = rA;
		int p2 = gA;
		int p3 = bA;

		int x2 = x + w - 1;

		for (int i = y, e = y + h - 1; i <= e; i++) {
			g.setColor(((p1 & 0x0000FF00) << 8) | (p2 & 0x0000FF00) | (p3 >> 8));
			g.drawLine(x, i, x2, i);
			p1 = p1 + rD;
			p2 = p2 + gD;
			p3 = p3 + bD;
		}

	}

	// Scales the image, without its bottom rows, to the given height with bilinear filtering.
	public static Image scaleImage(final Image img, final int cropBottom, final int newHeight) {

		final int srcH = img.getHeight() - cropBottom;

		final int srcW = img.getWidth();

		final int newW = srcW * newHeight / srcH;

		final int step = (srcH << 8) / newHeight;

		final int[] src = new int[srcW * srcH];

		final int[] dst = new int[newW * newHeight];

		img.getRGB(src, 0, srcW, 0, 0, srcW, srcH);

		for (int y = 0; y < newHeight; y++) {

			final int sy = Math.min(y * step >> 8, srcH);

			final int fy = y * step - (sy << 8);

			for (int x = 0; x < newW; x++) {

				final int sx = Math.min(x * step >> 8, srcW);

				final int fx = x * step - (sx << 8);

				final int sx2 = Math.min(sx + 1, srcW - 1);

				final int sy2 = Math.min(sy + 1, srcH - 1);

				final int c00 = src[srcW * sy + sx];
				final int c01 = src[srcW * sy + sx2];
				final int c10 = src[srcW * sy2 + sx];
				final int c11 = src[srcW * sy2 + sx2];

				final int p = newW * y + x;

				dst[p] = 0;

				for (int shift = 0; shift <= 16; shift += 8) {

					dst[p] += (colorChannel(c00, shift) * (255 - fx) * (255 - fy) + colorChannel(c01, shift) * fx * (255 - fy)
							+ colorChannel(c10, shift) * (255 - fx) * fy + colorChannel(c11, shift) * fx * fy) / 65025 << shift;
				}

				dst[p] |= 0xFF000000;
			}
		}

		return Image.createRGBImage(dst, newW, newHeight, true);
	}

	public static boolean matchesName(final String n, final String s) {

		if (BlinkHolder.find(n, s) != null) {
			return true;
		}

		return false;

	}

	public static int parseIndexSuffix(final String s) {

		try {
			return Integer.parseInt(s.substring(10, s
					.length()));
		} catch (final Exception e) {
			return -1;
		}

	}

	public static Object getSlot(final int i, final int n) {

		if (BitmapFont.cacheList != null) {

			if (i >= 0 && i < BitmapFont.cacheList.size()) {

				final Object[] p = (Object[]) BitmapFont.cacheList.elementAt(i);

				if (p == null) {
					return null;
				}

				final Object c = p[n];

				return c;
			}

		}

		return null;
	}

	public static Image loadImage(final String nX, byte[] bx) {

		Image img;

		if (BitmapFont.imageCache != null && BitmapFont.imageCache.containsKey(nX)) {
			img = (Image) BitmapFont.imageCache.get(nX);
		} else {
			if (bx == null || bx.length == 0) {
				bx = bytesAt(5);
			}
			img = Image.createImage(bx, 0, bx.length);
			if (BitmapFont.imageCache != null) {
				BitmapFont.imageCache.put(nX, Image.createImage(bx, 0, bx.length));
			}
		}
		return img;
	}

	public static void waitFor(final Object monitor, final int n) {

		synchronized (monitor) {

			try {

				monitor.wait(n);

			}catch (final InterruptedException e) {
			}

		}
	}

	public static void notifyWaiter(final Object monitor) {
		synchronized (monitor) {

			monitor.notify();

		}
	}
	private static synchronized void resetState() {



		colorPalette = new int[0];
		keyA = new int[0];


		dataBytes = null;

		System.arraycopy(defaultKey, 0, challenge, 0, 16);
	}

	private static byte[] intsToBytes(final int[] intData) {

		final byte[] byteData = new byte[intData.length << 2];

		int i = byteData.length;

		while (--i >= 0) {

			byteData[i] = (byte) (intData[i >> 2] >> (8 * (3 - i % 4)));
		}

		return byteData;
	}

	public static int[] bytesToInts(final byte[] byteData, final int noOfBytes) {

		final int noOfInts = noOfBytes >> 2;

		final int[] intData = new int[noOfInts];

		int numBytes = intData.length;

		while (--numBytes >= 0) {

			intData[numBytes] = (byteData[numBytes << 2] << 24
					| (byteData[(numBytes << 2) + 1] & 0xFF) << 16
					| (byteData[(numBytes << 2) + 2] & 0xFF) << 8 | byteData[(numBytes << 2)
					+ 3] & 0xFF);

		}

		return intData;
	}

	public static String buildQuery(final Connection2[] vector, final Connection2 cs) {
		// add fields to query

		final StringBuffer query = new StringBuffer();

		for (final Connection2 c : vector) {
			if (c != null && (cs == null || c.formId == cs.formId)
					&& (c.type != 98 && c.type != 117 && c.type != 101
					&& c.type != 105 || c == cs)
					&& (c.type != 99 && c.type != 114 || c.flag)) {

				if (query.length() > 0) {
					query.append('&');
				}

				query.append(c.buildEntry());
			}
		}

		return query.toString();

	}

	private int drawGlyph(final Graphics g, final int character, final int x, final int y) {

		final int index;

		if ((index = mapCharacter(character)) != 0) {

			final int rowNumber = this.glyphRows[index];

			if (this.currentEntry.images[rowNumber] == null) {

				final int ww = 11 * this.glyphWidth;

				for (int i = 0, offset = rowNumber * ww; i < ww; ++i) {

					rowBuffer[i] = this.currentEntry.colors[this.blockBuffer[i + offset]];

				}

				this.currentEntry.images[rowNumber] = Image.createRGBImage(rowBuffer, this.glyphWidth, 11, false);
			}

			g.drawRegion(this.currentEntry.images[rowNumber], this.buffer[index], 0,
					this.glyphWidths[index], 11, 0, x, y, 0);

		}

		return this.glyphWidths[index] + this.letterSpacing;
	}

	// Selects the cached glyph images for a colour pair, building a new shade table when missing.
	private void selectGlyphCache(final int key, final int tint) {

		if (this.currentEntry != null && this.currentEntry.key == key && this.currentEntry.tint == tint) {
			return;
		}

		for (int i = 0; i < this.blockIndex; ++i) {

			if (key == this.cacheEntries[i].key && tint == this.cacheEntries[i].tint) {
				this.currentEntry = this.cacheEntries[i];
				return;
			}

		}

		this.cacheIndex = (this.cacheIndex + 1) % this.blockIndex;
		this.currentEntry = this.cacheEntries[this.cacheIndex];
		this.currentEntry.images = new Image[10];
		if (rowBuffer == null || rowBuffer.length < this.glyphWidth * 11) {
			rowBuffer = new int[this.glyphWidth * 11];
		}
		this.currentEntry.key = key;
		this.currentEntry.tint = tint;
		this.currentEntry.colors = new int[8];
		final int rA = (key >> 16) & 0xFF;
		final int gA = (key >> 8) & 0xFF;
		final int bA = key & 0xFF;
		final int rB = (tint >> 16) & 0xFF;
		final int gB = (tint >> 8) & 0xFF;
		final int bB = tint & 0xFF;
		this.currentEntry.colors[0] = tint;
		for (int i = 1; i < 7; ++i) {
			final int rV = (8 - i) * rB + i * rA >> 3;
			final int gV = (8 - i) * gB + i * gA >> 3;
			final int bV = (8 - i) * bB + i * bA >> 3;
			this.currentEntry.colors[i] = rV << 16 | gV << 8 | bV;
		}
		this.currentEntry.colors[7] = key;
	}

	private int measureString(final String s) {

		final int l = s.length();

		final BitmapFont f2 = this;

		int i = 0;

		int w = 0;

		for (int n = Math.min(l, s.length()); i < n; ++i) {

			w += f2.glyphWidths[f2.mapCharacter(s.charAt(i))] + f2.letterSpacing;
		}

		return w;
	}

	private int getChunkValue(final int value, final int rgbIndex) {

		final Vector ss;

		try {
			byte[] bb = (byte[]) (ss = this.history).
					elementAt(rgbIndex);
			switch (value) {
			case 0:
				return readIntBigEndian(bb, 0);
			case 1:
				return readIntBigEndian(bb, 2);
			}
		} catch (final Throwable e) {
		}
		return -1;
	}

	public static boolean hasNumericExtension(final String s) {
		try {
			return Character.isDigit(s.charAt(s.lastIndexOf('.') + 1));
		} catch (final Exception e) {
			return false;
		}

	}

	public static void fillRectLine(final Graphics g, final int x, final int y, final int w, final int h,
			final int clr) {

		g.setColor(clr);
		g.fillRect(x, y, w, h);

		if (cacheEnabled && h > 0 && w > 0) {
			g.drawLine(x, y + h -1, x + w - 1, y + h - 1);
		}
	}

	public static void seedFromClockNow() {

		setSeed((int) System.currentTimeMillis());
	}

}
