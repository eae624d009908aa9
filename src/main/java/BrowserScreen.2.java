/*
 * Keeps a browser screen's shared state in static fields and moves it to and from MIDP record
 * stores: loadSettings fills dozens of statics from store "s", and saveRecords, saveRecord and
 * loadRecords write and read whole stores. Resource entries are reached by an index whose bit 64
 * picks the source: the decoded record 1 of store "r", cached in resourceData, or the bundled "/v"
 * stream. The low six bits pick a slot in a table of 16-bit offsets. Images and strings are cached
 * on first use, and the rest are big-endian byte helpers, pixel blending and button drawing that
 * other screens call.
 */
import java.io.ByteArrayInputStream;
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
import javax.microedition.rms.RecordStoreException;

/**
 * Instances hold per-object buffers (buffer, outputBuffer, words, data, chars) and a Session
 * table, while the statics form application-wide state that every caller reads and writes without
 * locking, apart from the synchronized store methods.
 */
public final class BrowserScreen {
    /**
     * Rows are Object[] arrays; getRecordRow reads them and reportMissing saves the whole vector
     * to store "b1".
     */
    public static Vector recordCache;
    /**
     * Keyed by caller-chosen strings; while it is null, loadImageCached decodes every time and
     * caches nothing.
     */
    public static Hashtable imageCache;
    /**
     * When true, createImageRegion hands the transform to Image.createImage; otherwise it copies
     * pixels itself.
     */
    public static boolean transformSupported;
    public static byte[] rawData;
    public static BrowserScreen plainVariant;
    public byte[] data;
    public static String savedText;
    public int[] words;
    public static byte[] extraBytes;
    public static byte[] codeTable;
    public static String currentSelection;
    public byte[] chunk;
    public static Handler handler;
    public static byte[] resourceData;
    public char[] chars;
    public static long expiryTime;
    public static DataOutputStream outputStream;
    /**
     * Byte estimate from estimateMemory, or the value restored by loadSettings.
     */
    public static long memoryBudget;
    public static int pendingCount;
    public static int extraCount;
    public static int recordSize;
    public static int flagByte;
    public static int charCount;
    public static String[] labels;
    public static int lineCount;
    public static String clientId;
    public static int focusIndex;
    public static int difficulty;
    public static long lastTick;
    public static boolean alphaSupported;
    public static boolean busy;
    public static BrowserScreen boldVariant;
    public static boolean useSecure;
    public static boolean dirty;
    public static boolean centered;
    public static boolean ready;
    public static boolean modified;
    public static boolean fixedMemory;
    public static boolean isEdited;
    public static boolean fullScreen;
    public static boolean storedOption;
    public static boolean isDirty2;
    public static boolean enabled;
    public static boolean isSecureMode;
    public static int lifeCount;
    public static int lastResponseCode;
    public static int depth;
    public static boolean isSkipped;
    public static boolean isTrusted;
    public static boolean isNewSession;
    /**
     * Slot 0 and slot 1 are filled by loadSettings; stringAt maps unset slots to "".
     */
    public static final String[] stringTable = new String[2];
    public static String appTitle;
    /**
     * Caps the memory probe in estimateMemory at bufferLength + 1 blocks of 8 KB.
     */
    public static int bufferLength;
    /**
     * Must already be allocated before loadSettings runs, because readFully fills its whole length
     * from the settings record.
     */
    public static byte[] ivBytes;
    public FormItem item;
    public static int lineHeight;
    public static boolean debugMode;
    /**
     * Loaded lazily by getString through loadStrings.
     */
    public static String[] headerNames;
    public static boolean hideBorders;
    public static boolean connected;
    public static boolean isSound;
    public static int heightLimit;
    public static boolean compact;
    public static int nextId;
    public static int level;
    public static Vector cachedObjects;
    public static int sentCount;
    public static int lastCount;
    public static BrowserScreen defaultInstance;
    public static int rotationAngle;
    /**
     * itemsA and itemsB are replaced together by loadSettings and setSessionData.
     */
    private static int[] itemsA;
    private static int[] itemsB;
    public DataInputStream input;
    public byte[] outputBuffer;
    public byte[] buffer;
    public static Image placeholderImage;
    public Session table;
    public static boolean closing;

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
     * Picks one of three rules in order. A fixed budget of 1,000,000 is used when fixedMemory is
     * set. When dirty is set, the budget is ten eighths of free memory, so 800,000 free bytes give
     * 1,000,000. Otherwise the heap is probed, unless centered is set and a positive budget
     * already exists.
     */
    public static void estimateMemory() {
        System.gc();
        if(fixedMemory) {
            memoryBudget = 1000000L;
        } else if(dirty) {
            memoryBudget = (long)(Runtime.getRuntime().freeMemory() * 10L >> 3);
        } else if(!centered || memoryBudget <= 0L) {
            // allocate 8 KB blocks until memory runs out or the limit is reached
            int blocks = 0;
            // Each element holds an 8 KB array, so the vector itself keeps the probe memory
            // reachable until the method returns.
            Vector probe = new Vector(bufferLength);

            try {
                System.gc();

                // Stops after bufferLength + 1 blocks even if memory remains.
                while(probe.size() <= bufferLength) {
                    probe.addElement(new byte[8192]);
                    ++blocks;
                }
            } catch (Throwable e) {
                System.gc();
                // Out of memory ends the probe; blocks << 13 is blocks * 8192, so 12 blocks give a
                // budget of 98,308.
                memoryBudget = (long)(4 + (blocks << 13));
                return;
            }

            System.gc();
            memoryBudget = (long)(4 + (blocks << 13));
        }
    }

