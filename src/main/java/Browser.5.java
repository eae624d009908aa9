/**
 * Compresses one 512-bit block in SHA-256 fashion, with the eight chaining words held in hashA,
 * hashB, hashC, hashD, availableWidth, contentHeight, contentWidth and hashH, in that order as a
 * through h. compressBlock reads the 16 block words from charCodes and expands them there. It then
 * runs 64 rounds using ch, maj and roundConstants, and adds the result into the fields. Finally it
 * clears the block so the next one can be filled.
 */
public final class Browser {

    public static String[] labels2;
    public static int bottomIndex;
    public static long lastTick;
    public static boolean ready;
    public static boolean debugMode2;
    public int hashA;
    public int hashB;
    public int hashC;
    public int hashH;
    public int hashD;
    public int contentHeight;
    public int contentWidth;
    public int availableWidth;

    public static int[] roundConstants;
    public int bufferLength;
    public int[] charCodes;

    private void compressBlock() {
        // Expands the schedule in place: word j mixes words j-2, j-7, j-15 and j-16. charCodes
        // therefore needs at least 64 slots, and roundConstants must hold 64 entries.
        for ( int j = 16; j <= 63; j++ ) {
            int s0 = charCodes[j - 2];
            int s1 = charCodes[j - 15];
            charCodes[j] = ( s0 >>> 10 ^ ( s0 >>> 17 | s0 << 15 ) ^ ( s0 >>> 19 | s0 << 13 ) ) + charCodes[j - 7]
                    + ( s1 >>> 3 ^ ( s1 >>> 7 | s1 << 25 ) ^ ( s1 >>> 18 | s1 << 14 ) ) + charCodes[j - 16];
        }
        int a = this.hashA;
        int b = this.hashB;
        int c = this.hashC;
        int d = this.hashD;
        // e, f and g come from availableWidth, contentHeight and contentWidth in that exact order,
        // so reordering these fields changes every digest.
        int e = this.availableWidth;
        int f = this.contentHeight;
        int g = this.contentWidth;
        int h = this.hashH;
        int idx = 0;
        // The eight steps are unrolled and rotate which local plays each role instead of shifting
        // values. Eight passes make 64 rounds, with idx running 0 to 63.
        for ( int round = 0; round < 8; round++ ) {

            /* 0 */
            h += ch( e, f, g ) + roundConstants[idx] + charCodes[idx++];
            // Adding T1 to d forms the new e. h then gains Sigma0 plus Maj and becomes the new a.
            d += h;
            h += maj( a, b, c );

            /* 1 */
            g += ch( d, e, f ) + roundConstants[idx] + charCodes[idx++];
            c += g;
            g += maj( h, a, b );

            /* 2 */
            f += ch( c, d, e ) + roundConstants[idx] + charCodes[idx++];
            b += f;
            f += maj( g, h, a );

            /* 3 */
            e += ch( b, c, d ) + roundConstants[idx] + charCodes[idx++];
            a += e;
            e += maj( f, g, h );

            /* 4 */
            d += ch( a, b, c ) + roundConstants[idx] + charCodes[idx++];
            h += d;
            d += maj( e, f, g );

            /* 5 */
            c += ch( h, a, b ) + roundConstants[idx] + charCodes[idx++];
            g += c;
            c += maj( d, e, f );

            /* 6 */
            b += ch( g, h, a ) + roundConstants[idx] + charCodes[idx++];
            f += b;
            b += maj( c, d, e );

            /* 7 */
            a += ch( f, g, h ) + roundConstants[idx] + charCodes[idx++];
            e += a;
            a += maj( b, c, d );
        }
        this.hashA += a;
        this.hashB += b;
        this.hashC += c;
        this.hashD += d;
        this.availableWidth += e;
        this.contentHeight += f;
        this.contentWidth += g;
        this.hashH += h;
        // Resetting the length and words 0 to 15 readies the next block. Words 16 to 63 need no
        // clearing because the expansion overwrites them.
        this.bufferLength = 0;
        for ( int round = 0; round < 16; round++ ) {
            charCodes[round] = 0;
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

    /**
     * The unchecked cast lets a checked Throwable escape without being declared. The
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
        throw (T) thrown;
    }
}
