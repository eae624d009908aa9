/*
 * Acts as an InputStream in one of two modes, chosen by the constructor. The one-argument form
 * inflates a DEFLATE stream: it reads bits least-significant first, takes stored, fixed-Huffman or
 * dynamic-Huffman blocks, and writes output into a 32 KB circular window that each read copies
 * from. The two-argument form (mode 1) reads records through a DataInputStream, decrypts them with
 * Engine.receiveCipher and checks each one's 32-byte value from Engine.receiveMac before handing
 * out its data; when Engine.plainMode is set it passes raw bytes through instead. count, cursor,
 * pending and lastBlock mean different things in each mode. The base tables, cipher, MAC and byte
 * counters are shared through Engine.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class InflatingInputStream extends InputStream
{
    public InputStream input;
    public byte[] buffer;
    /**
     * Inflate mode: bits left in cursor. Record mode: bytes left in buffer, or -1 at end of
     * stream.
     */
    public int count;
    /**
     * Inflate mode: the current input byte, shifted right as its bits are used. Record mode: the
     * next index in buffer to read.
     */
    public int cursor;
    public DataInputStream dataIn;
    /**
     * 0-2 is the block type just read, 3 a stored copy in progress, 4 or 5 fixed or dynamic
     * decoding in progress, 6 the start, 7 the end.
     */
    public int state;
    public byte[] codeLengths;
    public short[] literalTable;
    public short[] distanceTable;
    /**
     * Inflate mode: the final-block flag of the current block. Record mode: the sequence number of
     * the next record.
     */
    public int lastBlock;
    public byte[] window;
    public int windowPos;
    /**
     * Inflate mode: bytes still to copy from a stored block or match. Record mode: running total
     * of data bytes received.
     */
    public int pending;
    /**
     * Window index a match copies from; it wraps at 32768.
     */
    private int copyFrom;
    /**
     * Window position at which the current read call stops decoding.
     */
    public int windowEnd;
    public int mode=-1;

    public final void close()throws IOException
    {
        if(mode!=1){
            input.close();
        }
        else{
            dataIn.close();
        }
    }

    // Record mode: data arrives in sequenced, verified records
    public InflatingInputStream(InputStream stream,int param_1)
    {
        mode=1;
        // 2112 bytes holds a full plain read, or a record's 2048 data bytes at most plus two
        // 32-byte check values.
        buffer=new byte[2112];
        dataIn=new DataInputStream(stream);
    }

    public final int read()throws IOException{
        if(mode!=1){
            // A one-byte read goes through the block read path, using buffer as its destination.
            if(read(buffer,0,1)<1)return -1;
            return buffer[0]&0xff;
        }
        if(count<1)fillBuffer();
        if(count<0)return -1;
        count--;
        return(buffer[cursor++]&0xff);
    }

    public InflatingInputStream(InputStream stream)
    {
        // State 6 matches the default case, so the first pass of the loop reads a block header.
        state=6;
        window=new byte[32768];
        literalTable=new short[574];
        distanceTable=new short[62];
        codeLengths=new byte[288];
        buffer=new byte[1];
        input=stream;
        // Distance base (distanceBase) and length base (lengthBase) tables are shared and built once
        if(Engine.distanceBase[0]==0)
        {
            Engine.distanceBase[0]=1;
            Engine.distanceBase[1]=2;
            for(int i=1;i<29;i++)
            {
                // For example, i=4 gives distanceBase[5] = 4+2+1 = 7.
                Engine.distanceBase[i+1]=(1<<(i>>1))+(1<<((i-1)>>1))+1;
            }
            int n=3;
            for(int i=0;i<28;i++)
            {
                Engine.lengthBase[i]=n;
                // The step is 1 for the first eight codes and then doubles every four codes, so
                // lengthBase[8]=11 and lengthBase[9]=13.
                n+=i<8?1:(1<<((i-4)>>2));
            }
            Engine.lengthBase[28]=258;
        }
    }

    /**
     * Walks the table one bit at a time from index 0, using s plus the bit as the next index while
     * entries are non-negative; the first negative entry ends the walk, and its low 12 bits are
     * the symbol. A new byte is loaded into cursor whenever count reaches zero.
     */
    private int decodeSymbol(short[] table)throws IOException{
        short s=0;
        while(s>=0){
            if(count==0){
                cursor=input.read();
                count=8;
            }
            s=table[s+(cursor&1)];
            cursor>>>=1;
            count--;
        }
        return s&0xfff;
    }

    /**
     * The first bit read becomes bit 0 of the result, so bits 1, 0, 1 give 5.
     */
    private int readBits(int n)throws IOException{
        int value=0;
        int index=0;
        while(index<n){
            if(count==0){
                cursor=input.read();
                count=8;
            }
            value|=(cursor&1)<<index;
            cursor>>>=1;
            count--;
            index++;
        }
        return value;
    }

    public final boolean markSupported(){return mode==1?super.markSupported():false;}

    private byte[] readCodeLengths(short[] table,int total)throws IOException{
        byte[] lengths=new byte[total];
        int index=0;
        while(index<total){
            int symbol=decodeSymbol(table);
            if(symbol<16)
            {
                lengths[index++]=(byte)symbol;
                continue;
            }
            // 16 repeats the previous length, 17 and 18 repeat zero
            int repeat=readBits(symbol==18?7:(symbol-14))+3;
            if(symbol==18){
                repeat+=8;
            }
            byte value=(symbol>16)?0:lengths[index-1];
            while(repeat-->0){
                lengths[index++]=value;
            }
        }
        return lengths;
    }

    /**
     * Copies one byte at a time, so a match whose distance is shorter than its length repeats
     * recent bytes. Returns true when the window range is full, leaving the rest of pending for
     * the next call, and false when the match is done; the post-decrement then leaves pending at
     * -1, which the pending>0 test treats as no match.
     */
    private boolean copyMatch()
    {
        do
        {
            if(pending--<=0)return false;
            window[windowPos++]=window[copyFrom++];
            if(copyFrom==32768){
                copyFrom=0;
            }
            if(windowEnd==windowPos){
                return true;
            }
        }while(true);
    }

    /**
     * Finishes any unfinished match first, then decodes symbols until end-of-block 256 (returns
     * false) or until the window range for this read is full (returns true).
     */
    private boolean decodeBlock()throws IOException
    {
        if(pending>0 && copyMatch()){
            return true;
        }
        int symbol;
        while((symbol=decodeSymbol(literalTable))!=256)
        {
            if(symbol>256)
            {
                int lengthCode=symbol-257;
                pending=Engine.lengthBase[lengthCode];
                if(lengthCode>7&&lengthCode!=28)
                {
                    // Length codes 0-7 and 28 carry no extra bits; code 9 reads 1 bit on top of
                    // base 13.
                    pending+=readBits((lengthCode>>2)-1);
                }
                int distCode=decodeSymbol(distanceTable);
                int distance=Engine.distanceBase[distCode];
                if(distCode>3)
                {
                    // Distance codes 0-3 carry no extra bits; code 6 reads 2 bits on top of base
                    // 9.
                    distance+=readBits((distCode>>1)-1);
                }
                copyFrom=windowPos-distance;
                if(copyFrom<0){
                    // Wraps back to the end of the circular window.
                    copyFrom+=32768;
                }
                if(copyMatch()){
                    return true;
                }

            }
            else
            {
                window[windowPos++]=(byte)symbol;
            }
            if(windowEnd==windowPos){
                return true;
            }
        }
        return false;
    }

    public final int read(byte[] dest,int offset,int len)throws IOException
    {
        if(mode!=1){
            if(windowPos==32768){
                windowPos=0;
            }
            // Decoding stops at the window's end, so the output of one call is contiguous and is
            // copied from windowPos-bytesRead; with windowPos 32760 and len 100, at most 8 bytes
            // come back.
            int available=32768-windowPos;
            int bytesRead=len<available?len:available;
            windowEnd=windowPos+bytesRead;
            while(windowEnd!=windowPos)
            {
                switch(state)
                {
                case 0:
                    // Stored block: length, then skip its complement
                    count=0;
                    // Setting count to 0 drops the bits left in the current byte, which aligns the
                    // stream to a byte boundary before the 16-bit length; the 2 skipped bytes are
                    // its complement.
                    pending=readBits(16);
                    Engine.skipFully(input,2L);
                    state=3;
                case 3:
                    // If the read range fills first, pending keeps the remainder and state stays
                    // 3, so the next call resumes here.
                    while(pending>0)
                    {
                        pending--;
                        window[windowPos++]=(byte)input.read();
                        if(windowEnd==windowPos){
                            System.arraycopy(window,windowPos-bytesRead,dest,offset,bytesRead);
                            return bytesRead;
                        }
                    }
                    break;
                case 1:
                    // Fixed Huffman tables
                    int index;
                    // The standard fixed code lengths: literals 0-143 use 8 bits, 144-255 use 9,
                    // 256-279 use 7 and 280-287 use 8, and all 32 distance codes use 5 bits.
                    for(index=0;index<144;index++){
                        codeLengths[index]=8;
                    }
                    for(;index<256;index++){
                        codeLengths[index]=9;
                    }
                    for(;index<280;index++){
                        codeLengths[index]=7;
                    }
                    for(;index<288;index++){
                        codeLengths[index]=8;
                    }
                    Engine.buildDecodeTable(codeLengths,288,literalTable);
                    for(int j=0;j<32;j++){
                        codeLengths[j]=5;
                    }
                    Engine.buildDecodeTable(codeLengths,32,distanceTable);
                    state=4;
                case 4:
                    if(decodeBlock()){
                        System.arraycopy(window,windowPos-bytesRead,dest,offset,bytesRead);return bytesRead;
                    }
                    break;
                case 2:
                    // Dynamic Huffman tables
                    int literalCount=readBits(5)+257;
                    int distanceCount=readBits(5)+1;
                    int codeLenCount=readBits(4)+4;
                    // Produces the fixed transmission order 16, 17, 18, 0, 8, 7, 9, 6, and so on
                    // (k=4 gives 8, k=5 gives 7, k=6 gives 9). Entries at or beyond codeLenCount
                    // get length 0.
                    for(int k=0;k<19;k++)
                    {
                        int codeIndex;
                        if(k<3)
                        {
                            codeIndex=k+16;
                        }
                        else
                        {
                            if(k==3){
                                codeIndex=0;
                            }
                            else
                            if((k&1)==1)
                            {
                                codeIndex=7-(k-5>>>1);
                            }
                            else
                            {
                                codeIndex=8+(k-4>>>1);
                            }
                        }
                        codeLengths[codeIndex]=k<codeLenCount?(byte)readBits(3):(byte)0;
                    }

                    short[] codeTable=new short[36];
                    Engine.buildDecodeTable(codeLengths,19,codeTable);
                    // One sequence holds both sets of lengths; a repeat may cross between them
                    byte[] lengths=readCodeLengths(codeTable,literalCount+distanceCount);
                    Engine.buildDecodeTable(lengths,literalCount,literalTable);
                    // Moves the distance lengths to the front so the table can be built from index
                    // 0.
                    System.arraycopy(lengths,literalCount,lengths,0,distanceCount);
                    Engine.buildDecodeTable(lengths,distanceCount,distanceTable);
                    state=5;
                case 5:
                    if(!decodeBlock()){
                        break;
                    }
                    System.arraycopy(window,windowPos-bytesRead,dest,offset,bytesRead);
                    return bytesRead;
                case 7:
                    return -1;
                default:
                    break;
                }
                // After a block ends, a set final flag ends decoding. Otherwise the next header is
                // read: the final flag first, then 2 type bits that become the new state.
                if(lastBlock==1){
                    state=7;
                    break;
                }
                lastBlock=readBits(1);
                state=readBits(2);
            }
            // The last block may end before bytesRead bytes are decoded
            bytesRead-=windowEnd-windowPos;
            // For example, a request for 100 bytes where the last block ends after 40 leaves
            // windowEnd-windowPos at 60, so 40 bytes are returned.
            System.arraycopy(window,windowPos-bytesRead,dest,offset,bytesRead);
            return bytesRead;
        }
        // A record-mode read returns at most what is left of the current record and refills only
        // when it is empty, so one call never spans two records.
        if(count<1)fillBuffer();
        if(count<0)return -1;
        int num=Math.min(count,len);
        System.arraycopy(buffer,cursor,dest,offset,num);
        count-=num;
        cursor+=num;
        return num;
    }
    /**
     * Returns true without reading in plain mode. A type-2 record carries session data for
     * Engine.setSessionData and returns true. A type-3 record decrypts 32 bytes and compares them
     * with the 32 bytes at offset 32 after hmacFinish; a mismatch throws, and a match returns
     * false. Any other type throws.
     */
    public final boolean readRecord()throws IOException
    {
        if(Engine.plainMode)return true;
        boolean b=true;
        switch(dataIn.read())
        {
            case 2:
                byte[] tree=new byte[dataIn.readUnsignedByte()];
                dataIn.readFully(tree);
                dataIn.readFully(buffer,0,160);
                int[] treeFreq=Engine.bytesToInts(buffer,160);
                // For example, a length byte of 5 gives 5*4+128 = 148 bytes.
                int dataLength=(dataIn.readUnsignedByte()<<2)+128;
                long msTime=dataIn.readLong();
                dataIn.readFully(buffer,0,dataLength);
                int[] dataFreq=Engine.bytesToInts(buffer,dataLength);
                Engine.setSessionData(tree,treeFreq,dataFreq,msTime);
                break;
            case 3:
                dataIn.readFully(buffer,0,32);
                Engine.receiveCipher.encrypt(buffer,0,32);
                Engine.receiveMac.hmacFinish(buffer,32);
                for(int i=0;i<32;i++)
                {
                    if(buffer[i]!=buffer[i+32]){
                        throw new IOException();
                    }
                }
                b=false;
                break;
            default:
                throw new IOException();
        }
        return b;
    }
    /**
     * Setting count to -1 first means a plain read that returns -1 leaves the stream at its end.
     */
    private void fillBuffer()throws IOException{
        cursor=0;
        count=-1;
        if(!Engine.plainMode){
            // Record header: sequence number followed by type and length
            buffer[0]=(byte)(lastBlock>>24);
            buffer[1]=(byte)(lastBlock>>16);
            buffer[2]=(byte)(lastBlock>>8);
            buffer[3]=(byte)lastBlock;
            lastBlock++;
            dataIn.readFully(buffer,4,3);
            Engine.receiveCipher.encrypt(buffer,4,3);
            Engine.receiveMac.hmacUpdate(buffer,0,7);
            int dataLength=((buffer[5]&0xff)<<8)|(buffer[6]&0xff);
            // Only type 4 with at most 2048 data bytes is accepted, which keeps data and both
            // check values inside the 2112-byte buffer.
            if(buffer[4]==4&&dataLength<=2048)
            {
                // Reads the data plus its 32-byte check value over the header, which has already
                // been fed to the MAC; hmacFinish writes the computed value right after it, at
                // dataLength+32.
                dataIn.readFully(buffer,0,dataLength+32);
                Engine.receiveCipher.encrypt(buffer,0,dataLength+32);
                Engine.receiveMac.hmacUpdate(buffer,0,dataLength);
                Engine.receiveMac.hmacFinish(buffer,dataLength+32);
                // 35 counts the 3 header bytes and the 32 check bytes, so a 100-byte record adds
                // 135.
                Engine.sessionBytes+=35+dataLength;
                Engine.totalBytes+=35+dataLength;
                pending+=dataLength;
                // A mismatching check value rejects the record
                for(int i=0;i<32;i++)
                {
                    if(buffer[i+dataLength]!=buffer[i+dataLength+32]){
                        throw new IOException("Invalid DATA record.");
                    }
                }

                count=dataLength;
            }
            else
            {
                throw new IOException("Invalid DATA record.");
            }
        }
        else
        {
            int dataLength=dataIn.read(buffer,0,2112);
            if(dataLength>0)
            {
                Engine.sessionBytes+=dataLength;
                Engine.totalBytes+=dataLength;
                pending+=dataLength;
            }
            count=dataLength;
        }
    }
}
