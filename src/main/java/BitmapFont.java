import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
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

	public BitmapFont digest;

	public static BitmapFont secondaryFont;

	public static byte[] plainGlyphWidths;

	public static boolean bitmapFonts;

	public Object[] slots;

	public static Object[] cache;

	public static boolean commandsEnabled;

	public Vector hitRegions;

	public CodeTable codeTable;

	public static boolean enabled;
	public static boolean bold;
	public static boolean debugMode;

	public static int extraLeading;

	public static boolean underlineFills;
	public static boolean verbose;

	public static String[] textTable;

	public byte[] glyphShades;

	public static int extraHeight;

	public static Vector searchEntries;

	public int glyphWidth;

	public static int altAscent;

	public static Font defaultFont;

	public static int altDescent;

	public int[] stack;

	private static int[] keyA;
	private static int[] colorPalette;

	public int stackTop;

	public int letterSpacing;

	public byte[] glyphWidths;
	public byte[] glyphRows;

	public InputStream inputStream;

	public int cacheIndex;
	public int cacheSize;

	public int glyphHeight;

	public char[] charBuffer;

	public Element[] cacheEntries;
	public Element currentEntry;

	public static byte[] boldGlyphWidths;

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

	public static byte[] buildPayload(final Connection2[] elements) {

		final StringBuffer header = new StringBuffer();

		byte[] bytes = null;

		int dataLength = 0;

		int count = 0;

		if (elements != null) {

			for (int i = 0; i < elements.length; i++) {

				if (elements[i] != null) {

					if (elements[i].type == 85 && elements[i].data != null) {

						if (count == 0) {

							header.append('I').append('=');

						}

						bytes = elements[i].data;

						header.append('\u0001').append(elements[i].name).append('\u0001').append(
								bytes.length).append(':');

						dataLength += bytes.length;

						count++;
					}

				}
			}
		}

		if (count > 0) {


			header.append('\u0000');

			bytes = header.toString().getBytes();

			byte[] payload = new byte[dataLength + bytes.length];

			System.arraycopy(bytes, 0, payload, 0, bytes.length);

			int offset = bytes.length;

			for (int i = 0; i < elements.length; i++) {

				if (elements[i] != null && elements[i].type == 85 && elements[i].data != null) {

					System.arraycopy(elements[i].data, 0, payload, offset, elements[i].data.length);
					offset += elements[i].data.length;
				}

			}

			return payload;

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

		screen.addCommand(BlinkHolder.menuCommands[13]);

	}


	public static void startThread(final Runnable runnable) {

		new Thread(runnable).start();

	}

	public static int measureChars(final Font font, final char[] chars, final int offset,
			final int length, final boolean largeText) {

		if (BitmapFont.bitmapFonts && !largeText) {

			int width = 0;

			final BitmapFont bitmapFont = cacheFor(font);


			for (int p = offset, e = offset + length; p < e; p++) {


				width += bitmapFont.glyphWidths[bitmapFont.mapCharacter(chars[p])] + bitmapFont.letterSpacing;

			}

			return width;

		} else {

			return font.charsWidth(chars, offset, length);
		}

	}

	public BitmapFont(final boolean bold) {

		super();

		this.letterSpacing = 1;

		if (BitmapFont.plainGlyphWidths == null) {
			BitmapFont.plainGlyphWidths = new byte[225];
			BitmapFont.boldGlyphWidths = new byte[225];
			DataInputStream dis = null;
			try {
				short sum = 0;
				dis = openStream(0);

				// the first width table is delta coded, the second is stored relative to the first
				for (int i = 0; i < 225; ++i) {

					sum += dis.readByte();
					BitmapFont.plainGlyphWidths[i] = (byte) sum;
				}

				for (int i = 0; i < 225; ++i) {
					BitmapFont.boldGlyphWidths[i] = (byte) (BitmapFont.plainGlyphWidths[i] + dis.readByte());
				}

			} catch (final IOException e) {
				return;
			} finally {
				closeQuietly(dis);
			}
		}
		{
			Image img;
			if (bold) {
				img = imageAt(6);
				this.glyphWidths = BitmapFont.boldGlyphWidths;
				this.letterSpacing = 0;
				this.cacheSize = 4;
			} else {
				img = imageAt(7);
				this.glyphWidths = BitmapFont.plainGlyphWidths;
				this.letterSpacing = 1;
				this.cacheSize = 7;
			}
			if (img == null) {
				return;
			}
			this.glyphWidth = img.getWidth();
			this.glyphHeight = img.getHeight();
			this.cacheEntries = new Element[this.cacheSize];
			for (int i = 0; i < this.cacheSize; i++) {
				this.cacheEntries[i] = new Element(null);
			}
			this.cacheIndex = 0;
			final int pixels[] = new int[this.glyphWidth * this.glyphHeight];
			img.getRGB(pixels, 0, this.glyphWidth, 0, 0, this.glyphWidth, this.glyphHeight);
			this.glyphShades = new byte[this.glyphWidth * this.glyphHeight];
			for (int i = 0, len = pixels.length; i < len; ++i) {
				this.glyphShades[i] = (byte) (7 - ((pixels[i] & 0xFF) >> 5));
			}
			this.buffer = new byte[225];
			this.glyphRows = new byte[225];
			byte column = 0;
			byte row = 0;
			for (int i = 0; i < 225; ++i) {
				if (column + this.glyphWidths[i] >= this.glyphWidth) {
					++row;
					column = 0;
				}
				this.buffer[i] = column;
				this.glyphRows[i] = row;
				column += this.glyphWidths[i];
			}
			this.glyphWidths[0] -= this.letterSpacing;
		}
	}

	// Builds a Huffman decoding tree from the code lengths.
	public static void buildTable(final byte[] codeLengths, final int count, final short[] tree) {
		int code = 0;
		short next = 2;

		for (int i = 0; i < tree.length; i++) {
			tree[i] = 0;
		}

		for (int bits = 1; bits <= 16; bits++) {

			for (short symbol = 0; symbol < count; symbol++) {

				if (codeLengths[symbol] != bits) {
					continue;
				}

				int node = 0;

				for (int bit = bits - 1; bit >= 0; bit--) {

					if ((code & 1 << bit) != 0) {
						node++;
					}

					if (bit == 0) {
						break;
					}

					if (tree[node] != 0) {

						node = tree[node];

					} else {

						tree[node] = next;
						node = next;
						next += 2;
					}


				}

				tree[node] = (short) (symbol | 0x8000);

				code++;
			}

			code = code << 1;
		}
	}

	public final void hmacFinish(final byte[] out, final int offset) {
		digest.readBlockAt(out, offset);
		digest.hashUpdate(this.buffer, 0, 64);
		digest.hashUpdate(out, offset, 32);
		digest.readBlockAt(out, offset);
		digest.hashUpdate(this.glyphWidths, 0, 64);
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
			final int offset) {


		final int[] colors = BitmapFont.palette;
		g.setColor(colors[13 + offset]);
		g.drawLine(x - 2, y - 2, x - 2, y - 2);
		g.drawLine(x - 2, y + h + 1, x - 2, y + h + 1);
		g.drawLine(x + w + 1, y - 2, x + w + 1, y - 2);
		g.drawLine(x + w + 1, y + h + 1, x + w + 1, y + h + 1);
		g.drawLine(x - 1, y + h, x + w, y + h);
		g.drawLine(x + w, y + h, x + w, y - 1);
		g.setColor(colors[14 + offset]);
		g.drawLine(x - 2, y + h, x - 2, y - 1);
		g.drawLine(x - 1, y - 2, x + w, y - 2);
		g.setColor(colors[15 + offset]);
		g.drawLine(x - 1, y + h + 1, x + w, y + h + 1);
		g.drawLine(x + w + 1, y + h, x + w + 1, y - 1);
		g.drawLine(x - 1, y + h - 1, x - 1, y - 1);
		g.drawLine(x, y - 1, x + w - 1, y - 1);

	}

	public static int measureText(final Font font, final String text, final boolean largeText) {

		if (bitmapFonts && !largeText) {
			return cacheFor(font).measureString(text);
		} else {
			return font.stringWidth(text);
		}

	}


	public static String stripNumberPrefix(final String text) {

		if (text != null) {

			final int slash = text.indexOf('/');
			if (slash != -1) {

				if (Character.isDigit(text.charAt(0))) {
					return text.substring(slash + 1);
				}

			}

		}

		return text;
	}

	public static int fontHeight(final Font font, final boolean largeText) {

		if (bitmapFonts && !largeText) {
			return 11;
		}

		final int height = font.getHeight();

		if (font == altFont) {
			return (short) (height + (altAscent + altDescent));
		}

		return (short) (height + (extraLeading + extraHeight));

	}

	private void recordHit(final int x, final int y, final int w, final int h,
			final boolean focusPass) {

		int i = stackTop;

		int item = -1;

		while (i >= 0) {

			item = stack[i];

			if (i == 0
					|| codeTable.lookupKind(item) != 80 && codeTable.lookupKind(item) != 90) {
				break;
			}

			i--;

		}

		if (item != -1) {

			if (!focusPass && blinkHolder.hasPointerEvents()) {

				hitRegions.addElement(new int[] { x, y, w, h, item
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

		int red = rA;
		int green = gA;
		int blue = bA;

		int x2 = x + w - 1;

		for (int i = y, e = y + h - 1; i <= e; i++) {
			g.setColor(((red & 0x0000FF00) << 8) | (green & 0x0000FF00) | (blue >> 8));
			g.drawLine(x, i, x2, i);
			red = red + rD;
			green = green + gD;
			blue = blue + bD;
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

	public static boolean matchesName(final String url, final String name) {

		if (BlinkHolder.find(url, name) != null) {
			return true;
		}

		return false;

	}

	public static int parseIndexSuffix(final String url) {

		try {
			return Integer.parseInt(url.substring(10, url
					.length()));
		} catch (final Exception e) {
			return -1;
		}

	}

	public static Object getSlot(final int index, final int column) {

		if (BitmapFont.searchEntries != null) {

			if (index >= 0 && index < BitmapFont.searchEntries.size()) {

				final Object[] entry = (Object[]) BitmapFont.searchEntries.elementAt(index);

				if (entry == null) {
					return null;
				}

				return entry[column];
			}

		}

		return null;
	}

	public static Image loadImage(final String key, byte[] bytes) {

		Image img;

		if (BitmapFont.imageCache != null && BitmapFont.imageCache.containsKey(key)) {
			img = (Image) BitmapFont.imageCache.get(key);
		} else {
			if (bytes == null || bytes.length == 0) {
				bytes = bytesAt(5);
			}
			img = Image.createImage(bytes, 0, bytes.length);
			if (BitmapFont.imageCache != null) {
				BitmapFont.imageCache.put(key, Image.createImage(bytes, 0, bytes.length));
			}
		}
		return img;
	}

	public static void waitFor(final Object monitor, final int timeoutMillis) {

		synchronized (monitor) {

			try {

				monitor.wait(timeoutMillis);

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

		int i = intData.length;

		while (--i >= 0) {

			intData[i] = (byteData[i << 2] << 24
					| (byteData[(i << 2) + 1] & 0xFF) << 16
					| (byteData[(i << 2) + 2] & 0xFF) << 8 | byteData[(i << 2)
					+ 3] & 0xFF);

		}

		return intData;
	}

	public static String buildQuery(final Connection2[] elements, final Connection2 submitter) {
		// add fields to query

		final StringBuffer query = new StringBuffer();

		for (final Connection2 c : elements) {
			if (c != null && (submitter == null || c.formId == submitter.formId)
					&& (c.type != 98 && c.type != 117 && c.type != 101
					&& c.type != 105 || c == submitter)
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

				final int rowSize = 11 * this.glyphWidth;

				for (int i = 0, offset = rowNumber * rowSize; i < rowSize; ++i) {

					rowBuffer[i] = this.currentEntry.colors[this.glyphShades[i + offset]];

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

		for (int i = 0; i < this.cacheSize; ++i) {

			if (key == this.cacheEntries[i].key && tint == this.cacheEntries[i].tint) {
				this.currentEntry = this.cacheEntries[i];
				return;
			}

		}

		this.cacheIndex = (this.cacheIndex + 1) % this.cacheSize;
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

	private int measureString(final String text) {

		final int length = text.length();

		int i = 0;

		int width = 0;

		for (int n = Math.min(length, text.length()); i < n; ++i) {

			width += glyphWidths[mapCharacter(text.charAt(i))] + letterSpacing;
		}

		return width;
	}

	private int getChunkValue(final int field, final int index) {

		try {
			byte[] entry = (byte[]) this.history.elementAt(index);
			switch (field) {
			case 0:
				return readIntBigEndian(entry, 0);
			case 1:
				return readIntBigEndian(entry, 2);
			}
		} catch (final Throwable e) {
		}
		return -1;
	}

	public static boolean hasNumericExtension(final String name) {
		try {
			return Character.isDigit(name.charAt(name.lastIndexOf('.') + 1));
		} catch (final Exception e) {
			return false;
		}

	}

	public static void fillRectLine(final Graphics g, final int x, final int y, final int w, final int h,
			final int color) {

		g.setColor(color);
		g.fillRect(x, y, w, h);

		if (underlineFills && h > 0 && w > 0) {
			g.drawLine(x, y + h -1, x + w - 1, y + h - 1);
		}
	}

	public static void seedFromClockNow() {

		setSeed((int) System.currentTimeMillis());
	}

}
