/*
 * Checks Engine's helpers one at a time: the packed resource store, the raw-deflate reader,
 * big-number remainder, settings persistence, the search-provider record, string lookup, URL
 * encoding, UTF-8 and SHA-256. Each test builds its input with the platform's own classes
 * (Deflater, BigInteger, DataOutputStream) and compares Engine's result with theirs or with fixed
 * values. SHA-256 goes through Engine's private methods by reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.zip.Deflater;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {

    @BeforeClass
    public static void device() {
        // The emulator's headless device is started once, before any test calls into Engine.
        org.microemu.app.Headless.main(new String[0]);
    }

    @Test
    public void resourceStoreIsInflated() throws Exception {
        byte[] entry = "entry five".getBytes("UTF-8");
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        // Slots 0..6: slot i starts at 2i+4+T[i]; only slot 5 holds bytes.
        int head = 14;
        // Traced: slots 0 to 5 start at 14, just past the 14-byte table, and slot 6 starts at 24.
        // Slots 0 to 4 are therefore empty, and slot 5 spans the 10 bytes of the entry.
        for (int i = 0; i < 7; i++) {
            out.writeShort(head + (i > 5 ? entry.length : 0) - 2 * i - 4);
        }
        out.write(entry);
        byte[] plain = table.toByteArray();
        // The true flag writes raw deflate with no zlib header. The record is the plain length as
        // a 4-byte int, then the packed bytes.
        Deflater deflater = new Deflater(9, true);
        deflater.setInput(plain);
        deflater.finish();
        byte[] packed = new byte[256];
        int n = deflater.deflate(packed);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        new DataOutputStream(record).writeInt(plain.length);
        record.write(packed, 0, n);
        Engine.resourceData = null;
        Engine.saveRecords("r", record.toByteArray(), null);
        assertArrayEquals(entry, Engine.readResource(5));
        Engine.resourceData = null;
    }

    @Test
    public void inflaterStopsAtTheEndOfItsData() throws Exception {
        Deflater deflater = new Deflater(9, true);
        deflater.setInput("short".getBytes("UTF-8"));
        deflater.finish();
        byte[] packed = new byte[64];
        int n = deflater.deflate(packed);
        InflateInputStream in = new InflateInputStream(new ByteArrayInputStream(packed, 0, n));
        byte[] text = new byte[64];
        // One read returns all 5 bytes. Every read after that reports -1, both the single-byte
        // form and the array form.
        assertEquals(5, in.read(text, 0, 64));
        assertEquals("short", new String(text, 0, 5, "UTF-8"));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(text, 0, 64));
    }

    @Test
    public void bigNumberRemainder() {
        // The divisor's first word is zero and its top bit is not at a word boundary of a.
        int[] a = {0x12345678, 0x9abcdef0, 0x0fedcba9, 0x87654321};
        int[] b = {0, 3, 0x80000001};
        BigInteger expected = big(a).mod(big(b));
        // subtractBigInt leaves a mod b in a, so a is compared with BigInteger's remainder.
        Engine.subtractBigInt(a, b);
        assertEquals(expected, big(a));
    }

    private static BigInteger big(int[] words) {
        BigInteger n = BigInteger.ZERO;
        for (int i = 0; i < words.length; i++) {
            // Word 0 is the most significant, and each word is masked to its unsigned value before
            // it is appended.
            n = n.shiftLeft(32).or(BigInteger.valueOf(words[i] & 0xffffffffL));
        }
        return n;
    }

    @Test
    public void settingsSurviveSaveAndLoad() {
        Engine.searchEngine = "engine-7";
        Engine.loadImages = false;
        Engine.fontSize = 16;
        Engine.serverUrl = "http://127.0.0.1:8080/";
        Engine.maxHistoryEntries = 5;
        Engine.focusFrameOffset = 80;
        // Every field is saved, then overwritten with a different value, then loaded back. A field
        // that save or load skips keeps its overwritten value and fails its assertion.
        Engine.saveSettings();
        Engine.searchEngine = null;
        Engine.loadImages = true;
        Engine.fontSize = 0;
        Engine.serverUrl = null;
        Engine.maxHistoryEntries = 0;
        Engine.focusFrameOffset = 0;
        Engine.loadSettings();
        assertEquals("engine-7", Engine.searchEngine);
        assertEquals(false, Engine.loadImages);
        assertEquals(16, Engine.fontSize);
        assertEquals("http://127.0.0.1:8080/", Engine.serverUrl);
        assertEquals(5, Engine.maxHistoryEntries);
        assertEquals(80, Engine.focusFrameOffset);
    }

    @Test
    public void searchProviderRecordKeepsItsLogos() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Record layout: provider name, a version byte, then two logos, each a short length
        // followed by that many bytes.
        out.writeUTF("provider-9");
        out.writeByte(4);
        out.writeShort(3);
        out.write(new byte[] {1, 2, 3});
        out.writeShort(2);
        out.write(new byte[] {4, 5});
        Engine.logoRecordId = -1;
        Engine.secondLogoRecordId = -1;
        Engine.providerReset = true;
        Engine.readSearchProvider(new DataInputStream(new ByteArrayInputStream(body.toByteArray())));
        assertEquals("provider-9", Engine.searchEngine);
        assertEquals(4, Engine.logoVersion);
        // The logo gets a record id, and the reset flag is cleared once the record has been read.
        assertTrue(Engine.logoRecordId != -1);
        assertFalse(Engine.providerReset);
    }

    @Test
    public void stringsComeFromTheResourceTable() {
        assertEquals("Bookmarks", Engine.getString(7));
        // format puts its argument into string 66, and an id past the table gives "?".
        assertEquals("More help: http://h", Engine.format(66, "http://h"));
        assertEquals("?", Engine.getString(4000));
        assertEquals("o:A", Engine.startPage);
    }

    @Test
    public void urlEncodingRoundTrip() {
        String text = "a b&c=d/\u00e9\u20ac%";
        String encoded = Engine.convertUrlEncoding(text, true, true);
        // With the second flag true, '&' and '=' are escaped too; '/' never is. Output hex is
        // lower case, and non-ASCII characters become their UTF-8 bytes: é is c3 a9, € is e2 82
        // ac.
        assertEquals("a%20b%26c%3dd/%c3%a9%e2%82%ac%25", encoded);
        assertEquals("a%20b&c=d", Engine.convertUrlEncoding("a b&c=d", false, true));
        // A false third flag decodes, and the decoded text matches the original.
        assertEquals(text, Engine.convertUrlEncoding(encoded, false, false));
        // A '%' with no two hex digits after it, and a byte that leads no UTF-8 sequence, stand for themselves.
        assertEquals("100% a%zz \u00e9t\u00e9", Engine.convertUrlEncoding("100% a%zz %e9t%E9", false, false));
        assertNull(Engine.convertUrlEncoding(null, true, true));
    }

    @Test
    public void sha256OfKnownInputs() throws Exception {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha256("abc"));
        assertEquals("248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1",
                sha256("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"));
        Engine digest = new Engine(0, 0);
        // A digest that was never updated must equal the digest of a zero-length update.
        assertEquals(sha256(""), hex(finish(digest)));
    }

    @Test
    public void utf8EncoderAndDecoder() {
        char[] text = "A\u00e9\u20ac~".toCharArray();
        byte[] bytes = new byte[16];
        // A null target with the true flag only counts bytes: 1 for A, 2 for é, 3 for €, 1 for ~,
        // making 7.
        assertEquals(7, Engine.encodeUtf8(text, 0, text.length, null, 0, true));
        int n = Engine.encodeUtf8(text, 0, text.length, bytes, 0, false);
        assertEquals(7, n);
        // Byte 3 is the lead byte of €, which follows A at 0 and é at 1 to 2.
        assertEquals(0xe2, bytes[3] & 0xff);
        char[] back = new char[8];
        assertEquals(4, Engine.decodeUtf8(bytes, 0, n, back));
        assertEquals("A\u00e9\u20ac~", new String(back, 0, 4));
    }

    private static String sha256(String s) throws Exception {
        Engine digest = new Engine(0, 0);
        byte[] data = s.getBytes("UTF-8");
        // hashUpdate and readBlockAt are private, so reflection opens them.
        Method update = Engine.class.getDeclaredMethod("hashUpdate", byte[].class, int.class, int.class);
        update.setAccessible(true);
        update.invoke(digest, data, 0, data.length);
        return hex(finish(digest));
    }

    private static byte[] finish(Engine digest) throws Exception {
        Method finish = Engine.class.getDeclaredMethod("readBlockAt", byte[].class, int.class);
        finish.setAccessible(true);
        byte[] out = new byte[32];
        // readBlockAt writes the 32-byte digest into out, starting at offset 0.
        finish.invoke(digest, out, 0);
        return out;
    }

    private static String hex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // OR-ing 0x100 always yields three hex digits, and dropping the first keeps a leading
            // zero: 0x0a gives "10a", then "0a".
            sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
        }
        return sb.toString();
    }
}