    /**
     * Reads the first record of store "s". An empty store makes firstElement throw, which is
     * caught like any other read failure. Fields read before a failure keep their new values, and
     * resetStore is then called.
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
                    skipFully((InputStream)in, 5L);
                    in.readUTF();
                    skipFully((InputStream)in, 6L);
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
                savedText = in.readUTF();
                isNewSession = in.readBoolean();
                skipFully((InputStream)in, 15L);
                // A marker byte must follow the skipped 15 bytes, or the remaining fields keep
                // their current values.
                if(in.readUnsignedByte() != 33) {
                    return;
                }

                // The read order below must match the writer byte for byte, since the record
                // carries no field tags.
                hideBorders = in.readBoolean();
                fullScreen = in.readBoolean();
                enabled = in.readBoolean();
                connected = in.readBoolean();
                compact = in.readBoolean();
                isSound = in.readBoolean();
                debugMode = in.readBoolean();
                lineHeight = in.readInt();
                heightLimit = in.readInt();
                lineCount = in.readInt();
                focusIndex = in.readInt();
                memoryBudget = in.readLong();
                lastTick = in.readLong();
                appTitle = in.readUTF();
                stringTable[0] = in.readUTF();
                text = in.readUTF();
                if(text != null) {
                    clientId = text;
                }

                level = in.readInt();
                difficulty = in.readInt();
                isTrusted = in.readBoolean();
                charCount = in.readByte();
                lifeCount = in.readInt();
                lastResponseCode = in.readInt();
                flagByte = in.readByte();
                depth = in.readInt();
                text = in.readUTF();
                if(text != null) {
                    currentSelection = text;
                }

                lastCount = in.readInt();
                // Writes into BrowserApp's static field, not into this class.
                BrowserApp.homeLabel = in.readByte();
                storedOption = in.readBoolean();
                // The stored boolean at this position is read only to move past it.
                in.readBoolean();
                nextId = in.readShort();
                sentCount = in.readInt();
                closing = in.readBoolean();
                useSecure = in.readBoolean();
                busy = in.readBoolean();
                byte[] block = new byte[36];
                in.readFully(block);
                // Needs defaultInstance to be set before settings are loaded.
                defaultInstance.appendBytes(block, 0, block.length);
                // A stored false gives 80, a stored true gives 0.
                rotationAngle = (!in.readBoolean() ? 1 : 0) * 80;
                expiryTime = in.readLong();
                in.readFully(ivBytes);
                codeTable = new byte[in.readUnsignedByte()];
                in.readFully(codeTable);
                // The unsigned short counts 4-byte words, so a count of 3 reads 12 bytes for
                // decodeWords.
                block = new byte[in.readUnsignedShort() << 2];
                in.readFully(block);
                itemsB = decodeWords(block, block.length);
                block = new byte[in.readUnsignedShort() << 2];
                in.readFully(block);
                itemsA = decodeWords(block, block.length);
                // isSkipped is assigned only when every field above was read without error.
                skipped = in.readBoolean();
            } catch (Throwable e) {
                resetStore();
                break settings;
            }

            isSkipped = skipped;
        }

        // Runs after every outcome, including a failed read, so secure mode always clears
        // isTrusted.
        if(isSecureMode) {
            isTrusted = false;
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
        skipFully((InputStream)stream, (long)(2 * (index & 63)));
        int start = stream.readShort();
        int length = stream.readShort() + 2 - start;
        skipFully((InputStream)stream, (long)start);
        return length;
    }

    /**
     * Returns null for a missing cache, an out-of-range row or a null row; the column index is not
     * range-checked.
     */
    public static Object getCachedValue(int row, int column) {
        if(cachedObjects != null && row >= 0 && row < cachedObjects.size()) {
            Object[] values;
            return (values = (Object[])cachedObjects.elementAt(row)) == null?null:values[column];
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
            prepareStore(name);
            store = RecordStore.openRecordStore(name, true);
            if(data != null) {
                appendRecord(store, data);
            } else if(records != null) {
                for(int i = 0; i < records.size(); ++i) {
                    appendRecord(store, (byte[])records.elementAt(i));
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
     * A recordId of -1 appends and returns the id given by appendRecord. Any other id overwrites
     * that record after padding it to recordSize. Any failure returns -1, and the finally block
     * closes the store on every path, including the early return.
     */
    public static final synchronized int saveRecord(int recordId, byte[] data, String name, boolean prepare) {
        if(prepare) {
            prepareStore(name);
        }

        RecordStore store = null;

        int result;
        try {
            store = RecordStore.openRecordStore(name, true);
            if(recordId == -1) {
                result = appendRecord(store, data);
                return result;
            }

            result = recordId;
            RecordStore target = store;
            data = padRecord(data);
            target.setRecord(result, data, 0, data.length);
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

    public static BrowserScreen forFont(Font font) {
        return font.isBold()?boldVariant:plainVariant;
    }

    /**
     * Stores the low 16 bits high byte first, so 0x1234 becomes 0x12 then 0x34.
     */
    public static void writeShort(int value, byte[] bytes, int offset) {
        bytes[offset] = (byte)(value >>> 8 & 255);
        bytes[offset + 1] = (byte)(value & 255);
    }

    /**
     * Resets the buffer after handing its bytes to Session.write so the next call does not send
     * them again; outputStream is flushed only when asked.
     */
    public static void flushOutput(boolean flush) throws IOException {
        Session.write(Session.outBuffer.getBuffer(), 0, Session.outBuffer.size());
        Session.outBuffer.reset();
        if(flush) {
            outputStream.flush();
        }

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
        if(transformSupported) {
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
     * Fills the box, draws the optional icon with anchor 6 (left edge, vertically centered) 3
     * pixels in, draws the border, then draws a one-pixel line in a second color along the inner
     * top and left edges.
     */
    public static void drawButton(Graphics graphics, int color, int x, int y, int width, int height, Image icon) {
        fillBox(graphics, x, y, width, height, color);
        graphics.setColor(6052956);
        if(icon != null) {
            graphics.drawImage(icon, x + 3, y + (height >> 1) + 1, 6);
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
                InputStream stream = new DecodingInputStream(new ByteArrayInputStream(record, 4, record.length - 4));
                record = new byte[length];
                // Reads the decoded data with a single read call of the stated length.
                stream.read(record, 0, length);
                stream.close();
            }
        } catch (Throwable e) {
            closeQuietly(store);
            return null;
        }
        byte[] result = record;
        closeQuietly(store);
        return result;
    }

    public static final int objectIndex(String key) {
        // Only the third character counts, so "o:AB" also gives 65; null, short or differently
        // prefixed keys give -1.
        if(key != null && key.length() > 2 && key.startsWith("o:")) {
            return key.charAt(2);
        }
        return -1;
    }

    public BrowserScreen(int variant) {
        buffer = new byte[64];
        outputBuffer = new byte[32];
    }

    /**
     * Sets up a 64-word array before initState runs.
     */
    public BrowserScreen(int variant, int option) {
        buffer = new byte[4];
        words = new int[64];
        initState();
    }

    /**
     * Calls resetStore first, then sets the same session fields that loadSettings restores.
     */
    public static synchronized void setSessionData(byte[] codes, int[] itemsA, int[] itemsB, long expiry) {
        resetStore();
        codeTable = codes;
        BrowserScreen.itemsA = itemsA;
        BrowserScreen.itemsB = itemsB;
        expiryTime = expiry;
    }

    public final FormItem getFormItem(int index) {
        // Reads a signed big-endian short at bytes index + 1 and index + 2 of the table's indexes
        // and uses it to pick the entry.
        return this.table.entries[readShort(this.table.indexes, index + 1)];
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
            appTitle = stream.readUTF();
            headerNames = new String[stream.readShort() - 1];
            stream.readUTF();
            for(int i = 0; i < headerNames.length; i++) {
                headerNames[i] = stream.readUTF();
            }
        } catch (IOException e) {
            // strings not read stay unset
        } finally {
            closeQuietly(stream);
        }
    }

    public static final Object[] getRecordRow(int index) {
        // A set cache with an out-of-range index throws instead of returning null.
        return recordCache != null?(Object[])recordCache.elementAt(index):null;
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
        if(headerNames == null) {
            loadStrings();
        }

        // Gives "?" for missing names, an index past the end, or a failed load.
        return headerNames != null && index < headerNames.length && headerNames[index] != null?headerNames[index]:"?";
    }

    /**
     * Sets isEdited only when isDirty2 is false and icon 8 loads with a width of 1. Exceptions and
     * errors thrown by loadIcon are swallowed and leave it false.
     */
    public static final void clearState() {
        isEdited = false;
        if(!isDirty2) {
            try {
                Image icon;
                if((icon = loadIcon(8)) != null && icon.getWidth() == 1) {
                    isEdited = true;
                    return;
                }

                isEdited = false;
            } catch (Exception e) {
            } catch (Error e) {
            }
        }

    }

    public static void reportMissing() {
        // Saves the whole recordCache to store "b1"; only a failed save shows message 147 from the
        // loaded strings.
        if(!Session.saveRecords("b1", recordCache)) {
            BrowserApp.ui.showMessage(getString(147));
        }

    }
}
