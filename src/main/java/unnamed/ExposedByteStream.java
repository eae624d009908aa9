/*
 * Gives direct access to ByteArrayOutputStream's internal array without copying; only its first
 * size() bytes are written data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class ExposedByteStream extends ByteArrayOutputStream {
    public ExposedByteStream() {
    }
    
    public ExposedByteStream(int size) {
        super(size);
    }
    public final byte[] getBuffer() {
        return this.buf;
    }   
}
