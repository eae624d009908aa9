/*
 * Holds the program's shared global state in static fields and provides static helpers: saving
 * settings to a record store, percent-encoding and decoding of URLs, UTF-8 decoding, big-endian
 * packing of ints, lookup in a string table, and a memory probe. The static initializer sets the
 * defaults and builds two int tables from hex text through hexToBytes and toInts. saveSettings
 * writes many of the static fields in one fixed order, so that order is the record layout. The
 * static digest instance is fed through update and finish by hashInt and saveSettings. Instances
 * made with the int constructor allocate their own working buffers.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Browser {
	public static String text1;
	public static Hashtable table1;
	public static Browser browser1;
	public static Vector list1;
	public static Profile profile;
	public static boolean flag1;
	/**
	 * Default list of connection targets; serverUrl starts as the entry at index 2 and is saved
	 * with the settings.
	 */
	public static String[] serverUrls;
	public static byte[] data1;
	public static byte[] data2;
	public static long longValue1;
	/**
	 * Set by measureMemory and saved by saveSettings; with keepMeasuredMemory set, a positive
	 * value here stops a new probe.
	 */
	public static long availableMemory;
	public static String[] texts1;
	public static char[] charBuffer;
	public static int selectedIndex;
	public static String searchEngine;
	public Vector entries;
	public static DataOutputStream output;
	public static Browser browser2;
	public Transport transport1;
	public static long longValue2;
	public static byte[] data3;
	public Page page1;
	public static String serverUrl;
	public byte[] data4;
	public static byte[] data5;
	public static byte[] data6;
	public Browser browser3;
	public static Browser browser4;
	public static long longValue3;
	public static Browser browser5;
	public static int value2;
	public static byte[] data7;
	public Vector list2;
	public Transport transport2;
	public static boolean flag2;
	public static Browser browser6;
	private static Browser browser7;
	public static int chunkSize;
	public static int retryLimit;
	public static int scrollbarWidth;
	public static int defaultPosition;
	public static long longValue4;
	public static int value7;
	public static boolean bitmapFonts;
	public static boolean flag4;
	public static boolean flag5;
	public Object[] objects1;
	public static Object[] resources;
	public static int value8;
	public static int startPageIndex;
	public static Browser browser8;
	public static int focusedLink;
	public static int value11;
	public static String text3;
	public static String text4;
	public static boolean flag6;
	public static Graphics graphics1;
	public static boolean flag7;
	public static boolean flag8;
	public static boolean flag9;
	public boolean flag10;
	public boolean flag11;
	public Vector list3;
	public int value12;
	public static int refreshInterval;
	public static char[] chars1;
	public int value14;
	public static long trafficSent;
	public static Graphics graphics2;
	public static int homePageIndex;
	public static Renderer renderer1;
	public static int maxHistoryEntries;
	public static boolean autoRotate;
	public Transport transport3;
	public static boolean flag13;
	/**
	 * One of three modes read by measureMemory; assumeFixedMemory is checked first, then this
	 * flag, then keepMeasuredMemory.
	 */
	public static boolean useFreeMemory;
	public static boolean flag14;
	public static boolean loadImages;
	public static boolean flag16;
	public static boolean flag17;
	public static boolean flag18;
	public static boolean flag19;
	public static boolean flag20;
	public static boolean keepMeasuredMemory;
	public static boolean flag21;
	public static boolean flag22;
	public static boolean closing;
	public static boolean flag24;
	public static boolean flag25;
	public static boolean flag26;
	public static boolean flag27;
	public static boolean flag28;
	public static int value17;
	public static boolean flag29;
	public static boolean flag30;
	public static boolean flag31;
	public static boolean flag32;
	public static boolean flag33;
	public static boolean flag34;
	public static boolean flag35;
	public static boolean assumeFixedMemory;
	public static boolean flag36;
	public static boolean flag37;
	public static boolean flag38;
	public static boolean flag39;
	public static boolean flag40;
	public static boolean flag41;
	public static boolean flag42;
	public static boolean flag43;
	public static boolean flag44;
	public static boolean useSocket;
	public static String skinName;
	public boolean flag46;
	public static boolean flag47;
	public static boolean compressData;
	public static boolean flag49;
	public static boolean autoComplete;
	public static boolean flag51;
	public static boolean flag52;
	public static boolean flag53;
	public static boolean flag54;
	public static boolean flag55;
	public static int logoVersion;
	public static int logoRecordId;
	public static int activeTab;
	public static int value21;
	public static int bookmarkIndex;
	public static int secondLogoRecordId;
	public static int usageCount;
	public static int value25;
	public static int fontSize;
	public static int value27;
	public static int preferredHeight;
	/**
	 * Three slots read through getStoredText, which turns a null slot into an empty string; slots
	 * 0 and 1 are saved by saveSettings.
	 */
	public static final String[] storedTexts;
	public static String startPage;
	/**
	 * Upper limit for the memory probe in measureMemory; the probe can hold one block more than
	 * this value.
	 */
	public static int maxMemoryBlocks;
	public static boolean flag56;
	/**
	 * Loaded lazily by getString on its first call.
	 */
	public static String[] strings;
	public static boolean confirmExit;
	public static boolean keepOpenPages;
	public static boolean useCompression;
	public static int forwardDirection;
	public static int visitCount;
	public static int launchCount;
	public byte[] data8;
	public static boolean autoLogin;
	public static boolean fitToScreen;
	public static int value32;
	public static boolean flag62;
	public static int value33;
	public String text7;
	public static String text8;
	public static Vector list4;
	public int value34;
	public static int usageTime;
	public static int imageMode;
	public int value37;
	public static int searchIndex;
	public static int value39;
	public boolean flag63;
	public static int value40;
	public static int[] navigationKeys;
	public static Font font1;
	public static RuntimeException sharedException;
	public static int value41;
	public static Browser digest;
	public int[] ints2;
	private static int sessionCounter;
	public int value43;
	/**
	 * Built in the static initializer from hex text; if reading the property throws, getProperty
	 * returns null and the built-in text is used.
	 */
	public static final int[] serverKey;
	private static int[] ints3;
	private static int[] ints4;
	private static int value44;
	public int value45;
	public int value46;
	public int value47;
	public int value48;
	public int value49;
	public int value50;
	public int value51;
	public int value52;
	public byte[] data9;
	public byte[] data10;
	public int value53;
	public int value54;
	public int value55;
	public int value56;
	public int value57;
	public int value58;
	public int value59;
	public int value60;
	public int value61;
	public String text9;
	public static boolean fullScreen;
	public DataInputStream dataInput;
	public InputStream input;
	public static int[] ints5;
	public static int value62;
	public boolean flag65;
	public static byte[] data11;
	public int value63;
	public int value64;
	public int value65;
	public int value66;
	public String text10;
	public char[] chars2;
	public boolean flag66;
	public static String text11;
	public static String text12;
	public static String languageCode;
	public static String text13;
	public static boolean running;
	public Item[] items;
	public Item item;
	public static byte[] data12;
	public static int[] ints6;
	public static boolean flag68;
	public Viewer viewer;
	public long longValue6;
	public boolean flag69;
	public static String text14;
	public Page page2;
	public long longValue7;
	public boolean flag70;
	public boolean flag71;
	public int value67;
	public int value68;
	public boolean flag72;
	public Browser browser9;
	public static int[] hashConstants;
	public static Object lock1;
	public static Image image1;
	public static Image[] images1;
	public static int[] ints7;
	public static int[] lengthBase;
	public static byte[] data13;
	public static Renderer renderer2;
	/**
	 * Parallel to counters; both start empty, and resetCounters clears them index by index, so
	 * this array must be at least as long as counters.
	 */
	public static boolean[] counterFlags;
	public static int[] counters;
	public static String text15;
	public static Image[] reservedImages;
	public static int[] distanceBase = new int[30];
	public static String text16;
	public static String clipboard;
	public static String text18;
	public static Font font2;
	public static Object paintLock;
	public static Object lock3;
	public static Font font3;

	static {
		lengthBase = new int[29];
		lock3 = new Object();
		sharedException = new RuntimeException();
		paintLock = new Object();
		running = true;
		reservedImages = new Image[3];
		charBuffer = new char[512];
		clipboard = "";
		resources = new Object[14];
		counters = new int[0];
		counterFlags = new boolean[0];
		navigationKeys = new int[]{52, 52, 52, 54, 54, 54, 56, 50};
		activeTab = -1;
		lock1 = new Object();
		// round constants for the digest
		hashConstants = toInts(hexToBytes("428a2f9871374491b5c0fbcfe9b5dba53956c25b59f111f1923f82a4ab1c5ed5d807aa9812835b01243185be550c7dc372be5d7480deb1fe9bdc06a7c19bf174e49b69c1efbe47860fc19dc6240ca1cc2de92c6f4a7484aa5cb0a9dc76f988da983e5152a831c66db00327c8bf597fc7c6e00bf3d5a7914706ca63511429296727b70a852e1b21384d2c6dfc53380d13650a7354766a0abb81c2c92e92722c85a2bfe8a1a81a664bc24b8b70c76c51a3d192e819d6990624f40e3585106aa07019a4c1161e376c082748774c34b0bcb5391c0cb34ed8aa4a5b9cca4f682e6ff3748f82ee78a5636f84c878148cc7020890befffaa4506cebbef9a3f7c67178f2"),
				256);
		retryLimit = 1;
		defaultPosition = 1;
		imageMode = 2;
		forwardDirection = 3;
		scrollbarWidth = 6;
		serverUrls = new String[]{"socket://server.browser.example:1080", "socket://203.0.113.10:1080",
				"http://server.browser.example:80/", "http://203.0.113.10:80/"};
		String[] connectionTypeNames = {"Socket", "HTTP"};
		chunkSize = 400;
		refreshInterval = 1000;
		homePageIndex = -1;
		startPageIndex = -1;
		focusedLink = -1;
		maxHistoryEntries = 8;
		selectedIndex = -2;
		logoRecordId = -1;
		secondLogoRecordId = -1;
		preferredHeight = -1;
		skinName = "classic3";
		storedTexts = new String[3];
		startPage = "";
		maxMemoryBlocks = 256;
		autoComplete = true;
		keepOpenPages = true;
		useCompression = true;
		// The default target is the first HTTP entry in serverUrls rather than a socket entry.
		serverUrl = serverUrls[2];
		bookmarkIndex = -1;
		// digest must exist before any call to hashInt or saveSettings, which both feed it.
		digest = new Browser(0, 0);
		flag39 = true;
		data5 = new byte[0];
		ints3 = new int[0];
		ints4 = new int[0];
		data3 = new byte[16];
		data6 = new byte[32];
		browser7 = new Browser(0);
		// the "key" system property overrides the built-in key
		serverKey = toInts(hexToBytes(getProperty("key") != null ? getProperty("key")
				: "c1dd7ab77e2c967746fe10681026c920f864811321bcb8be6bbfa5a03fda4e16c9c8db3af280f7703366e778e93c55e7159a8852d2b1381e521a337f22b1406cddf41a3114aecb4f4bfe79e0c5aa2ba8824fc989cb8bdcbf8ec5cef5176bfd4059f229b91bfa025126b295f9c409e75f6f6415ee094fd7f5dfd395a1f431668c5a08e88de891dc4dd38d4e9aa9b9c00dc604a0428e3aa5a28ccfa75af099147b"),
				160);
	}

	/**
	 * Serializes the settings into a BufferStream and stores the bytes as record "s". The layout
	 * starts with the byte 9, then UTF strings, booleans, 15 zero bytes and the byte 33, followed
	 * by ints, longs and length-prefixed arrays; any reader must follow the same order.
	 */
	public static void saveSettings() {
		int failed = 0;
		// one retry after a failed save
		for (int attempt = 0; failed != 0 ? attempt < 2 : attempt < 1; attempt++) {
			BufferStream bufferStream = new BufferStream();
			// An IOException leaves this block early, and the bytes written before it are still
			// passed to saveRecord below.
			l1: {
				DataOutputStream stream;
				IOException e1;
				try {
					(stream = new DataOutputStream(bufferStream)).writeByte(9);
					stream.writeUTF(getStoredText(1));
					stream.writeUTF(serverUrl);
					stream.writeBoolean(useSocket);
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
					stream.writeLong(availableMemory);
					stream.writeLong(trafficSent);
					stream.writeUTF(startPage);
					stream.writeUTF(getStoredText(0));
				} catch (IOException e2) {
					e1 = e2;
					break l1;
				}
				// writeUTF throws on null, so a null searchEngine is written as an empty string;
				// skinName below is handled the same way.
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
				} catch (IOException e2) {
					e1 = e2;
					break l1;
				}
				String skin = skinName == null ? "" : skinName;
				try {
					stream.writeUTF(skin);
					stream.writeInt(searchIndex);
					stream.writeByte(Viewer.displayMode);
					stream.writeBoolean(autoComplete);
					stream.writeBoolean(false);
					stream.writeShort(usageCount);
					stream.writeInt(usageTime);
					stream.writeBoolean(closing);
					stream.writeBoolean(fullScreen);
					stream.writeBoolean(autoRotate);
					// finish fills the 32-byte array from the digest state, and the same bytes are
					// fed back through update before being written, so the digest carries on from
					// its own output.
					byte[] bs = new byte[32];
					digest.finish(bs, 0);
					digest.update(bs, 0, 32);
					stream.write(bs);
					stream.writeInt(sessionCounter);
					stream.writeBoolean(flag39);
					stream.writeLong(longValue2);
					stream.write(data3);
					// The length of data5 is written as one byte, so only its low 8 bits are kept;
					// the two int arrays below get a short count of ints followed by their bytes
					// from intsToBytes.
					stream.writeByte(data5.length);
					stream.write(data5);
					stream.writeShort(ints4.length);
					stream.write(intsToBytes(ints4));
					stream.writeShort(ints3.length);
					stream.write(intsToBytes(ints3));
					stream.writeBoolean(flag2);
				} catch (IOException e2) {
					e1 = e2;
				}
			}
			// When saveRecord reports failure, status 1 is shown and the two other records are
			// removed before the retry.
			if (!saveRecord("s", bufferStream.getBytes(), null)) {
				failed = 1;
				Viewer.current.setStatus(1);
				deleteRecordStore("eurls");
				deleteRecordStore("h1");
			}
		}
	}

	/**
	 * Clears every counter and its flag, zeroes usageCount and usageTime, and saves at once so the
	 * cleared values are persisted.
	 */
	public static void resetCounters() {
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
			counterFlags[i] = false;
		}
		usageCount = 0;
		usageTime = 0;
		saveSettings();
	}

	public static String stripUrlPrefix(String url) {
		if (url.startsWith("http://")) {
			url = url.substring(7);
		} else if (url.startsWith("https://")) {
			url = url.substring(8);
		}
		if (url.startsWith("www.")) {
			url = url.substring(4);
		}
		return url;
	}

	// returns the code character of an "o:" key, or -1
	public static final int parseOptionCode(String key) {
		// Null, "o:" alone and keys with another prefix all give -1; only the third character is
		// read. This reverses optionKey: optionKey(97) gives "o:a", which parses back to 97.
		if (key != null && key.length() > 2 && key.startsWith("o:")) {
			return key.charAt(2);
		}
		return -1;
	}

	public Browser() {}

	/**
	 * Catches every Throwable, including security errors, so a property that is absent or not
	 * readable both give null.
	 */
	public static final String getProperty(String key) {
		try {
			return System.getProperty(key);
		} catch (Throwable e1) {
			return null;
		}
	}

	/**
	 * Any failure to load the class, not just a missing class, is reported as false.
	 */
	public static boolean classExists(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (Throwable e1) {
			return false;
		}
	}

	/**
	 * Sizes are truncated to whole kilobytes with a shift: 1023 gives "1023 B", 1536 gives "1 kB".
	 * Negative sizes fall into the byte branch.
	 */
	public static final String formatSize(long size) {
		if (size < 1024) {
			return new StringBuffer().append(size).append(" B").toString();
		}
		return new StringBuffer().append(size >> 10).append(" kB").toString();
	}

	/**
	 * Each type check is separate, so an object matching several types is closed once per match.
	 * Null matches none, and any exception from a close is ignored.
	 */
	public static void closeQuietly(Object resource) {
		try {
			if (resource instanceof RecordStore) {
				((RecordStore) resource).closeRecordStore();
			}
			if (resource instanceof OutputStream) {
				((OutputStream) resource).close();
			}
			if (resource instanceof InputStream) {
				((InputStream) resource).close();
			}
			if (resource instanceof Connection) {
				((Connection) resource).close();
			}
			return;
		} catch (Throwable e1) {
			return;
		}
	}

	// percent-encodes (as UTF-8) when encode is set, otherwise decodes
	public static String escapeUrl(String text, boolean reserved, boolean encode) {
		// Null input comes back as null.
		if (text == null) {
			return text;
		}
		StringBuffer buffer = new StringBuffer(text.length());
		int i = 0;
		while (i < text.length()) {
			char ch = text.charAt(i);
			if (encode) {
				// Printable ASCII is copied as is; space, control characters and '%' are escaped,
				// and with reserved set the characters in "&=?#:" are escaped as well.
				if (ch <= '\u007f') {
					if (ch != '%' && ch > ' ') {
						if (reserved && "&=?#:".indexOf(ch) >= 0) {
							appendPercent(buffer, ch);
							i++;
							continue;
						}
						buffer.append(ch);
						i++;
						continue;
					}
					appendPercent(buffer, ch);
					i++;
					continue;
				}
				// Characters above U+07FF become three bytes and the others two; for example
				// U+00E9 gives 0xc3 and 0xa9, written as "%c3%a9", and U+20AC gives "%e2%82%ac".
				if (ch > '\u07ff') {
					appendPercent(buffer, 0xe0 | ch >> 12 & 0xf);
					appendPercent(buffer, 0x80 | ch >> 6 & 0x3f);
				} else {
					appendPercent(buffer, 0xc0 | ch >> 6 & 0x1f);
				}
				appendPercent(buffer, 0x80 | ch & 0x3f);
				i++;
				continue;
			}
			// The two hex digits after '%' pick the case. Below 32, or without two hex digits, the
			// '%' is kept as a literal and only it is consumed. A byte that cannot lead a UTF-8
			// sequence, or whose continuation escapes are missing, stands for itself and three
			// characters are consumed. A two-byte lead also reads the digits after the next '%',
			// six characters in all, and a three-byte lead consumes nine. '+' is never turned into
			// a space.
			if (ch == '%') {
				int value;
				try {
					if ((value = Integer.parseInt(text.substring(i + 1, i + 3), 16)) < 32) {
						buffer.append(ch);
					} else if (value < 0xc0 || value > 0xef || !text.startsWith("%", i + 3) || value > 0xdf && !text.startsWith("%", i + 6)) {
						buffer.append((char) value);
						i += 2;
					} else if (value <= 223) {
						buffer.append((char) ((value & 0x1f) << 6
								| Integer.parseInt(text.substring(i + 4, i + 6), 16) & 0x3f));
						i += 5;
					} else if (value <= 239) {
						buffer.append((char) ((value & 0xf) << 12
								| (Integer.parseInt(text.substring(i + 4, i + 6), 16) & 0x3f) << 6
								| Integer.parseInt(text.substring(i + 7, i + 9), 16) & 0x3f));
						i += 8;
					}
				} catch (RuntimeException e) {
					buffer.append(ch);
				}
				i++;
				continue;
			}
			buffer.append(ch);
			i++;
		}
		return buffer.toString();
	}

	public static final String optionKey(int code) {
		return new StringBuffer().append("o:").append((char) code).toString();
	}

	/**
	 * If loadStrings leaves strings null, loading is tried again on every call. An index past the
	 * end or a null entry gives "?", while a negative index still throws.
	 */
	public static final String getString(int index) {
		if (strings == null) {
			loadStrings();
		}
		if (strings != null && index < strings.length && strings[index] != null) {
			return strings[index];
		}
		return "?";
	}

	/**
	 * languageCode "ka", "ru" or "ua" selects the second engine name; any other value, including
	 * null, selects the first.
	 */
	public static String searchEngineName() {
		if (!"ka".equals(languageCode) && !"ru".equals(languageCode) && !"ua".equals(languageCode)) {
			return "google08";
		}
		return "yahoo-m";
	}

	// replaces the first "%s" of string id with arg
	public static final String formatString(int id, String arg) {
		String pattern;
		int marker;
		if ((marker = (pattern = getString(id)).indexOf("%s")) < 0) {
			return pattern;
		}
		return new StringBuffer().append(pattern.substring(0, marker)).append(arg).append(pattern.substring(marker + 2))
				.toString();
	}

	/**
	 * All of values is copied, so length must be at least values.length or arraycopy throws. A null
	 * array or a negative length returns values itself.
	 */
	public static int[] resize(int[] values, int length) {
		if (values != null && length >= 0) {
			int[] resized = new int[length];
			System.arraycopy(values, 0, resized, 0, values.length);
			return resized;
		}
		return values;
	}

	public static void hashInt(int value) {
		byte[] bs = toBytes(value);
		digest.update(bs, 0, bs.length);
	}

	/**
	 * skip may skip fewer bytes than asked, so the loop keeps skipping until count reaches zero.
	 */
	public static final void skipFully(InputStream stream, long count) throws IOException {
		for (; count > 0L; count -= stream.skip(count)) {}
	}

	/**
	 * The pending buffer is reset only after send returns, so if send throws its bytes remain
	 * queued. output is flushed only when flush is set.
	 */
	public static void flushPending(boolean flush) throws IOException {
		Transport.send(Transport.pending.getBytes(), 0, Transport.pending.size());
		Transport.pending.reset();
		if (flush) {
			output.flush();
		}
	}

	/**
	 * Index must be 0 to 2, the size of storedTexts.
	 */
	public static String getStoredText(int index) {
		if (storedTexts[index] != null) {
			return storedTexts[index];
		}
		return "";
	}

	public static int identity(int i) {
		return i;
	}

	/**
	 * The argument is ignored; each instance made here gets its own 64-byte and 32-byte buffers.
	 */
	public Browser(int i) {
		data8 = new byte[64];
		data10 = new byte[32];
	}

	/**
	 * Any failure, such as a bad index, a null entries vector, an element that is not a byte array
	 * or an error in decodeString, returns null.
	 */
	public final String getEntry(int index) {
		try {
			return decodeString((byte[]) entries.elementAt(index));
		} catch (Throwable e1) {
			return null;
		}
	}

	/**
	 * For example, value 0x12345678 with shift 8 gives 0x56.
	 */
	public static int extractByte(int value, int shift) {
		return value >> shift & 0xff;
	}

	/**
	 * Writes big-endian, most significant byte first; readInt reverses it.
	 */
	private static void writeInt(int value, byte[] bs, int offset) {
		bs[offset] = (byte) (value >>> 24);
		bs[offset + 1] = (byte) (value >>> 16);
		bs[offset + 2] = (byte) (value >>> 8);
		bs[offset + 3] = (byte) value;
	}

	// reads the offset table entry for index and skips to its data; returns the data length
	public static int locateEntry(int index, DataInputStream stream) throws IOException {
		// Only the low 6 bits of index are used, so 64 entries can be addressed. For index 3 with
		// table values 10 and 30, it skips 6 bytes, reads both shorts, computes length 30 + 2 - 10
		// = 22 and then skips 10 more bytes. The shorts are signed, so values above 32767 read as
		// negative.
		skipFully(stream, 2 * (index & 0x3f));
		short start = stream.readShort();
		int length = stream.readShort() + 2 - start;
		skipFully(stream, start);
		return length;
	}

	/**
	 * Pads single hex digits and writes lowercase, so 10 becomes "%0a"; values are expected to be
	 * 0 to 255.
	 */
	public static void appendPercent(StringBuffer buffer, int value) {
		buffer.append('%');
		if (value < 16) {
			buffer.append('0');
		}
		buffer.append(Integer.toHexString(value));
	}

	/**
	 * Modes are checked in order: assumeFixedMemory fixes 1000000; useFreeMemory takes free memory
	 * times 10 shifted right by 3, so 800000 gives 1000000; keepMeasuredMemory reuses an earlier
	 * positive value; otherwise the heap is probed.
	 */
	public static void measureMemory() {
		System.gc();
		if (assumeFixedMemory) {
			availableMemory = 1000000L;
			return;
		}
		if (useFreeMemory) {
			availableMemory = Runtime.getRuntime().freeMemory() * 10 >> 3;
			return;
		}
		if (keepMeasuredMemory && availableMemory > 0L) {
			return;
		}
		// allocate 8 kB blocks until memory runs out or the limit is reached
		Vector vector = new Vector(maxMemoryBlocks);
		int blocks = 0;
		try {
			System.gc();
			// The condition allows maxMemoryBlocks + 1 blocks; with the default 256 that is 257 *
			// 8192 + 4 = 2105348. blocks is only increased after an allocation succeeds, so the
			// block that failed is not counted, and the vector is dropped when the method returns.
			while (vector.size() <= maxMemoryBlocks) {
				vector.addElement(new byte[8192]);
				blocks++;
			}
		} catch (Throwable e1) {
			System.gc();
			availableMemory = (blocks << 13) + 4;
			return;
		}
		System.gc();
		availableMemory = (blocks << 13) + 4;
	}

	/**
	 * Each byte is masked to avoid sign extension; bytes 00 00 01 02 give 258.
	 */
	public static int readInt(byte[] bs, int offset) {
		return ((bs[offset] & 0xff) << 24) + ((bs[offset + 1] & 0xff) << 16) + ((bs[offset + 2] & 0xff) << 8) + (bs[offset + 3] & 0xff);
	}

	/**
	 * The cast back to short restores the sign, so bytes FF FE give -2.
	 */
	public static int readShort(byte[] bs, int offset) {
		return (short) (((bs[offset] & 0xff) << 8) + (bs[offset + 1] & 0xff));
	}

	// decodes UTF-8 into chars; stops at malformed input; returns the number of chars written
	public static int decodeUtf8(byte[] bs, int offset, int length, char[] chars) {
		int pos = offset;
		int end = length + offset;
		int count = 0;
		int capacity = chars.length;
		// Decoding also stops once chars is full. A high nibble of 0 to 7 means one byte, 12 or 13
		// two bytes and 14 three bytes; stray continuation bytes (8 to 11) and lead bytes with
		// nibble 15 end decoding.
		while (pos < end && count < capacity) {
			int lead;
			switch ((lead = bs[pos] & 0xff) >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					pos++;
					chars[count++] = (char) lead;
					continue;
				case 12:
				case 13:
					{
						// pos is advanced first and then compared with end, so a sequence cut off
						// at the end of the range returns without reading past it; C3 A9 decodes
						// to U+00E9.
						pos += 2;
						if (pos > end) {
							return count;
						}
						byte b;
						if (((b = bs[pos - 1]) & 0xc0) != 128) {
							return count;
						}
						chars[count++] = (char) ((lead & 0x1f) << 6 | b & 0x3f);
						continue;
					}
				case 14:
					{
						pos += 3;
						if (pos > end) {
							return count;
						}
						byte b = bs[pos - 2];
						byte b1 = bs[pos - 1];
						if ((b & 0xc0) == 128 && (b1 & 0xc0) == 128) {
							chars[count++] = (char) ((lead & 0xf) << 12 | (b & 0x3f) << 6 | b1 & 0x3f);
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
}
