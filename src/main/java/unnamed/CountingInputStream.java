/*
 * Wraps an InputStream so that single-byte reads come from a refillable 512-byte buffer while bulk
 * reads go straight to the wrapped stream. Every byte fetched from it is counted in bytesRead,
 * Engine.totalBytes and Engine.sessionBytes. Both read methods share buffer, position and
 * buffered, so bytes already buffered are returned first and order is kept when the two are mixed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Serves single-byte reads from a 512-byte buffer and adds every byte taken from the wrapped
 * stream to bytesRead and the Engine totals.
 */
public final class CountingInputStream extends InputStream {
    public InputStream in;
    public byte[] buffer = new byte[512];
    public int buffered;
    public int position;

    public int bytesRead;

    public CountingInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * Unlike InputStream's usual contract, loops until len bytes are copied or the stream ends,
     * returning -1 only when nothing at all was copied; buffered bytes were counted when fetched,
     * so only direct reads add to the totals.
     */
    public final int read(byte[] b, int off, int len) throws IOException {
        int count = 0;
        int r = 0;
        if (buffered > 0) {
            count = buffered > len ? len: buffered;
            System.arraycopy(buffer, position, b, off, count);
            buffered -= count;
            position += count;
            off += count;
            len -= count;
        }
        while (len > 0) {
            r = in.read(b, off, len);
            if (r < 0) {
                return count == 0 ? -1: count;
            }
            Engine.totalBytes += r;
            Engine.sessionBytes += r;
            bytesRead += r;
            count += r;
            off += r;
            len -= r;
        }
        return count;
    }

    public final int read() throws IOException {
        if (buffered < 1) {
            position = 0;
            // If the wrapped read throws, buffered stays -1, so the next call tries to refill
            // again.
            buffered = -1;
            buffered = in.read(buffer, 0, 512);
            if (buffered > 0) {
                Engine.totalBytes += buffered;
                Engine.sessionBytes += buffered;
                bytesRead += buffered;
            }
            if (buffered < 0) {
                return -1;
            }
        }
        --buffered;
        return buffer[position++] & 0xff;
    }

    public final void close() throws IOException {
        in.close();
    }
}
