package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Engine {
    public static String statusText;
    public static Vector bookmarks;
    public static Hashtable imageCache;
    public static boolean initialized;
    public static byte[] sessionToken;
    public static Engine plainFont;
    public static char[] charBuffer;
    public byte[] markers;
    public static String serverUrl;
    public PageLoader currentRequest;
    public int[] stack;
    public static byte[] tempBytes;
    public static byte[] codeTable;
    public static String skinName;
    public String label;
    public byte[] payload;
    public static BrowserCanvas canvas;
    public static byte[] resourceData;
    public static long startTime;
    public long eventTime;
    public char[] chars;
    public static long sessionExpiry;
    public static DataOutputStream output;
    public static long lastActivity;
    public static long memoryBudget;
    public static int boldTopExtent;
    public static int defaultPosition;
    public static int counter;
    public static int chunkSize;
    public static int requestCounter;
    public static int recordSize;
    public static int imageMode;
    public static int scrollToAnchorLine;
    public static int fontSize;
    public static int logoVersion;
    public static int forwardDirection;
    public static int retryLimit;
    public static int repeatThreshold;
    public static int scrollY;
    public static int viewWidth;
    public static int refreshInterval;
    public static String[] labels;
    public static String[] defaultServerUrls;
    public static int homePageIndex;
    public static String searchEngine;
    public static int lineCount;
    public static int startPageIndex;
    public static int focusedLink;
    public static String operatorName;
    public Engine digest;
    public static Engine receiveMac;
    public static int maxHistoryEntries;
    public static long trafficSent;
    public static boolean alphaSupported;
    public static boolean messagingEnabled;
    public static boolean exiting;
    public static boolean autoRotate;
    public static Engine boldVariant;
    public static boolean redrawPending;
    public static Engine receiveCipher;
    public FormItem pendingItem;
    public PageLoader cachedPage;
    public static boolean fullScreen;
    public static Engine sendMac;
    public static Engine sendCipher;
    public static boolean budgetFromFreeMemory;
    public static boolean isPaused;
    public static boolean keepMemoryBudget;
    public static boolean deferRepaint;
    public static boolean forwardOnSelect;
    public static boolean fineAnimation;
    public static boolean smallScreen;
    public static boolean hasCamera;
    public static boolean hasPointer;
    public static boolean supportsAlpha;
    public static boolean fixedMemoryBudget;
    public static boolean isEdited;
    public static boolean doubleBuffered;
    public static boolean fullScreen2;
    public static boolean landscape;
    public static boolean keypadLocked;
    public static boolean menuOpen;
    public static boolean dialogOpen;
    public static boolean inputActive;
    public static boolean compact;
    public static boolean dragging;
    public static boolean redisplayAfterScroll;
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
    public static boolean animateScroll;
    public static boolean useDrawString;
    public static boolean autoComplete;
    public static boolean isDirty2;
    public static boolean compressData;
    public static boolean delayedRefresh;
    public static boolean systemFontsOnly;
    public static boolean keepBacklight;
    public static boolean restricted;
    public static boolean pageComplete;
    public static boolean storageFull;
    public boolean eofReached;
    public boolean hasScrollbar;
    public boolean hasCachedLayout;
    public boolean frameDeferred;
    public static int logoRecordId;
    public static int[] framePalette;
    public static int secondLogoRecordId;
    public static int preferredHeight;
    public static boolean hasKeyboard;
    public static int[] colors;
    public static int[] palette;
    public static boolean termsAccepted;
    public static boolean bitmapFonts;
    public int historyIndex;
    public static boolean useSocket;
    public static String[] stringTable = new String[2];
    public static String startPage;
    public Object[] items;
    public static int maxProbeBlocks;
    public static byte[] sessionData;
    public static Graphics graphics;
    public static byte[] ivBytes;
    public FormItem cachedItem;
    public static int launchCount;
    public static boolean fitToScreen;
    public static byte[] pendingData;
    public static String[] uiStrings;
    public static boolean confirmExit;
    public static boolean shortcutsEnabled;
    public String contentKey;
    public static boolean keepOpenPages;
    public static Task worker;
    public static boolean useCompression;
    public static int visitCount;
    public static boolean autoLogin;
    public static int usageCount;
    public static int bookmarkIndex;
    public static boolean shuttingDown;
    public static String errorMessage;
    public static String brandName;
    public static Vector searchEntries;
    public static int usageTime;
    public static int searchIndex;
    public Engine engine;
    public static int plainTopExtent;
    public static int screenHeight;
    public static int largeFontAltOffset;
    public static int contentHeight;
    public static int headerHeight;
    public static boolean repaintNeeded;
    public static Engine randomPool;
    public static int sessionCounter;
    public static int focusFrameOffset;
    public static int activeTab;
    public static int statusCode;
    public static int[] distanceBase = new int[30];
    public static int[] serverKey;
    public static int[] historyIds;
    public static int[] publicKey;
    public static Engine keyGenerator;
    public static int keyCounter;
    public static int bytesSent;
    public int lastPointerY;
    public int linkIndex;
    public int savedColor;
    public int scrollOffset;
    public int stackTop;
    public int visibleHeight;
    public int barHeight;
    public int margin;
    public int cachedScrollOffset;
    public int barOffset;
    public int docHeight;
    public int anchorLine;
    public int byteCount;
    public int availableWidth;
    public long lastDragRepaint;
    public int position;
    public int glyphWidth;
    public int rightMargin;
    public int boundsHeight;
    public int maxFlick;
    public String docTitle;
    public DataInputStream dataIn;
    public InputStream source;
    public boolean focusHit;
    public int lastIndex;
    public int anchorItem;
    public int focusIndex2;
    public int pageStep;
    public int bottomLine;
    public boolean isHighlighted;
    public boolean boldFlag;
    public boolean skipHistoryUpdate;
    public static String homeLabel;
    public static RuntimeException abortSignal;
    public byte[] innerKeyPad;
    public byte[] block;
    public Chunk[] chunks;
    public Chunk currentChunk;
    public BrowserCanvas app;
    public static Image splashImage;
    public PageLoader currentPage;
    public Vector recentPages;
    public Vector hitRegions;
    public Vector entries;
    public boolean resetScroll;
    public static int[] lengthBase = new int[29];
    public static int scrollbarWidth;
    public int boundsX;
    public int boundsY;
    public int currentIndex;
    public boolean draggingThumb;
    public static char[] runChars;
    public int cachedAnchorItem;
    public boolean restoreFromHistory;
    public Engine hmac;
    public static int[] roundConstants;
    public static Object lock;
    public static Graphics offscreenGraphics;
    public static boolean painting;
    public static long lastPaintTime;
    public static Task pendingEvent;
    public static boolean keyHeld;
    public static boolean closing;
    public static int[] navigationKeys;
    public static Image[] icons;
    public static Image[] reservedImages;
    public static Font labelFont;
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
    public static String operatorUrl;
    public static boolean running;
    public static boolean hasFocus;
    public static Font boldFont;
    public static int lineSpacing;
    public static String version;
    public static Object syncObject = new Object();
    public static boolean waiting;
    public static Font smallFont;
    public static Hashtable cacheTable;
    public static Vector cacheList;
    public static Engine current;
    public static Object relayStream;
    public static boolean done;
    public static int defaultTimeout;
    public static byte[] plainGlyphWidths;
    public static byte[] boldGlyphWidths;
    public static int[] glyphRowPixels;
    public FormItem formItem;
    public static int plainBottomExtent;
    public static int boldBottomExtent;
    public static boolean underlineFills;
    public static boolean started;
    public static boolean stopped;
    public static boolean paused;
    public static int selectedIndex2;
    public static long timestamp;
    public static String[] strings;
    public static RuntimeException pendingError;

    /*
     * Holds most of the browser's global state in static fields, which the static initializer sets to
     * defaults, and saves the settings by writing them in a fixed field order into the record "s"
     * through saveRecords. It also provides text helpers that share the same UTF-8 rules: an encoder
     * and decoder over char and byte arrays, URL percent-encoding and decoding, size formatting,
     * width-based truncation with an ellipsis, and "%s" substitution into strings from getString.
     * Instances carry per-screen layout and stream fields. randomPool is one such instance, and
     * saveSettings mixes its digest output back into it before storing the bytes. Branding values are
     * read field by field from a resource stream, and any failure leaves the remaining defaults in
     * place.
     */


	static {
		abortSignal = new RuntimeException();
		paintLock = new Object();
		running = true;
		reservedImages = new Image[3];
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
		roundConstants = bytesToInts(hexToBytes("428a2f9871374491b5c0fbcfe9b5dba53956c25b59f111f1923f82a4ab1c5ed5d807aa9812835b01243185be550c7dc372be5d7480deb1fe9bdc06a7c19bf174e49b69c1efbe47860fc19dc6240ca1cc2de92c6f4a7484aa5cb0a9dc76f988da983e5152a831c66db00327c8bf597fc7c6e00bf3d5a7914706ca63511429296727b70a852e1b21384d2c6dfc53380d13650a7354766a0abb81c2c92e92722c85a2bfe8a1a81a664bc24b8b70c76c51a3d192e819d6990624f40e3585106aa07019a4c1161e376c082748774c34b0bcb5391c0cb34ed8aa4a5b9cca4f682e6ff3748f82ee78a5636f84c878148cc7020890befffaa4506cebbef9a3f7c67178f2"),
				256);
		retryLimit = 1;
		defaultPosition = 1;
		imageMode = 2;
		forwardDirection = 3;
		scrollbarWidth = 6;
		defaultServerUrls = new String[]{"socket://gateway.example:1080", "socket://203.0.113.10:1080",
				"http://gateway.example:80/", "http://203.0.113.10:80/"};
		String[] connectionTypes = {"Socket", "HTTP"};
		chunkSize = 400;
		refreshInterval = 1000;
		homePageIndex = -1;
		startPageIndex = -1;
		focusedLink = -1;
		maxHistoryEntries = 8;
		scrollToAnchorLine = -2;
		logoRecordId = -1;
		secondLogoRecordId = -1;
		preferredHeight = -1;
		skinName = "classic3";
		stringTable = new String[3];
		startPage = "";
		maxProbeBlocks = 256;
		autoComplete = true;
		keepOpenPages = true;
		searchEngine = "yahoo-m";
		useCompression = true;
		// The default server is the third entry of defaultServerUrls, an http one, and useSocket
		// keeps its default of false.
		serverUrl = defaultServerUrls[2];
		bookmarkIndex = -1;
		randomPool = new Engine(0, 0);
		codeTable = new byte[0];
		historyIds = new int[0];
		publicKey = new int[0];
		ivBytes = new byte[16];
		sessionData = new byte[32];
		keyGenerator = new Engine(0);
		// the "key" system property overrides the built-in key
		serverKey = bytesToInts(hexToBytes(getProperty("key") != null ? getProperty("key")
				: "c1dd7ab77e2c967746fe10681026c920f864811321bcb8be6bbfa5a03fda4e16c9c8db3af280f7703366e778e93c55e7159a8852d2b1381e521a337f22b1406cddf41a3114aecb4f4bfe79e0c5aa2ba8824fc989cb8bdcbf8ec5cef5176bfd4059f229b91bfa025126b295f9c409e75f6f6415ee094fd7f5dfd395a1f431668c5a08e88de891dc4dd38d4e9aa9b9c00dc604a0428e3aa5a28ccfa75af099147b"),
				160);
		// The interface colours: focus fills and text 7-12, bevel frames 13-15 (93-95 with the
		// frame offset 80), scrollbar 16-24, image boxes 25, tooltips 35-36.
		palette = new int[96];
		int[] shades = {0, 0, 0, 0, 0, 0, 0, 0xc8dcff, 0x98b8f0, 0, 0x3060c0, 0x208040, 0xffffff, 0x808080, 0xffffff,
				0x404040, 0xe8e8e8, 0xa0a0a0, 0x808080, 0x7090d0, 0x304070, 0x606060, 0x909090, 0xc0c0c0, 0xf0f0f0, 0x999999};
		System.arraycopy(shades, 0, palette, 0, shades.length);
		palette[35] = 0xffffe0;
		palette[93] = 0x3060c0;
		palette[94] = 0xa0c0ff;
		palette[95] = 0x203060;
		framePalette = palette;
		// Branding gives the defaults that saved settings then override.
		loadBranding();
	}

	// Writes the settings record; if storing fails, the stores are cleared and it is written once more.
	public static void saveSettings() {
		// Loop trace: while failed is 0 the loop runs only for attempt 0. If that write fails,
		// failed becomes 1, so attempt 1 < 2 allows one more pass. A second failure ends the loop
		// at attempt 2 with no further retry.
		int failed = 0;
		for (int attempt = 0; failed != 0 ? attempt < 2 : attempt < 1; attempt++) {
			ExposedByteStream sink = new ExposedByteStream();
			// An IOException in any of the three write groups breaks out of this block. The bytes
			// already in sink are still passed to saveRecords below.
			l1: {
				DataOutputStream stream;
				IOException error;
				try {
					(stream = new DataOutputStream(sink)).writeByte(9);
					stream.writeUTF(stringAt(1));
					stream.writeUTF(serverUrl);
					stream.writeBoolean(useSocket);
					// Fifteen zero bytes followed by the byte 33 hold fixed positions in the
					// record, so a reader has to skip exactly this many bytes.
					stream.write(new byte[15]);
					stream.writeByte(33);
					stream.writeBoolean(confirmExit);
					stream.writeBoolean(loadImages);
					stream.writeBoolean(compressData);
					stream.writeBoolean(keepOpenPages);
					stream.writeBoolean(autoLogin);
					stream.writeBoolean(useCompression);
					stream.writeBoolean(fitToScreen);
					stream.writeInt(launchCount);
					stream.writeInt(visitCount);
					stream.writeInt(homePageIndex);
					stream.writeInt(startPageIndex);
					stream.writeLong(memoryBudget);
					stream.writeLong(trafficSent);
					stream.writeUTF(startPage);
					stream.writeUTF(stringAt(0));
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
					stream.writeBoolean(bitmapFonts);
					stream.writeByte(logoVersion);
					stream.writeInt(logoRecordId);
					stream.writeInt(secondLogoRecordId);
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
					stream.writeInt(searchIndex);
					stream.writeByte(BrowserCanvas.renderMode);
					stream.writeBoolean(autoComplete);
					// A constant false fills a boolean slot, so the layout does not shift.
					stream.writeBoolean(false);
					// writeShort keeps only the low 16 bits of usageCount.
					stream.writeShort(usageCount);
					stream.writeInt(usageTime);
					stream.writeBoolean(closing);
					stream.writeBoolean(fullScreen);
					stream.writeBoolean(autoRotate);
					// The 32 digest bytes are fed back into randomPool with hashUpdate before they are
					// stored. The pool therefore absorbs every value it hands out for the record.
					byte[] poolBytes = new byte[32];
					randomPool.readBlockAt(poolBytes, 0);
					randomPool.hashUpdate(poolBytes, 0, 32);
					stream.write(poolBytes);
					stream.writeInt(sessionCounter);
					stream.writeBoolean(focusFrameOffset == 0);
					stream.writeLong(sessionExpiry);
					stream.write(ivBytes);
					// The token length goes into one byte, followed by the raw token bytes.
					stream.writeByte(codeTable.length);
					stream.write(codeTable);
					// Each id list is written as its element count in a short, followed by the
					// bytes from intsToBytes.
					stream.writeShort(publicKey.length);
					stream.write(intsToBytes(publicKey));
					stream.writeShort(historyIds.length);
					stream.write(intsToBytes(historyIds));
					stream.writeBoolean(termsAccepted);
				} catch (IOException caught) {
					error = caught;
				}
			}
			// If the record cannot be written, error 1 is shown and the "eurls" and "h1" stores
			// are deleted before the loop runs its second attempt.
			if (!saveRecords("s", sink.toByteArray(), null)) {
				failed = 1;
				BrowserCanvas.instance.reduceMemory(1);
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
	 * ivBytes from the first 16 bytes of sessionData. arraycopy copies the bytes, so later
	 * changes to sessionData do not reach ivBytes.
	 */
	public static synchronized void resetKeys() {
		publicKey = new int[0];
		historyIds = new int[0];
		sessionToken = null;
		System.arraycopy(sessionData, 0, ivBytes, 0, 16);
	}

	public static int identity(int value) {
		return value;
	}

	/**
	 * The whole seed array from toBytes is mixed into randomPool.
	 */
	public static void seedRandom(int source) {
		byte[] seed = toBytes(source);
		randomPool.hashUpdate(seed, 0, seed.length);
	}

	/**
	 * The bytes pass through padRecord before storing. The returned value is the new record ID
	 * that RecordStore.addRecord assigns.
	 */
	private static int addRecord(RecordStore store, byte[] bytes) throws RecordStoreException {
		byte[] encoded = padRecord(bytes);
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

	public Engine() {}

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
				// Two hex digits follow '%'. Below 32, or without two hex digits, only the '%' is
				// appended and index moves by one, so what follows is copied as plain text. A byte
				// that cannot lead a UTF-8 sequence, or whose continuation escapes are missing,
				// stands for itself.
				try {
					if ((code = Integer.parseInt(text.substring(index + 1, index + 3), 16)) < 32) {
						buffer.append(ch);
					} else if (code < 0xc0 || code > 0xef || !text.startsWith("%", index + 3) || code > 0xdf && !text.startsWith("%", index + 6)) {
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
				} catch (RuntimeException e) {
					buffer.append(ch);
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
		if (textWidth(font, clipped, bold) <= maxWidth) {
			return clipped;
		}
		int available = maxWidth - textWidth(font, ellipsis, bold);
		char[] textChars = clipped.toCharArray();
		int high = textChars.length;
		int fit;
		// A binary search finds the longest prefix that fits in the space left for the
		// ellipsis. Example with 8 chars of which 5 fit: mid 4 fits, so low=4; mid 6 is too wide,
		// so high=6; mid 5 fits, so low=5. The loop then stops with fit=5.
		if (charsWidthOf(font, textChars, 0, high, bold) <= available) {
			fit = high;
		} else {
			int low = 0;
			int mid = 0;
			while (high - low > 1) {
				mid = high + low >> 1;
				if (charsWidthOf(font, textChars, 0, mid, bold) > available) {
					high = mid;
					continue;
				}
				low = mid;
			}
			// The last mid may have been the too-wide probe, so the code falls back to low, the
			// largest length known to fit.
			if (charsWidthOf(font, textChars, 0, mid, bold) > available) {
				mid = low;
			}
			fit = mid;
		}
		return new StringBuffer().append(clipped.substring(0, fit)).append(ellipsis).toString();
	}

	public static void loadBranding() {
		DataInputStream stream = null;
		boolean lastFlag;
		try {
			// Fields are read in a fixed order from the resource stream. If any read throws, the
			// fields read before it keep their new values and the rest keep their defaults.
			brandName = (stream = openStream(64)).readUTF();
			operatorName = stream.readUTF();
			brandUrl = stream.readUTF();
			supportUrl = stream.readUTF();
			operatorUrl = stream.readUTF();
			homeLabel = stream.readUTF();
			confirmExit = stream.readBoolean();
			loadImages = stream.readBoolean();
			// This boolean is read and discarded only to keep the stream position aligned.
			stream.readBoolean();
			compressData = stream.readBoolean();
			bitmapFonts = stream.readBoolean();
			fitToScreen = stream.readBoolean();
			lastFlag = stream.readBoolean();
		} catch (Throwable error) {
			closeQuietly(stream);
			return;
		}
		// systemFontsOnly is set only after every read has succeeded.
		systemFontsOnly = lastFlag;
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
    /*
     * Keeps a browser screen's shared state in static fields and moves it to and from MIDP record
     * stores: loadSettings fills dozens of statics from store "s", and saveRecords, saveRecord and
     * loadRecords write and read whole stores. Resource entries are reached by an index whose bit 64
     * picks the source: the decoded record 1 of store "r", cached in resourceData, or the bundled "/v"
     * stream. The low six bits pick a slot in a table of 16-bit offsets. Images and strings are cached
     * on first use, and the rest are big-endian byte helpers, pixel blending and button drawing that
     * other screens call.
     */
    /**
     * Instances hold per-object buffers (block, innerKeyPad, stack, markers, chars) and a currentPage,
     * while the statics form application-wide state that every caller reads and writes without
     * locking, apart from the synchronized store methods.
     */


    /**
     * Reads records by id from 1 to the record count, so a record id that throws is skipped and
     * the vector can be shorter than the count. Opening with create set to false means a missing
     * store is not created; any failure returns the records gathered so far, which is empty when
     * the open itself failed.
     */
    public static final synchronized Vector loadRecords(String name) {
        RecordStore store = null;
        Vector records = new Vector();
        failed: {
            try {
                store = RecordStore.openRecordStore(name, false);
                store.getSizeAvailable();
                int count = store.getNumRecords();

                for(int recordId = 1; recordId <= count; ++recordId) {
                    try {
                        records.addElement(store.getRecord(recordId));
                    } catch (RecordStoreException e) {
                        // unreadable records are skipped
                    }
                }
            } catch (Throwable e) {
                break failed;
            }

            closeQuietly(store);
            return records;
        }
        closeQuietly(store);
        return records;
    }

    /**
     * Any index other than 0 or 1 throws, since the table has two slots.
     */
    public static String stringAt(int index) {
        return stringTable[index] != null ? stringTable[index] : "";
    }

    /**
     * The index becomes the single character after "o:", so 65 gives "o:A", and objectIndex("o:A")
     * returns 65.
     */
    public static final String objectKey(int index) {
        return new StringBuffer().append("o:").append((char) index).toString();
    }

    /**
     * Picks one of three rules in order. A fixed budget of 1,000,000 is used when
     * fixedMemoryBudget is set. When budgetFromFreeMemory is set, the budget is ten eighths of free
     * memory, so 800,000 free bytes give 1,000,000. Otherwise the heap is probed, unless
     * keepMemoryBudget is set and a positive budget already exists.
     */
    public static void estimateMemory() {
        System.gc();
        if(fixedMemoryBudget) {
            memoryBudget = 1000000L;
        } else if(budgetFromFreeMemory) {
            memoryBudget = Runtime.getRuntime().freeMemory() * 10L >> 3;
        } else if(!keepMemoryBudget || memoryBudget <= 0L) {
            // allocate 8 KB blocks until memory runs out or the limit is reached
            int blocks = 0;
            // Each element holds an 8 KB array, so the vector itself keeps the probe memory
            // reachable until the method returns.
            Vector probe = new Vector(maxProbeBlocks);

            try {
                System.gc();

                // Stops after maxProbeBlocks + 1 blocks even if memory remains.
                while(probe.size() <= maxProbeBlocks) {
                    probe.addElement(new byte[8192]);
                    ++blocks;
                }
            } catch (Throwable e) {
                System.gc();
                // Out of memory ends the probe; blocks << 13 is blocks * 8192, so 12 blocks give a
                // budget of 98,308.
                memoryBudget = 4 + (blocks << 13);
                return;
            }

            System.gc();
            memoryBudget = 4 + (blocks << 13);
        }
    }

    /**
     * Reads the first record of store "s". An empty store makes firstElement throw, which is
     * caught like any other read failure. Fields read before a failure keep their new values, and
     * resetKeys is then called.
     */
    public static final void loadSettings() {
        settings: {
            boolean skipped;
            try {
                byte[] record = (byte[])loadRecords("s").firstElement();
                if(record == null) {
                    break settings;
                }

                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                int version = in.readUnsignedByte();
                String text;
                // Older layouts keep only one string, at a fixed position, and it is accepted only
                // when it is exactly 64 characters long.
                if(version < 9) {
                    skipFully(in, 5L);
                    in.readUTF();
                    skipFully(in, 6L);
                    text = in.readUTF();
                    if(text.length() == 64) {
                        stringTable[1] = text;
                    }
                    return;
                }

                // Only layout 9 is read in full; any newer value leaves everything untouched.
                if(version != 9) {
                    return;
                }

                stringTable[1] = in.readUTF();
                serverUrl = in.readUTF();
                useSocket = in.readBoolean();
                skipFully(in, 15L);
                // A marker byte must follow the skipped 15 bytes, or the remaining fields keep
                // their current values.
                if(in.readUnsignedByte() != 33) {
                    return;
                }

                // The read order below must match the writer byte for byte, since the record
                // carries no field tags.
                confirmExit = in.readBoolean();
                loadImages = in.readBoolean();
                compressData = in.readBoolean();
                keepOpenPages = in.readBoolean();
                autoLogin = in.readBoolean();
                useCompression = in.readBoolean();
                fitToScreen = in.readBoolean();
                launchCount = in.readInt();
                visitCount = in.readInt();
                homePageIndex = in.readInt();
                startPageIndex = in.readInt();
                memoryBudget = in.readLong();
                trafficSent = in.readLong();
                startPage = in.readUTF();
                stringTable[0] = in.readUTF();
                text = in.readUTF();
                if(text != null) {
                    searchEngine = text;
                }

                bookmarkIndex = in.readInt();
                maxHistoryEntries = in.readInt();
                bitmapFonts = in.readBoolean();
                logoVersion = in.readByte();
                logoRecordId = in.readInt();
                secondLogoRecordId = in.readInt();
                fontSize = in.readByte();
                preferredHeight = in.readInt();
                text = in.readUTF();
                if(text != null) {
                    skinName = text;
                }

                searchIndex = in.readInt();
                // Writes into BrowserCanvas's static field, not into this class.
                BrowserCanvas.renderMode = in.readByte();
                autoComplete = in.readBoolean();
                // The stored boolean at this position is read only to move past it.
                in.readBoolean();
                usageCount = in.readShort();
                usageTime = in.readInt();
                closing = in.readBoolean();
                fullScreen = in.readBoolean();
                autoRotate = in.readBoolean();
                byte[] block = new byte[36];
                in.readFully(block);
                // Needs randomPool to be set before settings are loaded.
                randomPool.hashUpdate(block, 0, block.length);
                // A stored false gives 80, a stored true gives 0.
                focusFrameOffset = (!in.readBoolean() ? 1 : 0) * 80;
                sessionExpiry = in.readLong();
                in.readFully(ivBytes);
                codeTable = new byte[in.readUnsignedByte()];
                in.readFully(codeTable);
                // The unsigned short counts 4-byte words, so a count of 3 reads 12 bytes for
                // bytesToInts.
                block = new byte[in.readUnsignedShort() << 2];
                in.readFully(block);
                publicKey = bytesToInts(block, block.length);
                block = new byte[in.readUnsignedShort() << 2];
                in.readFully(block);
                historyIds = bytesToInts(block, block.length);
                // termsAccepted is assigned only when every field above was read without error.
                skipped = in.readBoolean();
            } catch (Throwable e) {
                resetKeys();
                break settings;
            }

            termsAccepted = skipped;
        }

        // Runs after every outcome, including a failed read, so secure mode always clears
        // bitmapFonts.
        if(systemFontsOnly) {
            bitmapFonts = false;
        }

    }

    /**
     * Returns a stream already positioned at the entry's data; the caller reads it and must close
     * it.
     */
    public static final DataInputStream openStream(int index) throws IOException {
        DataInputStream stream;
        if((index & 64) == 0) {
            if(resourceData == null) {
                resourceData = readRecordData(1, "r");
            }

            if(resourceData == null) {
                closing = false;
            }

            stream = new DataInputStream(new ByteArrayInputStream(resourceData));
        } else {
            // This branch runs only with bit 64 set, so the path chosen is always "/v".
            InputStream resource = openResource((index & 64) == 0?"/t":"/v");
            stream = new DataInputStream(resource);
        }

        readEntryOffset(index, stream);
        return stream;
    }

    // positions the stream at the entry's data and returns its length
    public static int readEntryOffset(int index, DataInputStream stream) throws IOException {
        // The table is a run of big-endian shorts, so slot n sits 2 * n bytes in. For slot 3 it
        // skips 6 bytes, reads start 20 and the next value 30, and gets a length of 12. It then
        // skips 20 more bytes from offset 10, leaving the stream at offset 30.
        skipFully(stream, 2 * (index & 63));
        int start = stream.readShort();
        int length = stream.readShort() + 2 - start;
        skipFully(stream, start);
        return length;
    }

    /**
     * Returns null for a missing cache, an out-of-range row or a null row; the column index is not
     * range-checked.
     */
    public static Object getCachedValue(int row, int column) {
        if(searchEntries != null && row >= 0 && row < searchEntries.size()) {
            Object[] values;
            return (values = (Object[])searchEntries.elementAt(row)) == null?null:values[column];
        } else {
            return null;
        }
    }

    /**
     * The single byte array takes priority, and the vector is written only when data is null. Any
     * failure, including a failed close, makes the result false.
     */
    public static final synchronized boolean saveRecords(String name, byte[] data, Vector records) {
        RecordStore store = null;
        boolean success = true;

        try {
            deleteStore(name);
            store = RecordStore.openRecordStore(name, true);
            if(data != null) {
                addRecord(store, data);
            } else if(records != null) {
                for(int i = 0; i < records.size(); ++i) {
                    addRecord(store, (byte[])records.elementAt(i));
                }
            }
        } catch (Throwable e) {
            success = false;
        }

        try {
            store.closeRecordStore();
        } catch (Throwable e) {
            success = false;
        }

        return success;
    }

    /**
     * A recordId of -1 appends and returns the id given by addRecord. Any other id overwrites
     * that record after padding it to recordSize. Any failure returns -1, and the finally block
     * closes the store on every path, including the early return.
     */
    public static final synchronized int saveRecord(int recordId, byte[] data, String name, boolean prepare) {
        if(prepare) {
            deleteStore(name);
        }

        RecordStore store = null;

        int result;
        try {
            store = RecordStore.openRecordStore(name, true);
            if(recordId == -1) {
                result = addRecord(store, data);
                return result;
            }

            result = recordId;
            data = padRecord(data);
            store.setRecord(result, data, 0, data.length);
        } catch (Throwable e) {
            recordId = -1;
            return recordId;
        } finally {
            closeQuietly(store);
        }

        recordId = result;
        return recordId;
    }

    /**
     * Each type test is separate, so an object matching several interfaces is closed once per
     * match. A null resource matches none and does nothing.
     */
    public static void closeQuietly(Object resource) {
        try {
            if(resource instanceof RecordStore) {
                ((RecordStore)resource).closeRecordStore();
            }

            if(resource instanceof OutputStream) {
                ((OutputStream)resource).close();
            }

            if(resource instanceof InputStream) {
                ((InputStream)resource).close();
            }

            if(resource instanceof Connection) {
                ((Connection)resource).close();
            }
        } catch (Throwable e) {
            // closing is best effort
        }

    }

    public static Engine forFont(Font font) {
        return font.isBold()?boldVariant:plainFont;
    }

    /**
     * Stores the low 16 bits high byte first, so 0x1234 becomes 0x12 then 0x34.
     */
    public static void writeShort(int value, byte[] bytes, int offset) {
        bytes[offset] = (byte)(value >>> 8 & 255);
        bytes[offset + 1] = (byte)(value & 255);
    }

    // appends a byte as a %XX escape
    public static void appendEscaped(StringBuffer buffer, int value) {
        buffer.append('%');
        // Pads to two hex digits, so 10 becomes "%0a"; Integer.toHexString gives lowercase letters
        // and assumes a value from 0 to 255.
        if(value < 16) {
            buffer.append('0');
        }
        buffer.append(Integer.toHexString(value));
    }

    public static Image createImageRegion(Image image, int x, int y, int width, int height, int transform) {
        if(initialized) {
            return Image.createImage(image, x, y, width, height, transform);
        }
        // The fallback reads the region with a scanline equal to its width.
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, x, y, width, height);
        // Transform 6 swaps only the width and height passed to createRGBImage; the pixel array is
        // used in the order it was read.
        if(transform == 6) {
            int swap = width;
            width = height;
            height = swap;
        }
        if(!alphaSupported) {
            // pixels that are not fully opaque become fully transparent
            for(int i = 0; i < pixels.length; i++) {
                if(pixels[i] >>> 24 != 255) {
                    pixels[i] &= 0xffffff;
                }
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    // number of words from the first non-zero one at or after start
    public static int significantLength(int start, int[] values) {
        while(values[start] == 0) {
            start++;
            if(start == values.length) {
                return 0;
            }
        }
        return values.length - start;
    }

    /**
     * Mirrors readInt: the highest byte goes first.
     */
    private static void writeInt(int value, byte[] bytes, int offset) {
        bytes[offset] = (byte)(value >>> 24);
        bytes[offset + 1] = (byte)(value >>> 16);
        bytes[offset + 2] = (byte)(value >>> 8);
        bytes[offset + 3] = (byte)value;
    }

    /**
     * Fills the box, draws the optional icon at its left edge, vertically centered, 3
     * pixels in, draws the border, then draws a one-pixel line in a second color along the inner
     * top and left edges.
     */
    public static void drawButton(Graphics graphics, int color, int x, int y, int width, int height, Image icon) {
        fillBox(graphics, x, y, width, height, color);
        graphics.setColor(6052956);
        if(icon != null) {
            graphics.drawImage(icon, x + 3, y + (height >> 1) + 1, Graphics.LEFT | Graphics.VCENTER);
        }
        graphics.drawRect(x, y, width, height);
        graphics.setColor(13684944);
        graphics.drawLine(x + 1, y + 1, x + width - 1, y + 1);
        graphics.drawLine(x + 1, y + 2, x + 1, y + height - 1);
    }

    /**
     * Same big-endian order as writeInt, but into a new 4-byte array.
     */
    private static byte[] toBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(value >> 24);
        bytes[1] = (byte)(value >> 16);
        bytes[2] = (byte)(value >> 8);
        bytes[3] = (byte)value;
        return bytes;
    }

    // mixes two values with an alpha of 0..255
    public static int blend(int alpha, int first, int second) {
        // Works on one channel. Shifting by 8 divides by 256, not 255, so an alpha of 255 with 200
        // and 0 gives 199. An alpha of 128 with 100 and 200 gives 149.
        return alpha * first + (255 - alpha) * second >> 8;
    }

    public static int[] grow(int[] values, int size) {
        // A null array or a negative size returns the input unchanged.
        if(values != null && size >= 0) {
            int[] grown = new int[size];
            System.arraycopy(values, 0, grown, 0, values.length);
            return grown;
        }
        return values;
    }

    /**
     * Copies one resource entry out as a byte array, using the same offset table as
     * readEntryOffset, and returns null on any Exception. The finally block closes the stream only
     * in the "/v" branch, since the record branch never opens one.
     */
    public static final byte[] readResource(int index) {
        DataInputStream stream = null;
        try {
            if((index & 64) == 0) {
                if(resourceData == null) {
                    resourceData = readRecordData(1, "r");
                }
                if(resourceData == null) {
                    closing = false;
                }
                int tableOffset = 2 * (index & 63);
                int start = readShort(resourceData, tableOffset);
                int length = readShort(resourceData, tableOffset + 2) + 2 - start;
                byte[] entry = new byte[length];
                // The start value counts from just after the two shorts, so slot 3 with a start of
                // 20 copies from offset 6 + 20 + 4 = 30, the same place readEntryOffset reaches.
                System.arraycopy(resourceData, tableOffset + start + 4, entry, 0, length);
                return entry;
            }
            stream = new DataInputStream(openResource((index & 64) == 0?"/t":"/v"));
            int length = readEntryOffset(index, stream);
            byte[] entry = new byte[length];
            stream.readFully(entry, 0, length);
            return entry;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Loops because InputStream.skip may skip fewer bytes than asked.
     */
    public static final void skipFully(InputStream stream, long count) throws IOException {
        for(; count > 0L; count -= stream.skip(count)) {
        }
    }

    /**
     * Opens the store with create set to true, returns the raw record, and returns null on any
     * failure.
     */
    public static byte[] readRecordData(int recordId, String name) {
        RecordStore store = null;
        byte[] record;
        try {
            store = RecordStore.openRecordStore(name, true);
            record = store.getRecord(recordId);
            if(recordId == 1 && name.equals("r")) {
                // record holds the decoded length followed by the encoded data
                int length = readInt(record, 0);
                DataInputStream stream = new DataInputStream(new InflateInputStream(new ByteArrayInputStream(record, 4, record.length - 4)));
                record = new byte[length];
                stream.readFully(record, 0, length);
                stream.close();
            }
        } catch (Throwable e) {
            closeQuietly(store);
            return null;
        }
        closeQuietly(store);
        return record;
    }

    public static final int objectIndex(String key) {
        // Only the third character counts, so "o:AB" also gives 65; null, short or differently
        // prefixed keys give -1.
        if(key != null && key.length() > 2 && key.startsWith("o:")) {
            return key.charAt(2);
        }
        return -1;
    }

    public Engine(int variant) {
        block = new byte[64];
        innerKeyPad = new byte[32];
    }

    /**
     * Sets up a 64-word array before resetDigest runs.
     */
    public Engine(int variant, int option) {
        block = new byte[4];
        stack = new int[64];
        resetDigest();
    }

    /**
     * Calls resetKeys first, then sets the same session fields that loadSettings restores.
     */
    public static synchronized void setSessionData(byte[] codes, int[] itemsA, int[] itemsB, long expiry) {
        resetKeys();
        codeTable = codes;
        Engine.historyIds = itemsA;
        Engine.publicKey = itemsB;
        sessionExpiry = expiry;
    }

    public final FormItem getFormItem(int index) {
        // Reads a signed big-endian short at bytes index + 1 and index + 2 of currentPage's
        // pageBytes and uses it to pick the entry.
        return this.currentPage.elements[readShort(this.currentPage.pageBytes, index + 1)];
    }

    public static int readShort(byte[] bytes, int offset) {
        // The cast to short makes values of 0x8000 and above negative, so bytes 0xFF 0xFE give -2.
        return (short)(((bytes[offset] & 255) << 8) + (bytes[offset + 1] & 255));
    }

    /**
     * Shorter records are zero-filled up to recordSize; records already that long are returned as
     * the same array.
     */
    public static byte[] padRecord(byte[] record) {
        if(record.length < recordSize) {
            byte[] padded = new byte[recordSize];
            System.arraycopy(record, 0, padded, 0, record.length);
            record = padded;
        }

        return record;
    }

    public static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 255) << 24) + ((bytes[offset + 1] & 255) << 16) + ((bytes[offset + 2] & 255) << 8) + (bytes[offset + 3] & 255);
    }

    /**
     * A cache hit returns the stored image and ignores the bytes. Null or empty bytes fall back to
     * resource entry 5. The cache receives its own separately decoded image, not the one returned.
     */
    public static Image loadImageCached(String key, byte[] bytes) {
        if(imageCache != null && imageCache.containsKey(key)) {
            return (Image)imageCache.get(key);
        } else {
            if(bytes == null || bytes.length == 0) {
                bytes = readResource(5);
            }

            Image image = Image.createImage(bytes, 0, bytes.length);
            if(imageCache != null) {
                imageCache.put(key, Image.createImage(bytes, 0, bytes.length));
            }

            return image;
        }
    }

    /**
     * Entry 65 has bit 64 set and slot 1, so it comes from "/v". A leading version byte other than
     * 1 leaves the strings unset. The stored count includes a first string that is read and
     * dropped, so a count of 4 fills three names.
     */
    public static void loadStrings() {
        DataInputStream stream = null;
        try {
            if((stream = openStream(65)).readByte() != 1) {
                return;
            }
            startPage = stream.readUTF();
            uiStrings = new String[stream.readShort() - 1];
            stream.readUTF();
            for(int i = 0; i < uiStrings.length; i++) {
                uiStrings[i] = stream.readUTF();
            }
        } catch (IOException e) {
            // strings not read stay unset
        } finally {
            closeQuietly(stream);
        }
    }

    public static final Object[] getBookmark(int index) {
        // A set cache with an out-of-range index throws instead of returning null.
        return bookmarks != null?(Object[])bookmarks.elementAt(index):null;
    }

    public static String normalizeUrl(String url) {
        if(url.startsWith("http://")) {
            url = url.substring(7);
        } else if(url.startsWith("https://")) {
            url = url.substring(8);
        }

        if(url.startsWith("www.")) {
            url = url.substring(4);
        }

        return url;
    }

    public static final String getString(int index) {
        if(uiStrings == null) {
            loadStrings();
        }

        // Gives "?" for missing names, an index past the end, or a failed load.
        return uiStrings != null && index < uiStrings.length && uiStrings[index] != null?uiStrings[index]:"?";
    }

    /**
     * Sets isEdited only when isDirty2 is false and icon 8 loads with a width of 1. Exceptions and
     * errors thrown by loadRecordImage are swallowed and leave it false.
     */
    public static final void clearState() {
        isEdited = false;
        if(!isDirty2) {
            try {
                Image icon;
                if((icon = loadRecordImage(8)) != null && icon.getWidth() == 1) {
                    isEdited = true;
                    return;
                }

                isEdited = false;
            } catch (Exception e) {
            } catch (Error e) {
            }
        }

    }

    public static void saveBookmarks() {
        // Saves all bookmarks to store "b1"; only a failed save shows message 147 from the
        // loaded strings.
        if(!BrowserCanvas.writeRecord("b1", bookmarks)) {
            BrowserCanvas.instance.showMessage(getString(147));
        }

    }
    /*
     * Keeps one scrollable browser view: the page shown, its vertical scroll offset, the selected
     * item, a history list with a current position, and a list of recent pages. Key moves go through
     * moveSelection, which asks findTargetOffset for a target and checks it with isLinkVisible. It
     * then scrolls with scrollBy or clampScrollOffset and repaints with repaintViewport, while pointer
     * input goes through handlePointerDrag and selectLinkAt. Page notifications arrive in
     * onPageChanged, which sizes the view by page state and calls handleNavigation to update history
     * and recents. The scroll offset runs from 0 at the top down to boundsHeight minus the page's
     * contentHeight, and the fields declared static are shared by every view.
     */


    /**
     * Runs after a page is shown. Unless skipRecent is set, it moves the page's entry to the front
     * of recentPages, then updates the history position, and finally clears the one-shot flags
     * skipHistoryUpdate and restoreFromHistory.
     */
    public final void handleNavigation(boolean skipRecent) {
        if (this.currentPage != null && this.currentPage.addToRecent && this.currentPage.canGoBack() && !skipRecent) {
            PageLoader page = this.currentPage;
            if (page != null && page.pageFields != null && page.getRawUrl() != null) {
                int index;
                // Looks the page up by getUrl(false) first and by getRawUrl() second, so either
                // form finds an existing entry.
                if ((index = findEntryIndex(page.getUrl(false), this.recentPages, 0)) == -1) {
                    index = findEntryIndex(page.getRawUrl(), this.recentPages, 0);
                }
                // move the page to the front of the recent list
                if (index == -1) {
                    this.recentPages.insertElementAt(page.pageFields, 0);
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
        if (this.currentPage != null && !this.skipHistoryUpdate) {
            String url = this.currentPage.getUrl(true);
            // Pages with navType 2 are never recorded in history.
            if (url != null && (this.currentPage == null || this.currentPage.navType != 2)) {
                // A history step has already chosen lastIndex, so that index is adopted and no
                // entry is added.
                if (this.lastIndex != -1 && (this.lastIndex < this.historyIndex || this.lastIndex > this.historyIndex)) {
                    this.historyIndex = this.lastIndex;
                } else if (this.lastIndex == this.historyIndex) {
                    String entry;
                    // Showing the same URL as the current entry calls updateCurrentEntry instead of
                    // adding a duplicate; e.g. history [a, b] with historyIndex 1 and url b updates
                    // entry 1.
                    if ((entry = this.entryAt(this.historyIndex)) != null && url.equals(entry)) {
                        this.updateCurrentEntry();
                    } else if (!this.restoreFromHistory && !stripNumberPrefix(url).startsWith("eula:")) {
                        this.pushHistory(url);
                    }
                }
            }
        }
        this.skipHistoryUpdate = false;
        this.restoreFromHistory = false;
    }

    /**
     * Jumps to the bottom with offset boundsHeight - contentHeight (e.g. 200 - 500 = -300) and
     * selects the first visible item; a page that fits the view is left alone.
     */
    public final void scrollToEnd() {
        this.resetScroll = false;
        if (this.currentPage != null && this.currentPage.contentHeight > this.boundsHeight) {
            this.scrollOffset = this.boundsHeight - this.currentPage.contentHeight;
            this.selectElement(this.getVisibleLinkIndex());
            this.app.refresh();
        }
    }

    /**
     * Restores the selection from elementOffsets[linkIndex] when that index is in range and no
     * jump to an anchor line is pending (position scrollToAnchorLine, see paint); otherwise it selects
     * the first visible item, but only when nothing is selected.
     */
    private void scrollToSelectedLink() {
        if (this.currentPage != null && this.currentPage.elementOffsets != null && this.linkIndex > -1
                && this.linkIndex < this.currentPage.elementOffsets.length && this.position != scrollToAnchorLine) {
            this.selectElement(this.currentPage.elementOffsets[this.linkIndex]);
            return;
        }
        if (this.anchorItem == -1)
            this.selectElement(this.getVisibleLinkIndex());
    }

    public final boolean hasPrevItem() {
        return this.entries.isEmpty() ? false
                : this.historyIndex > 0;
    }

    /**
     * True while an entry follows historyIndex; e.g. size 3 gives true at index 1 and false at
     * index 2.
     */
    public final boolean hasNextItem() {
        return this.entries.isEmpty() ? false
                : this.historyIndex + 1 < this.entries.size();
    }

    /**
     * True only when there is a current request, the app has no other current screen, and either a
     * pending event exists or the request state is one of those listed.
     */
    public final boolean canReload() {
        return this.currentRequest != null
                && this.app.currentScreen == null
                && (this.currentRequest.state == 1
                || this.currentRequest.state == 2 || this.currentRequest.state == 3 || this.currentRequest.state == 5
                || this.currentRequest.state == 12 || pendingEvent != null ||
                    this.currentRequest.state == 6);
    }

    /**
     * Steps forward in history: lastIndex becomes historyIndex + 1, which handleNavigation then
     * adopts because it differs, and restoreFromHistory keeps the visit from adding an entry.
     */
    public final void goForward() {
        if (this.hasNextItem()) {
            this.lastIndex = this.historyIndex;
            this.lastIndex++;
            this.restoreFromHistory = true;
            this.loadUrl(this.entryAt(this.lastIndex), false, false, null, null, null);
        }
    }

    /**
     * Jumps to offset 0 and selects the first visible item; a page that fits the view is left
     * alone.
     */
    public final void scrollToTop() {
        this.resetScroll = false;
        if (this.currentPage != null && this.currentPage.contentHeight > this.boundsHeight) {
            this.scrollOffset = 0;
            this.selectElement(this.getVisibleLinkIndex());
            this.app.refresh();
        }
    }

    /**
     * Finds the item a selection move goes to. In forwardDirection it starts from the anchor, or
     * without one from the first line whose top is on screen, and asks findNextOffset; otherwise it
     * starts from the anchor, or from the line at the view's bottom edge, and asks findPrevOffset.
     * Returns -1 when line data is missing or no line is found.
     */
    private int findTargetOffset(int direction) {
        if (this.currentPage != null && this.currentPage.lineOffsets != null && this.currentPage.cumulativeHeights != null && this.currentPage.lineHeights != null) {
            boolean circular = this.currentPage.clearOnLoad;
            int item = this.anchorItem;
            if (direction == forwardDirection) {
                if (this.anchorItem == -1) {
                    int line;
                    if ((line = this.currentPage.findLineAt(this.scrollOffset)) == -1)
                        return -1;
                    // cumulativeHeights minus lineHeights gives a line's top y; when that top is above
                    // the view top, the next line's start is used instead.
                    if (this.currentPage.cumulativeHeights[line] - this.currentPage.lineHeights[line] < Math.abs(this.scrollOffset))
                        item = this.currentPage.lineOffsets[line + 1];
                    else
                        item = this.currentPage.lineOffsets[line];
                }
                return this.currentPage.findNextOffset(item, circular);
            }
            if (this.anchorItem == -1) {
                int line;
                // Without an anchor, the search starts at the line under the bottom edge of the
                // view, |scrollOffset| + boundsHeight.
                if ((line = this.currentPage.findLineAt(Math.abs(this.scrollOffset) + this.boundsHeight)) == -1)
                    return -1;
                item = this.currentPage.lineOffsets[line];
            }
            return this.currentPage.findPrevOffset(item, circular);
        }
        return -1;
    }

    /**
     * Returns the findNextOffset result for the first line whose top lies on screen, or -1 when line
     * data is missing or no such line exists.
     */
    private int getVisibleLinkIndex() {
        if (this.currentPage != null && this.currentPage.lineOffsets != null) {
            int line;
            if ((line = this.currentPage.findLineAt(this.scrollOffset)) < this.currentPage.lineOffsets.length && line >= 0) {
                // the first line is only partly visible: use the next one
                if (this.currentPage.cumulativeHeights[line] - this.currentPage.lineHeights[line] < -this.scrollOffset && ++line >= this.currentPage.lineOffsets.length)
                    return -1;
                return this.currentPage.findNextOffset(this.currentPage.lineOffsets[line] - 1, this.currentPage.clearOnLoad);
            }
            return -1;
        }
        return -1;
    }

    /**
     * On pointer release, activates the item under (x, y) through handleCommand(Canvas.FIRE, 0), but
     * only when it is already the anchor and no scrollbar drag is running.
     */
    public final void selectLinkAt(int x, int y) {
        int region;
        int item;
        if (!this.draggingThumb && (region = this.findLinkAt(x, y)) != -1)
            if ((item = ((int[]) this.hitRegions.elementAt(region))[4]) == this.anchorItem) {
                this.selectElement(item);
                this.handleCommand(Canvas.FIRE, 0);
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
        if (this.draggingThumb) {
            int delta;
            if ((delta = y - this.lastPointerY) == 0)
                return;
            // scale the scrollbar movement to the content height
            int distance = Math.abs(delta * (this.currentPage.contentHeight - this.boundsHeight) / (this.boundsHeight - this.barHeight));
            if (y > this.lastPointerY)
                this.scrollBy(forwardDirection, distance, false);
            else
                this.scrollBy(0, distance, false);
            this.lastPointerY = y;
            if (System.currentTimeMillis() - this.lastDragRepaint > 100L) {
                this.app.refresh();
                this.lastDragRepaint = System.currentTimeMillis();
            }
        } else if (this.byteCount >= 0)
            this.byteCount = y;
        else if (this.anchorItem == -2 && this.currentPage != null && !this.currentPage.localMode) {
            int distance;
            if ((distance = Math.abs(y - this.lastPointerY)) == 0)
                return;
            // Content follows the pointer, so moving the pointer up scrolls toward the end.
            if (y < this.lastPointerY)
                this.scrollBy(forwardDirection, distance, false);
            else
                this.scrollBy(0, distance, false);
            this.lastPointerY = y;
            if (System.currentTimeMillis() - this.lastDragRepaint > 25L) {
                this.app.refresh();
                this.lastDragRepaint = System.currentTimeMillis();
            }
        } else if (this.currentPage != null && this.currentPage.localMode) {
            int region = this.findLinkAt(x, y);
            int item = -2;
            if (region != -1) {
                item = ((int[]) this.hitRegions.elementAt(region))[4];
            }
            // A miss yields -2, so leaving every region while anchorItem is not -2 also triggers a
            // new press.
            if (item != this.anchorItem) {
                this.pointerPressed(x, y);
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
        if (this.currentPage == null || this.currentPage.lineHeights == null || this.currentPage.cumulativeHeights == null)
            return false;
        int line;
        if ((line = this.currentPage.findLineIndex(this.anchorItem)) < 0 || line > this.currentPage.lineHeights.length)
            return false;
        // The value from elementHeight is used here as the item's height in pixels.
        int height = this.elementHeight(this.anchorItem);
        if (line == -1)
            return false;
        int top = this.currentPage.cumulativeHeights[line] - this.currentPage.lineHeights[line];
        int bottom = top + height;
        int viewTop = Math.abs(this.scrollOffset);
        int previousOffset = this.scrollOffset;
        if (top < viewTop && line != -1)
            this.scrollOffset = -top;
        else if (bottom > viewTop + this.boundsHeight && line != -1)
            this.scrollOffset = -(bottom - this.boundsHeight);
        // The range limit applies only when the page is taller than the view.
        if (this.currentPage.contentHeight > this.boundsHeight)
            this.scrollOffset = Math.min(0, Math.max(this.scrollOffset, this.boundsHeight - this.currentPage.contentHeight));
        return previousOffset != this.scrollOffset;
    }

    /**
     * Accepts line values from 1 to lineCount, loads that segment first when needed, and sets
     * the offset to minus cumulativeHeights[line - 1]; other values and pages that fit the view are
     * ignored.
     */
    private void scrollToLine(int line) {
        this.resetScroll = false;
        if (this.currentPage != null && this.currentPage.contentHeight > this.boundsHeight && this.currentPage.cumulativeHeights != null
                && line > 0 && line <= this.currentPage.lineCount) {
            if (!this.currentPage.isExpanded(line))
                this.currentPage.setExpanded(line, true);
            this.scrollOffset = -this.currentPage.cumulativeHeights[line - 1];
            this.selectElement(this.getVisibleLinkIndex());
            this.app.refresh();
        }
    }

    /**
     * Dispatches on the page's state: 5 makes currentRequest the current page, records the
     * navigation and resets selection and scroll; 8 sizes the view for the page; 9 shows a
     * message; 10 refreshes; 1 and 12 reach the shared tail below; other states are ignored.
     * Synchronized with repaintViewport on this view.
     */
    public final synchronized void onPageChanged(PageLoader page) {
        if (page == null)
            return;
        switch (page.state) {
            case 1:
                this.eventTime = System.currentTimeMillis();
                break;

            case 5:
                // When the page still needs layout, finishLoading is left to the state-8
                // notification, which calls it in exactly that case.
                if (!page.localMode)
                    this.app.beginLoading();
                this.currentPage = this.currentRequest;
                this.handleNavigation(false);
                this.anchorItem = -1;
                this.scrollOffset = 0;
                if (!page.localMode && !page.fromCache)
                    this.app.finishLoading();
                return;

            case 8:
                // For a page whose key maps to 118, scrolls to the page's anchor link when that
                // link is not even partly visible.
                if (objectIndex(page.getRawUrl()) == 118 && page.elementOffsets != null && page.focusItem > -1 && page.focusItem < page.elementOffsets.length) {
                    int item = page.elementOffsets[page.focusItem];
                    if (!this.isLinkVisible(item, 1))
                        this.scrollToLine(page.findLineIndex(item));
                }
                if (page.contentHeight <= this.boundsHeight)
                    this.eofReached = true;
                // The page's anchor becomes linkIndex only when nothing is selected or the
                // selection is still the first visible item.
                if (page.focusItem != 0 && (this.anchorItem == -1 || this.anchorItem == this.getVisibleLinkIndex()))
                    this.linkIndex = page.focusItem;
                switch (objectIndex(page.getRawUrl())) {
                    case 66:
                    case 68:
                        // Bottom-anchored panel whose height is capped at the screen height less
                        // the title and 4 px; e.g. screen 320, title 20 and page 400 give height
                        // 296 and boundsY 320 - 296 - 2 - 20 = 2.
                        this.boundsHeight = Math.min(page.contentHeight, ((Displayable) this.app).getHeight() - 4 - this.app.titleHeight);
                        this.boundsY = ((Displayable) this.app).getHeight() - this.boundsHeight - 2 - this.app.titleHeight;
                        // The width is maxWidth plus margin and rightMargin, plus
                        // scrollbarWidth when the page is taller than the view, capped at the
                        // screen width minus 2.
                        this.availableWidth = page.maxWidth + this.margin + this.rightMargin;
                        if (page.contentHeight > this.boundsHeight)
                            this.availableWidth += scrollbarWidth;
                        this.availableWidth = Math.min(this.availableWidth, ((Displayable) this.app).getWidth() - 2);
                        this.boundsX = 0;
                        this.eofReached = false;
                        page.decodeAllImages();
                        break;
                    case 67:
                        this.boundsHeight = Math.min(page.contentHeight, ((Displayable) this.app).getHeight() - 4 - this.app.titleHeight);
                        // Placed 14 px above the bottom of the main screen's view, no lower than
                        // the bottom-anchored position and no higher than y = 2; x is then kept 10
                        // px clear of the right edge and at least 2 px from the left.
                        this.boundsY = Math.min(this.app.browser.boundsY + this.app.browser.boundsHeight - 14 - this.boundsHeight,
                                ((Displayable) this.app).getHeight() - this.boundsHeight - 2 - this.app.titleHeight);
                        this.boundsY = Math.max(this.boundsY, 2);
                        this.availableWidth = page.maxWidth + this.margin + this.rightMargin;
                        if (page.contentHeight > this.boundsHeight)
                            this.availableWidth += scrollbarWidth;
                        this.availableWidth = Math.min(this.availableWidth, ((Displayable) this.app).getWidth() - 4);
                        this.boundsX = Math.min(this.boundsX, ((Displayable) this.app).getWidth() - this.availableWidth - 10);
                        this.boundsX = Math.max(this.boundsX, 2);
                        this.eofReached = true;
                        break;
                    case 70:
                    case 76:
                        // centred dialog
                        if (this == this.app.currentScreen) {
                            this.availableWidth = Math.max(4 * 16, page.maxWidth + this.margin + this.rightMargin);
                            this.boundsHeight = Math.min(page.contentHeight, ((Displayable) this.app).getHeight() - (this.app.topMargin + this.app.titleHeight) - 10);
                            // >> 1 binds after the subtraction, so this is (screen width -
                            // availableWidth) / 2.
                            this.boundsX = ((Displayable) this.app).getWidth() - this.availableWidth >> 1;
                            this.boundsY = ((Displayable) this.app).getHeight() - this.boundsHeight >> 1;
                            this.eofReached = true;
                        }
                        break;
                    default:
                        break;
                }
                this.app.invalidateLayout();
                if (!page.localMode && page.fromCache)
                    this.app.finishLoading();
                this.app.repaint();
                return;

            case 9:
                this.app.showMessage(getString(62));
                return;

            case 10:
                this.app.invalidateLayout();
                this.eofReached = true;
                this.app.refresh();
                this.app.repaint();
                return;

            case 12:
                break;

            default:
                return;
        }
        // Shared tail for states 1 and 12.
        this.app.invalidateLayout();
        this.app.notifyChanged();
        this.app.repaint();
    }

    /**
     * Tests an item on a loaded line against the view: check 0 needs both its top and bottom
     * inside, check 1 accepts any overlap, and any other check returns false.
     */
    private boolean isLinkVisible(int item, int check) {
        if (this.currentPage != null && this.currentPage.pageBytes != null && this.currentPage.lineHeights != null && this.currentPage.cumulativeHeights != null
                && this.currentPage.lineOffsets != null) {
            if (item >= 0 && item <= this.currentPage.pageBytes.length) {
                int line = this.currentPage.findLineIndex(item);
                if (!this.currentPage.isExpanded(line))
                    return false;
                // an element ending exactly at the next line start belongs to that line
                if (this.currentPage.pageBytes[item] == 76 || this.currentPage.pageBytes[item] == 87
                        || this.currentPage.pageBytes[item] == 94 || this.currentPage.pageBytes[item] == 80
                        || this.currentPage.pageBytes[item] == 109 || this.currentPage.pageBytes[item] == 90) {
                    // readShort gives the length at item + 1, and adding 2 gives the last offset;
                    // e.g. item 40 with length 10 ends at 52, which moves the test to line + 1
                    // when that line starts at 53.
                    int end = item + readShort(this.currentPage.pageBytes, item + 1) + 2;
                    if (line < this.currentPage.lineCount && end == this.currentPage.lineOffsets[line + 1] - 1)
                        line++;
                }
                if (line == -1)
                    return false;
                int height = this.elementHeight(item);
                int top = this.currentPage.cumulativeHeights[line] - this.currentPage.lineHeights[line];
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
        this.resetScroll = false;
        this.linkIndex = -2;
        if (!this.isLinkVisible(this.anchorItem, 1))
            this.anchorItem = -1;
        int target = this.findTargetOffset(direction);
        // On a non-circular page with no target and the offset already at that end, nothing moves.
        if (!this.currentPage.clearOnLoad && target == -1 && (direction == 0 && this.scrollOffset == 0 || direction == forwardDirection && this.scrollOffset == this.boundsHeight - this.currentPage.contentHeight))
            return;
        boolean scrolled = false;
        boolean clamped = false;
        // wrap around at the ends of a circular page
        if (this.currentPage.clearOnLoad && !this.isLinkVisible(target, 1)
                && (this.scrollOffset == 0 && direction == 0
                        || this.scrollOffset == this.boundsHeight - this.currentPage.contentHeight && direction == forwardDirection)) {
            if (direction == 0)
                this.scrollToEnd();
            else
                this.scrollToTop();
            this.selectElement(target);
            scrolled = true;
        }
        // A fully visible target is just selected; a partly visible one is selected and then
        // either scrolled by step when taller than the view or brought into view by
        // clampScrollOffset; an invisible one keeps the old selection and the view scrolls by
        // step.
        int height = this.elementHeight(target);
        if (this.isLinkVisible(target, 0))
            this.selectElement(target);
        else if (this.isLinkVisible(target, 1)) {
            this.selectElement(target);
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
     * at boundsHeight - contentHeight, and returns whether it moved. E.g. contentHeight 500,
     * boundsHeight 200, offset -250, step 80 down: 250 + 200 + 80 = 530 is not below 500, so the
     * offset becomes -300.
     */
    private boolean scrollBy(int direction, int step, boolean refresh) {
        int previousOffset = this.scrollOffset;
        this.resetScroll = false;
        this.linkIndex = -2;
        if (this.currentPage != null) {
            int total;
            // A page shorter than the view never scrolls while it sits at the top.
            if ((total = this.currentPage.contentHeight) < this.boundsHeight && this.scrollOffset == 0)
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
                    || this.byteCount < barTop + this.barHeight && direction == forwardDirection) {
                this.byteCount = -1;
                this.app.clearSelection();
                this.draggingThumb = true;
            }
        }
        this.isHighlighted = false;
        if (refresh)
            this.app.refresh();
        return previousOffset != this.scrollOffset;
    }

    /**
     * Refreshes everything when asked to or on pointer devices; otherwise it repaints only the
     * strip from the first to the last line of anchorItem and focusIndex2, padded by 3 px unless
     * inlineMode is set, leaving out the scrollbar when hasScrollbar is set.
     */
    public synchronized void repaintViewport(boolean refresh) {
        if (this.currentPage == null || this.currentPage.lineHeights == null || this.currentPage.cumulativeHeights == null)
            return;

        if (refresh || this.app.hasPointerEvents()) {
            this.app.refresh();
            return;
        }

        int anchorLine = this.currentPage.findElementIndex(this.anchorItem);
        int focusLine = this.currentPage.findElementIndex(this.focusIndex2);

        int first = Math.min(this.currentPage.getLineOf(anchorLine), this.currentPage.getLineOf(focusLine));
        int last = Math.max(this.currentPage.getElementLinesEnd(anchorLine), this.currentPage.getElementLinesEnd(focusLine));

        // A negative line index for either selection falls back to a full refresh.
        if (first >= 0 && last >= 0) {
            int padding = (this.currentPage.inlineMode ? 0 : 1) * 3;
            // Example: lines from top 100 to bottom 140 with padding 3, boundsY 20 and offset -60
            // give y = 20 + 97 - 60 = 57 and height 143 - 97 = 46.
            int top = this.currentPage.cumulativeHeights[first] - this.currentPage.lineHeights[first] - padding;
            int bottom = this.currentPage.cumulativeHeights[last] + padding;
            int barWidth = 0;
            if (this.hasScrollbar)
                barWidth = scrollbarWidth;
            // repaint only the lines between the old and new selection
            this.app.updateHighlight(
                    this.boundsX,
                    this.boundsY + top + this.scrollOffset,
                    this.availableWidth - barWidth,
                    bottom - top
            );
        } else {
            this.app.refresh();
        }
    }

    /**
     * Prepares the view when it is shown. For pages whose navType is not 2 it clears reservedImages[2]
     * and the app's pending request. It restores the selected link, then sets linkIndex to -1 so
     * the restore happens only once. Event 17 is scheduled after 4 s when delayedRefresh is set and a
     * timer exists, and event 22 after 50 ms while the app is busy with more than 64 pending
     * items.
     */
    public final void onShow() {
        if (this.currentPage != null && this.currentPage.navType != 2) {
            reservedImages[2] = null;
            pendingEvent = null;
        }
        this.app.invalidateLayout();
        this.scrollToSelectedLink();
        this.linkIndex = -1;
        this.hasCachedLayout = false;
        this.app.repaint();
        if (delayedRefresh && this.app.timerTask != null && this.app.timer != null) {
            Task task = new Task(this.app, 17);
            this.app.timer.schedule(task, 4000L);
        }
        if (this.app.busy && this.app.pendingCount > 64) {
            this.app.timer.schedule(new Task(this.app, 22), 50L);
            this.app.repaint();
        }
    }
    /**
     * Browser view: navigation, history and layout state. Instances are also
     * used as RC4 cipher, HMAC and hash state for the secure connection.
     */


    // Maps a character to its index in the glyph table.
    public static int glyphIndexOf(int ch) {
        if (ch >= 32 && ch <= 255) {
            return ch - 32;
        }
        switch (ch) {
            case 8211:
                return 118;
            case 8212:
                return 119;
            case 8216:
                return 113;
            case 8217:
                return 114;
            case 8220:
                return 115;
            case 8221:
                return 116;
            case 8226:
                return 117;
            case 8230:
                return 101;
            default:
                return 224;
        }
    }

    public static void startThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    public static int extractByte(int value, int shift) {
        return value >> shift & 0xff;
    }

    // Derives the MAC and cipher states for a new session; returns the key counter used.
    public static synchronized int createSessionKeys() {
        if (sessionToken == null) {
            return -1;
        }
        byte[] bs;
        (bs = new byte[1024])[0] = (byte) (keyCounter >> 8);
        bs[1] = (byte) (keyCounter & 0xff);
        keyGenerator.setKeyPad(bs, 2);
        keyGenerator.finishHmac(bs, 0);
        sendMac = new Engine(bs, 0);
        keyGenerator.finishHmac(bs, 0);
        receiveMac = new Engine(bs, 0);
        keyGenerator.finishHmac(bs, 0);
        sendCipher = new Engine(bs);
        sendCipher.encrypt(bs, 0, 1024);
        keyGenerator.finishHmac(bs, 0);
        receiveCipher = new Engine(bs);
        receiveCipher.encrypt(bs, 0, 1024);
        bytesSent = 0;
        return (short) keyCounter++;
    }

    public static boolean hasParam(String url, String instruction) {
        if (param(url, instruction) != null) {
            return true;
        }
        return false;
    }

    public static int parseSearchIndex(String url) {
        try {
            return Integer.parseInt(url.substring(10, url.length()));
        } catch (Exception e) {
            return -1;
        }
    }

    public static void waitOn(Object lock, int timeoutMillis) {
        synchronized (lock) {
            try {
                lock.wait(timeoutMillis);
            } catch (InterruptedException e) {
            }
        }
    }

    private static byte[] intsToBytes(int[] ints) {
        byte[] result = new byte[ints.length << 2];
        for (int o = result.length; --o >= 0;) {
            result[o] = (byte) (ints[o >> 2] >> (8 * (3 - o % 4)));
        }
        return result;
    }

    public static int[] bytesToInts(byte[] bytes, int size) {
        int[] ints = new int[size >> 2];
        for (int o = ints.length; --o >= 0;) {
            ints[o] = (bytes[o << 2] << 24)
                    | ((bytes[(o << 2) + 1] & 0xff) << 16)
                    | ((bytes[(o << 2) + 2] & 0xff) << 8)
                    | (bytes[(o << 2) + 3] & 0xff);
        }
        return ints;
    }

    public static void initKeyState(byte[] digest) {
        seedRandom(sessionCounter++);
        randomPool.readBlockAt(digest, 0);
        randomPool.hashUpdate(digest, 0, 32);
        keyGenerator.initHmac(digest, 0);
        keyGenerator.setKeyPad(codeTable, codeTable.length);
        keyGenerator.finishHmac(digest, 0);
    }

    // Top position of the given element on the current page, or -1.
    private int elementHeight(int element) {
        if (element >= 0) {
            try {
                if (element < currentPage.pageBytes.length) {
                    if (currentPage.pageBytes[element] != 76 && currentPage.pageBytes[element] != 87
                            && currentPage.pageBytes[element] != 94
                            && currentPage.pageBytes[element] != 109
                            && currentPage.pageBytes[element] != 90) {
                        int line;
                        if ((line = currentPage.findLineIndex(element)) >= 0 && line <= currentPage.lineCount) {
                            return currentPage.lineHeights[line];
                        }
                        return -1;
                    }
                    int blockIdx;
                    if ((blockIdx = currentPage.findElementIndex(element)) < 0 || blockIdx >= currentPage.elementOffsets.length) {
                        return -1;
                    }
                    int height = currentPage.cumulativeHeights[currentPage.elementLinesEnd[blockIdx]]
                            - currentPage.cumulativeHeights[currentPage.elementLines[blockIdx]];
                    int top = currentPage.lineHeights[currentPage.elementLines[blockIdx]];
                    return height + top;
                }
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    private int elementIndent() {
        if (currentPage.byteAt(anchorItem) == 90) {
            return 19;
        }
        return 0;
    }

    public Engine(InputStream stream) throws IOException {
        eofReached = true;
        markers = new byte[1536];
        source = stream;
        dataIn = new DataInputStream(stream);
        dataIn.readUnsignedByte();
        chars = new char[512];
    }

    private void pushHistory(String url) {
        historyIndex++;
        // Discard the oldest entry
        if (historyIndex >= 30 && entries.size() > 0) {
            entries.removeElementAt(0);
            historyIndex--;
        }
        char[] chars;
        byte[] data = new byte[4 + encodeUtf8(chars = url.toCharArray(), 0, url.length(), null, 6, true)
            + 2];
        writeShort(currentIndex, data, 0);
        writeShort(scrollOffset, data, 2);
        encodeUtf8(chars, 0, url.length(), data, 6, false);
        writeShort(url.length(), data, 4);
        if (historyIndex > -1 && historyIndex < entries.size()) {
            entries.setElementAt(data, historyIndex);
        } else {
            entries.addElement(data);
        }
        // Erase the entries after historyIndex
        for (int i = entries.size() - 1; i > historyIndex; i--) {
            entries.removeElementAt(i);
        }
        lastIndex = historyIndex;
    }

    private void updateCurrentEntry() {
        if (currentPage != null
                && currentPage.navType != 2
                && !skipHistoryUpdate
                && historyIndex > -1
                && historyIndex < entries.size()) {
            String url;
            if ((url = currentPage.getUrl(true)) == null) {
                return;
            }
            if (stripNumberPrefix(url).startsWith("eula:")) {
                return;
            }
            char[] chars;
            byte[] bytes;
            if ((bytes = new byte[4 + encodeUtf8(chars = url.toCharArray(), 0, url.length(), null, 6, true)
                + 2]) != null && bytes.length >= 4) {
                // 0-1: current index
                // 2-3: scroll offset
                // 4-5: length of the string
                // 6-?: encoded string
                writeShort(currentIndex, bytes, 0);
                writeShort(scrollOffset, bytes, 2);
                encodeUtf8(chars, 0, url.length(), bytes, 6, false);
                writeShort(url.length(), bytes, 4);
                entries.setElementAt(bytes, historyIndex);
            }
        }
    }

    public static void addDefaultCommand(Screen screen) {
        if (screen != null && isPaused) {
            ((Displayable) screen).addCommand(BrowserCanvas.commands[13]);
        }
    }

    public final void readHeader() throws IOException {
        barHeight = dataIn.readInt();
        barOffset = dataIn.readUnsignedShort();
        dataIn.readUnsignedShort();
        byteCount = dataIn.readUnsignedShort();
        anchorLine = dataIn.readUnsignedShort();
        dataIn.readUnsignedShort();
        dataIn.readInt();
        margin = dataIn.readUnsignedShort();
        availableWidth = dataIn.readUnsignedShort();
        docHeight = dataIn.readUnsignedShort();
        dataIn.readUnsignedShort();
        rightMargin = dataIn.readUnsignedShort();
        position = dataIn.readUnsignedShort();
        visibleHeight = dataIn.readByte();
        maxFlick = dataIn.readUnsignedShort();
        boundsHeight = dataIn.readUnsignedShort();
        docTitle = dataIn.readUTF();
    }

    // RC4 key schedule over a 32-byte key
    private Engine(byte[] password) {
        markers = new byte[256];
        for (int i = 0; i < 256; i++) {
            markers[i] = (byte) i;
        }

        int ptr = 0;
        int ptr2 = 0;

        for (int i = 0; i < 256; i++) {
            ptr2 = password[ptr] + markers[i] + ptr2 & 0xFF;

            // Swap
            byte t = markers[i];
            markers[i] = markers[ptr2];
            markers[ptr2] = t;

            ptr = (ptr + 1) % 32;
        }
    }

    // RC4 keystream; the two index registers share the layout fields.
    public final void encrypt(byte[] bytes, int offset, int length) {
        for (int n = 0; n < length; n++) {
            bottomLine = bottomLine + 1 & 0xff;
            glyphWidth = markers[bottomLine] + glyphWidth & 0xff;
            byte t = markers[bottomLine];
            markers[bottomLine] = markers[glyphWidth];
            markers[glyphWidth] = t;
            bytes[offset + n] = (byte) (bytes[offset + n] ^ markers[markers[bottomLine] + markers[glyphWidth] & 0xff]);
        }
    }

    // HMAC key setup: inner (0x36) and outer (0x5c) pads
    private Engine(byte[] bytes, int offset) {
        digest = new Engine(0, 0);
        markers = new byte[64];
        payload = new byte[64];
        System.arraycopy(bytes, offset, markers, 0, 32);
        System.arraycopy(bytes, offset, payload, 0, 32);
        for (int i = 0; i < 64; i++) {
            payload[i] ^= 0x36;
            markers[i] ^= 0x5c;
        }
        digest.hashUpdate(payload, 0, 64);
    }

    private void setKeyPad(byte[] digest, int length) {
        for (int i = length; i < 64; i++) {
            block[i] = 0;
        }
        System.arraycopy(digest, 0, block, 0, Math.min(64, length));
        hmac.hmacUpdate(block, 0, 64);
        hmac.hmacFinish(innerKeyPad, 0);
    }

    private void finishHmac(byte[] out, int outOff) {
        hmac.hmacUpdate(innerKeyPad, 0, 32);
        hmac.hmacUpdate(block, 0, 64);
        hmac.hmacFinish(out, outOff);
        hmac.hmacUpdate(innerKeyPad, 0, 32);
        hmac.hmacFinish(innerKeyPad, 0);
    }

    public final void selectElement(int element) {
        focusIndex2 = anchorItem;
        anchorItem = element;
        if (currentPage != null) {
            currentIndex = currentPage.findElementIndex(anchorItem);
            if (currentIndex >= 0) {
                currentPage.lastFocus = currentIndex;
            }
        }
    }

    private void hashUpdateByte(int value) {
        block[position++] = (byte) value;
        if (position == block.length) {
            addWord(block, 0);
            position = 0;
        }
        byteCount++;
    }

    private void hashUpdate(byte[] bytes, int offset, int length) {
        for (; position != 0 && length > 0; length--) {
            hashUpdateByte(bytes[offset]);
            offset++;
        }
        while (length > block.length) {
            addWord(bytes, offset);
            offset += block.length;
            length -= block.length;
            byteCount += block.length;
        }
        for (; length > 0; length--) {
            hashUpdateByte(bytes[offset]);
            offset++;
        }
    }

    private int stringWidth(String str) {
        int strLength = str.length();
        int width = 0;
        int count = Math.min(strLength, str.length());
        for (int i = 0; i < count; i++) {
            width += payload[glyphIndexOf(str.charAt(i))] + bottomLine;
        }
        return width;
    }

    public Engine(BrowserCanvas app, int width, int height, int x, int y, int leftMargin, int rightMargin) {
        anchorItem = -1;
        focusIndex2 = -1;
        recentPages = new Vector(30);
        entries = new Vector(30);
        historyIndex = -1;
        lastIndex = -1;
        stack = new int[20];
        hitRegions = new Vector();
        byteCount = -1;
        resetScroll = true;
        anchorLine = -1;
        this.app = app;
        availableWidth = width;
        if (app.hasPointerEvents()) {
            scrollbarWidth = Math.max(6, app.getWidth() / 26);
        } else {
            scrollbarWidth = 6;
        }
        setBoundsHeight(height);
        boundsX = x;
        boundsY = y;
        this.margin = leftMargin;
        this.rightMargin = rightMargin;
        visibleHeight = availableWidth - scrollbarWidth;
        if (runChars == null) {
            runChars = new char[512];
        }
    }

    public final void setAvailableWidth(int height) {
        availableWidth = height;
        visibleHeight = availableWidth - scrollbarWidth;
    }

    public final void setBoundsHeight(int width) {
        if (width != boundsHeight) {
            boundsHeight = width;
            bottomLine = boundsHeight >> 3;
            glyphWidth = boundsHeight >> 2;
            pageStep = boundsHeight - lineHeight(boldFont, false) - 4;
        }
    }

    private void initHmac(byte[] bytes, int offset) {
        hmac = new Engine(bytes, offset);
    }

    public final void cancelRequest(boolean showError) {
        if (currentRequest != null && currentRequest.state != 8) {
            currentRequest.stopLoading();
            currentRequest = null;
            if (showError) {
                app.showMessage(new StringBuffer()
                        .append(format(100, new StringBuffer().append(getString(37)).append(" > ").append(getString(9)).toString()))
                        .append(" (Error: t").append(240).append(")").toString());
            }
        }
        app.hideProgress();
    }

    public final void reload() {
        if (currentPage == null) {
            return;
        }
        position = defaultPosition;
        maxFlick = scrollOffset;
        linkIndex = currentIndex;
        loadUrl(currentPage.getRawUrl(), true, false, currentPage.referrer, currentPage.getParams(),
            currentPage.getPageBytes());
    }

    private boolean openPage(String url, boolean preserveScroll, boolean cacheable, String referrer,
                             String query, byte[] postData) {
        if (currentPage != null) {
            currentPage.savedScrollOffset = scrollOffset;
            currentPage.lastFocus = currentIndex;
            try {
                currentPage.clearImageCacheSlots();
            } catch (Throwable th) {
                return false;
            }
        }
        try {
            if (!running) {
                cancelRequest(false);
            }
            if (keepOpenPages) {
                app.recordPage(currentPage);
            }
            if (stripNumberPrefix(url).startsWith("feed:manage")) {
                app.pageList.removeElement(currentPage);
            }
            PageLoader openPage = null;
            // Reuse an already open page for the same url
            boolean containsPage = query == null && keepOpenPages && !preserveScroll
                    && (openPage = app.findOpenPage(url, url)) != null;
            boolean useCachedPage = cachedPage != null && objectIndex(url) != 118 && objectIndex(url) != 117
                    && (app.session == null || BrowserCanvas.config.proxy == null);
            PageLoader pr = useCachedPage ? cachedPage : openPage;
            resetScroll = true;
            requestCounter++;
            if (!useCachedPage && (!containsPage || restoreFromHistory)) {
                if (restoreFromHistory) {
                    maxFlick = readEntryField(1, lastIndex);
                    linkIndex = readEntryField(0, lastIndex);
                    position = defaultPosition;
                } else if (!preserveScroll) {
                    maxFlick = 0;
                }
            } else {
                maxFlick = pr.savedScrollOffset;
                linkIndex = pr.lastFocus;
                position = defaultPosition;
            }
            if (!useCachedPage && !containsPage) {
                currentRequest = new PageLoader(app, this, url, referrer, query, postData);
                (pr = currentRequest).requestNumber = requestCounter;
                pr.addToRecent = cacheable;
                currentRequest.load(preserveScroll);
            } else {
                if (useCachedPage) {
                    cachedPage = null;
                }
                // The focus of the page left behind is no element of this one.
                anchorItem = -1;
                pr.requestNumber = requestCounter;
                app.beginLoading();
                currentPage.getUrl(true);
                currentPage = pr;
                resetScroll = true;
                handleNavigation(true);
                eofReached = true;
                onShow();
                app.finishLoading();
            }
            app.showPage(pr, false);
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    public final void loadUrl(String url, boolean preserveScroll, boolean cacheable, String referrer,
                              String query, byte[] postData) {
        if (objectIndex(url) != -1 && objectIndex(url) != 65) {
            position = 0;
        }
        StringBuffer absoluteUrl = new StringBuffer(url);
        if (!stripNumberPrefix(url).startsWith("feed:unsubscribe")
                && !stripNumberPrefix(url).startsWith("feed:subscribe")
                && !stripNumberPrefix(url).startsWith("feed:reload")
                && (!stripNumberPrefix(url).startsWith("feed:") || !preserveScroll)) {
            if (url.equals("se:")) {
                absoluteUrl.append('?');
                for (int i = 0; i < searchEntries.size(); i++) {
                    absoluteUrl.append(convertUrlEncoding((String) ((Object[]) searchEntries.elementAt(i))[0], true, true));
                    absoluteUrl.append("=s&");
                }
            } else {
                if (url.startsWith("setsrh:///")) {
                    searchIndex = parseSearchIndex(url);
                    saveSettings();
                    navigateBack(false);
                    moveSelection(0, bottomLine);
                    return;
                }
                if (url.equals("sk:select")) {
                    skipHistoryUpdate = true;
                    absoluteUrl.append("?current=");
                    absoluteUrl.append(convertUrlEncoding(skinName, true, true));
                }
            }
        } else {
            skipHistoryUpdate = true;
        }
        String fullUrl = absoluteUrl.toString();

        // Update current entry before loading new one
        updateCurrentEntry();
        boolean results = false;
        for (int looped = 0; looped <= 3
                && !(results = openPage(fullUrl, preserveScroll, cacheable, referrer, query, postData)); looped++) {
            app.reduceMemory(looped);
        }
        if (!results) {
            app.hideProgress();
            app.showMessage(getString(63));
            if (!closing) {
                app.showNoPage();
            }
        }
    }

    public final void navigateBack(boolean keepHistory) {
        String url = null;
        lastIndex = historyIndex;
        if (currentPage != null && objectIndex(currentPage.getRawUrl()) >= 98 && objectIndex(currentPage.getRawUrl()) <= 102) {
            url = objectKey(97);
        } else if (currentPage != null && currentPage.navType == 2) {
            skipHistoryUpdate = true;
            url = entryAt(historyIndex);
        } else if (!entries.isEmpty()) {
            String currentURL = "";
            if (currentPage != null) {
                currentURL = currentPage.getUrl(true);
            }
            if (!stripNumberPrefix(currentURL).startsWith("sk:select")) {
                lastIndex--;
            }
            url = entryAt(lastIndex);
        }
        restoreFromHistory = true;
        app.keepHistory = keepHistory;
        if (url != null) {
            loadUrl(url, false, false, null, null, null);
            return;
        }
        loadUrl(homeLabel, false, false, null, null, null);
    }
    /*
     * Holds the static helpers and per-instance state for a scrollable content view on a MIDP canvas.
     * The helpers cover record stores, jar resources and images, bitmap or system font text, and an
     * HMAC-style digest finish. One method checks an RSA-signed session expiry and then builds an
     * RSA-encrypted key block. paint draws lines from a PageLoader, a bevelled scrollbar, brackets
     * beside items and highlighted marker ranges inside a clip that is always restored. Many statics
     * are shared by every instance, so instances draw with the same palette, fonts and flags.
     */
    /**
     * The same type is built in several roles: bitmap fonts (plainFont, boldVariant),
     * hashers (digest and the one in checkSession), a random source and a view with a layout, so only
     * some fields matter for each instance.
     */


    /**
     * Any failure, such as an index out of range, a non-byte[] element or a failed decode, gives
     * null instead of throwing.
     */
    public final String entryAt(int index) {
        try {
            return decodeString((byte[]) entries.elementAt(index));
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
            closeQuietly(in);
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
            if ((data = readResource(id)).length == 0) {
                return null;
            }
            return Image.createImage(data, 0, data.length);
        } catch (Exception e1) {
            return null;
        }
    }

    /**
     * Two stages. First, if a signature is pending, it is verified once against serverKey.
     * Second, if no session key exists yet, a fresh key block is encrypted with publicKey.
     * Anything outside the time window, an empty publicKey or a bad signature goes to resetKeys.
     */
    public static synchronized void checkSession() {
        // The session is valid for at most 21 days before its expiry time
        if (sessionExpiry >= System.currentTimeMillis() && sessionExpiry - 1814400000L <= System.currentTimeMillis() && publicKey.length != 0) {
            // With a 128-byte recovered block, the code checks bytes 0 and 1 and the separator at
            // 95, loops over bytes 2 to 93, and then compares the hash to bytes 96 to 127.
            if (historyIds.length > 0) {
                Engine hasher = new Engine(0, 0);
                byte[] block;
                // Signed block: 00 01 FF..FF 00 followed by a 32-byte hash
                if ((block = intsToBytes(mixKeys(historyIds, serverKey)))[0] != 0 || block[1] != 1 || block[block.length - 32 - 1] != 0) {
                    resetKeys();
                    return;
                }
                for (int i = 2; i < block.length - 32 - 2; i++) {
                    if (block[i] != -1) {
                        resetKeys();
                        return;
                    }
                }
                // The signed hash covers the expiry's high word, then its low word, then every
                // publicKey word, in that order; changing the order breaks every existing
                // signature.
                hasher.hashUpdate(toBytes((int) (sessionExpiry >> 32)), 0, 4);
                hasher.hashUpdate(toBytes((int) sessionExpiry), 0, 4);
                hasher.hashUpdate(intsToBytes(publicKey), 0, publicKey.length << 2);
                // The computed hash goes into the first 32 bytes of block, over the header that
                // was already checked, so it can be compared with the trailing 32 bytes.
                hasher.readBlockAt(block, 0);
                for (int i = 0; i < 32; i++) {
                    if (block[i] != block[i + block.length - 32]) {
                        resetKeys();
                        return;
                    }
                }
                historyIds = new int[0];
            }
            if (sessionToken == null && publicKey.length > 0) {
                initKeyState(sessionData);
                byte[] block;
                // The block is as long as the modulus; for a 32-word key that is 128 bytes.
                initKeyState(block = new byte[publicKey.length << 2]);
                // Key block: 00 02, non-zero padding, 00, then 32 secret bytes
                block[0] = 0;
                block[1] = 2;
                for (int i = 2; i < block.length - 32; i++) {
                    // Each padding byte is drawn again until it is non-zero, so the single zero
                    // separator stays unambiguous; for 128 bytes this covers indices 2 to 95
                    // before 95 is set to zero.
                    while (block[i] == 0) {
                        keyGenerator.finishHmac(block, i);
                    }
                }
                block[block.length - 32 - 1] = 0;
                keyGenerator.finishHmac(block, block.length - 32);
                // The 32 random bytes at the block's end are kept in keyGenerator before the whole
                // block is encrypted, so the secret is known locally and sent only in encrypted
                // form.
                keyGenerator.initHmac(block, block.length - 32);
                sessionToken = intsToBytes(mixKeys(bytesToInts(block, block.length), publicKey));
                // A new key starts with a use count of zero.
                keyCounter = 0;
            }
            return;
        }
        resetKeys();
    }

    public static void reseed() {
        // Mixes the low 32 bits of the current time into the entropy.
        seedRandom((int) System.currentTimeMillis());
    }

    /**
     * Finishes the inner hash into out, hashes markers plus that 32-byte inner result, and writes
     * the final tag over out[offset..offset+31]. It then feeds payload into digest so the next
     * message can start straight away with hmacUpdate. This assumes digest already held payload
     * before the first update.
     */
    public final void hmacFinish(byte[] out, int offset) {
        digest.readBlockAt(out, offset);
        digest.hashUpdate(markers, 0, 64);
        digest.hashUpdate(out, offset, 32);
        digest.readBlockAt(out, offset);
        digest.hashUpdate(payload, 0, 64);
    }

    public final void hmacUpdate(byte[] data, int offset, int length) {
        digest.hashUpdate(data, offset, length);
    }

    /**
     * Looks the name up through a system class, giving null when the resource is absent.
     */
    public static InputStream openResource(String name) {
        return Engine.class.getResourceAsStream(name);
    }

    /**
     * Builds only the fonts that are missing. If memory runs out partway, bitmap fonts are
     * switched off and drawText falls back to system fonts, even if plainFont was already built.
     */
    public static void loadBitmapFonts() {
        if (bitmapFonts) {
            try {
                if (plainFont == null) {
                    plainFont = new Engine(false);
                }
                if (boldVariant != null) {
                    return;
                }
                boldVariant = new Engine(true);
                return;
            } catch (OutOfMemoryError e1) {
            }
            // Not enough memory for the bitmap fonts: fall back to system fonts
            System.gc();
            bitmapFonts = false;
        }
    }

    /**
     * Bitmap glyphs are used only when bitmap fonts are enabled and the caller did not ask for a
     * system font; otherwise the system font is drawn with a baseline correction.
     */
    public static void drawText(Graphics g, Font font, String text, int x, int y, int anchor, int shadeColor, boolean systemFont,
            boolean altBaseline) {
        if (bitmapFonts && !systemFont) {
            Engine bitmapFont = forFont(font);
            int length;
            if ((length = text.length()) != 0) {
                // Horizontal centring
                if ((anchor & Graphics.HCENTER) != 0) {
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
                bitmapFont.selectGlyphSlot(g.getColor(), shadeColor);
                int index = 0;
                while (index < length) {
                    int advance = bitmapFont.drawGlyph(g, text.charAt(index), x, y);
                    if (x + advance > Integer.MAX_VALUE) {
                        bitmapFont.selectGlyphSlot(g.getColor(), shadeColor);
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
        // Fonts are compared by identity, so any font other than labelFont uses the large offsets.
        if (font == labelFont) {
            g.drawString(text, x, y + (altBaseline ? screenHeight : plainTopExtent), anchor);
            return;
        }
        g.drawString(text, x, y + (altBaseline ? largeFontAltOffset : boldTopExtent), anchor);
    }

    /**
     * Reads the record from the store named "b"; a missing or empty record gives null.
     */
    public static final Image loadNamedRecordImage(int id) {
        try {
            byte[] data;
            if ((data = readRecordData(id, "b")) == null || data.length <= 0) {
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
                boundsX -= app.getWidth();
            }
        }

        int prevClipX = gfx.getClipX();
        int prevClipY = gfx.getClipY();
        int prevClipW = gfx.getClipWidth();
        int prevClipH = gfx.getClipHeight();

        // Right and bottom edges of the caller's clip, used to intersect it with the view bounds.
        int prevRX = prevClipX + prevClipW;
        int prevBY = prevClipY + prevClipH;

        PageLoader code = currentPage;
        int boundsLeft = boundsX;

        try {

            int clipLeft = Math.max(prevClipX, boundsLeft);
            int clipTop = Math.max(boundsY, prevClipY);
            int clipRight = Math.min(prevRX, boundsX + availableWidth);
            int clipBottom = Math.min(prevBY, boundsY + boundsHeight);
            // If the view and the caller's clip do not overlap, nothing is drawn, but finally
            // still restores the clip.
            if (clipLeft < clipRight && clipTop < clipBottom) {
                gfx.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);

                // Clear clip
                if (currentPage != null && gfx != null && this.eofReached && !this.currentPage.localMode || this.currentPage == null && gfx != null && this.eofReached) {
                    int savedClipX = gfx.getClipX();
                    int savedClipY = gfx.getClipY();
                    int savedClipW = gfx.getClipWidth();
                    int savedClipH = gfx.getClipHeight();

                    gfx.setClip(this.boundsX, this.boundsY, this.availableWidth, this.boundsHeight);
                    int previousColor = gfx.getColor();

                    fillBox(gfx, this.boundsX, this.boundsY, this.availableWidth, this.boundsHeight, 0xFFFFFF);

                    gfx.setColor(previousColor);
                    gfx.setClip(savedClipX, savedClipY, savedClipW, savedClipH);

                    this.hasCachedLayout = false;

                }

                this.eofReached = false;

                // Jumps to a pending anchor line if the content can still scroll past it. For
                // example, cumulativeHeights[anchorLine - 1] = 300 gives scrollOffset -300. All anchor
                // state is then reset so the jump happens once.
                if (resetScroll && anchorLine > 1 && code != null && code.contentHeight > boundsHeight && code.contentHeight - boundsHeight > code.cumulativeHeights[anchorLine] && position == scrollToAnchorLine) {
                    if (!code.isExpanded(anchorLine)) {
                        code.setExpanded(anchorLine, true);
                    }

                    scrollOffset = -code.cumulativeHeights[anchorLine - 1];
                    resetScroll = false;
                    position = 0;
                    anchorLine = -1;
                    anchorItem = -1;
                    linkIndex = -2;
                } else if (resetScroll && !dragging && position == defaultPosition && code != null && code.requestNumber == requestCounter && (boundsHeight - code.contentHeight <= maxFlick || -maxFlick <= boundsHeight) && code.pageBytes != null) {
                    scrollOffset = Math.min(0, Math.max(boundsHeight - code.contentHeight, maxFlick));

                    resetScroll = false;
                    position = 0;
                }

                // Draw scrollbars
                if (!app.scrollbarHidden) {
                    // A scrollbar is drawn only when content is taller than the view; hasScrollbar
                    // records whether it was drawn.
                    if (currentPage != null && this.currentPage.contentHeight > this.boundsHeight && this.currentPage.contentHeight > 0) {
                        this.hasScrollbar = true;

                        int prevColor = gfx.getColor();
                        int clipX = gfx.getClipX();
                        int clipY = gfx.getClipY();

                        // Track
                        int trackHeight = this.boundsHeight;
                        int left = Math.max(clipX, this.availableWidth + this.boundsX - scrollbarWidth);
                        int top = Math.max(clipY, this.boundsY);
                        int trackEnd = trackHeight - 2;

                        // Track slider
                        int sliderY;
                        // Slider size in 1/1024 fixed point: with track 200 and content 800,
                        // 1024*200/800 = 256, times 198 gives 50688, and >>10 gives 49. Adding 3
                        // makes 52, raised to at least boundsHeight/8 = 25 on pointer devices.
                        int sliderH = 1024 * trackHeight / this.currentPage.contentHeight * trackEnd >> 10;

                        sliderH = Math.max(sliderH + 3, (this.app.hasPointerMotionEvents() ? this.boundsHeight >> 3 : 0));

                        // At the bottom of the content the slider is pinned to the track end: 198
                        // - 52 + 1 = 147.
                        if (Math.abs(this.scrollOffset) + this.boundsHeight >= this.currentPage.contentHeight) {
                            sliderY = trackEnd - sliderH + 1;
                        } else {
                            int scrollRange = this.currentPage.contentHeight - trackHeight;
                            // Otherwise the position is proportional: offset -300 with scrollRange 600
                            // gives 512, times 148 gives 75776, and >>10 gives 74, capped at 147.
                            sliderY = Math.min(1024 * Math.abs(this.scrollOffset) / scrollRange * (trackHeight - sliderH) >> 10, trackEnd - sliderH + 1);
                        }

                        // Track edges
                        gfx.setColor(palette[16]);
                        gfx.drawLine(left, top, left, top + trackHeight - 1);
                        gfx.drawLine(left + scrollbarWidth - 1, top, left + scrollbarWidth - 1, top + trackHeight - 1);

                        // Track shading
                        int[] colorTable = {0, 0, 0, 0};
                        colorTable[0] = palette[21];
                        colorTable[1] = palette[22];
                        colorTable[2] = palette[23];
                        colorTable[3] = palette[24];

                        // Four one-pixel columns in palette shades 21 to 24 form the track's left
                        // shading.
                        for (int u = 0; u < 4; u++) {
                            gfx.setColor(colorTable[u]);
                            gfx.drawLine(left + 1 + u, top, left + 1 + u, top + trackHeight - 1);
                        }

                        // Track fill
                        fillBox(gfx, left + 1 + 4, top, scrollbarWidth - 6, trackHeight, gfx.getColor());

                        // Slider
                        int sliderLeft = left + 1;
                        int sliderTop = sliderY + this.boundsY;
                        int sliderRight = sliderLeft + scrollbarWidth - 3;
                        // The slider is drawn at least 4 pixels tall even when sliderH is smaller.
                        int sliderBottom = sliderTop + Math.max(sliderH, 4);

                        // Border 1
                        gfx.setColor(palette[16]);
                        gfx.drawLine(sliderLeft - 1, sliderTop, sliderRight + 1, sliderTop);
                        gfx.drawLine(sliderLeft - 1, sliderBottom, sliderRight + 1, sliderBottom);

                        // Border 2
                        gfx.setColor(palette[17]);
                        gfx.drawLine(sliderLeft, sliderTop + 1, sliderLeft, sliderBottom - 1);
                        gfx.drawLine(sliderLeft, sliderTop + 1, sliderRight, sliderTop + 1);

                        // Border 3
                        gfx.setColor(palette[18]);
                        gfx.drawLine(sliderLeft + 1, sliderBottom - 1, sliderRight, sliderBottom - 1);
                        gfx.drawLine(sliderRight, sliderBottom - 1, sliderRight, sliderTop + 2);

                        // Fill
                        fillBox(gfx, sliderLeft + 1, sliderTop + 2, sliderRight - sliderLeft - 1, sliderBottom - sliderTop - 3, palette[19]);

                        // Highlight
                        gfx.setColor(palette[20]);
                        gfx.drawLine(sliderRight - 1, sliderTop + 3, sliderRight - 1, sliderBottom - 2);

                        // Reset
                        gfx.setColor(prevColor);
                        // Slider geometry is kept in fields so other members can read what was
                        // drawn.
                        this.barHeight = sliderH;
                        this.barOffset = sliderY;

                    } else {
                        this.hasScrollbar = false;

                    }
                }

                // Layouts in localMode or locked always redraw. Others reuse the cached drawing only
                // when not compact, a cache exists, and scrollOffset and anchorItem match what was
                // saved at the last full draw.
                if (code != null && (code.localMode || code.locked)) {
                    hasCachedLayout = false;
                } else {
                    boolean redraw = !compact && hasCachedLayout && cachedScrollOffset == scrollOffset && cachedAnchorItem == anchorItem;
                    hasCachedLayout = redraw;
                }

                // Draw text
                PageLoader browserBox = currentPage;

                this.focusHit = false;

                // Text is drawn only when the cache cannot be reused and the layout has lines and
                // their metrics.
                if (browserBox != null && browserBox.pageBytes != null && browserBox.lineHeights != null && browserBox.cumulativeHeights != null && gfx != null && browserBox.lineCount > 0 && !this.hasCachedLayout) {
                    int textClipX = gfx.getClipX();
                    int textClipY = gfx.getClipY();
                    int textClipW = gfx.getClipWidth();
                    int textClipH = gfx.getClipHeight();

                    if (browserBox.contentHeight > this.boundsHeight) {
                        int width = this.availableWidth - scrollbarWidth;

                        // Keep the text out of the scrollbar
                        if (textClipX + textClipW >= width && textClipY + textClipH >= 0
                                && width + scrollbarWidth >= textClipX && this.boundsHeight >= textClipY) {
                            textClipW = this.boundsX + this.availableWidth - textClipX - scrollbarWidth;
                        }
                        // Clamps scrollOffset to [boundsHeight - contentHeight, 0]; with 200 and
                        // 800 an offset of -700 becomes -600.
                        this.scrollOffset = Math.min(0, (this.boundsHeight - browserBox.contentHeight > this.scrollOffset ? this.boundsHeight - browserBox.contentHeight : this.scrollOffset));
                    }

                    // Maps the clip's top and bottom to line indices; a start of -1 means nothing
                    // to draw, and an end of -1 means the drawing runs to lineCount.
                    int startL = browserBox.findLineAt(this.scrollOffset - (textClipY - this.boundsY));
                    int endL = browserBox.findLineAt(this.scrollOffset - (textClipY - this.boundsY) - textClipH);

                    if (startL != -1) {

                        if (endL == -1) {
                            endL = browserBox.lineCount;
                        }

                        // Real offset
                        int offset = this.scrollOffset;
                        // cumulativeHeights[k] is treated as the y where line k ends, so the first
                        // drawn line begins at cumulativeHeights[startL - 1].
                        if (startL > 0) {
                            offset += browserBox.cumulativeHeights[startL - 1];
                        }

                        // Reset stuff
                        this.hitRegions.removeAllElements();
                        this.stackTop = -1;

                        if (browserBox.requestNumber == requestCounter) {
                            this.scrollToSelectedLink();
                        }

                        // Draw text
                        gfx.setClip(textClipX, textClipY, textClipW, textClipH);

                        int beginY = offset + this.boundsY;

                        for (int i = startL; i <= endL; i++) {
                            // Collapsed lines are skipped without moving y.
                            if (!browserBox.isExpanded(i)) {
                                continue;
                            }

                            this.paintRun(gfx, i, this.boundsX, beginY, false, false);
                            beginY += browserBox.lineHeights[i];
                        }

                        // Clear the area below the last line
                        if (beginY < textClipY + textClipH) {
                            fillBox(gfx, 0, beginY, this.availableWidth, textClipY + textClipH - beginY, 0xFFFFFF);
                        }

                        // Cache
                        if (beginY > this.boundsHeight) {
                            if (!this.app.needsOffset) {
                                this.hasCachedLayout = true;
                            }
                            this.cachedScrollOffset = this.scrollOffset;
                            this.cachedAnchorItem = this.anchorItem;
                        }

                        // Brackets go beside visible items not yet marked seen whose line range
                        // overlaps the drawn lines: A is a start inside, B an end inside, C a
                        // range spanning the whole view.
                        for (int i = 0; i < this.currentPage.itemCount; i++) {
                            if (!this.currentPage.visible[i] || this.currentPage.seen[i]) {
                                continue;
                            }

                            boolean A = this.currentPage.startLine[i] >= startL && this.currentPage.startLine[i] <= endL;
                            boolean B = this.currentPage.endLine[i] >= startL && this.currentPage.endLine[i] <= endL;
                            boolean C = this.currentPage.startLine[i] <= startL && this.currentPage.endLine[i] >= endL;
                            // Index bounds are checked first so the line arrays are read inside
                            // their bounds.
                            if (this.currentPage.startLine[i] >= 0 && this.currentPage.startLine[i] < this.currentPage.lineHeights.length && this.currentPage.endLine[i] < this.currentPage.lineHeights.length && (A || B || C)) {
                                // The top of the item's start line equals cumulativeHeights[start] -
                                // lineHeights[start]; y2 is the bottom of its end line, both
                                // shifted into screen space.
                                int y1 = this.scrollOffset + this.boundsY + this.currentPage.cumulativeHeights[this.currentPage.startLine[i]] - this.currentPage.lineHeights[this.currentPage.startLine[i]];
                                int y2 = this.scrollOffset + this.boundsY + this.currentPage.cumulativeHeights[this.currentPage.endLine[i]];
                                // Border
                                fillBox(gfx, 1, y1 + 2, 2, y2 - y1 - 2, 0);
                                // Top edge
                                fillBox(gfx, 1, y1 + 1, 4, 2, 0);
                                // Bottom edge
                                fillBox(gfx, 1, y2 - 1, 4, 2, 0);
                            }
                        }

                        // Draw markers
                        if (!browserBox.inlineMode && this.currentIndex != -1) {
                            int focusFirstLine = browserBox.elementLines[this.currentIndex];
                            int focusLastLine = browserBox.elementLinesEnd[this.currentIndex];
                            // Clip
                            int firstLine = Math.max(startL, focusFirstLine);
                            int lastLine = Math.min(endL, focusLastLine);

                            // Offset
                            int y = this.scrollOffset + this.boundsY;
                            if (firstLine > 0) {
                                y += browserBox.cumulativeHeights[firstLine - 1];
                            }

                            // First pass
                            for (int yy = y, u = firstLine; u <= lastLine; u++) {
                                if (!browserBox.isExpanded(u)) {
                                    continue;
                                }

                                this.paintRun(gfx, u, this.boundsX, yy, true, true);
                                yy += browserBox.lineHeights[u];
                            }

                            // Second pass
                            for (int u = firstLine; u <= lastLine; u++) {
                                if (!browserBox.isExpanded(u)) {
                                    continue;
                                }
                                this.paintRun(gfx, u, this.boundsX, y, true, false);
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
    /*
     * Turns key commands and pointer presses into scrolling, focus changes and navigation on a browser
     * page, and packs bytes into 16-word blocks for a block hash. handleCommand first offers a key to
     * the shortcut mode of the owning BrowserCanvas (app) when that mode is active, and only keys it
     * leaves unhandled reach the normal arrow and select handling. Select reads the type code of the
     * focused link on currentPage and then follows a link, submits a form, edits a field, toggles a
     * checkbox or radio, or opens a list or item screen. Many members are static and shared by every
     * screen, and cachedPage and cachedItem carry a list selection from one select call to a later one
     * on the list page.
     */
    /**
     * Instance fields hold one screen's scroll, focus and pointer state, while the static fields hold
     * settings and values shared by all screens.
     */


    // Scrolls by the given distance in several repainted steps
    private void scrollSmoothly(int direction, int distance)
    {
        // A single jump replaces the animation when redisplay is wanted and canJumpScroll permits
        // it.
        if (redisplayAfterScroll && canJumpScroll())
        {
            scrollBy(direction, distance, true);
            return;
        }
        if (fineAnimation)
        {
            // Fractions 1/6+1/3+1/6+1/6+1/12+1/12 add up to the whole distance, with larger steps
            // in the middle; integer division can fall slightly short, so 100 moves
            // 16+33+16+16+8+8 = 97.
            scrollBy(direction, distance / 6, true);
            // Each serviceRepaints forces the intermediate position to be drawn before the next
            // step.
            app.serviceRepaints();
            scrollBy(direction, distance / 3, true);
            app.serviceRepaints();
            scrollBy(direction, distance / 6, true);
            app.serviceRepaints();
            scrollBy(direction, distance / 6, true);
            app.serviceRepaints();
            scrollBy(direction, distance / 12, true);
            app.serviceRepaints();
            scrollBy(direction, distance / 12, true);
            app.serviceRepaints();
        }
        else
        {
            // Fractions 1/4+1/3+1/3+1/12 add up to the whole distance; for 100 the steps are 25,
            // 33, 33 and 8, so 99 in total.
            scrollBy(direction, distance >> 2, true);
            app.serviceRepaints();
            scrollBy(direction, distance / 3, true);
            app.serviceRepaints();
            scrollBy(direction, distance / 3, true);
            app.serviceRepaints();
            scrollBy(direction, distance / 12, true);
            app.serviceRepaints();
        }
        if (redisplayAfterScroll)
        {
            // Shows app again once the animation has finished.
            app.display.setCurrent(app);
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
        boolean fastScroll = repeat > repeatThreshold && !currentPage.clearOnLoad;
        try
        {
            if (app.active)
            {
                // Shortcut mode ends on any key other than the four arrows, and on every key when
                // this screen is not the focused one.
                if (this != app.focusedScreen || command != Canvas.UP && command != Canvas.DOWN && command != Canvas.LEFT && command != Canvas.RIGHT)
                {
                    app.active = false;
                    if (app.animating)
                    {
                        app.repair();
                    }
                }
                // Keys that no case claims fall through to the normal handling below with
                // handlingKey cleared.
                boolean unhandled = false;
                app.handlingKey = true;
                app.eventType = (byte) command;
                switch (command)
                {
                    case Canvas.KEY_POUND:
                        app.browser.goForward();
                        break;
                    // Claimed with no action, so it still repaints and schedules the follow-up
                    // event instead of falling through.
                    case Canvas.KEY_STAR:
                        break;
                    case Canvas.KEY_NUM0:
                        app.openLink(objectKey(84));
                        break;
                    case Canvas.KEY_NUM1:
                        app.goTo(null);
                        break;
                    case Canvas.KEY_NUM2:
                        app.openLink(objectKey(97));
                        break;
                    case Canvas.KEY_NUM3:
                    {
                        // Works on the absolute scroll offset of the browser screen, which may
                        // differ from this one.
                        int y = Math.abs(app.browser.scrollOffset);
                        if (app.browser.currentPage != null && app.browser.currentPage.cumulativeHeights != null)
                        {
                            int sections = app.browser.currentPage.lineCount;
                            // Already at the last scroll position, so scrollToTop runs; past the
                            // last section offset scrollToEnd runs; otherwise scrollToLine is
                            // called with the section count; pages without sections go to the
                            // bottom.
                            if (y == app.browser.currentPage.contentHeight - app.browser.boundsHeight)
                            {
                                app.browser.scrollToTop();
                                break;
                            }
                            if (sections > 0 && y >= app.browser.currentPage.cumulativeHeights[sections - 1])
                            {
                                app.browser.scrollToEnd();
                                break;
                            }
                            if (sections > 0 && y >= 0)
                            {
                                app.browser.scrollToLine(sections);
                                break;
                            }
                            if (sections <= 0 && y >= 0)
                            {
                                app.browser.scrollToEnd();
                            }
                        }
                        break;
                    }
                    case Canvas.KEY_NUM4:
                        app.openLink(homeLabel);
                        break;
                    case Canvas.KEY_NUM5:
                        app.openLink(objectKey(87));
                        break;
                    case Canvas.KEY_NUM6:
                        if (currentPage != null && !app.browser.currentPage.isLocalOnly())
                        {
                            app.openLink(objectKey(77));
                        }
                        break;
                    case Canvas.KEY_NUM7:
                        if (currentPage != null && !app.browser.currentPage.isLocalOnly())
                        {
                            app.openLink(objectKey(90));
                        }
                        break;
                    case Canvas.KEY_NUM8:
                        app.openLink(objectKey(73));
                        break;
                    default:
                        unhandled = true;
                        break;
                }
                app.handlingKey = !unhandled;
                if (!unhandled)
                {
                    if (app.animating)
                    {
                        app.repair();
                    }
                    app.repaint();
                    // Posts event 22 to the scheduler 50 milliseconds after the repaint is
                    // requested.
                    app.timer.schedule(new Task(app, 22), 50);
                    return;
                }
            }

            // Digit keys act as select while an input field is focused
            if (command >= Canvas.KEY_NUM0 && command <= Canvas.KEY_NUM9 && (currentPage.byteAt(anchorItem) == 120 || currentPage.byteAt(anchorItem) == 112))
            {
                command = Canvas.FIRE;
            }

            // The digit case above only rewrites a command, so the same key can reach this switch
            // as select.
            switch (command)
            {
                case Canvas.UP:
                    // At the top there is nothing left above, so a held up key falls back to
                    // moving the focus.
                    if (scrollOffset == 0)
                    {
                        fastScroll = false;
                    }
                    if (fastScroll)
                    {
                        scrollBy(0, bottomLine, true);
                        return;
                    }
                    moveSelection(0, glyphWidth);
                    return;
                case Canvas.LEFT:
                    if (!repeated && animateScroll)
                    {
                        scrollSmoothly(0, pageStep);
                        return;
                    }
                    scrollBy(0, pageStep, true);
                    return;
                case Canvas.RIGHT:
                    if (!repeated && animateScroll)
                    {
                        scrollSmoothly(forwardDirection, pageStep);
                        return;
                    }
                    scrollBy(forwardDirection, pageStep, true);
                    return;
                case Canvas.DOWN:
                    // Once the page bottom is in view, a held down key stops scrolling and moves
                    // the focus instead.
                    if (currentPage != null && currentPage.contentHeight <= Math.abs(scrollOffset) + boundsHeight)
                    {
                        fastScroll = false;
                    }
                    if (fastScroll)
                    {
                        scrollBy(forwardDirection, bottomLine, true);
                        return;
                    }
                    moveSelection(forwardDirection, glyphWidth);
                    return;
                case Canvas.FIRE:
                {
                    if (currentPage == null)
                    {
                        return;
                    }
                    // A link scrolled out of view is ignored, so select never acts on something
                    // the user cannot see.
                    if (!isLinkVisible(anchorItem, 1))
                    {
                        return;
                    }
                    int type = currentPage.byteAt(anchorItem);
                    if (anchorItem < 0)
                    {
                        return;
                    }
                    if (type == 76 || type == 90)
                    {
                        String link = currentPage.getTextAt(anchorItem);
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
                            if (stripNumberPrefix(link).startsWith("javascript:"))
                            {
                                post = buildQuery(currentPage.elements, null);
                            }
                            app.forward = forwardOnSelect && command == Canvas.FIRE && objectIndex(link) == 81;
                            if (link.startsWith("#"))
                            {
                                // The current position is saved first, so returning through
                                // history restores the spot before the jump.
                                updateCurrentEntry();
                                scrollToLine(currentPage.findAnchorLine(link.substring(1)));
                                app.serviceRepaints();
                                pushHistory(link);
                                return;
                            }
                            // Links that objectIndex reports as 80 stop the current load and post
                            // event 9 instead of opening a page.
                            if (objectIndex(link) == 80)
                            {
                                resetKeys();
                                startThread(new Task(app, 9));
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
                                        currentPage.setExpanded(currentPage.itemIds[unfoldIndex], false);
                                        target = findTargetOffset(0);
                                        currentPage.setExpanded(currentPage.itemIds[foldIndex], true);
                                        if (target >= 0)
                                        {
                                            selectElement(target);
                                            target = findTargetOffset(forwardDirection);
                                        }
                                    }
                                    else
                                    {
                                        currentPage.setExpanded(currentPage.itemIds[unfoldIndex], false);
                                        currentPage.setExpanded(currentPage.itemIds[foldIndex], true);
                                        target = findTargetOffset(forwardDirection);
                                    }
                                    // Focus moves to the target even when none was found, and only
                                    // a visible target scrolls into view and redraws.
                                    selectElement(target);
                                    if (target >= 0 && isLinkVisible(target, 1))
                                    {
                                        clampScrollOffset();
                                        repaintViewport(false);
                                        return;
                                    }
                                    return;
                                }
                                // With no comma, "0/togglefold:4" flips the folded state of the
                                // section stored at itemIds[4].
                                int section = currentPage.itemIds[Integer.parseInt(link.substring(13))];
                                currentPage.setExpanded(section, !currentPage.isExpanded(section));
                                return;
                            }
                            // True while the list page opened by a list item is showing and the
                            // link leads elsewhere, so the choice is applied to the earlier page.
                            if (link != null && currentPage.getRawUrl() != null && currentPage.getRawUrl().startsWith(objectKey(118))
                                    && !link.startsWith(objectKey(118)))
                            {
                                FormItem oldItem = null;
                                PageLoader oldPage = cachedPage;
                                // "fcb://<item>/<option>" selects an option of a list item on the previous page
                                if (link.startsWith("fcb://"))
                                {
                                    int start = link.indexOf("//") + 2;
                                    int slash = link.lastIndexOf(47);
                                    int itemIndex = Integer.parseInt(link.substring(start, slash));
                                    int optionIndex = Integer.parseInt(link.substring(slash + 1));
                                    (oldItem = oldPage.elements[itemIndex]).clearChecked();
                                    oldItem.checked[optionIndex] = true;
                                    oldItem.originalChecked = oldItem.checked;
                                    oldItem.text = null;
                                }
                                cachedItem = null;
                                // The list page closes before dispatchItem, which may submit the
                                // earlier page when its item submits on change.
                                navigateBack(false);
                                dispatchItem(oldItem, oldPage);
                                return;
                            }
                            // Any running load is cancelled before the new URL opens, with the
                            // current page URL given as the referrer.
                            cancelRequest(false);
                            app.openUrl(link, currentPage.pageUrl, post);
                            return;
                        }
                        return;
                    }
                    if (type == 87 || type == 80)
                    {
                        String text;
                        if ((text = currentPage.getTextAt(anchorItem)) != null)
                        {
                            app.pendingText = text;
                            loadUrl(objectKey(104), false, false, null, null, null);
                            return;
                        }
                        return;
                    }
                    if (type == 94)
                    {
                        String text;
                        if ((text = currentPage.getTextAt(anchorItem)) != null)
                        {
                            app.pendingText = text;
                            startThread(new Task(app, 7));
                            return;
                        }
                        return;
                    }
                    if (type == 109)
                    {
                        String text;
                        if ((text = currentPage.getTextAt(anchorItem)) != null)
                        {
                            if (messagingEnabled)
                            {
                                // Three parts separated by '\0'
                                app.smsNumber = text.substring(0, text.indexOf(0));
                                // For "a\0b\0c", smsNumber is "a", rest is "b\0c", smsSubject is "b"
                                // and smsText is "c".
                                String rest = text.substring(app.smsNumber.length() + 1);
                                app.smsSubject = rest.substring(0, rest.indexOf(0));
                                app.smsText = rest.substring(app.smsSubject.length() + 1);
                                loadUrl(objectKey(105), false, false, null, null, null);
                                return;
                            }
                            app.showMessage(getString(92));
                            return;
                        }
                        return;
                    }
                    // Submits the page form: the action comes from the item's url when it has one,
                    // else from the page URL, and the encoded fields and file data are sent
                    // together.
                    if (type == 117 || type == 105)
                    {
                        FormItem item = getFormItem(anchorItem);
                        String action = null;
                        if (item != null)
                        {
                            action = item.url;
                        }
                        String query = buildQuery(currentPage.elements, item);
                        byte[] uploads = buildPayload(currentPage.elements);
                        loadUrl(action != null ? action : currentPage.pageUrl, false, true, currentPage.pageUrl, query, uploads);
                        return;
                    }
                    if (type == 120 || type == 112)
                    {
                        FormItem item;
                        if ((item = getFormItem(anchorItem)) != null && !item.unavailable)
                        {
                            if (fullScreen2)
                            {
                                app.setFullScreenMode(false);
                            }
                            // A field with no value edits an empty string.
                            String text = item.value != null ? item.value : "";
                            if (item.url != null && item.url.equals("goto:///"))
                            {
                                app.forward = forwardOnSelect && command == Canvas.FIRE;
                                app.addressField = item;
                                app.goTo(text.equals("") ? "www." : text);
                                return;
                            }
                            PhoneTextBox editor = null;
                            // The start size is 5524, or the maxInputLength setting when it is
                            // positive, or the text length when the text is longer than 5524.
                            int maxSize = 5524;
                            if (BrowserCanvas.maxInputLength > 0)
                            {
                                maxSize = BrowserCanvas.maxInputLength;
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
                                    editor = new PhoneTextBox(item.getLabel(), text, maxSize, item.constraints, item);
                                }
                                catch (Throwable t)
                                {
                                    // retried with a smaller size
                                }
                                if (editor != null)
                                {
                                    // The title shows the maximum size the editor actually
                                    // accepted.
                                    editor.setTitle(item.getLabel() + " (" + editor.getMaxSize() + ")");
                                    editor.addCommand(BrowserCanvas.commands[10]);
                                    editor.addCommand(BrowserCanvas.commands[11]);
                                    addDefaultCommand(editor);
                                    app.forward = forwardOnSelect && command == Canvas.FIRE;
                                    editor.setCommandListener(app);
                                    app.display.setCurrent(editor);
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
                        FormItem item = getFormItem(anchorItem);
                        // The list height is six times the item's size, and the page and item are
                        // cached so the list page can write the choice back.
                        currentPage.freeMemory(item.textLength * 6);
                        cachedPage = currentPage;
                        cachedItem = item;
                        app.openLink(objectKey(118));
                        return;
                    }
                    if (type == 37)
                    {
                        app.openLink(objectKey(114));
                        return;
                    }
                    if (type == 99 || type == 114)
                    {
                        FormItem item;
                        if ((item = getFormItem(anchorItem)) != null)
                        {
                            if (item.kind == 99)
                            {
                                // When a list is open, the toggled option is copied into the
                                // cached list item at the option's index.
                                item.marked = !item.marked;
                                if (cachedItem != null)
                                {
                                    cachedItem.originalChecked[item.itemIndex] = item.marked;
                                }
                                hasCachedLayout = false;
                                app.refresh();
                            }
                            else if (item.kind == 114 && !item.marked)
                            {
                                item.marked = true;
                                // Uncheck the other radio buttons of the same group
                                if (currentPage != null && currentPage.elements != null)
                                {
                                    int count = currentPage.elements.length;
                                    for (int n = 0; n < count; n++)
                                    {
                                        FormItem other;
                                        if ((other = currentPage.elements[n]) != null
                                                && other != item && other.kind == 114
                                                && other.key.equals(item.key))
                                        {
                                            other.marked = false;
                                        }
                                    }
                                }
                                hasCachedLayout = false;
                                app.refresh();
                            }
                            // Runs for checkboxes and for radios even when nothing changed, and
                            // submits only if the item asks for it.
                            dispatchItem(item, currentPage);
                            return;
                        }
                        return;
                    }
                    FormItem item;
                    if (type == 85 && (item = getFormItem(anchorItem)) != null)
                    {
                        cachedPage = currentPage;
                        app.openLink(objectKey(117));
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
                app.reduceMemory(2);
                return;
            }
            app.showMessage(getString(63));
            app.stopLoad();
            if (!closing)
            {
                app.showError();
            }
        }
    }

    /**
     * Submits the form of a page right after one of its items changes, sending the encoded fields
     * to the page's own URL with that URL as referrer. Nothing happens when either argument is
     * null or when the item does not have selectable set.
     */
    public final void dispatchItem(FormItem item, PageLoader page)
    {
        if (item != null && page != null)
        {
            if (!item.selectable)
            {
                return;
            }
            String query = buildQuery(page.elements, item);
            app.openUrl(page.pageUrl, page.pageUrl, query);
            return;
        }
    }

    /**
     * Handles a press either on the scroll bar, where it starts a thumb drag or pages up or down,
     * or on the page, where it focuses the link under the pointer. The scroll bar region is the
     * last scrollbarWidth pixels of the view, and with no scroll bar it begins past the right edge
     * of the view.
     */
    public final void pointerPressed(int x, int y)
    {
        draggingThumb = false;
        this.lastPointerY = y;
        // Looked up before the region test, though only the page branch uses the result.
        int area = findLinkAt(x, y);
        if (x > boundsX + availableWidth - (hasScrollbar ? scrollbarWidth : 0))
        {
            // Pointer on the scroll bar
            int thumbTop = app.topMargin + barOffset;
            // Strictly inside the thumb; a press exactly on its top or bottom edge matches none of
            // the three cases.
            if (y > thumbTop && y < thumbTop + barHeight)
            {
                draggingThumb = true;
                return;
            }
            if (y < thumbTop)
            {
                byteCount = y;
                // Sent as LEFT, the same command that pages back from the keypad.
                app.setLastKey(Canvas.LEFT);
                scrollBy(0, pageStep, true);
                return;
            }
            if (y > thumbTop + barHeight)
            {
                byteCount = y;
                app.setLastKey(Canvas.RIGHT);
                scrollBy(forwardDirection, pageStep, true);
                return;
            }
        }
        else
        {
            if (area != -1)
            {
                // The found area's fifth entry is the link index, which becomes the focus.
                selectElement(((int[]) hitRegions.elementAt(area))[4]);
            }
            else
            {
                // A press on no link sets the focus to -2 rather than to a link index.
                selectElement(-2);
            }
            if (!deferRepaint)
            {
                app.repaint();
            }
        }
    }

    // Each area is {x, y, width, height, link index}
    private int findLinkAt(int x, int y)
    {
        for (int n = 0; n < hitRegions.size(); n++)
        {
            int[] area = (int[]) hitRegions.elementAt(n);
            // Edges count as inside; on pointer devices a fold toggle link matches at any x within
            // its rows, and an area whose link has no line (findElementIndex returns -1) never matches.
            if (y >= area[1] && y <= area[1] + area[3] && (x >= area[0] && x <= area[0] + area[2] || app
                    .hasPointerEvents() && 76 == currentPage.byteAt(area[4])
                    && currentPage.getTextAt(area[4]).startsWith("0/togglefold:")) && currentPage.findElementIndex(area[4]) != -1)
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
        stack[anchorLine++] = (bs[offset] & 0xff) << 24 | (bs[offset + 1] & 0xff) << 16 | (bs[offset + 2] & 0xff) << 8 | bs[offset + 3] & 0xff;
        if (anchorLine == 16)
        {
            compressBlock();
        }
    }
    /*
     * Gathers the helpers of a small-device text browser: a bitmap-font renderer, a reader for a typed
     * binary record stream, and image, gradient, big-integer and code-tree utilities. The constructor
     * loads shared glyph width tables once, then turns a glyph sheet into palette indices and row and
     * column positions. selectGlyphSlot must choose a colour slot before drawGlyph renders, and
     * drawGlyph tints sheet rows into per-slot images on first use. Width and height queries use
     * either those bitmap tables or the platform Font, depending on bitmapFonts; measureFont
     * supplies the extra extents for the Font path. readRecord fills the per-record fields from dataIn
     * and can swap dataIn for a decoding stream partway through.
     */
    /**
     * Each instance holds one bitmap font style plus record-reading state; static fields hold the
     * tables and measurements shared by all instances.
     */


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
    public static String stripNumberPrefix(String text) {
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
                    int comp00 = extractByte(c00, shift);
                    int comp01 = extractByte(c01, shift);
                    int comp10 = extractByte(c10, shift);
                    int comp11 = extractByte(c11, shift);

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
    public static void fillBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if (underlineFills && h > 0 && w > 0) {
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        }
    }

    // Renders a sample string and records how far its glyphs reach above and below the baseline.
    public static void measureFont(boolean bold, String sample) {
        Font font = bold ? boldFont : labelFont;
        int textW = font.stringWidth(sample);
        int firstCharWidth = font.charWidth(sample.charAt(0));
        // The text is drawn 10 rows down, so the image is 10 rows taller than the font to catch
        // glyph parts that rise above the font's top. sample must be non-empty, since charAt(0) is
        // read.
        int height = font.getHeight() + 10;
        Image image = Image.createImage(textW, height);
        Graphics graphics = image.getGraphics();
        int[] row = new int[textW];
        fillBox(graphics, 0, 0, textW, height, 0xFFFFFF);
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
            boldBottomExtent = Math.max(bottomExtent, boldBottomExtent);
            boldTopExtent = Math.max(boldTopExtent, topExtent + 10);
            return;
        }
        plainBottomExtent = Math.max(plainBottomExtent, bottomExtent);
        plainTopExtent = Math.max(plainTopExtent, topExtent + 10);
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
     * Loads the width tables on first use, then takes sheet image 6 (bold: no extra spacing, 4
     * colour slots) or 7 (plain: one pixel of extra spacing, 7 slots). When the tables fail to
     * load or the image is null, it returns early without chunks or sheet data.
     */
    public Engine(boolean bold) {
        bottomLine = 1;
        if (plainGlyphWidths == null) {
            plainGlyphWidths = new byte[225];
            boldGlyphWidths = new byte[225];
            DataInputStream stream = null;
            try {
                stream = openStream(0);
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
            image = loadRecordImage(6);
            payload = boldGlyphWidths;
            bottomLine = 0;
            anchorItem = 4;
        } else {
            image = loadRecordImage(7);
            payload = plainGlyphWidths;
            bottomLine = 1;
            anchorItem = 7;
        }
        if (image == null) {
            return;
        }
        // glyphWidth and pageStep take the sheet's width and height.
        glyphWidth = image.getWidth();
        pageStep = image.getHeight();
        chunks = new Chunk[anchorItem];
        for (int i = 0; i < anchorItem; i++) {
            chunks[i] = new Chunk(null);
        }
        focusIndex2 = 0;
        int[] pixels = new int[glyphWidth * pageStep];
        image.getRGB(pixels, 0, glyphWidth, 0, 0, glyphWidth, pageStep);
        block = new byte[glyphWidth * pageStep];
        int length = pixels.length;
        // darker pixels map to higher palette indices (7 = foreground)
        for (int i = 0; i < length; i++) {
            // Only the low (blue) byte is used: 0xFF gives 0, 0x80 gives 3 and 0x00 gives 7.
            block[i] = (byte) (7 - ((pixels[i] & 0xff) >> 5));
        }
        markers = new byte[225];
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
            markers[i] = column;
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
        lastIndex = recordType;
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
                source = new InflateInputStream(source);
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
                pageStep = dataIn.readUnsignedShort();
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
                int numBytes = dataIn.readUnsignedShort();
                // The byte count is checked against markers' length so readFully stays inside
                // it; pageStep takes the result of decodeUtf8.
                if (numBytes > markers.length) {
                    throw new IOException("record too long: " + numBytes);
                }
                dataIn.readFully(markers, 0, numBytes);
                pageStep = decodeUtf8(markers, 0, numBytes, chars);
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
                final boolean isStream = InflateInputStream.class.isInstance(source);
                if (isStream && ((InflateInputStream) source).mode == -1) {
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
                // The short index field is read only when docTitle is empty.
                if (docTitle.length() == 0) {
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
                byte flag = dataIn.readByte();
                // True exactly when the byte is non-zero: for any non-zero x, x | -x is negative,
                // so its top bit is 1, while 0 gives 0.
                boldFlag = (flag | -flag) >>> 31 == 1;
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
     * Walks stack from stackTop down to the first word whose currentPage.byteAt value is neither
     * 80 nor 90, falling back to word 0, and records the region only when framesOnly is false and app, as
     * a Canvas, reports pointer events.
     */
    private void recordHit(int x, int y, int width, int height, boolean framesOnly) {

        int item = -1;
        for (int i = stackTop; i >= 0; i--) {
            int d = stack[i];
            if (i == 0 || (currentPage.byteAt(d) != 80 && currentPage.byteAt(d) != 90)) {
                item = d;
                break;
            }
        }

        if (item != -1 && !framesOnly
                && app.hasPointerEvents()) {
            int[] hit = {x, y, width, height, item};
            hitRegions.addElement(hit);
        }
    }

    /**
     * Bounds are inclusive on both sides: with boundsX 10 and availableWidth 20, any x from 10 to 30
     * hits.
     */
    public final boolean hitTest(int mouseX, int mouseY) {
        if (mouseX >= boundsX && mouseX <= boundsX + availableWidth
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

            if (glyphRowPixels == null || glyphRowPixels.length < 11 * glyphWidth) {
                glyphRowPixels = new int[11 * glyphWidth];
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
                int[] dst = glyphRowPixels;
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

            // Copies only this glyph's columns, starting at markers[idx] and spanning
            // payload[idx] pixels.
            g.drawRegion(currentChunk.images[page], markers[idx], 0, payload[idx], 11, 0, x, y, 0);
        }

        return payload[idx] + bottomLine;
    }

    /**
     * The bitmap path sums table width plus bottomLine per char, so widths 4, 5 and 4 with
     * bottomLine 1 give 16; force or a false bitmapFonts hands the work to the Font.
     */
    public static int charsWidthOf(Font font, char[] data, int offset, int length, boolean force) {
        if (bitmapFonts && !force) {
            Engine fontImage = forFont(font);
            byte[] widths = fontImage.payload;
            int width = 0;
            int end = offset + length;
            for (int i = offset; i < end; i++) {
                width += widths[glyphIndexOf(data[i])] + fontImage.bottomLine;
            }
            return width;
        } else {
            return font.charsWidth(data, offset, length);
        }
    }

    public static int textWidth(Font font, String data, boolean force) {
        if (bitmapFonts && !force) {
            return forFont(font).stringWidth(data);
        } else {
            return font.stringWidth(data);
        }
    }

    /**
     * Bitmap mode returns 11, the sheet row height; otherwise it returns the Font height plus the
     * extents measureFont stored for that style, cut to a short.
     */
    public static int lineHeight(Font font, boolean force) {
        if (bitmapFonts && !force) {
            return 11;
        }
        int height = font.getHeight();
        if (font == boldFont) {
            return (short) (height + boldTopExtent + boldBottomExtent);
        } else {
            return (short) (height + plainTopExtent + plainBottomExtent);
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
        for (; y <= bottom; y++) {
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
    /*
     * Paints one line of a page that is stored as a byte stream of one-character opcodes, and holds a
     * few drawing, big-integer and lookup helpers. paintRun walks the opcodes between lineOffsets[line]
     * and lineOffsets[line + 1]. It draws backgrounds, rules, boxes, form items, images and text, and
     * registers hit rectangles through recordHit. Focus comes from currentIndex, matched against either
     * whole-line ranges or link byte spans, and sets boldFlag for each opcode. Open links are pushed
     * onto stack/stackTop; 'E' pops them, and so does any box or image that consumes a deferred 'i'
     * item held in pendingItem. frameDeferred and savedColor carry state from one opcode to the next.
     */


	/**
	 * Paints line {@code line} of the current page at (x, y). With {@code framesOnly} set only the
	 * focus frames are drawn, and only while {@code drawFrames} is set.
	 */
	private void paintRun(Graphics g, int line, int x, int y, boolean framesOnly, boolean drawFrames) {
		PageLoader page = this.currentPage;
		if (page == null || page.pageBytes == null || page.lineOffsets == null) return;
		// A pending event aimed at a different item than anchorItem is cancelled, so a stale
		// overlay timer never fires for the new focus.
		if (app.pending != null && app.pending.targetIndex != anchorItem) { app.pending.cancel(); app.pending = null; app.armed = false; }
		// lineX keeps the line's start x for centred and right-aligned content, and fontIndex stays -1
		// until a 'Y' or 'y' opcode picks a font; text before that is skipped.
		int lineX = x, fontIndex = -1, p = page.lineOffsets[line];
		if (!framesOnly && !page.localMode) paintSpan(0xffffff, g, x, y, line);
		// Content starts after the margin plus this line's own indent from lineIndents.
		x += margin + page.lineIndents[line];
		do {
			char op = (char) page.pageBytes[p++];
			// Checked before every opcode, with p already past it. In range mode, focus covers
			// lines elementLines..elementLinesEnd of currentIndex; otherwise it covers the byte
			// span elementOffsets..elementEnds.
			if (currentIndex >= 0 && (page.inlineMode
						? (line >= page.elementLines[currentIndex] && line <= page.elementLinesEnd[currentIndex])
						: (currentIndex < this.currentPage.elementOffsets.length && p >= this.currentPage.elementOffsets[currentIndex] && p <= this.currentPage.elementEnds[currentIndex]))) {
				focusHit = true; boldFlag = true;
			} else boldFlag = false;
			switch (op) {
			case 'Y': fontIndex = page.pageBytes[p++] & 0xff; break;
			case 'y': fontIndex = readShort(page.pageBytes, p); p += 2; break;
			case 'R': { int color = readInt(page.pageBytes, p); p += 4;
									g.setColor(color);
									g.drawLine(x, y + 1, hasScrollbar ? availableWidth - scrollbarWidth - 2 : availableWidth - 2, y + 1); break; }
			// Skips a payload whose length is the stored short plus three bytes of header.
			case 'F': p += readShort(page.pageBytes, p) + 3; break;
			case 'z': x += readShort(page.pageBytes, p); p += 2; break;
			case 'h': p += 2; break;
			case 'D': if (!framesOnly && !page.localMode) paintSpan(readInt(page.pageBytes, p), g, boundsX, y, line); p += 4; break;
			// Closes the innermost link; the clamp stops extra closes from driving stackTop below
			// -1.
			case 'E': boldFlag = false; stackTop--; if (stackTop < -1) stackTop = -1; break;
			case 'J': { int wi = readShort(page.pageBytes, p); p += 2; int hi = readShort(page.pageBytes, p); p += 2;
									// A box wider or taller than 38 is centred in visibleHeight, so
									// visibleHeight 200 and wi 60 give x = lineX + 70.
									if (wi > 38 || hi > 38) x = lineX + (visibleHeight - wi >> 1);
									g.setColor(palette[25]); g.drawRect(x, y, wi - 1, hi - 1);
									// In the frame pass a box gets a bevel when focused, or when
									// an 'i' item before it deferred its frame through frameDeferred.
									if (framesOnly && !page.inlineMode && ((boldFlag && drawFrames) || (drawFrames && frameDeferred))) {
										drawFrame(g, x - 1, y - 1, wi + 2, hi + 2, getFocusFrameOffset());
										frameDeferred = false;
									}
									if (pendingItem != null) { boldFlag = false; recordHit(x, y, pendingItem.preferredWidth(false), pendingItem.preferredHeight(), framesOnly);
										stackTop--; pendingItem = null; }
									else if (!page.inlineMode) recordHit(x, y, wi, hi, framesOnly);
									x += wi; break; }
			case '^': case 'Z': case 'W': case 'P': case 'm': case 'L': {
									// Records the opcode's own offset (p - 1) as the open link.
									stack[++stackTop] = p - 1;
									if (page.inlineMode) { int ti = page.findElementIndex(p - 1); int bh = 0;
										// In range mode the hit area is as tall as all the lines
										// the link spans, added up from lineHeights.
										if (ti >= 0) for (int li = page.elementLines[ti]; li <= page.elementLinesEnd[ti]; li++) bh += page.lineHeights[li];
										recordHit(x - margin, y, availableWidth, bh, framesOnly);
										if (boldFlag) if (page.localMode) fillGradient(g, x - margin, y, hasScrollbar ? availableWidth - scrollbarWidth : availableWidth, bh, palette[7], palette[8]); else paintSpan(page.foreColor, g, x - margin, y, line);
									}
									p += readShort(page.pageBytes, p) + 2;
									break; }
			// Form-item opcodes carry a two-byte index into page.elements.
			case '%': case 'x': case 'u': case 'r': case 'i': case 'p': case 's': case 'c': case 'U': { if (page.inlineMode && boldFlag) paintSpan(page.foreColor, g, x - margin, y, line);
									int index = readShort(page.pageBytes, p); p += 2;
									FormItem item = page.elements[index];
									if (op == '%') x++;
									if (framesOnly) {
										if (boldFlag) { if (drawFrames) {
												// The frame is inset by 2 pixels inside the item; an
												// 'i' item draws no frame itself and passes it to
												// the next box or image through frameDeferred.
												if (op != 'i') drawFrame(g, x + 2, y + item.boxOffsetY + 2, item.preferredWidth(true) - 4, item.preferredHeight() - 4, 0);
												else frameDeferred = true; } }
									} else
											item.paint(g, x, y, page.lineHeights[line]);
									stack[++stackTop] = page.elementOffsets[item.elementIndex];
									// An 'i' item leaves its stack entry open; the following 'J'
									// or image pops it.
									if (op == 'i') { pendingItem = item; break; }
									recordHit(x, y, item.preferredWidth(false), page.lineHeights[line], framesOnly);
									stackTop--; x += item.preferredWidth(false); boldFlag = false; break; }
			case 'I':
			case 'K': {
								// Layout is 4 skipped bytes, a two-byte image index and a flag
								// byte; an 'I' also carries a length-prefixed payload, which is
								// skipped.
								p += 4; int imageIndex = readShort(page.pageBytes, p); p += 2;
								byte imageFlags = page.pageBytes[p++];
								if (op == 'I') { int n = readInt(page.pageBytes, p); p += 4; p += n; }
								Image img = page.getImage(imageIndex);
								if (img == null) break;
								if ((imageFlags & 1) != 0) x = lineX + (visibleHeight - img.getWidth() >> 1); else if ((imageFlags & 2) != 0) x -= margin;
								// Flag 4 hides the image while focused and flag 8 hides it while
								// unfocused. Leaving here also skips its hit area and width
								// advance.
								if ((imageFlags & 4) != 0 ? boldFlag : (imageFlags & 8) != 0 && !boldFlag) break;
								// Flag 16 right-aligns the image in availableWidth and flag 32 places
								// it at the margin.
								if ((imageFlags & 16) != 0) x = lineX + availableWidth - img.getWidth(); else if ((imageFlags & 32) != 0) x = lineX + margin;
								int yi = y + (page.lineHeights[line] - img.getHeight() >> 1);
								if (!framesOnly || page.inlineMode) { if (img != null) g.drawImage(img, x, yi, Graphics.LEFT + Graphics.TOP); }
								else if ((boldFlag && drawFrames) || (drawFrames && frameDeferred)) {
									drawFrame(g, x - 1, yi - 1, img.getWidth() + 2, img.getHeight() + 2,
											getFocusFrameOffset());
									frameDeferred = false;
									// For a focused 'Z' link, an event of type 13 is scheduled
									// once after 2500 ms, and armed marks it as waiting.
									if (app.pending == null && page.byteAt(anchorItem) == 'Z') {
										app.pending = new Task(app, 13);
										app.pending.targetIndex = anchorItem;
										app.armed = true;
										app.timer.schedule(app.pending, 2500);
									}
									// Shows a two-line label box in the image's bottom-right
									// corner. The second line is the label text cut at its first
									// NUL; if there is no NUL, substring throws, and the catch
									// skips the whole overlay.
									if (app.armed && !app.hasPending && page.byteAt(anchorItem) == 'Z') {
										try {
											String hint = getString(0x78);
											String coords = page.getTextAt(anchorItem);
											int ov = coords.indexOf(0x00);
											coords = coords.substring(0, ov);
											int nw = textWidth(labelFont, hint, true);
											int cw = textWidth(labelFont, coords, true);
											if (cw > nw) nw = cw;
											int bx = x + img.getWidth() - nw;
											int by = yi + img.getHeight() - (lineHeight(labelFont, true) << 1);
											int cx = (bx + (x + img.getWidth())) >> 1;
											int oldColor = g.getColor();
											int boxFill = palette[35];
											int txtColor = palette[36];
											// When both palette colours are the same, white and
											// black are used so the text stays readable.
											if (boxFill == txtColor) { boxFill = 0xffffff; txtColor = 0x000000; }
											fillBox(g, bx, by, nw + 1, (lineHeight(labelFont, true) << 1) + 1, boxFill);
											g.setColor(txtColor);
											drawText(g, labelFont, hint, cx, by, Graphics.HCENTER | Graphics.TOP,
													11277844, true, true);
											drawText(g, labelFont, coords, cx,
													by + lineHeight(labelFont, true),
													Graphics.HCENTER | Graphics.TOP, 11277844, true, false);
											g.setColor(oldColor);
										} catch (Throwable ignored) { }
									}
								}
								if (pendingItem != null) { boldFlag = false; recordHit(x, yi, pendingItem.preferredWidth(false), pendingItem.preferredHeight(), framesOnly); stackTop--; pendingItem = null; }
								else if (!page.inlineMode) recordHit(x, yi, img.getWidth(), img.getHeight(), framesOnly); x += img.getWidth(); break; }
			// textW is the stored run width and n the encoded byte count; decodeUtf8 returns the
			// number of chars l placed in runChars.
			case 'T': { int textW = readShort(page.pageBytes, p); p += 2; int n = readShort(page.pageBytes, p); p += 2;
									int l = decodeUtf8(page.pageBytes, p, n, Engine.runChars); p += n;
									if (fontIndex == -1 || page.fonts == null || page.fonts[fontIndex] == null) break;
									g.setFont(page.fonts[fontIndex]); g.setColor(page.fontColors[fontIndex]);
									int h0 = lineHeight(page.fonts[fontIndex], page.isSetupPage), y0 = y + (page.lineHeights[line] - h0 >> 1);
									// A stored width of 255 or more means the run is measured now.
									if (textW >= 255) textW = charsWidthOf(page.fonts[fontIndex], Engine.runChars, 0, l, page.isSetupPage);
									// Unfocused text is drawn in the normal pass and focused text
									// in the frame pass (with drawFrames clear), on top of its highlight;
									// range mode draws text in both.
									if (framesOnly == boldFlag && !drawFrames || page.inlineMode) {
										int oldSavedColor = savedColor;
										if (boldFlag) {
											if (!page.inlineMode) {
												// 'P' links use highlight palette[11] and others
												// palette[10], each with text colour palette[12].
												// savedColor is set to the highlight and restored
												// afterwards.
												if (page.byteAt(anchorItem) == 'P') { savedColor = palette[11]; fillBox(g, x - 1, y0, textW + 2, h0, palette[11]); g.setColor(palette[12]); }
												else { savedColor = palette[10]; fillBox(g, x - 1, y0, textW + 2, h0, palette[10]); g.setColor(palette[12]); }
											}
											else { if (!page.localMode) paintSpan(page.foreColor, g, x - margin, y0, line); g.setColor(page.backColor); }
										}
										if (bitmapFonts && !page.isSetupPage) {
											Engine as = forFont(page.fonts[fontIndex]);
											as.selectGlyphSlot(g.getColor(), savedColor);
											// glyphs advance a local x; the run width comes from textW below
											for (int ci = 0, gx = x; ci < l; ci++) gx += as.drawGlyph(g, runChars[ci], gx, y0);
										} else {
											// The bold font gets its own vertical offset,
											// boldTopExtent; other fonts use plainTopExtent.
											if (useDrawString) g.drawString(new String(Engine.runChars, 0, l), x, y0 + (page.fonts[fontIndex] == boldFont ? Engine.boldTopExtent : Engine.plainTopExtent), Graphics.LEFT | Graphics.TOP);
											else g.drawChars(Engine.runChars, 0, l, x, y0 + (page.fonts[fontIndex] == boldFont ? Engine.boldTopExtent : Engine.plainTopExtent), Graphics.LEFT | Graphics.TOP);
										}
										if (boldFlag) savedColor = oldSavedColor; }
									// The hit area and the advance by textW happen whether or not
									// the text was drawn.
									if (!page.inlineMode) recordHit(x, y0, textW, h0, framesOnly); x += textW; break; }
			default: break;
			}
		} while (page != null && page.lineOffsets != null && p < page.lineOffsets[line + 1]);
	}

	private void paintSpan(int color, Graphics g, int x, int y, int line) {
		int width = availableWidth; if (hasScrollbar) width -= scrollbarWidth;
		// The height is clipped to the bottom of the clip: lineHeight 20, clip bottom 110 and y
		// 100 fill 10 rows.
		int height = Math.min(currentPage.lineHeights[line], g.getClipY() + g.getClipHeight() - y);
		savedColor = color; fillBox(g, x, y, width, height, color);
	}

	/**
	 * Draws a two-pixel border around the rectangle x..x+w-1, y..y+h-1 in three colours from
	 * framePalette at 13, 14 and 15 plus offset. The first colour gets the corner dots and inner
	 * bottom/right edges, the second the outer left/top, and the third the outer bottom/right and
	 * inner left/top.
	 */
	private static void drawFrame(Graphics g, int x, int y, int w, int h, int offset) {
		g.setColor(framePalette[13 + offset]);
		g.drawLine(x - 2, y - 2, x - 2, y - 2); g.drawLine(x - 2, y + h + 1, x - 2, y + h + 1);
		g.drawLine(x + w + 1, y - 2, x + w + 1, y - 2); g.drawLine(x + w + 1, y + h + 1, x + w + 1, y + h + 1);
		g.drawLine(x - 1, y + h, x + w, y + h); g.drawLine(x + w, y + h, x + w, y - 1);
		g.setColor(framePalette[14 + offset]);
		g.drawLine(x - 2, y + h, x - 2, y - 1); g.drawLine(x - 1, y - 2, x + w, y - 2);
		g.setColor(framePalette[15 + offset]);
		g.drawLine(x - 1, y + h + 1, x + w, y + h + 1); g.drawLine(x + w + 1, y + h, x + w + 1, y - 1);
		g.drawLine(x - 1, y + h - 1, x - 1, y - 1);	g.drawLine(x, y - 1, x + w - 1, y - 1);
	}

	/**
	 * Entries are Object[] arrays. When listType is 0, entry[0] joined with entry[3] is compared, and
	 * so is entry[4]; otherwise only entry[0] is. The first matching index is returned, or -1.
	 */
	public static int findEntryIndex(String url, Vector list, int listType) {
		if (url == null || list == null)
		 return -1;
		for (int i = 0; i < list.size(); i++) {
						Object[] entry = (Object[]) list.elementAt(i);
						String eUrl = (String) entry[0];
						String eLabel = listType == 0 ? (String) entry[3] : null;
						String ePath = listType == 0 ? (String) entry[4] : null;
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
	 * Words are most significant first, and significantLength gives the leading index used for each
	 * array.
	 */
	public static void subtractBigInt(int[] a, int[] b) {
		int aStart = a.length - significantLength(0, a);
		int bStart = b.length - significantLength(0, b);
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
				for (int j = bStart + 1; j < bStart + bl; j++) {
					int ind = b[j];
					t[ex++] = (inb << n) | (ind >>> shiftBig);
					inb = ind;
				}
				t[ex] = b[bl + bStart - 1] << n;
			}
			int ts = t.length - bl - words;
			// subtract t from a as long as a >= t
			while (true) {
				int ai = a.length - significantLength(aStart, a);
				int ti = t.length - significantLength(ts, t);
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
		try {
			byte[] vec = (byte[]) entries.elementAt(entryOffset);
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
    public int hashA;
    public int hashB;
    public int hashC;
    public int hashD;
    public int hashE;
    public int hashF;
    public int hashG;
    public int hashH;


    private void compressBlock() {
        // Expands the schedule in place: word j mixes words j-2, j-7, j-15 and j-16. stack
        // therefore needs at least 64 slots, and roundConstants must hold 64 entries.
        for ( int j = 16; j <= 63; j++ ) {
            int s0 = stack[j - 2];
            int s1 = stack[j - 15];
            stack[j] = ( s0 >>> 10 ^ ( s0 >>> 17 | s0 << 15 ) ^ ( s0 >>> 19 | s0 << 13 ) ) + stack[j - 7]
                    + ( s1 >>> 3 ^ ( s1 >>> 7 | s1 << 25 ) ^ ( s1 >>> 18 | s1 << 14 ) ) + stack[j - 16];
        }
        int a = this.hashA;
        int b = this.hashB;
        int c = this.hashC;
        int d = this.hashD;
        // e, f and g come from hashE, hashF and hashG in that exact order,
        // so reordering these fields changes every digest.
        int e = this.hashE;
        int f = this.hashF;
        int g = this.hashG;
        int h = this.hashH;
        int idx = 0;
        // The eight steps are unrolled and rotate which local plays each role instead of shifting
        // values. Eight passes make 64 rounds, with idx running 0 to 63.
        for ( int round = 0; round < 8; round++ ) {

            /* 0 */
            h += ch( e, f, g ) + roundConstants[idx] + stack[idx++];
            // Adding T1 to d forms the new e. h then gains Sigma0 plus Maj and becomes the new a.
            d += h;
            h += maj( a, b, c );

            /* 1 */
            g += ch( d, e, f ) + roundConstants[idx] + stack[idx++];
            c += g;
            g += maj( h, a, b );

            /* 2 */
            f += ch( c, d, e ) + roundConstants[idx] + stack[idx++];
            b += f;
            f += maj( g, h, a );

            /* 3 */
            e += ch( b, c, d ) + roundConstants[idx] + stack[idx++];
            a += e;
            e += maj( f, g, h );

            /* 4 */
            d += ch( a, b, c ) + roundConstants[idx] + stack[idx++];
            h += d;
            d += maj( e, f, g );

            /* 5 */
            c += ch( h, a, b ) + roundConstants[idx] + stack[idx++];
            g += c;
            c += maj( d, e, f );

            /* 6 */
            b += ch( g, h, a ) + roundConstants[idx] + stack[idx++];
            f += b;
            b += maj( c, d, e );

            /* 7 */
            a += ch( f, g, h ) + roundConstants[idx] + stack[idx++];
            e += a;
            a += maj( b, c, d );
        }
        this.hashA += a;
        this.hashB += b;
        this.hashC += c;
        this.hashD += d;
        this.hashE += e;
        this.hashF += f;
        this.hashG += g;
        this.hashH += h;
        // Resetting the length and words 0 to 15 readies the next block. Words 16 to 63 need no
        // clearing because the expansion overwrites them.
        this.anchorLine = 0;
        for ( int round = 0; round < 16; round++ ) {
            stack[round] = 0;
        }
    }

    /**
     * SHA-256: Sigma1(x) + Ch(x, y, z), where Ch = (x AND y) XOR (NOT x AND z)
     */
    private static int ch( int x, int y, int z ) {
        return ( ( x >>> 6 | x << 26 ) ^ ( x >>> 11 | x << 21 ) ^ ( x >>> 25 | x << 7 ) ) + ( x & y ^ ~x & z );
    }

    /**
     * SHA-256: Sigma0(x) + Maj(x, y, z), where Maj = (x AND y) XOR (x AND z) XOR (y AND z)
     */
    private static int maj( int x, int y, int z ) {
        return ( ( x >>> 2 | x << 30 ) ^ ( x >>> 13 | x << 19 ) ^ ( x >>> 22 | x << 10 ) ) + ( x & y ^ x & z ^ y & z );
    }

    // pads the message, appends its bit length and writes the eight result words
    private void readBlockAt(final byte[] array, final int n)
    {
        // The bit count is taken before padding: 100 bytes give 800. Only the low 32 bits of the
        // shifted count are kept.
        final int n2 = this.byteCount << 3;
        // -128 as a byte has only its top bit set, and it is appended as the first padding byte.
        this.hashUpdateByte(-128);
        while (this.position != 0)
        {
            this.hashUpdateByte(0);
        }
        // With more than 14 words used there is no room before the length word, so the current
        // block is compressed first.
        if (this.anchorLine > 14)
        {
            this.compressBlock();
        }
        this.stack[15] = n2;
        this.compressBlock();
        // The eight words go out in this order at offsets 0 to 28 from n.
        Engine.writeInt(this.hashA, array, n);
        Engine.writeInt(this.hashB, array, n + 4);
        Engine.writeInt(this.hashC, array, n + 8);
        Engine.writeInt(this.hashD, array, n + 12);
        Engine.writeInt(this.hashE, array, n + 16);
        Engine.writeInt(this.hashF, array, n + 20);
        Engine.writeInt(this.hashG, array, n + 24);
        Engine.writeInt(this.hashH, array, n + 28);
        // The state is reset so the instance can start a new message.
        this.resetDigest();
    }

  /** Resets the digest state to the SHA-256 initial values. */
  private void resetDigest() {
    position = 0;
    byteCount = 0;
    for (int i = 0; i < block.length; i++) {
      block[i] = 0;
    }
    anchorLine = 0;
    for (int i = 0; i < stack.length; i++) {
      stack[i] = 0;
    }
    hashA = 1779033703;
    hashB = -1150833019;
    hashC = 1013904242;
    hashD = -1521486534;
    hashE = 1359893119;
    hashF = -1694144372;
    hashG = 528734635;
    hashH = 1541459225;
  }

    /**
     * Runs multiplyBig and then subtractBigInt twice over a block twice the salt length, copying the
     * trailing salt.length ints into context after each round. Zeroing the block between rounds
     * means the second round starts only from context and key. The result is always salt.length
     * ints long.
     */
    private static int[] mixKeys(int[] key, int[] salt) {
        int[] context = new int[salt.length];
        int[] seedBlock = new int[salt.length << 1];
        multiplyBig(seedBlock, key, key);
        subtractBigInt(seedBlock, salt);

        // copy the low half out, then clear the work block
        System.arraycopy(seedBlock, seedBlock.length - context.length, context, 0, context.length);
        for (int i = 0; i < seedBlock.length; i++) {
            seedBlock[i] = 0;
        }

        multiplyBig(seedBlock, context, key);
        subtractBigInt(seedBlock, salt);

        System.arraycopy(seedBlock, seedBlock.length - context.length, context, 0, context.length);
        return context;
    }

	public static byte[] buildPayload(final FormItem[] formItems) {

		final StringBuffer sb = new StringBuffer();

		byte[] bytes = null;

		int dataLength = 0;

		int fileCount = 0;

		if (formItems != null) {

			for (int i = 0; i < formItems.length; i++) {

				if (formItems[i] != null) {

					if (formItems[i].kind == 85 && formItems[i].data != null) {

						if (fileCount == 0) {

							sb.append('I').append('=');

						}

						bytes = formItems[i].data;

						sb.append('\u0001').append(formItems[i].key).append('\u0001').append(
								bytes.length).append(':');

						dataLength += bytes.length;

						fileCount++;
					}

				}
			}
		}

		if (fileCount > 0) {


			sb.append('\u0000');

			bytes = sb.toString().getBytes();

			byte[] result = new byte[dataLength + bytes.length];

			System.arraycopy(bytes, 0, result, 0, bytes.length);

			int pos = bytes.length;

			for (int i = 0; i < formItems.length; i++) {

				if (formItems[i] != null && formItems[i].kind == 85 && formItems[i].data != null) {

					System.arraycopy(formItems[i].data, 0, result, pos, formItems[i].data.length);
					pos += formItems[i].data.length;
				}

			}

			return result;

		}

		return null;

	}

	public static String buildQuery(final FormItem[] formItems, final FormItem submitter) {
		// add fields to query

		final StringBuffer query = new StringBuffer();

		for (final FormItem item : formItems) {
			if (item != null && (submitter == null || item.itemId == submitter.itemId)
					&& (item.kind != 98 && item.kind != 117 && item.kind != 101
					&& item.kind != 105 || item == submitter)
					&& (item.kind != 99 && item.kind != 114 || item.marked)) {

				if (query.length() > 0) {
					query.append('&');
				}

				query.append(item.buildQuery());
			}
		}

		return query.toString();

	}
    public static boolean needsInit = true;
    public static boolean destroyed;
    public static long startMemoryBudget;
    public static String platform;
    public static String operetteUa;
    public static int deviceType;
    public static int memLimit;
    public static boolean hasLighting;
    public static boolean lightingMode;
    public static boolean compactMode;
    public static boolean wideScreen;
    public static boolean p910;
    public static boolean symbian;
    public static boolean sprintPcs;
    public static boolean sprintMode;
    public static boolean palmDevice;
    public static boolean slowRepaint;
    public static int shortDelay;
    public static int longDelay;
    public static int fontMode;
    public static boolean sonyFix;
    public static boolean sonyRepaint;
    public static boolean synchronousStart;
    public static boolean nokia6600;
    public static boolean nokiaPatch;
    public static boolean nokia9;
    public static int networkTimeout;
    public static boolean midp1;
    public static boolean nokiaE71;
    public static boolean siemensS68;
    public static boolean rimWireless;
    public static boolean hasHotkey;
    public static int flags;
    public static int flagBit;
    /** Bytes read from the network: since the counter was reset, and in this session. */
    public static long totalBytes;
    public static long sessionBytes;
    public static boolean plainMode;
    public static Image[] controlImages = new Image[4];
    /** Icon bytes of the bookmark being edited. */
    public static byte[] customImageData;
    public static boolean alternateMode;
    public static int compression;
    public static boolean serverConnected;
    public static boolean debug;
    public static boolean defaultFontSize = true;
    public static boolean highQuality;
    public static boolean ignoreMemory;
    public static String installId;
    public static boolean jpegOnly;
    public static String lastGcUrl;
    public static int lastTag;
    public static String locale;
    public static boolean noBold;
    public static boolean noTimeouts;
    public static boolean providerReset;
    public static boolean registerOnce;
    public static boolean responded;
    public static boolean retry;
    public static int serverMode;
    /** The server of defaultServerUrls that the connection test is trying. */
    public static int serverIndex;
    public static int[] serverStatus = new int[0];
    public static boolean serverSwitch;
    public static int settingsVersion;
    public static boolean skipSession;
    public static boolean startPageLoading;
    public static boolean urlInPath;
    public static boolean waitForServer;
    public static int scrollToAnchor;
    public static int scrollToMarker;

    /** Probes the memory the settings did not restore and gives the budget. */
    public static long probeMemoryBudget() {
        estimateMemory();
        return memoryBudget;
    }

    /** Settings that follow from the device: messages can be sent where the phone has the messaging API. */
    public static void applyDefaults() {
        messagingEnabled = classExists("javax.wireless.messaging.MessageConnection");
    }

    /** The value of key in "k=v&k=v" form data, or null when the key is absent. */
    public static String param(String data, String key) {
        if (data == null) {
            return null;
        }
        String start = key + "=";
        int pos = data.startsWith(start) ? 0 : data.indexOf("&" + start);
        if (pos < 0) {
            return null;
        }
        pos = data.indexOf('=', pos) + 1;
        int end = data.indexOf('&', pos);
        return convertUrlEncoding(data.substring(pos, end < 0 ? data.length() : end), false, false);
    }

    public static Image createImage(byte[] data, int offset, int length) {
        try {
            return Image.createImage(data, offset, length);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Record 119: the search provider, its logo version and two logo images saved in store "b". */
    public static void readSearchProvider(DataInputStream input) {
        try {
            String provider = input.readUTF();
            byte version = input.readByte();
            int length;
            byte[] bytes = new byte[length = input.readUnsignedShort()];
            input.readFully(bytes, 0, length);
            logoRecordId = saveRecord(logoRecordId, bytes, "b", false);
            if ((length = input.readUnsignedShort()) != bytes.length) {
                bytes = new byte[length];
            }
            input.readFully(bytes, 0, length);
            secondLogoRecordId = saveRecord(secondLogoRecordId, bytes, "b", false);
            if (secondLogoRecordId == -1 || logoRecordId == -1) {
                throw new Exception();
            }
            searchEngine = provider;
            logoVersion = version;
            saveSettings();
            providerReset = false;
            reservedImages[0] = null;
        } catch (Throwable e) {
            providerReset = true;
            secondLogoRecordId = -1;
            logoRecordId = -1;
        }
    }

    /** True when the canvas is not shown, so a scroll animation would not be seen. */
    private boolean canJumpScroll() {
        return !app.isShown();
    }

    /** Palette offset of the focus frame around a box or image, as the settings set it. */
    private int getFocusFrameOffset() {
        return focusFrameOffset;
    }

}
