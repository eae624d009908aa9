/*
 * Holds most of the browser's global state in static fields, which the static initializer sets to
 * defaults, and saves the settings by writing them in a fixed field order into the record "s"
 * through writeRecord. It also provides text helpers that share the same UTF-8 rules: an encoder
 * and decoder over char and byte arrays, URL percent-encoding and decoding, size formatting,
 * width-based truncation with an ellipsis, and "%s" substitution into strings from getString.
 * Instances carry per-screen layout and stream fields. randomPool is one such instance, and
 * saveSettings mixes its digest output back into it before storing the bytes. Branding values are
 * read field by field from a resource stream, and any failure leaves the remaining defaults in
 * place.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BrowserScreen {
	public static String statusText;
	public static Vector pendingRequests;
	public static Hashtable propertyTable;
	public static boolean initialized;
	public static byte[] sessionKey;
	public static BrowserScreen activeScreen;
	public static char[] charBuffer;
	public byte[] data;
	public static String serverUrl;
	public Codec requestCodec;
	public int[] hashState;
	public static byte[] tempBytes;
	public static byte[] clientToken;
	public static String skinName;
	public String title;
	public byte[] block;
	public static Connection connection;
	public static byte[] responseBytes;
	public static long startTime;
	public long processedLength;
	public char[] chars;
	public static long lastSyncTime;
	public static DataOutputStream output;
	public static long lastActivityTime;
	public static long trafficReceived;
	public static int pageCount;
	public static int chunkSize;
	public static int lineHeight;
	public static int imageMode;
	public static int selectedIndex;
	public static int fontSize;
	public static int imageQuality;
	public static int historyDepth;
	public static int retryLimit;
	public static int zoomLevel;
	public static int scrollX;
	public static int scrollY;
	public static int viewWidth;
	public static int refreshInterval;
	public static String[] menuLabels;
	public static String[] defaultServerUrls;
	public static int homePageIndex;
	public static String searchEngine;
	public static int startPageIndex;
	public static int focusedLink;
	public static String operatorName;
	public BrowserScreen next;
	public static BrowserScreen rootScreen;
	public static int maxHistoryEntries;
	public static long trafficSent;
	public static boolean paused;
	public static boolean exiting;
	public static boolean autoRotate;
	public static BrowserScreen previousScreen;
	public static boolean redrawPending;
	public static BrowserScreen dialogScreen;
	public Element focusedElement;
	public Codec responseCodec;
	public static boolean fullScreen;
	public static BrowserScreen menuScreen;
	public static BrowserScreen settingsScreen;
	public static boolean keyRepeat;
	public static boolean touchEnabled;
	public static boolean loadingPage;
	public static boolean showProgress;
	public static boolean showStatusBar;
	public static boolean smallScreen;
	public static boolean hasCamera;
	public static boolean hasPointer;
	public static boolean supportsAlpha;
	public static boolean lowMemory;
	public static boolean softKeysSwapped;
	public static boolean doubleBuffered;
	public static boolean landscape;
	public static boolean keypadLocked;
	public static boolean menuOpen;
	public static boolean dialogOpen;
	public static boolean inputActive;
	public static boolean selectionMode;
	public static boolean searchVisible;
	public static boolean toolbarVisible;
	public static boolean backgroundLoading;
	public static boolean cancelRequested;
	public static boolean reconnectPending;
	public static boolean highlightLinks;
	public static boolean wrapText;
	public static boolean mobileView;
	public static boolean smoothScroll;
	public static boolean loadImages;
	public static boolean vibrate;
	public static boolean soundEnabled;
	public static String brandUrl;
	public static boolean useCache;
	public static boolean autoComplete;
	public static boolean debugEnabled;
	public static boolean compressData;
	public static boolean flushPending;
	public static boolean showBranding;
	public static boolean keepBacklight;
	public static boolean restricted;
	public static boolean pageComplete;
	public static boolean storageFull;
	public boolean visible;
	public boolean active;
	public boolean dirty;
	public boolean finished;
	public static int connectionMode;
	public static int[] linkOffsets;
	public static int preferredWidth;
	public static int preferredHeight;
	public static boolean hasKeyboard;
	public static int[] colors;
	public static int[] palette;
	public static boolean termsAccepted;
	public int index;
	public static boolean useSmallFont;
	public static boolean useSocket;
	public static final String[] storeNames;
	public static String startPage;
	public Object[] items;
	public static int maxUrlLength;
	/**
	 * 32 bytes. resetKeys copies only its first 16 bytes into clientKey.
	 */
	public static byte[] keyMaterial;
	public static Graphics graphics;
	/**
	 * Always 16 bytes. saveSettings writes it raw with no length prefix, so any reader must know
	 * the size.
	 */
	public static byte[] clientKey;
	public Element selectedElement;
	public static int launchCount;
	public static boolean fitToScreen;
	public static byte[] pendingData;
	public static String[] labels;
	public static boolean confirmExit;
	public static boolean shortcutsEnabled;
	public String name;
	public static boolean showTips;
	public static Worker worker;
	public static boolean useCompression;
	public static int visitCount;
	public static boolean autoLogin;
	public static int usageCount;
	public static int bookmarkIndex;
	public static boolean shuttingDown;
	public static String errorMessage;
	public static String brandName;
	public static Vector listeners;
	public static int usageTime;
	public static int themeIndex;
	public static int screenWidth;
	public static int screenHeight;
	public static int contentWidth;
	public static int contentHeight;
	public static int headerHeight;
	public static boolean repaintNeeded;
	public static BrowserScreen randomPool;
	private static int sessionCounter;
	public static int activeTab;
	public static int statusCode;
	public static boolean firstRun;
	public static int[] keyCodes = new int[30];
	/**
	 * Final and assigned once in the static initializer, from either the "key" property or the
	 * built-in hex text.
	 */
	public static final int[] serverKey;
	private static int[] historyIds;
	private static int[] bookmarkIds;
	private static BrowserScreen defaultHasher;
	private static int retryCounter;
	public static int timeoutCounter;
	public int left;
	public int top;
	public int width;
	public int height;
	public int scrollOffset;
	public int maxScroll;
	public int cursorX;
	public int cursorY;
	public long timestamp;
	public int contentLength;
	public int readPosition;
	public int writePosition;
	public int chunkIndex;
	public int chunkCount;
	public int flags;
	public int type;
	public int color;
	public int backgroundColor;
	public int borderColor;
	public String url;
	public DataInputStream dataIn;
	public InputStream in;
	public boolean eof;
	public int lineCount;
	public int lineStart;
	public int lineEnd;
	public int selectionStart;
	public boolean loaded;
	public int selectionEnd;
	public boolean closed;
	public static String helpUrl;
	/**
	 * A single exception instance created once, so it can be thrown repeatedly without allocating.
	 */
	public static RuntimeException abortSignal;
	public byte[] header;
	public byte[] body;
	public Chunk[] chunks;
	public Chunk currentChunk;
	public Browser owner;
	public static Image splashImage;
	public Codec codec;
	public Vector links;
	public Vector images;
	public Vector forms;
	public boolean complete;
	public static int[] tabStops = new int[29];
	public static int maxRedirects;
	public int baseline;
	public int ascent;
	public int descent;
	public boolean underline;
	public static char[] hexDigits;
	public int depth;
	public boolean expanded;
	public BrowserScreen parent;
	public static int[] roundConstants;
	public static Object lock;
	public static Graphics offscreenGraphics;
	public static boolean painting;
	public static long lastPaintTime;
	public static Worker backgroundWorker;
	public static boolean keyHeld;
	public static int[] navigationKeys;
	public static Image[] icons;
	public static Font font;
	public static int fontHeight;
	public static byte[] scratch;
	public static Object paintLock;
	public static boolean[] counterFlags;
	public static int[] counters;
	public static byte[] cookieData;
	public static Object[] resources;
	public static String userAgent;
	public static String language;
	public static String country;
	public static String clipboard;
	public static String supportUrl;
	public static boolean showImages;
	public static String operatorUrl;
	public static boolean running;
	public static Image[] softkeyIcons;
	public static boolean hasFocus;
	public static Font boldFont;
	public static int lineSpacing;
	public static String version;
	public static Object syncObject = new Object();
	public static boolean waiting;
	public static Font smallFont;

	static {
		abortSignal = new RuntimeException();
		paintLock = new Object();
		running = true;
		softkeyIcons = new Image[3];
		charBuffer = new char[512];
		clipboard = "";
		resources = new Object[14];
		// Both arrays start empty, so resetUsage does nothing in its loop until they are replaced.
		// It indexes counterFlags by counters.length, so the two arrays must stay at least equally
		// long.
		counters = new int[0];
		counterFlags = new boolean[0];
		navigationKeys = new int[]{52, 52, 52, 54, 54, 54, 56, 50};
		activeTab = -1;
		lock = new Object();
		// SHA-256 round constants
		roundConstants = toIntArray(hexToBytes("428a2f9871374491b5c0fbcfe9b5dba53956c25b59f111f1923f82a4ab1c5ed5d807aa9812835b01243185be550c7dc372be5d7480deb1fe9bdc06a7c19bf174e49b69c1efbe47860fc19dc6240ca1cc2de92c6f4a7484aa5cb0a9dc76f988da983e5152a831c66db00327c8bf597fc7c6e00bf3d5a7914706ca63511429296727b70a852e1b21384d2c6dfc53380d13650a7354766a0abb81c2c92e92722c85a2bfe8a1a81a664bc24b8b70c76c51a3d192e819d6990624f40e3585106aa07019a4c1161e376c082748774c34b0bcb5391c0cb34ed8aa4a5b9cca4f682e6ff3748f82ee78a5636f84c878148cc7020890befffaa4506cebbef9a3f7c67178f2"),
				256);
		retryLimit = 1;
		zoomLevel = 1;
		imageMode = 2;
		historyDepth = 3;
		maxRedirects = 6;
		defaultServerUrls = new String[]{"socket://gateway.example:1080", "socket://203.0.113.10:1080",
				"http://gateway.example:80/", "http://203.0.113.10:80/"};
		String[] connectionTypes = {"Socket", "HTTP"};
		chunkSize = 400;
		refreshInterval = 1000;
		homePageIndex = -1;
		startPageIndex = -1;
		focusedLink = -1;
		maxHistoryEntries = 8;
		selectedIndex = -2;
		connectionMode = -1;
		preferredWidth = -1;
		preferredHeight = -1;
		skinName = "classic3";
		storeNames = new String[3];
		startPage = "";
		maxUrlLength = 256;
		autoComplete = true;
		showTips = true;
		searchEngine = "yahoo-m";
		useCompression = true;
		// The default server is the third entry of defaultServerUrls, an http one, and useSocket
		// keeps its default of false.
		serverUrl = defaultServerUrls[2];
		bookmarkIndex = -1;
		randomPool = new BrowserScreen(0, 0);
		firstRun = true;
		clientToken = new byte[0];
		historyIds = new int[0];
		bookmarkIds = new int[0];
		clientKey = new byte[16];
		keyMaterial = new byte[32];
		defaultHasher = new BrowserScreen(0);
		// the "key" system property overrides the built-in key
		serverKey = toIntArray(hexToBytes(getProperty("key") != null ? getProperty("key")
				: "c1dd7ab77e2c967746fe10681026c920f864811321bcb8be6bbfa5a03fda4e16c9c8db3af280f7703366e778e93c55e7159a8852d2b1381e521a337f22b1406cddf41a3114aecb4f4bfe79e0c5aa2ba8824fc989cb8bdcbf8ec5cef5176bfd4059f229b91bfa025126b295f9c409e75f6f6415ee094fd7f5dfd395a1f431668c5a08e88de891dc4dd38d4e9aa9b9c00dc604a0428e3aa5a28ccfa75af099147b"),
				160);
	}

	// Writes the settings record; if storing fails, the stores are cleared and it is written once more.
	public static void saveSettings() {
		// Loop trace: while failed is 0 the loop runs only for attempt 0. If that write fails,
		// failed becomes 1, so attempt 1 < 2 allows one more pass. A second failure ends the loop
		// at attempt 2 with no further retry.
		int failed = 0;
		for (int attempt = 0; failed != 0 ? attempt < 2 : attempt < 1; attempt++) {
			ByteSink sink = new ByteSink();
			// An IOException in any of the three write groups breaks out of this block. The bytes
			// already in sink are still passed to writeRecord below.
			l1: {
				DataOutputStream stream;
				IOException error;
				try {
					(stream = new DataOutputStream(sink)).writeByte(9);
					stream.writeUTF(getConfigString(1));
					stream.writeUTF(serverUrl);
					stream.writeBoolean(useSocket);
					// Fifteen zero bytes followed by the byte 33 hold fixed positions in the
					// record, so a reader has to skip exactly this many bytes.
					stream.write(new byte[15]);
					stream.writeByte(33);
					stream.writeBoolean(confirmExit);
					stream.writeBoolean(loadImages);
					stream.writeBoolean(compressData);
					stream.writeBoolean(showTips);
					stream.writeBoolean(autoLogin);
					stream.writeBoolean(useCompression);
					stream.writeBoolean(fitToScreen);
					stream.writeInt(launchCount);
					stream.writeInt(visitCount);
					stream.writeInt(homePageIndex);
					stream.writeInt(startPageIndex);
					stream.writeLong(trafficReceived);
					stream.writeLong(trafficSent);
					stream.writeUTF(startPage);
					stream.writeUTF(getConfigString(0));
				} catch (IOException caught) {
					error = caught;
					break l1;
				}
				// writeUTF throws NullPointerException on null, so a missing engine is stored as
				// an empty string.
				String engine = searchEngine == null ? "" : searchEngine;
				try {
					stream.writeUTF(engine);
					stream.writeInt(bookmarkIndex);
					stream.writeInt(maxHistoryEntries);
					stream.writeBoolean(useSmallFont);
					stream.writeByte(imageQuality);
					stream.writeInt(connectionMode);
					stream.writeInt(preferredWidth);
					stream.writeByte(fontSize);
					stream.writeInt(preferredHeight);
				} catch (IOException caught) {
					error = caught;
					break l1;
				}
				// The same null guard is applied to the skin name.
				String skin = skinName == null ? "" : skinName;
				try {
					stream.writeUTF(skin);
					stream.writeInt(themeIndex);
					stream.writeByte(Browser.renderMode);
					stream.writeBoolean(autoComplete);
					// A constant false fills a boolean slot, so the layout does not shift.
					stream.writeBoolean(false);
					// writeShort keeps only the low 16 bits of usageCount.
					stream.writeShort(usageCount);
					stream.writeInt(usageTime);
					stream.writeBoolean(showImages);
					stream.writeBoolean(fullScreen);
					stream.writeBoolean(autoRotate);
					// The 32 digest bytes are fed back into randomPool with update before they are
					// stored. The pool therefore absorbs every value it hands out for the record.
					byte[] poolBytes = new byte[32];
					randomPool.digest(poolBytes, 0);
					randomPool.update(poolBytes, 0, 32);
					stream.write(poolBytes);
					stream.writeInt(sessionCounter);
					stream.writeBoolean(firstRun);
					stream.writeLong(lastSyncTime);
					stream.write(clientKey);
					// The token length goes into one byte, followed by the raw token bytes.
					stream.writeByte(clientToken.length);
					stream.write(clientToken);
					// Each id list is written as its element count in a short, followed by the
					// bytes from toByteArray.
					stream.writeShort(bookmarkIds.length);
					stream.write(toByteArray(bookmarkIds));
					stream.writeShort(historyIds.length);
					stream.write(toByteArray(historyIds));
					stream.writeBoolean(termsAccepted);
				} catch (IOException caught) {
					error = caught;
				}
			}
			// If the record cannot be written, error 1 is shown and the "eurls" and "h1" stores
			// are deleted before the loop runs its second attempt.
			if (!writeRecord("s", sink.toBytes(), null)) {
				failed = 1;
				Browser.instance.showError(1);
				deleteStore("eurls");
				deleteStore("h1");
			}
		}
	}

	/**
	 * Zeroes every counter, its flag and both usage totals, then calls saveSettings so the zeros
	 * are also stored.
	 */
	public static void resetUsage() {
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
			counterFlags[i] = false;
		}
		usageCount = 0;
		usageTime = 0;
		saveSettings();
	}

	/**
	 * Any Throwable from the lookup, for example a SecurityException, is turned into null, just as
	 * for an undefined key.
	 */
	public static final String getProperty(String key) {
		try {
			return System.getProperty(key);
		} catch (Throwable error) {
			return null;
		}
	}

	/**
	 * Synchronized on the class. It drops both id lists and the session key, and restores
	 * clientKey from the first 16 bytes of keyMaterial. arraycopy copies the bytes, so later
	 * changes to keyMaterial do not reach clientKey.
	 */
	private static synchronized void resetKeys() {
		bookmarkIds = new int[0];
		historyIds = new int[0];
		sessionKey = null;
		System.arraycopy(keyMaterial, 0, clientKey, 0, 16);
	}

	public static int identity(int value) {
		return value;
	}

	/**
	 * The whole seed array from getSeedBytes is mixed into randomPool.
	 */
	public static void seedRandom(int source) {
		byte[] seed = getSeedBytes(source);
		randomPool.update(seed, 0, seed.length);
	}

	/**
	 * The bytes pass through encodeRecord before storing. The returned value is the new record ID
	 * that RecordStore.addRecord assigns.
	 */
	private static int addRecord(RecordStore store, byte[] bytes) throws RecordStoreException {
		byte[] encoded = encodeRecord(bytes);
		return store.addRecord(encoded, 0, encoded.length);
	}

	// Text stored after a 4-byte prefix: a 16-bit length, then UTF-8 data.
	private static String decodeString(byte[] bytes) {
		try {
			char[] chars = new char[readShort(bytes, 4)];
			decodeUtf8(bytes, 4 + 2, bytes.length - (4 + 2), chars);
			return new String(chars);
		} catch (Throwable error) {
			return null;
		}
	}

	// Encodes chars as UTF-8; with countOnly set only the encoded length is computed.
	public static int encodeUtf8(char[] source, int offset, int length, byte[] out, int outOffset, boolean countOnly) {
		int pos = outOffset;
		int index = offset;
		while (index < offset + length) {
			char ch;
			if ((ch = source[index]) <= '\u007f') {
				if (countOnly) {
					pos++;
					index++;
					continue;
				}
				out[pos++] = (byte) ch;
				index++;
				continue;
			}
			if (ch > '\u07ff') {
				if (countOnly) {
					pos += 3;
					index++;
					continue;
				}
				out[pos++] = (byte) (0xe0 | ch >> 12 & 0xf);
				out[pos++] = (byte) (0x80 | ch >> 6 & 0x3f);
				out[pos++] = (byte) (0x80 | ch & 0x3f);
				index++;
				continue;
			}
			if (countOnly) {
				pos += 2;
				index++;
				continue;
			}
			out[pos++] = (byte) (0xc0 | ch >> 6 & 0x1f);
			out[pos++] = (byte) (0x80 | ch & 0x3f);
			index++;
		}
		return pos - outOffset;
	}

	// Decodes UTF-8 into out; stops at the first malformed sequence and returns the char count.
	public static int decodeUtf8(byte[] bytes, int offset, int length, char[] out) {
		int pos = offset;
		int end = length + offset;
		int count = 0;
		int capacity = out.length;
		while (pos < end && count < capacity) {
			int lead;
			switch ((lead = bytes[pos] & 0xff) >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					pos++;
					out[count++] = (char) lead;
					continue;
				case 12:
				case 13:
					{
						// pos moves past the whole sequence before the bounds check, so a sequence
						// cut off at end returns the count decoded so far.
						pos += 2;
						if (pos > end) {
							return count;
						}
						byte second;
						if (((second = bytes[pos - 1]) & 0xc0) != 128) {
							return count;
						}
						out[count++] = (char) ((lead & 0x1f) << 6 | second & 0x3f);
						continue;
					}
				case 14:
					{
						pos += 3;
						if (pos > end) {
							return count;
						}
						byte second = bytes[pos - 2];
						byte third = bytes[pos - 1];
						if ((second & 0xc0) == 128 && (third & 0xc0) == 128) {
							// Example: E2 82 AC gives (2<<12)|(0x02<<6)|0x2C = 0x20AC.
							out[count++] = (char) ((lead & 0xf) << 12 | (second & 0x3f) << 6 | third & 0x3f);
							continue;
						}
						return count;
					}
				default:
					return count;
			}
		}
		return count;
	}

	public BrowserScreen() {}

	// encode: percent-encodes as UTF-8 (also "&=?#:" when escapeReserved); otherwise decodes percent escapes.
	public static String convertUrlEncoding(String text, boolean escapeReserved, boolean encode) {
		if (text == null) {
			return text;
		}
		StringBuffer buffer = new StringBuffer(text.length());
		int index = 0;
		while (index < text.length()) {
			char ch = text.charAt(index);
			if (encode) {
				// ASCII characters above space are copied, except '%'. Space, control characters
				// and '%' are always escaped. The reserved set "&=?#:" is escaped only when
				// escapeReserved is true.
				if (ch <= '\u007f') {
					if (ch != '%' && ch > ' ') {
						if (escapeReserved && "&=?#:".indexOf(ch) >= 0) {
							appendEscaped(buffer, ch);
							index++;
							continue;
						}
						buffer.append(ch);
						index++;
						continue;
					}
					appendEscaped(buffer, ch);
					index++;
					continue;
				}
				// Non-ASCII chars are escaped as two or three UTF-8 bytes, using the same split as
				// encodeUtf8. The last continuation byte is shared by both branches.
				if (ch > '\u07ff') {
					appendEscaped(buffer, 0xe0 | ch >> 12 & 0xf);
					appendEscaped(buffer, 0x80 | ch >> 6 & 0x3f);
				} else {
					appendEscaped(buffer, 0xc0 | ch >> 6 & 0x1f);
				}
				appendEscaped(buffer, 0x80 | ch & 0x3f);
				index++;
				continue;
			}
			if (ch == '%') {
				int code;
				// Two hex digits follow '%'. Below 32, only the '%' is appended and index moves by
				// one, so the digits are copied afterwards as plain text.
				if ((code = Integer.parseInt(text.substring(index + 1, index + 3), 16)) < 32) {
					buffer.append(ch);
				} else if (code <= 127) {
					buffer.append((char) code);
					index += 2;
				} else if (code <= 223) {
					buffer.append((char) ((code & 0x1f) << 6
							| Integer.parseInt(text.substring(index + 4, index + 6), 16) & 0x3f));
					index += 5;
				} else if (code <= 239) {
					buffer.append((char) ((code & 0xf) << 12
							| (Integer.parseInt(text.substring(index + 4, index + 6), 16) & 0x3f) << 6
							| Integer.parseInt(text.substring(index + 7, index + 9), 16) & 0x3f));
					index += 8;
				}
				index++;
				continue;
			}
			buffer.append(ch);
			index++;
		}
		return buffer.toString();
	}

	/**
	 * Sizes from 1024 up are shifted right by 10, which truncates: 1535 bytes shows as "1 kB".
	 */
	public static final String formatSize(long size) {
		if (size < 1024) {
			return new StringBuffer().append(size).append(" B").toString();
		}
		return new StringBuffer().append(size >> 10).append(" kB").toString();
	}

	// Cuts text to fit maxWidth, appending the ellipsis ("..." by default) when shortened.
	public static String truncate(Font font, String text, int maxWidth, boolean bold, String ellipsis) {
		if (ellipsis == null) {
			ellipsis = "...";
		}
		// Only the first 4096 chars are measured, so longer text is clipped even when the result
		// would fit.
		String clipped = text.substring(0, Math.min(text.length(), 4096));
		if (stringWidth(font, clipped, bold) <= maxWidth) {
			return clipped;
		}
		int available = maxWidth - stringWidth(font, ellipsis, bold);
		char[] textChars = clipped.toCharArray();
		int length = textChars.length;
		boolean boldFlag = bold;
		int limit = available;
		int high = length;
		char[] measured = textChars;
		Font measureFont = font;
		int fit;
		// A binary search finds the longest prefix that is narrower than the space left for the
		// ellipsis. Example with 8 chars of which 5 fit: mid 4 fits, so low=4; mid 6 is too wide,
		// so high=6; mid 5 fits, so low=5. The loop then stops with fit=5.
		if (charsWidth(font, measured, 0, high, boldFlag) <= limit) {
			fit = high;
		} else {
			int low = 0;
			int mid = 0;
			while (high - low > 1) {
				mid = high + low >> 1;
				// A prefix exactly as wide as the limit counts as too wide here and moves high
				// down.
				if (charsWidth(measureFont, measured, 0, mid, boldFlag) >= limit) {
					high = mid;
					continue;
				}
				low = mid;
			}
			// The last mid may have been the too-wide probe, so the code falls back to low, the
			// largest length known to fit.
			if (charsWidth(measureFont, measured, 0, mid, boldFlag) > limit) {
				mid = low;
			}
			fit = mid;
		}
		int cut = fit;
		return new StringBuffer().append(clipped.substring(0, cut)).append(ellipsis).toString();
	}

	public static void loadBranding() {
		DataInputStream stream = null;
		boolean lastFlag;
		try {
			// Fields are read in a fixed order from the resource stream. If any read throws, the
			// fields read before it keep their new values and the rest keep their defaults.
			brandName = (stream = openResource(64)).readUTF();
			operatorName = stream.readUTF();
			brandUrl = stream.readUTF();
			supportUrl = stream.readUTF();
			operatorUrl = stream.readUTF();
			helpUrl = stream.readUTF();
			confirmExit = stream.readBoolean();
			loadImages = stream.readBoolean();
			// This boolean is read and discarded only to keep the stream position aligned.
			stream.readBoolean();
			compressData = stream.readBoolean();
			useSmallFont = stream.readBoolean();
			fitToScreen = stream.readBoolean();
			lastFlag = stream.readBoolean();
		} catch (Throwable error) {
			closeQuietly(stream);
			return;
		}
		// showBranding is set only after every read has succeeded.
		showBranding = lastFlag;
		closeQuietly(stream);
	}

	// Replaces the first "%s" in the localized string with arg.
	public static final String format(int id, String arg) {
		String pattern;
		int marker;
		if ((marker = (pattern = getString(id)).indexOf("%s")) < 0) {
			return pattern;
		}
		return new StringBuffer().append(pattern.substring(0, marker)).append(arg).append(pattern.substring(marker + 2))
				.toString();
	}
}
