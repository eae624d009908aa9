/*
 * Provides an InputStream in two modes. With one argument it decodes raw deflate data into a 32 KB
 * circular window. A state machine keyed on the current block type drives the decoding, and read
 * fills the window up to the caller's length, then copies the new bytes out. With the mode
 * argument it instead serves framed records: readBlock decrypts each record with Engine's receive
 * cipher and checks its MAC into buffer, and both read methods return bytes from there.
 * readHandshake reads setup messages directly from the same data stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class InflateInputStream extends InputStream {
  /**
   * 0, 1 and 2 are a new stored, fixed or dynamic block; 3, 4 and 5 are the same blocks in
   * progress; 6 means before the first header and 7 after the final block.
   */
  public int state;
  public short literalTree[];
  public short distanceTree[];
  public byte codeLengths[];

  public DataInputStream dataInput;

  public InputStream input;
  public int mode;
  /**
   * In deflate mode this holds the final-block bit; in record mode it is the record counter mixed
   * into each MAC.
   */
  public int lastBlock;
  /**
   * In deflate mode these hold pending input bits and how many remain; in record mode they hold
   * the read offset into buffer and the bytes left, with -1 meaning end of stream.
   */
  public int bitBuffer;
  public int bitCount;
  /**
   * Bytes of a match or stored block not yet written to the window; in record mode it only
   * accumulates the bytes received.
   */
  public int pendingCopy;
  public int windowPos;
  /**
   * read sets this so decoding stops exactly when the caller's count is produced, and the next
   * call resumes from pendingCopy and state.
   */
  public int windowEnd; 
  private int copyPos;
  public byte window[];  // Sliding window
  
  public byte buffer[];
  
  public InflateInputStream(final InputStream stream) {
    mode = -1;
    state = 6;
    window = new byte[32768];
    literalTree = new short[574];
    distanceTree = new short[62];
    codeLengths = new byte[288];
    buffer = new byte[1];

    input = stream;

    // Fill the shared distance and length base tables once
    if (Engine.distanceBase[0] == 0) {
      // Entry i+1 is 2^(i>>1) + 2^((i-1)>>1) + 1, so i = 4 gives 4 + 2 + 1 = 7 for distance code
      // 5. The zero test makes only the first instance fill the tables.
      Engine.distanceBase[0] = 1;
      Engine.distanceBase[1] = 2;
      for (int i = 1; i < 29; i++) {
        Engine.distanceBase[i + 1] = (1 << (i >> 1)) + (1 << ((i - 1) >> 1)) + 1;
      }
      // Lengths start at 3 and step by 1 for codes 0 to 7, then by 2, 4 and so on, doubling every
      // four codes, so entries 8 to 12 are 11, 13, 15, 17 and 19.
      for (int i = 0, k = 3; i < 28; k += i < 8 ? 1 : 1 << ((i - 4) >> 2), i++) {
        Engine.lengthBase[i] = k;
      }
      Engine.lengthBase[28] = 258;
    }
  }
  
  /**
   * Returns true when the window reaches windowEnd, leaving any unfinished match in pendingCopy.
   * Returns false when end-of-block symbol 256 is read.
   */
  private boolean inflateCodes() throws IOException {
    if (pendingCopy > 0 && copyMatch()) {
      return true;
    }
    
    int symbol;
    while ((symbol = decodeSymbol(literalTree)) != 256) {
      if (symbol > 256) {
        symbol -= 257;

        pendingCopy = Engine.lengthBase[symbol];

        // Codes 8 to 27 carry (symbol>>2)-1 extra bits, so code 12 adds 2 bits to base 19.
        if (symbol > 7 && symbol != 28) {
          pendingCopy += readBits((symbol >> 2) - 1);
        }

        symbol = decodeSymbol(distanceTree);

        int distance = Engine.distanceBase[symbol];
        // Distance codes above 3 carry (symbol>>1)-1 extra bits, so code 5 adds 1 bit to base 7.
        if (symbol > 3) {
          distance += readBits((symbol >> 1) - 1);
        }
        copyPos = windowPos - distance;
        // The source position wraps around the circular window.
        if (copyPos < 0) {
          copyPos = 32768 + copyPos;
        }

        if (copyMatch()) {
          return true;
        }
      } else window[windowPos++] = (byte) symbol;
      
      if (windowEnd == windowPos) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Bits are consumed least significant first, so the first bit read becomes bit 0 of the result.
   */
  private int readBits(final int len) throws IOException {
    int bits = 0;
    for (int i = 0; i < len; i++) {
      if (bitCount == 0) {
        bitBuffer = input.read();
        bitCount = 8;
      }
      bits |= (bitBuffer & 1) << i;
      bitBuffer >>>= 1;
      bitCount--;
    }
    return bits;
  }
  
  /**
   * Walks the table one bit per step: a non-negative entry indexes the next node pair, and a
   * negative entry ends the walk with the symbol in its low 12 bits.
   */
  private int decodeSymbol(final short tbl[]) throws IOException {
    short s = 0;
    while (s >= 0) {
      if (bitCount == 0) {
        bitBuffer = input.read();
        bitCount = 8;
      }
      s = tbl[s + (bitBuffer & 1)];
      bitBuffer >>>= 1;
      bitCount--;
    }
    return s & 0xFFF;
  }
  
  private byte[] readCodeLengths(final short tree[], final int len) throws IOException {
    byte data[] = new byte[len];
    int received = 0;
    while (received < len) {
      int symbol = decodeSymbol(tree);
      if (symbol < 16) { // Literal length
        data[received++] = (byte) symbol;
      } else {
        // 16 repeats the previous length 3 to 6 times from 2 bits, 17 writes 3 to 10 zeros from 3
        // bits, and 18 writes 11 to 138 zeros from 7 bits.
        int rep = readBits(symbol == 18 ? 7 : symbol - 14) + 3;
        if (symbol == 18) {
          rep += 8;
        }
        byte fill = symbol > 16 ? (byte) 0 : data[received - 1];
        while (rep-- > 0) {
          data[received++] = fill;
        }
      }
    }
    return data;
  }

  /**
   * Copies byte by byte, so a match may overlap the bytes it is producing. Returns true when the
   * window is full for this call, with the rest left in pendingCopy.
   */
  private boolean copyMatch() {
    while (pendingCopy-- > 0) {
      window[windowPos++] = window[copyPos++];

      if (copyPos == 32768) {
        copyPos = 0;
      }

      if (windowEnd == windowPos) {
        return true;
      }
    }
    return false;
  }
  
  public InflateInputStream(final InputStream stream, final int m) {
    // Holds a record of at most 2048 bytes plus 32 received and 32 computed MAC bytes; the deflate
    // window and tables are not allocated in this mode.
    buffer = new byte[2112];
    mode = 1;
    dataInput = new DataInputStream(stream);
  }
  
  /**
   * Message 2 passes key material to Engine.setSessionData and returns true. Message 3 carries 32
   * bytes that must equal the MAC computed into buffer[32..63] after the receive cipher, and
   * returns false. Any other message throws.
   */
  public final boolean readHandshake() throws IOException {
    if (Engine.plainMode) {
      return true;
    }

    switch (dataInput.read()) {
      case 2:
        byte sha1Initial[] = new byte[dataInput.readUnsignedByte()];
        dataInput.readFully(sha1Initial);
        dataInput.readFully(buffer, 0, 160);
        int varKeys[] = Engine.bytesToInts(buffer, 160);
        // A count byte n selects 4n + 128 bytes, so n = 2 reads 136.
        int adlerOff = 4 * dataInput.readUnsignedByte() + 128;
        long checkXor = dataInput.readLong();
        dataInput.readFully(buffer, 0, adlerOff);
        Engine.setSessionData(sha1Initial, varKeys, Engine.bytesToInts(buffer, adlerOff), checkXor);
        return true;
      case 3:
        dataInput.readFully(buffer, 0, 32);
        Engine.receiveCipher.encrypt(buffer, 0, 32);
        Engine.receiveMac.hmacFinish(buffer, 32);
        for (int i = 0; i < 32; i++) {
          if (buffer[i] != buffer[i + 32]) {
            throw new IOException();
          }
        }
        return false;
      default:
        throw new IOException();
    }
  }

  private void readBlock() throws IOException {
    // Afterward bitBuffer is 0 and bitCount holds the bytes available, or -1 at end of stream.
    bitBuffer = 0;
    bitCount = -1;

    if (Engine.plainMode) {
      bitCount = dataInput.read(buffer, 0, 2112);
      if (bitCount <= 0) {
        return;
      }
      // Update traffic counters
      Engine.sessionBytes += bitCount;
      Engine.totalBytes += bitCount;
      pendingCopy += bitCount;
        
    } else {
      // counter
      buffer[0] = (byte) (lastBlock >> 24);
      buffer[1] = (byte) (lastBlock >> 16);
      buffer[2] = (byte) (lastBlock >> 8);
      buffer[3] = (byte) lastBlock;
      lastBlock++;

      dataInput.readFully(buffer, 4, 3);
      Engine.receiveCipher.encrypt(buffer, 4, 3);
      Engine.receiveMac.hmacUpdate(buffer, 0, 7);
      int chunk = ((buffer[5] & 255) << 8) | (buffer[6] & 255);
      // Limiting chunk to 2048 keeps chunk + 64 within the 2112-byte buffer.
      if (buffer[4] != 4 || chunk > 2048) {
        throw new IOException("Invalid DATA record.");
      }

      dataInput.readFully(buffer, 0, chunk + 32);
      Engine.receiveCipher.encrypt(buffer, 0, chunk + 32);
      Engine.receiveMac.hmacUpdate(buffer, 0, chunk);
      Engine.receiveMac.hmacFinish(buffer, chunk + 32);

      // Update traffic counters
      Engine.sessionBytes += 35 + chunk;
      Engine.totalBytes += 35 + chunk;
      
      pendingCopy += chunk;

      for (int i = 0; i < 32; i++) {
        // The received MAC at buffer[chunk] must match the one computed at buffer[chunk + 32].
        if (buffer[i + chunk] != buffer[i + chunk + 32]) {
          throw new IOException("Invalid DATA record.");
        }
      }

      bitCount = chunk;
    }
  }

  public final int read() throws IOException {
    if (mode != 1) {
      if (read(buffer, 0, 1) < 1) {
        return -1;
      }
      return buffer[0] & 255;
    }

    // In record mode bitBuffer and bitCount hold the read offset and the bytes left in buffer
    if (bitCount < 1) {
      readBlock();
      if (bitCount < 0) {
        return -1;
      }
    }
      
    bitCount--;
    return buffer[bitBuffer++] & 255;
  }

  public final int read(final byte tgt[], final int off, final int len) throws IOException {
    if (mode != 1) {
      if (windowPos == 32768) {
        windowPos = 0;
      }
      // Capping cp at the space left keeps writes from wrapping mid-call: with windowPos 32000 and
      // len 1000, cp is 768.
      int cp = len < 32768 - windowPos ? len : 32768 - windowPos;
      windowEnd = windowPos + cp;
        
      decomp:
      while (windowEnd != windowPos) {
        switch (state) {
          case 0:
            // Setting bitCount to 0 drops the rest of the current byte; the 16-bit length is then
            // read and its 2-byte complement skipped.
            bitCount = 0;
            pendingCopy = readBits(16);
            
            Engine.skipFully(input, 2);
            state = 3;

            
          // Fall-through
          case 3:
            while (pendingCopy > 0) {
              pendingCopy--;
              window[windowPos++] = (byte) input.read();

              if (windowEnd == windowPos) {
                break decomp;
              }
            }
            break;
          case 1:
            // Create fixed literal and distance codes
            int i = 0;
            // Fixed lengths from the deflate format are 8 for 0-143, 9 for 144-255, 7 for 256-279
            // and 8 for 280-287, plus 5 for all 32 distances.
            while (i < 144) {
              codeLengths[i++] = 8;
            }
            while (i < 256) {
              codeLengths[i++] = 9;
            }
            while (i < 280) {
              codeLengths[i++] = 7;
            }
            while (i < 288) {
              codeLengths[i++] = 8;
            }
            Engine.buildDecodeTable(codeLengths, 288, literalTree);
            
            i = 0;
            while (i < 32) {
              codeLengths[i++] = 5;
            }
            Engine.buildDecodeTable(codeLengths, 32, distanceTree);

            state = 4;

          // Fall-through
          case 4:
            if (inflateCodes()) {
              break decomp;
            }
            break;
          case 2:
            int lc = readBits(5) + 257;
            int dc = readBits(5) + 1;
            int cc = readBits(4) + 4;
            // The formula maps i to the order 16, 17, 18, 0, 8, 7, 9, 6, 10, 5 and so on, so i = 6
            // gives 9. Entries at or past cc get length 0.
            for (i = 0; i < 19; i++) {
              int ind;
              if (i < 3) {
                ind = i + 16;
              } else if (i == 3) {
                ind = 0;
              } else {
                ind = ((i & 1) == 1) ? (7 - ((i - 5) >>> 1)) : (8 + ((i - 4) >>> 1));
              }
              codeLengths[ind] = i < cc ? (byte) readBits(3) : (byte) 0;
            }
            short bl[] = new short[36];
            Engine.buildDecodeTable(codeLengths, 19, bl);

            // The literal and distance code lengths form one sequence, and a repeat may cross
            // from one into the other.
            byte lengths[] = readCodeLengths(bl, lc + dc);
            Engine.buildDecodeTable(lengths, lc, literalTree);
            // Moving the distance lengths to the front lets the same array build the distance
            // table.
            System.arraycopy(lengths, lc, lengths, 0, dc);
            Engine.buildDecodeTable(lengths, dc, distanceTree);

            state = 5;

          // Fall-through
          case 5:
            if (inflateCodes()) {
              break decomp;
            }
            break;
          case 7:
            return -1;
        }

        // After the final block this sets state 7, so later calls return -1.
        if (lastBlock == 1) {
          state = 7;
          break; // Done
        }

        // A block header is one final-block bit followed by the 2-bit block type, which becomes
        // the new state.
        lastBlock = readBits(1);

        state = readBits(2);
      }
      
      // The last block may end before cp bytes are decoded
      cp -= windowEnd - windowPos;
      // The new bytes sit just before windowPos.
      System.arraycopy(window, windowPos - cp, tgt, off, cp);
      return cp;
    }
    
    if (bitCount < 1) {
      readBlock();
      if (bitCount < 0) {
        return -1;
      }
    }
    
    // A read never crosses a record boundary, so it may return fewer than len bytes.
    int dataRead = Math.min(bitCount, len);

    System.arraycopy(buffer, bitBuffer, tgt, off, dataRead);

    bitCount -= dataRead;
    bitBuffer += dataRead;
    return dataRead;
  }

  public final void close() throws IOException {
    if (mode != 1) {
      input.close();
    } else {
      dataInput.close();
    }
  }

  public final boolean markSupported() {
    // Deflate mode reports no mark support; record mode defers to InputStream, which also reports
    // none.
    if (mode != 1) {
      return false;
    }
    return super.markSupported();
  }
}
