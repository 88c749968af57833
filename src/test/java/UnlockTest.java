/*
 * Walks the unlock gate through the emulator: toTheGate clears the trial levels of a new game, and
 * sendCode opens code entry from the offer, types keys, confirms and sends, then waits until the
 * reply brings the offer back. With the default billing answer the code is sent but the game stays
 * unregistered, an empty code is not sent, a second transfer waits for its own reply, and the
 * 6-bit text coding round-trips.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UnlockTest {

    /**
     * Raw key codes for pressCode: RIGHT_SOFT opens code entry from the offer, and LEFT_SOFT
     * leaves the offer once the reply is in.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.takeOver();
    }

    /** A new game whose trial levels are cleared, up to the gate. */
    static void toTheGate() {
        Emulator.game.newGame();
        Emulator.frames(1);
        for (int level = 0; level < Game.TRIAL_LEVELS; level++) {
            Emulator.clearBoard();
            Emulator.frames(2);
        }
    }

    /** From the offer: the first item, a code typed on the keys, confirmed, then sent. */
    static void sendCode(String keys) throws InterruptedException {
        Emulator.pressCode(RIGHT_SOFT);
        Emulator.frames(1);
        assertEquals("code entry", 2, UnlockScreen.screen);
        for (int i = 0; i < keys.length(); i++) {
            Emulator.pressCode(keys.charAt(i));
            Emulator.frames(1);
        }
        // The first FIRE confirms the typed code and the second sends it, leaving the screen
        // waiting for the reply.
        Emulator.press(Canvas.FIRE);
        Emulator.frames(1);
        Emulator.press(Canvas.FIRE);
        Emulator.frames(1);
        assertEquals("waiting", 3, UnlockScreen.screen);
        Emulator.await("the reply brings back the offer", () -> {
            // Frames are stepped inside the wait, so the game gets a chance to take in the reply
            // while the test polls.
            Emulator.frames(1);
            return UnlockScreen.screen == 0 && UnlockScreen.step == 3;
        });
    }

    @Test
    public void unpaidReplyLeavesTheGameUnregistered() throws Exception {
        toTheGate();
        assertEquals(Game.STATE_UNLOCK, Game.gameState);
        Emulator.frames(1);
        assertEquals("the offer", 3, UnlockScreen.step);

        sendCode("223");
        assertEquals("BD", UnlockScreen.enteredCode);
        assertTrue(SmsWorker.outgoingText.startsWith("BUY "));
        assertEquals(0, Game.registeredId);

        Emulator.pressCode(LEFT_SOFT);
        Emulator.frames(2);
        assertEquals("back to the menu", 20, Game.gameState);
    }

    @Test
    public void emptyCodeIsNotSent() {
        toTheGate();
        Emulator.frames(1);
        Emulator.pressCode(RIGHT_SOFT);
        Emulator.frames(1);
        Emulator.press(Canvas.FIRE);
        Emulator.frames(1);
        assertEquals("still in code entry", 2, UnlockScreen.screen);
    }

    @Test
    public void newTransferIsNotFinishedByTheOldWorker() throws Exception {
        SmsWorker worker = new SmsWorker();
        // The first transfer's reply only comes after 300 ms from another thread, so that transfer
        // is still waiting when the second one starts; finished must be false right after that
        // start, or the old transfer's end would have been counted for the new one.
        worker.startTransfer((byte) 2);
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            new Connection().send(null);
        }).start();
        worker.startTransfer((byte) 2);
        boolean finishedAtOnce = SmsWorker.finished;
        new Connection().send(null);
        Emulator.await("the reply ends it", () -> SmsWorker.finished);
        assertFalse("the new transfer waited for its own reply", finishedAtOnce);
    }

    @Test
    public void sixBitTextRoundTrips() {
        assertEquals("ab", UnlockScreen.decode6bit(UnlockScreen.encode6bit("ab")));
        assertEquals("f|3|i|abc", UnlockScreen.decode6bit(UnlockScreen.encode6bit("f|3|i|abc")));
    }
}
