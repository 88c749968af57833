/*
 * Runs one SMS send or receive on a background thread and reports the outcome through static
 * fields. startTransfer waits for any earlier worker, then resets finished, resultCode and
 * startTime, records the mode and starts a new thread. run opens a MessageConnection and sends
 * outgoingText to address when mode is 1. For any other mode it waits for one message on
 * UnlockScreen.smsReplyUrl and stores it in incomingText. Callers poll finished, then read
 * resultCode: 0 on success, -13 on a SecurityException, -10 on any other failure.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsWorker implements Runnable
{
    public static boolean finished;

    public static String outgoingText;

    public static String incomingText;

    public static String address;

    public static long startTime;

    public static byte resultCode;

    private static Thread worker;

    private static byte mode;

    private static MessageConnection connection;

    public static void closeConnection() {
        if (SmsWorker.connection == null) {
            return;
        }
        try {
            SmsWorker.connection.close();
        }
        catch (Exception ex) {}
        SmsWorker.connection = null;
    }

    public void startTransfer(final byte mode) {
        try {
            // On the first call worker is still null; the resulting exception is swallowed, so the
            // transfer starts anyway.
            SmsWorker.worker.join();
        }
        catch (Exception ex) {}
        SmsWorker.finished = false;
        SmsWorker.mode = mode;
        SmsWorker.resultCode = 0;
        // Start time in whole seconds.
        SmsWorker.startTime = System.currentTimeMillis() / 1000L;
        (SmsWorker.worker = new Thread(this)).start();
    }

    public void run() {
        try {
            // Closes any connection left from an earlier run before opening a new one.
            closeConnection();
            if (SmsWorker.mode == 1) {
                SmsWorker.connection = (MessageConnection)Connector.open(SmsWorker.address);
                final TextMessage textMessage = (TextMessage)SmsWorker.connection.newMessage("text");
                textMessage.setPayloadText(SmsWorker.outgoingText);
                SmsWorker.connection.send(textMessage);
            }
            else {
                SmsWorker.connection = (MessageConnection)Connector.open(UnlockScreen.smsReplyUrl);
                // Blocks this worker thread until a message arrives.
                final Message receive = SmsWorker.connection.receive();
                if (receive == null) {
                    throw new Exception("msg is null");
                }
                if (receive instanceof TextMessage) {
                    SmsWorker.incomingText = ((TextMessage)receive).getPayloadText();
                }
                else {
                    // A message that is not text is cast to BinaryMessage; each byte becomes one
                    // ISO-8859-1 character.
                    final byte[] payloadData = ((BinaryMessage)receive).getPayloadData();
                    SmsWorker.incomingText = new String(payloadData, "ISO8859_1");
                }
            }
            SmsWorker.resultCode = 0;
        }
        catch (SecurityException ex) {
            SmsWorker.resultCode = -13;
        }
        catch (Exception ex2) {
            SmsWorker.resultCode = -10;
        }
        finally {
            // Set in finally, after resultCode, so pollers see completion whatever the outcome.
            SmsWorker.finished = true;
            closeConnection();
        }
    }

    static {
        SmsWorker.finished = false;
        SmsWorker.outgoingText = "";
        SmsWorker.incomingText = "";
        SmsWorker.worker = null;
        SmsWorker.mode = 0;
        SmsWorker.connection = null;
    }
}
