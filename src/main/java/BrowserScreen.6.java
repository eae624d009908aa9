import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A member of unnamed.Engine that only the socket transport (NetChannel, RelayStream) calls,
 * so it stays out of the HTTP build with them.
 */
public final class BrowserScreen {
    public static byte[] sessionToken;
    public static byte[] codeTable;
    public static DataOutputStream sessionOut;
    public static BrowserScreen receiveMac;
    public static BrowserScreen sendMac;
    public static BrowserScreen sendCipher;
    public static byte[] sessionData;
    public static byte[] ivBytes;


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
        sendMac.hmacUpdate(ivBytes, 0, 16);
        receiveMac.hmacUpdate(ivBytes, 0, 16);
        sendMac.hmacUpdate(header, 0, 19 + codeTable.length);
        receiveMac.hmacUpdate(header, 0, 19 + codeTable.length);
        stream.write(header, 0, 19 + codeTable.length);
        sendMac.hmacUpdate(sessionToken, 0, sessionToken.length);
        receiveMac.hmacUpdate(sessionToken, 0, sessionToken.length);
        stream.write(sessionToken, 0, sessionToken.length);
        sendMac.hmacFinish(header, 0);
        sendCipher.encrypt(header, 0, 32);
        stream.write(header, 0, 32);
        return new DataOutputStream(PageRequest.outBuffer);
    }
}
