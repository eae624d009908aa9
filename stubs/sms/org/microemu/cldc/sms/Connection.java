/*
 * Stand-in for the phone's SMS radio: the "sms:" connection that the emulator's Connector.open
 * hands out. Each message sent is recorded, number and text, as a line on standard output and,
 * when the system property sms.log names a file, appended to that file. An address with no
 * number is refused, as a phone refuses it.
 */
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        // sms://<number>[:<port>]
        String address = name.substring(name.indexOf("//") + 2);
        int colon = address.indexOf(':');
        number = colon < 0 ? address : address.substring(0, colon);
        if (number.replace("+", "").length() == 0) {
            throw new IllegalArgumentException("no number in " + name);
        }
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public void setPayloadText(String text) {
                this.text = text;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message message) throws IOException {
        String line = "SMS to " + number + ": " + ((TextMessage) message).getPayloadText();
        System.out.println(line);
        String log = System.getProperty("sms.log");
        if (log != null) {
            FileWriter out = new FileWriter(log, true);
            out.write(line + "\n");
            out.close();
        }
    }

    public void close() {
    }
}
