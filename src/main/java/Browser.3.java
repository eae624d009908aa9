/*
 * Implements a small mobile web browser's view and page navigation, the cryptographic session that
 * protects its requests, and the mapping of characters to glyphs in its bitmap font. One class
 * fills several roles, each with its own constructor: the page view, a reader of page headers, a
 * hash, an HMAC and an RC4 stream cipher, and each role reuses the same fields for different data.
 * prepareSession checks the server key's signature and builds an RSA-encrypted session secret.
 * startSession then derives two MAC keys and two cipher keys from that secret, and
 * openSecureStream writes the authenticated request header. Navigation first saves the current
 * scroll and focus into the history, then loads a new page, a cached page or the saved page, up to
 * four times.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class Browser {

  public static boolean settingEnabled;

  public static String[] stringTable;

  public static byte[] encryptedKey;

  public static byte[] secondaryBuffer;

  public static long timestamp;

  public static String[] labels;

  public static char[] charTable;

  public static int displayMode;

  public static String configValue;

  public Vector history;

  public static DataOutputStream outStream;

  public static Browser sharedInstance;

  public Page savedPage;

  public static long keyExpiry;

  public static byte[] nonce;

  public byte[] buffer;

  public static byte[] clientId;

  public static byte[] randomBlock;

  public Browser innerDigest;

  public static Browser macSecondary;

  public static Browser macPrimary;

  public static byte[] extraData;

  public Vector recentPages;

  public Page loadingPage;

  public static Browser inCipher;

  private static Browser randomSource;

  public static int scrollbarWidth;

  public static int defaultMode;

  public static Object[] objectTable;

  public static int requestCount;

  public static Browser outCipher;

  public static String textValue;

  public static String defaultText;

  public static Graphics graphics;

  public static boolean busy;

  public boolean skipHistory;

  public Vector lines;

  public int hash0;

  public static int counter;

  public static char[] charBuffer;

  public int hash1;

  public static BlinkTask task;

  public Page currentPage;

  public static boolean stopped;

  public static boolean silentMode;

  public static boolean initialized;

  public static int level;

  public static boolean ready;

  public static boolean visible;

  public static boolean enabled;

  public static boolean closing;

  public static String skinName;

  public boolean restoreFromHistory;

  public static boolean keepOpenPages;

  public static int restoreMode;

  public byte[] block;

  public static int streamPosition;

  public static Vector searchEntries;

  public int indexJ;

  public int targetItem;

  public static int searchIndex;

  public boolean needsLayout;

  public static int status;

  public static Browser entropyHash;

  public int[] words;

  private static int seedCounter;

  public int focusedIndex;

  public static final int[] publicKey;

  private static int[] signature;

  private static int[] serverKey;

  private static int sessionId;

  public int scrollOffset;

  public int hash2;

  public int headerId;

  public int headerType;

  public int contentWidth;

  public int indexI;

  public int depth;

  public int firstIndex;

  public byte[] innerPad;

  public int y;

  public int lastIndex;

  public int navigationMode;

  public int targetHistory;

  public int leftMargin;

  public int rightMargin;

  public int availableWidth;

  public int viewHeight;

  public int targetScroll;

  public String label;

  public DataInputStream input;

  public InputStream rawInput;

  public int historyPosition;

  public int previousSelection;

  public int selection;

  public int textAreaHeight;

  public char[] chars;

  public Element[] elements;

  public static boolean isPaused;

  public BlinkHolder holder;

  public BlinkTaskData taskData;

  public boolean resetScroll;

  public int x;

  public Browser hmac;

  public static Object lock;

  public static Image image;

  public static Image[] images;

  public static BlinkTask defaultTask;

  public static Font font;

  /**
   * Checks the server key's validity window and signature, then builds the
   * encrypted session key if none exists yet.
   */
  public static synchronized void prepareSession() {
    // The key must not have expired, and its expiry must lie no further ahead than the fixed span
    // subtracted here; an empty server key fails the check too.
    if (keyExpiry >= System.currentTimeMillis()
        && keyExpiry - 1814400000L <= System.currentTimeMillis()
        && serverKey.length != 0) {
      if (signature.length > 0) {
        Browser hash = new Browser(0, 0);
        byte[] bs;
        // The signature is opened with the built-in public key and must start with bytes 0x00 0x01
        // and hold a zero byte just before its last 32 bytes; for a 256-byte block that is byte
        // 223.
        if ((bs = intsToBytes(rsaTransform(signature, publicKey)))[0] != 0
            || bs[1] != 1 || bs[bs.length - 32 - 1] != 0) {
          invalidateSession();
          return;
        }
        // Bytes from index 2 up to length minus 35 must all be 0xFF (-1 as a Java byte).
        for (int i = 2; i < bs.length - 32 - 2; i++) {
          if (bs[i] != -1) {
            invalidateSession();
            return;
          }
        }
        // The signed digest covers the expiry as two big-endian ints, high half first, followed by
        // the server key words; it is written over the first 32 bytes, which the check below
        // compares with the last 32.
        hash.process(intToBytes((int) (keyExpiry >> 32)), 0, 4);
        hash.process(intToBytes((int) keyExpiry), 0, 4);
        hash.process(intsToBytes(serverKey), 0, serverKey.length << 2);
        hash.digest(bs, 0);
        // the trailing 32 bytes of the signature block must match the digest
        for (int i = 0; i < 32; i++) {
          if (bs[i] != bs[i + bs.length - 32]) {
            invalidateSession();
            return;
          }
        }
        // Emptying the signature means a verified key is not checked again on later calls.
        signature = new int[0];
      }
      // The block mirrors the signature layout but uses type byte 2 and random nonzero padding,
      // and its last 32 bytes are a fresh random secret that also rekeys the shared generator
      // before RSA encryption with the server key.
      if (encryptedKey == null && serverKey.length > 0) {
        fillRandom(randomBlock);
        byte[] bs;
        fillRandom(bs = new byte[serverKey.length << 2]);
        bs[0] = 0;
        bs[1] = 2;
        // padding bytes must be non-zero
        for (int i = 2; i < bs.length - 32; i++) {
          while (bs[i] == 0) {
            randomSource.generate(bs, i);
          }
        }
        bs[bs.length - 32 - 1] = 0;
        randomSource.generate(bs, bs.length - 32);
        randomSource.initHmac(bs, bs.length - 32);
        encryptedKey = intsToBytes(rsaTransform(bytesToInts(bs, bs.length), serverKey));
        // Session numbering restarts at 0 for each new encrypted secret.
        sessionId = 0;
      }
      return;
    }
    invalidateSession();
  }

  /** HMAC state keyed with 32 bytes of the given array. */
  private Browser(byte[] bs, int offset) {
    // Only 32 key bytes are copied, and the remaining 32 bytes of each 64-byte pad stay zero
    // before the XOR, so they end up as plain 0x36 and 0x5c; buffer keeps the outer pad.
    innerDigest = new Browser(0, 0);
    buffer = new byte[64];
    innerPad = new byte[64];
    System.arraycopy(bs, offset, buffer, 0, 32);
    System.arraycopy(bs, offset, innerPad, 0, 32);
    for (int j = 0; j < 64; j++) {
      innerPad[j] ^= 0x36;
      buffer[j] ^= 0x5c;
    }
    innerDigest.process(innerPad, 0, 64);
  }

  /** Derives the MAC and cipher states for a new session; returns its id or -1. */
  public static synchronized int startSession() {
    if (encryptedKey == null) {
      return -1;
    }
    byte[] bs;
    (bs = new byte[1024])[0] = (byte) (sessionId >> 8);
    bs[1] = (byte) (sessionId & 0xff);
    randomSource.absorb(bs, 2);
    randomSource.generate(bs, 0);
    macPrimary = new Browser(bs, 0);
    randomSource.generate(bs, 0);
    macSecondary = new Browser(bs, 0);
    randomSource.generate(bs, 0);
    // Each cipher encrypts the 1024-byte scratch array once, which moves it past the first 1024
    // bytes of its keystream before any real data is processed.
    outCipher = new Browser(bs);
    outCipher.crypt(bs, 0, 1024);
    randomSource.generate(bs, 0);
    inCipher = new Browser(bs);
    inCipher.crypt(bs, 0, 1024);
    streamPosition = 0;
    // The caller gets the number as a 16-bit value, and sessionId moves on for the next call.
    return (short) sessionId++;
  }

  /** Fills the first 32 bytes of the array with random data. */
  public static void fillRandom(byte[] bs) {
    // A counter-tagged entropy sample is hashed, and the output is fed back into the entropy hash
    // so that later outputs depend on it; it then rekeys the generator, mixed with the client id.
    mixEntropy(seedCounter++);
    entropyHash.digest(bs, 0);
    entropyHash.process(bs, 0, 32);
    randomSource.initHmac(bs, 0);
    randomSource.absorb(clientId, clientId.length);
    randomSource.generate(bs, 0);
  }

  /** Maps a character code to its glyph index in the bitmap font. */
  public static int glyphIndex(int ch) {
    // Latin-1 codes map to consecutive slots, e.g. 'A' (65) gives 33; the typographic dashes,
    // quotes, bullet and ellipsis below have their own slots, and any other code gets slot 224.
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

  /**
   * Returns null when no session could be started: in that case only a zero byte and a fresh
   * 16-byte nonce go out, and the caller must not write a body.
   */
  public static DataOutputStream openSecureStream(DataOutputStream stream)
      throws IOException {
    outStream = stream;
    Page.outputBuffer.reset();
    int id;
    if ((id = startSession()) < 0) {
      stream.write(0);
      fillRandom(randomBlock);
      System.arraycopy(randomBlock, 0, nonce, 0, 16);
      stream.write(nonce);
      return null;
    }
    byte[] bs;
    (bs = new byte[32 + clientId.length])[0] = 1;
    System.arraycopy(randomBlock, 0, bs, 1, 16);
    System.arraycopy(clientId, 0, bs, 17, clientId.length);
    bs[17 + clientId.length] = (byte) (id >> 8);
    bs[18 + clientId.length] = (byte) id;
    // Both MACs cover the previously stored 16-byte nonce, the header and the encrypted key, in
    // the same order as they are written.
    macPrimary.update(nonce, 0, 16);
    macSecondary.update(nonce, 0, 16);
    macPrimary.update(bs, 0, 19 + clientId.length);
    macSecondary.update(bs, 0, 19 + clientId.length);
    stream.write(bs, 0, 19 + clientId.length);
    macPrimary.update(encryptedKey, 0, encryptedKey.length);
    macSecondary.update(encryptedKey, 0, encryptedKey.length);
    stream.write(encryptedKey, 0, encryptedKey.length);
    // Only the primary MAC is finished here; it is sent encrypted with the outgoing cipher, which
    // advances that cipher's keystream by 32 bytes.
    macPrimary.finishMac(bs, 0);
    outCipher.crypt(bs, 0, 32);
    stream.write(bs, 0, 32);
    // The body is collected in the shared output buffer that was reset at the start, not written
    // straight to the network stream.
    return new DataOutputStream(Page.outputBuffer);
  }

  public final boolean contains(int px, int py) {
    // The bounds are inclusive, so a point on the right or bottom edge counts as inside.
    if (px >= x && px <= x + availableWidth && py >= y
        && py <= y + viewHeight) {
      return true;
    }
    return false;
  }

  public final void update(byte[] bs, int offset, int length) {
    // Data goes into the inner hash of an HMAC built by the keyed constructor.
    innerDigest.process(bs, offset, length);
  }

  private void initHmac(byte[] bs, int offset) {
    hmac = new Browser(bs, offset);
  }

  /**
   * Reads and discards one leading byte, so the constructor blocks on the stream and passes its
   * IOException on.
   */
  public Browser(InputStream stream) throws IOException {
    needsLayout = true;
    buffer = new byte[1536];
    rawInput = stream;
    input = new DataInputStream(stream);
    input.readUnsignedByte();
    chars = new char[512];
  }

  /**
   * Fields must be read in exactly this order; the values that are read and thrown away keep the
   * following fields aligned, and contentWidth is a signed byte, not a short.
   */
  public final void readHeader() throws IOException {
    headerId = input.readInt();
    headerType = input.readUnsignedShort();
    input.readUnsignedShort();
    firstIndex = input.readUnsignedShort();
    lastIndex = input.readUnsignedShort();
    input.readUnsignedShort();
    input.readInt();
    leftMargin = input.readUnsignedShort();
    availableWidth = input.readUnsignedShort();
    depth = input.readUnsignedShort();
    input.readUnsignedShort();
    rightMargin = input.readUnsignedShort();
    navigationMode = input.readUnsignedShort();
    contentWidth = input.readByte();
    targetScroll = input.readUnsignedShort();
    viewHeight = input.readUnsignedShort();
    label = input.readUTF();
  }

  public static TextBox createInputBox() {
    try {
      // Some devices reject the URL constraint or the 400-character limit with
      // IllegalArgumentException, so a plain 200-character box is used instead.
      return new TextBox(getString(42), "www.", 400, TextField.URL | TextField.NON_PREDICTIVE);
    } catch (IllegalArgumentException e) {
      return new TextBox(getString(42), "www.", 200, TextField.ANY);
    }
  }

  /** RC4 key schedule with a 32-byte key. */
  private Browser(byte[] key) {
    buffer = new byte[256];
    for (int i = 0; i < 256; i++) {
      buffer[i] = (byte) i;
    }
    int k = 0;
    int j = 0;
    for (int i = 0; i < 256; i++) {
      // Java applies + before &, so the sum is reduced to 0..255, which also corrects for signed
      // bytes; the key repeats every 32 bytes.
      j = key[k] + buffer[i] + j & 0xff;
      byte tmp = buffer[i];
      buffer[i] = buffer[j];
      buffer[j] = tmp;
      k = (k + 1) % 32;
    }
  }

  /** RC4 keystream applied in place. */
  public final void crypt(byte[] bs, int offset, int length) {
    // The same call both encrypts and decrypts, and indexI/indexJ carry over between calls, so the
    // bytes must be processed in stream order.
    for (int n = 0; n < length; n++) {
      indexI = indexI + 1 & 0xff;
      indexJ = buffer[indexI] + indexJ & 0xff;
      byte tmp = buffer[indexI];
      buffer[indexI] = buffer[indexJ];
      buffer[indexJ] = tmp;
      bs[offset + n] = (byte) (bs[offset + n] ^ buffer[buffer[indexI]
          + buffer[indexJ] & 0xff]);
    }
  }

  public Browser(BlinkHolder holder, int width, int height, int x, int y,
      int left, int right) {
    selection = -1;
    previousSelection = -1;
    recentPages = new Vector(30);
    history = new Vector(30);
    historyPosition = -1;
    targetHistory = -1;
    words = new int[20];
    lines = new Vector();
    firstIndex = -1;
    resetScroll = true;
    lastIndex = -1;
    this.holder = holder;
    availableWidth = width;
    // scrollbarWidth is static and shared by all views; touch screens get one 26th of the screen
    // width but at least 6 pixels, e.g. 240 gives 9.
    if (holder.hasPointerEvents()) {
      scrollbarWidth = Math.max(6, holder.getWidth() / 26);
    } else {
      scrollbarWidth = 6;
    }
    // Called while viewHeight is still 0, so a height of 0 leaves the derived values unset.
    setViewHeight(height);
    this.x = x;
    this.y = y;
    leftMargin = left;
    rightMargin = right;
    // Content width is whatever is left after the scrollbar.
    contentWidth = availableWidth - scrollbarWidth;
    if (charBuffer == null) {
      charBuffer = new char[512];
    }
  }

  public final void setViewHeight(int height) {
    if (height != viewHeight) {
      viewHeight = height;
      // In the view role, indexI and indexJ hold an eighth and a quarter of the height, e.g. 320
      // gives 40 and 80; navigate later uses the eighth as a move step.
      indexI = viewHeight >> 3;
      indexJ = viewHeight >> 2;
      // The text area leaves room for one line of the current font plus 4 pixels.
      textAreaHeight = viewHeight - measureFont(font, false) - 4;
    }
  }

  public final void navigate(String url, boolean reload,
      boolean cacheable, String referrer, String query, byte[] post) {
    if ((commandCode(url) != -1) && (commandCode(url) != 65)) {
      this.navigationMode = 0;
    }

    StringBuffer absoluteUrl = new StringBuffer(url);
    // Feed commands, and any feed reload, are kept out of the history.
    if ((stripNumberPrefix(url).startsWith("feed:unsubscribe"))
        || (stripNumberPrefix(url).startsWith("feed:subscribe"))
        || (stripNumberPrefix(url).startsWith("feed:reload"))
        || ((stripNumberPrefix(url).startsWith("feed:")) && (reload))) {
      this.skipHistory = true;
    } else if (url.equals("se:")) {
      // Builds a query with one "name=s&" pair per search entry, each name URL-encoded.
      absoluteUrl.append('?');
      for (int j = 0; j < searchEntries.size(); j++) {
        absoluteUrl.append(encodeParam(
            (String) ((Object[]) searchEntries.elementAt(j))[0], true, true));
        absoluteUrl.append("=s&");
      }
    } else if (url.startsWith("setsrh:///")) {
      // Selecting a search engine is handled locally: it saves the choice, goes back and returns
      // without sending any request.
      searchIndex = parseIndexSuffix(url);
      saveSettings();
      navigateBack(false);
      moveSelection(0, this.indexI);
      return;
    } else if (url.equals("sk:select")) {
      this.skipHistory = true;
      absoluteUrl.append("?current=");
      absoluteUrl.append(encodeParam(skinName, true, true));
    }

    String fullUrl = absoluteUrl.toString();

    // The current page's focus and scroll are written to its history entry before it is replaced.
    storeItemState();

    boolean sent = false;
    // Up to four attempts are made; after each failure the holder is shown the attempt number (0
    // to 3).
    for (int i = 0; i <= 3; i++) {
      if (sent = sendRequest(fullUrl, reload, cacheable, referrer, query, post)) {
        break;
      }
      this.holder.showRetry(i);
    }

    if (!sent) {
      this.holder.stopProgress();
      this.holder.showError(getString(63));
      if (!silentMode) {
        this.holder.showHome();
      }
    }
  }

  public final void handleAction(BlinkTaskData data, Page page) {
    if (data != null && page != null) {
      // Actions whose data is disabled are ignored.
      if (!data.enabled) {
        return;
      }
      String query = buildUrl(page.action, data);
      this.holder.load(page.target, page.target, query);
    }
  }

  public final void reloadPage() {
    if (this.currentPage == null) {
      return;
    }
    // Copying the live scroll and focus into the target fields makes the reloaded page reopen at
    // the same place.
    this.navigationMode = restoreMode;
    this.targetScroll = this.scrollOffset;
    this.targetItem = this.focusedIndex;

    navigate(this.currentPage.getRequestUrl(), true, false,
        this.currentPage.target, this.currentPage.getReferrer(),
        this.currentPage.getPostData());
  }

  public final void setSelection(int index) {
    this.previousSelection = this.selection;
    this.selection = index;

    if (this.currentPage != null) {
      // The selection is turned into a link number; it is stored on the page only when the
      // selection is a link (at least 0).
      this.focusedIndex = this.currentPage.linkIndex(this.selection);
      if (this.focusedIndex >= 0) {
        this.currentPage.currentKey = this.focusedIndex;
      }
    }
  }

  public final boolean hasNextItem() {
    // True when at least one entry exists after the current history position.
    if (!this.history.isEmpty()
        && this.historyPosition + 1 < this.history.size()) {
      return true;
    }
    return false;
  }

  public final void setAvailableWidth(int width) {
    this.availableWidth = width;
    // Keeps contentWidth equal to the width minus the scrollbar, as the constructor does.
    this.contentWidth = this.availableWidth - scrollbarWidth;
  }

  public final void cancelLoad(boolean showError) {
    // A loading page in state 8 is not cancelled, but progress is stopped in every case.
    if ((this.loadingPage != null) && (this.loadingPage.state != 8)) {
      this.loadingPage.cancel();
      this.loadingPage = null;
      if (showError) {
        this.holder.showError(formatMessage(100,
            getString(37) + " > " + getString(9))
            + " (Error: t" + 240 + ")");
      }
    }
    this.holder.stopProgress();
  }

  /**
   * Returns the vertical offset of the item, or -1 when it is out of range, has no line or causes
   * any exception; for the five listed tags the offset is the span between the link's start and
   * end positions added to its start line's offset.
   */
  private int getItemOffset(int index) {
    if (index >= 0) {
      try {
        if (index < this.currentPage.tags.length) {
          if (this.currentPage.tags[index] != 76
              && this.currentPage.tags[index] != 87
              && this.currentPage.tags[index] != 94
              && this.currentPage.tags[index] != 109
              && this.currentPage.tags[index] != 90) {
            int line;
            if ((line = this.currentPage.lineOf(index)) >= 0
                && line <= this.currentPage.lastLine) {
              return this.currentPage.lineOffsets[line];
            }
            return -1;
          }
          int link;
          if ((link = this.currentPage.linkIndex(index)) < 0
              || link >= this.currentPage.links.length) {
            return -1;
          }
          int span = this.currentPage.positions[this.currentPage.linkEnds[link]]
              - this.currentPage.positions[this.currentPage.linkStarts[link]];
          int start = this.currentPage.lineOffsets[this.currentPage.linkStarts[link]];
          return span + start;
        }
      } catch (Exception e) {
        return -1;
      }
    }
    return -1;
  }

  /**
   * Pages of type 2 and "eula:" URLs get no state, and nothing is stored while the history
   * position is out of range or history is being skipped.
   */
  private void storeItemState() {
    if ((this.currentPage != null) && (this.currentPage.type != 2)
        && (!this.skipHistory) && (this.historyPosition > -1)
        && (this.historyPosition < this.history.size())) {
      String url;
      if ((url = this.currentPage.getUrl(true)) == null) {
        return;
      }
      if (stripNumberPrefix(url).startsWith("eula:")) {
        return;
      }

      char[] chars;
      byte[] bytes;
      // layout: focused item, scroll offset, url length, encoded url
      if ((bytes = new byte[4 + encodeChars(chars = url.toCharArray(),
          0, url.length(), null, 6, true) + 2]) != null && bytes.length >= 4) {
        putShort((short) this.focusedIndex, bytes, 0);
        putShort((short) this.scrollOffset, bytes, 2);
        encodeChars(chars, 0, url.length(), bytes, 6, false);
        putShort((short) url.length(), bytes, 4);
        this.history.setElementAt(bytes, this.historyPosition);
      }
    }
  }

  /** Resets the digest state to the SHA-256 initial values. */
  private void resetDigest() {
    // In the hash role, the counters and the eight state words reuse view fields: hash0 to hash2,
    // viewHeight, availableWidth, rightMargin, leftMargin and contentWidth.
    firstIndex = 0;
    navigationMode = 0;
    for (int i = 0; i < block.length; i++) {
      block[i] = 0;
    }
    lastIndex = 0;
    for (int i = 0; i < words.length; i++) {
      words[i] = 0;
    }
    hash0 = 1779033703;
    hash1 = -1150833019;
    hash2 = 1013904242;
    viewHeight = -1521486534;
    availableWidth = 1359893119;
    rightMargin = -1694144372;
    leftMargin = 528734635;
    contentWidth = 1541459225;
  }

  public final void updateHistory(boolean skipRecent) {
    if ((this.currentPage != null) && (this.currentPage.cacheable)
        && (this.currentPage.modified()) && (!skipRecent)) {
      Page page = this.currentPage;
      if ((page != null) && (page.historyEntry != null)
          && (page.getRequestUrl() != null)) {
        int index;
        // The recent list is searched by final URL first, then by request URL; a match moves to
        // the front and a new page is inserted there, with at most 30 entries kept.
        if ((index = indexOfEntry(page.getUrl(false), this.recentPages, 0)) == -1) {
          index = indexOfEntry(page.getRequestUrl(), this.recentPages, 0);
        }
        if (index == -1) {
          this.recentPages.insertElementAt(page.historyEntry, 0);
        } else {
          Object[] entry = (Object[]) this.recentPages.elementAt(index);
          this.recentPages.removeElementAt(index);
          this.recentPages.insertElementAt(entry, 0);
        }
        if (this.recentPages.size() > 30) {
          this.recentPages.removeElement(this.recentPages.lastElement());
        }
      }
    }
    if ((this.currentPage != null) && (!this.skipHistory)) {
      String url = this.currentPage.getUrl(true);
      if ((url != null)
          && ((this.currentPage == null) || (this.currentPage.type != 2))) {
        // A jump to a different history slot only moves the position; when the position is
        // unchanged, a matching URL updates that entry's stored state and a new URL is added
        // unless the page came from history or is a "eula:" page.
        if ((this.targetHistory != -1)
            && ((this.targetHistory < this.historyPosition)
                || (this.targetHistory > this.historyPosition))) {
          this.historyPosition = this.targetHistory;
        } else if (this.targetHistory == this.historyPosition) {
          String stored;
          if (((stored = getHistoryUrl(this.historyPosition)) != null)
              && (url.equals(stored))) {
            storeItemState();
          } else if ((!this.restoreFromHistory)
              && (!stripNumberPrefix(url).startsWith("eula:"))) {
            saveToHistory(url);
          }
        }
      }
    }
    // Both flags apply to one navigation only.
    this.skipHistory = false;
    this.restoreFromHistory = false;
  }

  private void restoreSelection() {
    // In a mode other than defaultMode, the remembered link is restored; otherwise, if nothing is
    // selected, the first visible link is picked.
    if ((this.currentPage != null) && (this.currentPage.links != null)
        && (this.targetItem > -1)
        && (this.targetItem < this.currentPage.links.length)
        && (this.navigationMode != defaultMode)) {
      setSelection(this.currentPage.links[this.targetItem]);
      return;
    }
    if (this.selection == -1) {
      setSelection(findVisibleLink());
    }
  }

  public final void resetPosition() {
    this.resetScroll = false;
    // Only pages taller than the view are scrolled back to the top.
    if ((this.currentPage != null)
        && (this.currentPage.contentHeight > this.viewHeight)) {
      this.scrollOffset = 0;

      setSelection(findVisibleLink());
      this.holder.refreshView();
    }
  }

  private boolean sendRequest(String url, boolean reload, boolean cacheable,
      String referrer, String query, byte[] post) {
    if (this.currentPage != null) {
      // The current page keeps its scroll and focus; if saving fails, the request is reported as
      // failed so that navigate can retry.
      this.currentPage.currentLine = this.scrollOffset;
      this.currentPage.currentKey = this.focusedIndex;
      try {
        this.currentPage.saveState();
      } catch (Throwable th) {
        return false;
      }
    }
    try {
      if (!isPaused) {
        cancelLoad(false);
      }
      if (keepOpenPages) {
        this.holder.cachePage(this.currentPage);
      }
      if (stripNumberPrefix(url).startsWith("feed:manage")) {
        this.holder.openPages.removeElement(this.currentPage);
      }

      Page cached = null;
      // A cached open page is reused only for plain requests without a query and without reload,
      // while open pages are being kept.
      boolean fromCache = query == null && keepOpenPages && !reload
          && (cached = this.holder.findCachedPage(url, url)) != null;
      // The saved page takes priority unless the command code is 117 or 118, or a dialog is open
      // whose active view has a target.
      boolean useSaved = this.savedPage != null && commandCode(url) != 118
          && commandCode(url) != 117
          && (this.holder.dialog == null || BlinkHolder.activeView.target == null);
      Page page = useSaved ? this.savedPage : cached;

      this.resetScroll = true;
      requestCount++;

      // A fresh load restores scroll and focus from the history entry when coming from history; a
      // normal load starts at the top, and a reload keeps the values set by reloadPage.
      if (!useSaved && (!fromCache || this.restoreFromHistory)) {
        if (this.restoreFromHistory) {
          this.targetScroll = getChunkValue(1, this.targetHistory);
          this.targetItem = getChunkValue(0, this.targetHistory);
          this.navigationMode = restoreMode;
        } else if (!reload) {
          this.targetScroll = 0;
        }
      } else {
        this.targetScroll = page.currentLine;
        this.targetItem = page.currentKey;
        this.navigationMode = restoreMode;
      }

      // A network load starts a new Page marked with the request counter; a reused page is
      // switched in at once, and the history is updated without touching the recent list.
      if (!useSaved && !fromCache) {
        this.loadingPage = new Page(this.holder, this, url, referrer, query, post);
        (page = this.loadingPage).requestId = requestCount;
        page.cacheable = cacheable;
        this.loadingPage.start(reload);
      } else {
        if (useSaved) {
          this.savedPage = null;
          this.selection = -1;
        }

        page.requestId = requestCount;
        this.holder.beginSwitch();
        this.currentPage.getUrl(true);
        this.currentPage = page;
        this.resetScroll = true;

        updateHistory(true);

        this.needsLayout = true;
        finishLoad();

        this.holder.endSwitch();
      }

      this.holder.setPage(page, false);

      return true;
    } catch (Throwable th) {
      return false;
    }
  }

  public final boolean hasPrevItem() {
    // True when an entry exists before the current history position.
    if (!this.history.isEmpty() && this.historyPosition > 0) {
      return true;
    }
    return false;
  }
}
