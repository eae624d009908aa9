/*
 * Sends one text message on a background thread and reports the outcome to a BrowserCanvas. The
 * constructor turns the number into an sms address on port 5000; start hands the object to
 * Engine.startThread, whose run opens the connection, sends, shows a result message and closes the
 * connection.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
    private String address = null;
    private String message = null;
    private BrowserCanvas listener = null;
    private boolean reportResult = false;

    public SmsSender(BrowserCanvas listener, String number, String text, boolean reportResult) {
        this.listener = listener;
        this.reportResult = reportResult;
        StringBuffer digits = new StringBuffer();
        if (number != null) {
            // keep only digits and a leading '+'
            for (int i = 0; i < number.length(); i++) {
                if (Character.isDigit(number.charAt(i)) || (number.charAt(i) == '+' && i == 0)) {
                    digits.append(number.charAt(i));
                }
            }
        }
        this.address = new StringBuffer().append("sms://").append(digits.toString()).append(":5000").toString();
        this.message = text;
    }

    public final void start() {
        Engine.startThread(this);
    }

    @Override
    public final void run() {
        String title = "SMS";
        MessageConnection messageConnection = null;
        try {
            messageConnection = (MessageConnection) Connector.open(this.address);
            TextMessage newMessage = (TextMessage) messageConnection.newMessage("text");
            newMessage.setPayloadText(this.message);
            messageConnection.send(newMessage);
            // reportResult picks between two string table entries for success; any exception from
            // open, build or send shows entry 72 instead.
            this.listener.showMessage(0, this.reportResult ? Engine.getString(71) : Engine.getString(106), title);
        } catch (Exception e) {
            this.listener.showMessage(0, Engine.getString(72), title);
        } finally {
            Engine.closeQuietly(messageConnection);
        }
    }
}
