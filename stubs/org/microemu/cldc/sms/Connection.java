// Stand-in for the SMS network: MicroEmulator's Connector loads org.microemu.cldc.<scheme>.Connection from the JVM
// class path, so Connector.open("sms://...") returns this. It sends nothing: it prints the address and the text.
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return this;
    }

    /**
     * Ignores type and always returns text, whereas JSR-120 rejects unknown types with
     * IllegalArgumentException.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) {
        Text m = (Text) message;
        System.out.println("SMS to " + m.address + ": " + m.text);
    }

    public void close() {
    }

    static class Text implements TextMessage {

        String address;
        String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
