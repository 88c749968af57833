/*
 * STAND-IN for the SMS network and the vendor's billing service, which cannot be had here.
 * MicroEmulator opens an "sms://" address through the class org.microemu.cldc.sms.Connection;
 * microemu-jsr-120's class of that name opens nothing, so this one comes ahead of it on the class
 * path. A sent text is handed to the billing stand-in, which answers every purchase unpaid: a
 * reply that holds no unlock code. receive() waits for that reply on the reply port.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    /** The billing stand-in's answer to every purchase: unpaid, without an unlock code. */
    public static String billingAnswer = "NO";

    /** Replies waiting on the reply port, oldest first. */
    private static final Vector inbox = new Vector();

    private String address;

    private boolean closed;

    public javax.microedition.io.Connection open(String name) {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        Text text = new Text();
        text.setAddress(to);
        return text;
    }

    public void send(Message message) {
        synchronized (inbox) {
            inbox.addElement(billingAnswer);
            inbox.notifyAll();
        }
    }

    public Message receive() throws IOException {
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("closed");
                }
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            Text reply = new Text();
            reply.setAddress(address);
            reply.setPayloadText((String) inbox.elementAt(0));
            inbox.removeElementAt(0);
            return reply;
        }
    }

    public void close() {
        closed = true;
        synchronized (inbox) {
            inbox.notifyAll();
        }
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public void setMessageListener(MessageListener listener) {
    }

    static class Text implements TextMessage {
        private String address;
        private String payload;
        private final Date timestamp = new Date();

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String payload) {
            this.payload = payload;
        }
    }
}
