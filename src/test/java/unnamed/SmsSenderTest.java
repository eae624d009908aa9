/*
 * Sends text messages through the browser's SMS page and checks the message the canvas shows
 * afterwards. The sms.log system property names a temporary file, and the test expects a
 * successful send to be written there. The send helper fills the canvas fields, opens the page,
 * fires its right command and polls up to 2 s for a message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SmsSenderTest {
    static BrowserCanvas canvas;
    static File log;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Run.start();
        log = File.createTempFile("sms", ".log");
        System.setProperty("sms.log", log.getPath());
    }

    private static void send(String number, String text) throws Exception {
        canvas.smsNumber = number;
        canvas.smsText = text;
        canvas.message = null;
        canvas.openLink(Engine.objectKey(105));
        // With null as the earlier page, next returns as soon as any loaded page is shown, so
        // smsPage is asserted to make sure the SMS page is the one returned.
        PageLoader page = Run.next(canvas.browser, null);
        assertTrue(page.smsPage);
        canvas.commandAction(page.rightCommand, canvas);
        for (int i = 0; i < 100 && canvas.message == null; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void sendIsRecorded() throws Exception {
        // The number is expected to be logged as "+123456": the space and dash are removed and the
        // plus sign is kept.
        send("+12 345-6", "Hello there");
        assertEquals("SMS: " + Engine.getString(71), canvas.message);
        byte[] b = new byte[(int) log.length()];
        FileInputStream in = new FileInputStream(log);
        in.read(b);
        in.close();
        assertEquals("SMS to +123456: Hello there\n", new String(b, "UTF-8"));
    }

    @Test
    public void addressWithoutDigitsIsRefused() throws Exception {
        // A number with no digits must be refused with getString(72).
        send("abc", "x");
        assertEquals("SMS: " + Engine.getString(72), canvas.message);
    }
}
