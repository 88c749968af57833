/*
 * Drives a paid unlock through the emulator: a paying billing answer is set, the trial levels of a
 * new game are cleared, and a one-key code is sent, after which the game must record its own id as
 * registered. Play then goes on past the trial, clears every fixed level so boards are generated,
 * and reloads the level until one load puts a tile in row 11 or 12.
 */
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PaidUnlockTest {

    @Test
    public void paidReplyRegistersAndTheLevelsGoOn() throws Exception {
        Emulator.start();
        Emulator.takeOver();
        // Set before sending, since Connection.send queues whatever billingAnswer holds at that
        // moment as the reply.
        Connection.billingAnswer = "UNLOCK1207";
        UnlockTest.toTheGate();
        Emulator.frames(1);
        UnlockTest.sendCode("2");
        assertEquals(Game.GAME_CODE, Game.registeredId);

        Emulator.pressCode(UnlockTest.LEFT_SOFT);
        Emulator.frames(2);
        UnlockTest.toTheGate();
        assertEquals("the first level past the trial", 5, Game.gameState);
        assertEquals(Game.TRIAL_LEVELS, Game.levelIndex);
        assertEquals(20, Game.bricks.tileAt(5, 2));

        for (int level = Game.TRIAL_LEVELS; level < Game.levelOffsets.length; level++) {
            Emulator.clearBoard();
            Emulator.frames(2);
        }
        assertTrue("past the last level the boards are generated", BoardGenerator.initialized);
        assertEquals(5, Game.gameState);
        assertTrue(Flags.solidCount > 0);

        // A generated board is 11 columns by 13 rows, read as tiles[column][row]; some boards
        // fill the bottom rows.
        boolean bottomRows = false;
        for (int i = 0; i < 100 && !bottomRows; i++) {
            Game.bricks.loadLevel(Game.levelIndex);
            for (int x = 0; x < 11; x++) {
                bottomRows |= Game.bricks.tiles[x][11] != 0 || Game.bricks.tiles[x][12] != 0;
            }
            Thread.sleep(2);
        }
        assertTrue("a generated board fills its bottom rows", bottomRows);
    }
}
