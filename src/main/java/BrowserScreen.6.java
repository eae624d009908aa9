import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;

/**
 * Browser view: navigation, history and layout state. Instances are also
 * used as RC4 cipher, HMAC and hash state for the secure connection.
 */
public final class BrowserScreen {
    public static Vector messageQueue;
    public static boolean enabled;
    public static byte[] sessionToken;
    public static char[] textBuffer;
    public byte[] markers;
    public PageRequest currentRequest;
    public int[] lineOffsets;
    public static byte[] scratch;
    public static byte[] codeTable;
    public static String currentSelection;
    public String caption;
    public byte[] payload;
    public static long lastTimestamp;
    public char[] charBuffer;
    public static DataOutputStream sessionOut;
    public static long lastActivity;
    public static int defaultPosition;
    public static int requestCounter;
    public static int stateFlags;
    public static String[] uiStrings;
    public static String clientId;
    public BrowserScreen innerHash;
    public static BrowserScreen receiveMac;
    public static BrowserScreen secondaryScreen;
    public static BrowserScreen receiveCipher;
    public PageLayout pageView;
    public PageRequest cursor;
    public static BrowserScreen sendMac;
    public static BrowserScreen sendCipher;
    public static boolean isPaused;
    public static boolean autoRefresh;
    public static boolean compactMode;
    public static boolean showImages;
    public static boolean debugMode;
    public boolean dirty;
    public static int[] palette;
    public int historyIndex;
    public static byte[] sessionData;
    public static byte[] ivBytes;
    public static boolean connected;
    public static Vector commandQueue;
    public static int lastCount;
    public static BrowserScreen seedHash;
    private static int sequence;
    private static BrowserScreen keyGenerator;
    private static int keyCounter;
    public static int bytesSent;
    public int restoreIndex;
    public int scrollOffset;
    public int docLength;
    public int docVersion;
    public int docHeight;
    public int byteCount;
    public int anchorLine;
    public int position;
    public int glyphWidth;
    public int visibleHeight;
    public int fontSize;
    public int strSize;
    public int viewHeight;
    public int contentWidth;
    public int linkIndex;
    public String docTitle;
    public DataInputStream dataIn;
    public InputStream input;
    public int lastIndex;
    public int previousElement;
    public int selectedElement;
    public int colSpan;
    public int bottomLine;
    public boolean skipHistoryUpdate;
    public static String homeLabel;
    public byte[] innerKeyPad;
    public byte[] block;
    public PageRenderer renderer;
    public BrowserApp app;
    public static Image cachedImage;
    public PageRequest currentPage;
    public Vector history;
    public Vector entries;
    public Vector hitRegions;
    public boolean atTop;
    public static int scrollbarWidth;
    public int boundsX;
    public int boundsY;
    public int currentIndex;
    public static char[] hexChars;
    public boolean keepSession;
    public BrowserScreen innerCipherState;
    public static Object lock;
    public static boolean closing;
    public static boolean inTransaction;
    public static Font boldFont;

