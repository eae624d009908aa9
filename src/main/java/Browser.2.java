/*
 * Loads and saves application state on a MIDP device. Settings and a string table are read from
 * the inflated first record of record store "r", which is cached, or from the bundled "/v"
 * resource. Save data from store "s" is parsed into many static fields, and record stores are
 * rewritten whole. Bit 0x40 of a resource id picks between the cached record and the bundled
 * resource, and the low six bits pick an entry. Small helpers cover big-endian bytes, UTF-8 style
 * encoding, fitting text to a pixel width, cropping images and drawing boxes. Nearly all state is
 * static and shared, so other code depends on the readers and loadSaveData having run first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final public class Browser {
    public static Browser regular;
    public static Vector bookmarks;
    public static boolean handled;
    /**
     * Inflated first record of store "r". loadResource and openStream fill it on first use and
     * then reuse it.
     */
    public static byte[] cacheData;
    public static long deadline;
    public static long memoryBudget;
    public static String[] labels;
    public static int retryCounter;
    public static String searchEngine;
    public static DataOutputStream output;
    public static Browser boldVariant;
    public Storage layout;
    public static long thirdTimestamp;
    public static byte[] challenge;
    public static String serverUrl;
    public byte[] buffer;
    public static byte[] dataResponse;
    public Browser parent;
    /**
     * Minimum stored record length. padRecord zero-fills shorter records up to this size.
     */
    public static int metaHeaderSize;
    public static boolean secondRun;
    public static int inputX;
    public static boolean bitmapFonts;
    public Object[] extras;
    public static int startPageIndex;
    public static String homeLabel;
    public static boolean nativeCrop;
    public static long trafficSent;
    public static Graphics screen;
    public static int homePageIndex;
    public static int maxHistoryEntries;
    public static boolean autoRotate;
    public Storage storage;
    public static boolean compressed;
    public static boolean loadImages;
    public static boolean closing;
    public static boolean locked;
    public static int countdown;
    public static boolean timedOut;
    public static boolean suspended;
    public static boolean transparentMarker;
    public static boolean useSocket;
    public static String skinName;
    public static boolean inputActive;
    public static boolean compressData;
    public static boolean autoComplete;
    public static boolean systemFontsOnly;
    public static int logoVersion;
    public static int logoRecordId;
    public static int focusFrameOffset;
    public static int bookmarkIndex;
    public static int secondLogoRecordId;
    public static int usageCount;
    public static int fontSize;
    public static int preferredHeight;
    /**
     * Slot 1 takes the key from save data, and slot 0 takes the first string after startPage in the
     * format 9 layout.
     */
    public static final String[] keyTable;
    public static String startPage;
    public static String[] stringTable;
    public static boolean confirmExit;
    public static boolean keepOpenPages;
    public static boolean useCompression;
    public static int visitCount;
    public static int launchCount;
    public byte[] blockBuffer;
    public static boolean autoLogin;
    public static boolean fitToScreen;
    public static int usageTime;
    public static int searchIndex;
    public static Font font;
    public static RuntimeException pendingError;
    public static Browser digest;
    public int[] charCodes;
    public static final int[] lookupTable;
    private static int[] keyA;
    private static int[] syncMatrix;
    public static boolean fullScreen;
    public DataInputStream reader;
    public static String operatorUrl;
    public static String brandName;
    public static String operatorName;
    public static String brandUrl;
    public Element[] elements;
    public static String supportUrl;

    /**
     * Stores the low 16 bits big-endian, so 0x1234 gives result[offset]=0x12 and
     * result[offset+1]=0x34. Higher bits are dropped, and offset+1 must lie inside result.
     */
    public static void writeShort(int value, byte[] result, int offset) {
        result[offset] = (byte) ((value >>> 8) & 0xFF);
        result[offset + 1] = (byte) (value & 0xFF);
    }

    /**
     * w and h are not used. The 4-byte block buffer and the 64-int charCodes array are allocated
     * before resetHashState runs.
     */
    public Browser(int w, int h) {
        blockBuffer = new byte[4];
        charCodes = new int[64];
        resetHashState();
    }

    /**
     * openStream leaves the stream at entry 64, and the fields follow in a fixed order. Every
     * failure is swallowed, so fields read before an error keep their new values and the rest keep
     * their old ones.
     */
    public static void loadBranding() {
        DataInputStream reader = null;
        try {
            reader = openStream(64);
            brandName = reader.readUTF();
            operatorName = reader.readUTF();
            brandUrl = reader.readUTF();
            supportUrl = reader.readUTF();
            operatorUrl = reader.readUTF();
            homeLabel = reader.readUTF();
            confirmExit = reader.readBoolean();
            loadImages = reader.readBoolean();
            // This boolean is read and dropped only to keep the stream aligned with the fields
            // after it.
            reader.readBoolean();
            compressData = reader.readBoolean();
            bitmapFonts = reader.readBoolean();
            fitToScreen = reader.readBoolean();
            systemFontsOnly = reader.readBoolean();
        } catch (Throwable t) {} finally {
            closeQuietly(reader);
        }
    }

    /**
     * Reads entry 65, which must start with version byte 1. Otherwise startPage and the table are
     * left unchanged. The stored count includes one extra string that is read and discarded, so a
     * count of 5 gives a 4-element table.
     */
    public static void readStringTable() {
        DataInputStream reader = null;
        try {
            reader = openStream(65);
            byte version = reader.readByte();
            if (version != 1) {
                return;
            }
            startPage = reader.readUTF();
            stringTable = new String[reader.readShort() - 1];
            reader.readUTF();
            for (int i = 0; i < stringTable.length; i++) {
                stringTable[i] = reader.readUTF();
            }
        } catch (IOException e) {

        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * Parses the first record of store "s". A format byte below 9 keeps only the key, exactly 9
     * reads the full layout, and any other value is ignored. If the store is missing, loadRecords
     * returns an empty Vector and firstElement throws. Like any other exception, that lands in
     * clearState.
     */
    public static final void loadSaveData() {
        try {
            Vector records = loadRecords("s");
            byte[] data = (byte[]) records.firstElement();
            if (data != null) {
                ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(buffer);

                int version = in.readUnsignedByte();
                if (version < 9) {
                    // older format: only the key is taken over
                    skipFully(in, 5);
                    in.readUTF(); // unused
                    skipFully(in, 6);

                    String key = in.readUTF();
                    // A key is taken over only if it has exactly 64 characters. Any other length
                    // leaves keyTable[1] as it was.
                    if (key.length() == 64) {
                        keyTable[1] = key;
                    }
                    return;
                }

                if (version != 9) return; // unsupported format

                keyTable[1] = in.readUTF();
                serverUrl = in.readUTF();
                useSocket = in.readBoolean();
                skipFully(in, 15); // unused

                // After the skipped block a marker byte of 33 must follow. Otherwise parsing
                // stops, and the fields already assigned above keep their new values.
                if (in.readUnsignedByte() != 33) return;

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

                keyTable[0] = in.readUTF();
                String engine = in.readUTF();
                // Null or one particular stored value selects the second layout. That layout keeps
                // the current searchEngine and reads a byte and a long in place of the three logo
                // fields, then discards them.
                boolean isV2 = engine == null || engine.equals("yahoo-m");
                if (!isV2) Browser.searchEngine = engine;
                bookmarkIndex = in.readInt();

                maxHistoryEntries = in.readInt();

                bitmapFonts = in.readBoolean();
                if (isV2) {
                    in.readByte();
                    in.readLong();
                } else {
                    logoVersion = in.readByte();
                    logoRecordId = in.readInt();
                    secondLogoRecordId = in.readInt();
                }
                fontSize = in.readByte();
                preferredHeight = in.readInt();

                String skin = in.readUTF();
                // skinName changes only when a value was read, so a failure further on still
                // leaves the new URL in place.
                if (skin != null) skinName = skin;

                searchIndex = in.readInt();

                BlinkHolder.renderMode = in.readByte();
                autoComplete = in.readBoolean();
                in.readBoolean();

                usageCount = in.readShort();
                usageTime = in.readInt();

                closing = in.readBoolean();
                fullScreen = in.readBoolean();
                autoRotate = in.readBoolean();

                byte[] block = new byte[36];
                in.readFully(block);
                // The 36-byte block is fed to digest before the rest is read, so digest must
                // already exist or the whole load falls into clearState.
                digest.update(block, 0, block.length);
                // A false flag gives 1*80 = 80 and a true flag gives 0*80 = 0, so focusFrameOffset
                // is only ever 0 or 80.
                focusFrameOffset = (!in.readBoolean() ? 1 : 0) * 80;
                thirdTimestamp = in.readLong();
                // challenge must already be allocated, because readFully fills exactly its current
                // length.
                in.readFully(challenge);
                in.readFully(dataResponse = new byte[in.readUnsignedByte()]);

                // The stored count is in ints and the shift turns it into bytes, so a count of 10
                // reads 40 bytes for readIntTable.
                int byteCount1 = in.readUnsignedShort() << 2;
                byte[] b1 = new byte[byteCount1];
                in.readFully(b1);
                syncMatrix = readIntTable(b1, b1.length);

                int byteCount2 = in.readUnsignedShort() << 2;
                byte[] b2 = new byte[byteCount2];
                in.readFully(b2);
                keyA = readIntTable(b2, b2.length);

                secondRun = in.readBoolean();
            }
        } catch (Throwable e) {
            clearState();
        }

        // Runs after both success and failure, so systemFontsOnly overrides whatever bitmapFonts
        // was stored.
        if (systemFontsOnly) bitmapFonts = false;
    }

    /**
     * The marker is true only when input is not active and resource 8 loads as an image exactly 1
     * pixel wide. Every Exception or Error leaves it false.
     */
    public static final void checkTransparency() {
        transparentMarker = false;
        if (inputActive) {
            transparentMarker = false;
            return;
        }
        try {
            Image image = loadImageRecord(8);
            if (image == null) {
                transparentMarker = false;
            } else {
                transparentMarker = image.getWidth() == 1;
            }
        } catch (Exception e) {
            transparentMarker = false;
        } catch (Error e) {
            transparentMarker = false;
        }
    }

    /**
     * Skips zeros from index and counts the entries from the first non-zero one to the end. For
     * key {0,0,5,7} and index 0 the result is 2, and all zeros give 0. index must be below
     * key.length.
     */
    public static int remainingNonZero(int index, int[] key) {
        while (key[index] == 0) {
            if (++index == key.length) return 0;
        }
        return key.length - index;
    }

    /**
     * With nativeCrop set, the platform applies the transform. Otherwise the region's ARGB pixels
     * are copied, and for transform 6 width and height are swapped by XOR, so 3 by 5 becomes 5 by
     * 3.
     */
    public static Image cropImage(Image image, int x, int y, int width, int height, int transform) {
        if (nativeCrop) return Image.createImage(image, x, y, width, height, transform);
        int[] pixels;
        pixels = new int[width * height];
        image.getRGB(pixels, 0, width, x, y, width, height);
        if (transform == 6) {
            width = width ^ height;
            height = width ^ height;
            width = width ^ height;
        }
        // When handled is false, every pixel that is not fully opaque has its alpha cleared, so
        // 0x80112233 becomes the fully transparent 0x00112233.
        if (!handled) {
            for (int j = 0; j < pixels.length; j++) {
                if ((pixels[j] >>> 24) == 0xFF) continue;
                pixels[j] &= 0x00FFFFFF;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * fillBox fills the box in color first. Then the optional image goes 3 pixels in from the left
     * edge, vertically centred. A dark outline follows, then light lines along the inner top and
     * left edges that give a raised edge.
     */
    public static void drawBox(Graphics g, int color, int x, int y, int width, int height, Image image) {
        fillBox(g, x, y, width, height, color);
        g.setColor(0x5C5C5C);
        if (image != null) {
            g.drawImage(image, x + 3, y + (height >> 1) + 1, Graphics.LEFT | Graphics.VCENTER);
        }
        g.drawRect(x, y, width, height);
        g.setColor(0xD0D0D0);
        g.drawLine(x + 1, y + 1, x + width - 1, y + 1);
        g.drawLine(x + 1, y + 2, x + 1, y + height - 1);
    }

    /**
     * Writes each char as 1, 2 or 3 bytes and returns the byte count. When countOnly is true it
     * only counts and never touches output. For 'A', U+00E9 and U+20AC the result is 1+2+3 = 6.
     */
    public static int encodeChars(char[] input, int offset, int length, byte[] output, int outOffset, boolean countOnly) {
        int count;
        count = outOffset;
        for (int i = offset; i < offset + length; i++) {
            char ch = input[i];

            if (ch <= 0x007F) {
                if (countOnly) {
                    count++;
                    continue;
                }
                output[count++] = (byte) ch;
            } else if (ch > 0x07FF) {
                if (countOnly) {
                    count += 3;
                    continue;
                }
                output[count++] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
                output[count++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
                output[count++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
            } else {
                if (countOnly) {
                    count += 2;
                    continue;
                }
                output[count++] = (byte) (0xC0 | ((ch >> 6) & 0x1F));
                output[count++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
            }
        }
        return count - outOffset;
    }

    /**
     * Runs mixBlock and then transform twice over a block twice the salt length, copying the
     * trailing salt.length ints into context after each round. Zeroing the block between rounds
     * means the second round starts only from context and key. The result is always salt.length
     * ints long.
     */
    private static int[] mixKeys(int[] key, int[] salt) {
        int[] context = new int[salt.length];
        int[] seedBlock = new int[salt.length << 1];
        mixBlock(seedBlock, key, key);
        transform(seedBlock, salt);

        // copy the low half out, then clear the work block
        System.arraycopy(seedBlock, seedBlock.length - context.length, context, 0, context.length);
        for (int i = 0; i < seedBlock.length; i++) {
            seedBlock[i] = 0;
        }

        mixBlock(seedBlock, context, key);
        transform(seedBlock, salt);

        System.arraycopy(seedBlock, seedBlock.length - context.length, context, 0, context.length);
        return context;
    }

    /**
     * Skips the first 4 bytes and reads a big-endian char count at offset 4. decodeChars then
     * fills a char array of that count from the remaining bytes. Any failure returns null.
     */
    private static String decodeString(byte[] data) {
        try {
            int offset = 4;
            int expectedLength = readShortBigEndian(data, offset);
            offset += 2;
            char[] result = new char[expectedLength];
            decodeChars(data, offset, data.length - offset, result);

            return new String(result);
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * With metaHeaderSize 16, a 10-byte record becomes 16 bytes with six trailing zeros. Records
     * already long enough come back as the same array.
     */
    public static byte[] padRecord(byte[] data) {
        if (data.length < metaHeaderSize) {
            byte[] padded = new byte[metaHeaderSize];
            System.arraycopy(data, 0, padded, 0, data.length);
            return padded;
        }
        return data;
    }


    private static int writeRecord(RecordStore rs, byte[] data) throws RecordStoreException {
        byte[] padded = padRecord(data);
        return rs.addRecord(padded, 0, padded.length);
    }

    /**
     * The store is deleted and recreated first, so no old records survive. single wins over
     * multiple, and if both are null the store is left empty. If opening fails, rs stays null, the
     * close below throws, and false is returned.
     */
    public static final synchronized boolean saveRecords(String name, byte[] single, Vector multiple) {
        boolean success = true;
        RecordStore rs = null;
        try {
            deleteStore(name);
            rs = RecordStore.openRecordStore(name, true);

            if (single != null) {
                writeRecord(rs, single);
            } else if (multiple != null) {
                for (int i = 0; i < multiple.size(); i++) {
                    writeRecord(rs, (byte[]) multiple.elementAt(i));
                }
            }
        } catch (Throwable t) {
            success = false;
        }
        try {
            rs.closeRecordStore();
        } catch (Throwable t2) {
            success = false;
        }
        return success;
    }

    /**
     * Assumes record ids 1 to n. Records that can't be read are skipped, so a Vector index may not
     * match its record id. A missing store is not created and yields an empty Vector.
     */
    public static final synchronized Vector loadRecords(String storeName) {
        Vector records = new Vector();
        RecordStore dataStore = null;
        try {
            dataStore = RecordStore.openRecordStore(storeName, false);
            dataStore.getSizeAvailable();
            int numRecords = dataStore.getNumRecords();
            for (int i = 1; i <= numRecords; i++) {
                try {
                    records.addElement(dataStore.getRecord(i));
                } catch (RecordStoreException e) {
                }
            }
        } catch (Throwable t) {
        }
        closeQuietly(dataStore);
        return records;
    }

    /**
     * Writes the shared bookmarks Vector under "b1" through Storage.save and logs string 147 if
     * that fails.
     */
    public static void saveBookmarks() {
        if (!Storage.save("b1", bookmarks)) {
            BlinkHolder.logger.log(getString(147));
        }
    }

    /**
     * Big-endian, so 0x01020304 gives {1, 2, 3, 4}.
     */
    private static byte[] intToBytes(int v) {
        byte[] buffer = new byte[4];
        buffer[0] = (byte) (v >> 24);
        buffer[1] = (byte) (v >> 16);
        buffer[2] = (byte) (v >> 8);
        buffer[3] = (byte) (v);
        return buffer;
    }

    /**
     * Takes two hex digits per byte and ignores a trailing odd digit, so "0aFf1" gives {10, -1}. A
     * non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hexString) {
        byte[] bytes = new byte[hexString.length() >> 1];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Bold fonts map to boldVariant and all others to regular. Either can be null until initCaches
     * has built it.
     */
    public static Browser forFont(Font font) {
        return font.isBold() ? boldVariant : regular;
    }

    /**
     * Returns null when bookmarks is not loaded. The element at index must be an Object[].
     */
    public static final Object[] getBookmark(int index) {
        return bookmarks != null ? (Object[]) bookmarks.elementAt(index) : null;
    }

    /**
     * With bit 0x40 clear, the entry comes from the cached record. The low six bits are doubled
     * into a byte position, so id 5 reads start and end as big-endian shorts at bytes 10 and 12.
     * Any exception, including a missing cache, returns null.
     */
    public static final byte[] loadResource(int id) {
        DataInputStream reader = null;
        byte[] responseData = null;
        try {
            if ((id & 0x40) == 0) {
                if (cacheData == null) cacheData = readRecord(1, "r");
                if (cacheData == null) closing = false;
                int position = (id & 0x3f) << 1;
                int start = readShortBigEndian(cacheData, position);
                int end = readShortBigEndian(cacheData, position + 2);
                responseData = new byte[end + 2 - start];
                System.arraycopy(cacheData, position + start + 4, responseData, 0, responseData.length);
                return responseData;
            } else {
                // This branch runs only when bit 0x40 is set, so the test always picks "/v".
                reader = new DataInputStream(openResource((id & 0x40) == 0 ? "/t" : "/v"));
                // readLength moves the stream to entry id and returns that entry's length, which
                // sizes the array.
                int resourceLength = readLength(id, reader);
                responseData = new byte[resourceLength];
                reader.readFully(responseData, 0, responseData.length);
                return responseData;
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(reader);
        }
        return null;
    }

    /**
     * Probing with getResourceAsStream lets a missing file return null without an exception. The
     * probe stream is closed before createImage loads the file by name.
     */
    public static final Image loadImage(String path) {
        InputStream inputStream = null;
        try {
            if ((inputStream = path.getClass().getResourceAsStream(path)) == null) {
                return null;
            }
            closeQuietly(inputStream);

            return Image.createImage(path);
        } catch (Throwable t) {
            return null;
        }
    }

    public static final void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * A null from loadResource throws here and is caught, so both missing and empty data give
     * null.
     */
    public static final Image loadImageRecord(int i) {
        byte[] responseData = null;

        try {
            responseData = loadResource(i);
            if (responseData.length == 0) return null;
            return Image.createImage(responseData, 0, responseData.length);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Decodes record i of store "b" as an image and returns null for a missing, empty or
     * undecodable record.
     */
    public static final Image loadImageBytes(int i) {
        byte[] dataBlock = null;

        try {
            dataBlock = readRecord(i, "b");
            if (dataBlock != null && dataBlock.length > 0) {
                return Image.createImage(dataBlock, 0, dataBlock.length);
            }
        } catch (Throwable t) {
        }

        return null;
    }

    /**
     * Picks the source the same way as loadResource and leaves the stream at the entry for
     * position. The caller must close it.
     */
    public static final DataInputStream openStream(int position) throws IOException {
        DataInputStream stream = null;
        if ((position & 0x40) == 0) {
            if (cacheData == null)
                cacheData = readRecord(1, "r");
            if (cacheData == null) closing = false;

            stream = new DataInputStream(new ByteArrayInputStream(cacheData));
        } else {
            stream = new DataInputStream(openResource((position & 0x40) == 0 ? "/t" : "/v"));
        }
        readLength(position, stream);
        return stream;
    }

    /**
     * The name starts with "/", so it is looked up from the root of the application's resources. A
     * missing file gives null.
     */
    public static InputStream openResource(String filename) {
        return Runtime.getRuntime().getClass().getResourceAsStream(filename);
    }

    /**
     * The text is capped at 4096 chars and returned as is if it fits. Otherwise the width of the
     * suffix ("..." by default) is reserved and the longest prefix that fits is found.
     * largeText only passes through to textWidth.
     */
    public static String truncateText(Font font, String text, int width, boolean largeText, String ellipsis) {
        int fit;
        if (ellipsis == null) ellipsis = "...";
        text = text.substring(0, Math.min(text.length(), 4096));
        if (textWidth(font, text, largeText) <= width) return text;
        width -= textWidth(font, ellipsis, largeText);
        char[] chars;
        int high = (chars = text.toCharArray()).length;
        if (textWidth(font, chars, 0, high, largeText) <= width) {
            fit = high;
        } else {
            // binary search for the longest prefix that still fits
            int low = 0;
            fit = 0;
            // low always fits and high does not. For high = 10 with prefixes fitting up to 6 chars,
            // the probes 5, 7 and 6 end with low = 6 and fit = 6.
            while (high - low > 1) {
                fit = (high + low) >> 1;
                if (textWidth(font, chars, 0, fit, largeText) > width) {
                    high = fit;
                } else {
                    low = fit;
                }
            }
            // The last probe may have been on the too-wide side, and then the last fitting length
            // low is used.
            if (textWidth(font, chars, 0, fit, largeText) > width) {
                fit = low;
            }
        }
        return (text.substring(0, fit)) + (ellipsis);
    }

    /**
     * Only runs when bitmapFonts is set. It builds regular, then the boldVariant that forFont
     * returns for bold fonts. Running out of memory on either clears bitmapFonts so later calls
     * skip this. regular stays built even if boldVariant then fails.
     */
    public static void initCaches() {
        if (bitmapFonts) {
            try {
                if (regular == null) {
                    regular = new Browser(false);
                }
            } catch (OutOfMemoryError oome) {
                System.gc();
                bitmapFonts = false;
                return;
            }
            try {
                if (boldVariant != null) return;
                boldVariant = new Browser(true);
            } catch (OutOfMemoryError e) {
                System.gc();
                bitmapFonts = false;
                return;
            }
        }
    }

    /**
     * The store is opened with create set, so a missing store is created empty, getRecord fails,
     * and null is returned. Every error gives null.
     */
    public static byte[] readRecord(int slot, String storeName) {
        byte[] slotData, rawData = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            slotData = rs.getRecord(slot);
            if (slot == 1 && storeName.equals("r")) {
                // first record of "r" is compressed, prefixed by its unpacked length
                int uncompressedLength = readIntBigEndian(slotData, 0);
                DataInputStream inputStream = new DataInputStream(new InflatingInputStream(new ByteArrayInputStream(slotData, 4, slotData.length - 4)));
                slotData = new byte[uncompressedLength];
                inputStream.readFully(slotData, 0, uncompressedLength);
                inputStream.close();
            }
            rawData = slotData;
        } catch (Throwable t) {
        } finally {
            closeQuietly(rs);
        }
        return rawData;
    }
}
