import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A member of unnamed.Engine that only the socket transport (NetChannel, RelayStream) calls,
 * so it stays out of the HTTP build with them.
 */
public final class BrowserScreen {
    public static DataOutputStream outputStream;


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
}