    // Maps a character to its index in the glyph table.
    public static int glyphIndexOf(int ch) {
        if (ch >= 32 && ch <= 255) {
            return (char) (ch - 32);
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
        (bs = new byte[1024])[0] = (byte) (keyCounter >> 16);
        bs[1] = (byte) (keyCounter & 0xff);
        keyGenerator.setKeyPad(bs, 2);
        keyGenerator.finishHmac(bs, 0);
        sendMac = new BrowserScreen(bs, 0);
        keyGenerator.finishHmac(bs, 0);
        receiveMac = new BrowserScreen(bs, 0);
        keyGenerator.finishHmac(bs, 0);
        sendCipher = new BrowserScreen(bs);
        sendCipher.encrypt(bs, 0, 1024);
        keyGenerator.finishHmac(bs, 0);
        receiveCipher = new BrowserScreen(bs);
        receiveCipher.encrypt(bs, 0, 1024);
        bytesSent = 0;
        return (short) keyCounter++;
    }

    public static boolean canOpen(String url, String instruction) {
        if (BrowserApp.findHandler(url, instruction) != null) {
            return true;
        }
        return false;
    }

    public static int parsePageNumber(String url) {
        try {
            return Integer.parseInt(url.substring(10, url.length()));
        } catch (Exception e) {
            return -1;
        }
    }

    public static void waitOn(Object lock, int deadline) {
        Object obj = lock;
        synchronized (obj) {
            try {
                lock.wait(deadline);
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
        advanceKeyCounter(sequence++);
        seedHash.finishDigest(digest, 0);
        seedHash.hashUpdate(digest, 0, 32);
        keyGenerator.initCipherState(digest, 0);
        keyGenerator.setKeyPad(codeTable, codeTable.length);
        keyGenerator.finishHmac(digest, 0);
    }

    // Top position of the given element on the current page, or -1.
    private int elementTop(int element) {
        if (element >= 0) {
            byte[] types = currentPage.elementTypes;
            try {
                if (element < types.length) {
                    if (currentPage.elementTypes[element] != 76 && currentPage.elementTypes[element] != 87
                            && currentPage.elementTypes[element] != 94
                            && currentPage.elementTypes[element] != 109
                            && currentPage.elementTypes[element] != 90) {
                        int line;
                        if ((line = currentPage.lineIndex(element)) >= 0 && line <= currentPage.lineCount) {
                            return currentPage.lineTops[line];
                        }
                        return -1;
                    }
                    int blockIdx;
                    if ((blockIdx = currentPage.blockIndex(element)) < 0 || blockIdx >= currentPage.blocks.length) {
                        return -1;
                    }
                    int height = currentPage.positions[currentPage.blockEnds[blockIdx]]
                            - currentPage.positions[currentPage.blockStarts[blockIdx]];
                    int top = currentPage.lineTops[currentPage.blockStarts[blockIdx]];
                    return height + top;
                }
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    // Writes the session handshake to the stream and returns a stream for the request body,
    // or null when only a new key request was sent.
    public static DataOutputStream openSecureStream(DataOutputStream stream) throws IOException {
        sessionOut = stream;
        PageRequest.outBuffer.reset();
        int counter;
        if ((counter = createSessionKeys()) < 0) {
            stream.write(0);
            initKeyState(sessionData);
            System.arraycopy(sessionData, 0, ivBytes, 0, 16);
            stream.write(ivBytes);
            return null;
        }
        byte[] header;
        (header = new byte[32 + codeTable.length])[0] = 1;
        System.arraycopy(sessionData, 0, header, 1, 16);
        System.arraycopy(codeTable, 0, header, 17, codeTable.length);
        header[17 + codeTable.length] = (byte) (counter >> 8);
        header[18 + codeTable.length] = (byte) counter;
        sendMac.cipherBlock(ivBytes, 0, 16);
        receiveMac.cipherBlock(ivBytes, 0, 16);
        sendMac.cipherBlock(header, 0, 19 + codeTable.length);
        receiveMac.cipherBlock(header, 0, 19 + codeTable.length);
        stream.write(header, 0, 19 + codeTable.length);
        sendMac.cipherBlock(sessionToken, 0, sessionToken.length);
        receiveMac.cipherBlock(sessionToken, 0, sessionToken.length);
        stream.write(sessionToken, 0, sessionToken.length);
        sendMac.finish(header, 0);
        sendCipher.encrypt(header, 0, 32);
        stream.write(header, 0, 32);
        return new DataOutputStream(PageRequest.outBuffer);
    }

    private int elementIndent() {
        if (currentPage.elementType(selectedElement) == 90) {
            return 19;
        }
        return 0;
    }

    public BrowserScreen(InputStream stream) throws IOException {
        dirty = true;
        markers = new byte[1536];
        input = stream;
        dataIn = new DataInputStream(stream);
        dataIn.readUnsignedByte();
        charBuffer = new char[512];
    }

    private void pushHistory(String url) {
        historyIndex++;
        // Discard the oldest entry
        if (historyIndex >= 30 && entries.size() > 0) {
            entries.removeElementAt(0);
            historyIndex--;
        }
        char[] chars;
        byte[] data = new byte[4 + encodeChars(chars = url.toCharArray(), 0, url.length(), null, 6, true)
            + 2];
        writeInt((short) currentIndex, data, 0);
        writeInt((short) scrollOffset, data, 2);
        encodeChars(chars, 0, url.length(), data, 6, false);
        writeInt((short) url.length(), data, 4);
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
                && currentPage.state != 2
                && !skipHistoryUpdate
                && historyIndex > -1
                && historyIndex < entries.size()) {
            String url;
            if ((url = currentPage.currentUrl(true)) == null) {
                return;
            }
            if (lowerCase(url).startsWith("eula:")) {
                return;
            }
            char[] chars;
            byte[] bytes;
            if ((bytes = new byte[4 + encodeChars(chars = url.toCharArray(), 0, url.length(), null, 6, true)
                + 2]) != null && bytes.length >= 4) {
                // 0-1: current index
                // 2-3: scroll offset
                // 4-5: length of the string
                // 6-?: encoded string
                writeInt((short) currentIndex, bytes, 0);
                writeInt((short) scrollOffset, bytes, 2);
                encodeChars(chars, 0, url.length(), bytes, 6, false);
                writeInt((short) url.length(), bytes, 4);
                entries.setElementAt(bytes, historyIndex);
            }
        }
    }

    public static void addDefaultCommand(Screen screen) {
        if (screen != null && isPaused) {
            ((Displayable) screen).addCommand(BrowserApp.commands[13]);
        }
    }

    public final void readHeader() throws IOException {
        docLength = dataIn.readInt();
        docVersion = dataIn.readUnsignedShort();
        dataIn.readUnsignedShort();
        byteCount = dataIn.readUnsignedShort();
        anchorLine = dataIn.readUnsignedShort();
        dataIn.readUnsignedShort();
        dataIn.readInt();
        fontSize = dataIn.readUnsignedShort();
        viewHeight = dataIn.readUnsignedShort();
        docHeight = dataIn.readUnsignedShort();
        dataIn.readUnsignedShort();
        strSize = dataIn.readUnsignedShort();
        position = dataIn.readUnsignedShort();
        visibleHeight = dataIn.readByte();
        linkIndex = dataIn.readUnsignedShort();
        contentWidth = dataIn.readUnsignedShort();
        docTitle = dataIn.readUTF();
    }

    // RC4 key schedule over a 32-byte key
    private BrowserScreen(byte[] password) {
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
    private BrowserScreen(byte[] bytes, int offset) {
        innerHash = new BrowserScreen(0, 0);
        markers = new byte[64];
        payload = new byte[64];
        System.arraycopy(bytes, offset, markers, 0, 32);
        System.arraycopy(bytes, offset, payload, 0, 32);
        for (int i = 0; i < 64; i++) {
            payload[i] ^= 0x36;
            markers[i] ^= 0x5c;
        }
        innerHash.hashUpdate(payload, 0, 64);
    }

    private void setKeyPad(byte[] digest, int length) {
        for (int i = length; i < 64; i++) {
            block[i] = 0;
        }
        System.arraycopy(digest, 0, block, 0, Math.min(64, length));
        innerCipherState.cipherBlock(block, 0, 64);
        innerCipherState.finish(innerKeyPad, 0);
    }

    private void finishHmac(byte[] out, int outOff) {
        innerCipherState.cipherBlock(innerKeyPad, 0, 32);
        innerCipherState.cipherBlock(block, 0, 64);
        innerCipherState.finish(out, outOff);
        innerCipherState.cipherBlock(innerKeyPad, 0, 32);
        innerCipherState.finish(innerKeyPad, 0);
    }

    public final void selectElement(int element) {
        previousElement = selectedElement;
        selectedElement = element;
        if (currentPage != null) {
            currentIndex = currentPage.blockIndex(selectedElement);
            if (currentIndex >= 0) {
                currentPage.selectedEntry = currentIndex;
            }
        }
    }

    private void hashUpdateByte(int value) {
        block[position++] = (byte) value;
        if (position == block.length) {
            transformBlock(block, 0);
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
            transformBlock(bytes, offset);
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
        String text = str;
        BrowserScreen context = this;
        int width = 0;
        int count = Math.min(strLength, text.length());
        for (int i = 0; i < count; i++) {
            width += context.payload[glyphIndexOf(text.charAt(i))] + context.bottomLine;
        }
        return width;
    }

    public BrowserScreen(BrowserApp app, int height, int width, int x, int y, int fontSize, int strSize) {
        selectedElement = -1;
        previousElement = -1;
        history = new Vector(30);
        entries = new Vector(30);
        historyIndex = -1;
        lastIndex = -1;
        lineOffsets = new int[20];
        hitRegions = new Vector();
        byteCount = -1;
        atTop = true;
        anchorLine = -1;
        this.app = app;
        viewHeight = height;
        if (((Canvas) app).hasPointerEvents()) {
            scrollbarWidth = Math.max(6, ((Displayable) app).getWidth() / 26);
        } else {
            scrollbarWidth = 6;
        }
        setContentWidth(width);
        boundsX = x;
        boundsY = y;
        this.fontSize = fontSize;
        this.strSize = strSize;
        visibleHeight = viewHeight - scrollbarWidth;
        if (hexChars == null) {
            hexChars = new char[512];
        }
    }

    public final void setViewHeight(int height) {
        viewHeight = height;
        visibleHeight = viewHeight - scrollbarWidth;
    }

    public final void setContentWidth(int width) {
        if (width != contentWidth) {
            contentWidth = width;
            bottomLine = contentWidth >> 3;
            glyphWidth = contentWidth >> 2;
            colSpan = contentWidth - fontWidth(boldFont, false) - 4;
        }
    }

    private void initCipherState(byte[] bytes, int offset) {
        innerCipherState = new BrowserScreen(bytes, offset);
    }

    public final void cancelRequest(boolean showError) {
        if (currentRequest != null && currentRequest.loadState != 8) {
            currentRequest.abort();
            currentRequest = null;
            if (showError) {
                app.showMessage(new StringBuffer()
                        .append(formatMessage(100, new StringBuffer().append(getLabel(37)).append(" > ").append(getLabel(9)).toString()))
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
        linkIndex = scrollOffset;
        restoreIndex = currentIndex;
        refresh(currentPage.getUrl(), true, false, currentPage.referrer, currentPage.getQuery(),
            currentPage.getPostData());
    }

    private boolean openPage(String url, boolean preserveScroll, boolean cacheable, String referrer,
                             String query, byte[] postData) {
        if (currentPage != null) {
            currentPage.savedScroll = scrollOffset;
            currentPage.selectedEntry = currentIndex;
            PageRequest cp = currentPage;
            try {
                cp.suspend();
            } catch (Throwable th) {
                return false;
            }
        }
        try {
            if (!inTransaction) {
                cancelRequest(false);
            }
            if (connected) {
                app.recordPage(currentPage);
            }
            if (lowerCase(url).startsWith("feed:manage")) {
                app.pageList.removeElement(currentPage);
            }
            PageRequest openPage = null;
            // Reuse an already open page for the same url
            boolean containsPage = query == null && connected && !preserveScroll
                    && (openPage = app.findOpenPage(url, url)) != null;
            boolean useCachedPage = cursor != null && schemeCode(url) != 118 && schemeCode(url) != 117
                    && (app.session == null || BrowserApp.config.proxy == null);
            PageRequest pr = useCachedPage ? cursor : openPage;
            atTop = true;
            requestCounter++;
            if (!useCachedPage && (!containsPage || keepSession)) {
                if (keepSession) {
                    linkIndex = readEntryField(1, lastIndex);
                    restoreIndex = readEntryField(0, lastIndex);
                    position = defaultPosition;
                } else if (!preserveScroll) {
                    linkIndex = 0;
                }
            } else {
                linkIndex = pr.savedScroll;
                restoreIndex = pr.selectedEntry;
                position = defaultPosition;
            }
            if (!useCachedPage && !containsPage) {
                currentRequest = new PageRequest(app, this, url, referrer, query, postData);
                (pr = currentRequest).serial = requestCounter;
                pr.cacheable = cacheable;
                currentRequest.start(preserveScroll);
            } else {
                if (useCachedPage) {
                    cursor = null;
                    selectedElement = -1;
                }
                pr.serial = requestCounter;
                app.saveState();
                currentPage.currentUrl(true);
                currentPage = pr;
                atTop = true;
                handleNavigation(true);
                dirty = true;
                onShow();
                app.refreshDisplay();
            }
            app.showPage(pr, false);
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    public final void refresh(String url, boolean preserveScroll, boolean cacheable, String referrer,
                              String query, byte[] postData) {
        if (schemeCode(url) != -1 && schemeCode(url) != 65) {
            position = 0;
        }
        StringBuffer absoluteUrl = new StringBuffer(url);
        if (!lowerCase(url).startsWith("feed:unsubscribe")
                && !lowerCase(url).startsWith("feed:subscribe")
                && !lowerCase(url).startsWith("feed:reload")
                && (!lowerCase(url).startsWith("feed:") || !preserveScroll)) {
            if (url.equals("se:")) {
                absoluteUrl.append('?');
                for (int i = 0; i < commandQueue.size(); i++) {
                    absoluteUrl.append(encodeValue((String) ((Object[]) commandQueue.elementAt(i))[0], true, true));
                    absoluteUrl.append("=s&");
                }
            } else {
                if (url.startsWith("setsrh:///")) {
                    lastCount = parsePageNumber(url);
                    cipherInit();
                    navigateBack(false);
                    moveSelection(0, bottomLine);
                    return;
                }
                if (url.equals("sk:select")) {
                    skipHistoryUpdate = true;
                    absoluteUrl.append("?current=");
                    absoluteUrl.append(encodeValue(currentSelection, true, true));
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
            app.retry(looped);
        }
        if (!results) {
            app.hideProgress();
            app.showMessage(getLabel(63));
            if (!closing) {
                app.showNoPage();
            }
        }
    }

    public final void navigateBack(boolean keepHistory) {
        String url = null;
        lastIndex = historyIndex;
        if (currentPage != null && schemeCode(currentPage.getUrl()) >= 98 && schemeCode(currentPage.getUrl()) <= 102) {
            url = builtinUrl(97);
        } else if (currentPage != null && currentPage.state == 2) {
            skipHistoryUpdate = true;
            url = getEntry(historyIndex);
        } else if (!entries.isEmpty()) {
            String currentURL = "";
            if (currentPage != null) {
                currentURL = currentPage.currentUrl(true);
            }
            if (!lowerCase(currentURL).startsWith("sk:select")) {
                lastIndex--;
            }
            url = getEntry(lastIndex);
        }
        keepSession = true;
        app.keepHistory = keepHistory;
        if (url != null) {
            refresh(url, false, false, null, null, null);
            return;
        }
        refresh(homeLabel, false, false, null, null, null);
    }
}
