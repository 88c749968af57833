/*
 * Tests the brick rules of Flags by placing single tiles on an emptied board, hitting them through
 * activateTile and then checking tiles, the hit queue and the score. The emulator starts once for
 * the class and the game's loop is taken over, so only what the tests call runs. Before each test
 * a new game loads the first level, its bricks are cleared and the score is zeroed.
 */
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The brick rules of Flags, on the first level's board (origin 0, 3; 11 by 5) emptied first.
 */
public class BrickRulesTest {

    /**
     * Game.bricks of the current new game, set again before each test.
     */
    static Flags board;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.takeOver();
    }

    @Before
    public void emptyBoard() {
        Emulator.game.newGame();
        board = Game.bricks;
        // clearBoard zeroes only tiles, so place sets items and hit points as well.
        Emulator.clearBoard();
        Game.score = 0;
    }

    static void place(int x, int y, int tile, int item) {
        // y is a brick row on screen; the board starts at row 3, so y - 3 is the board row. Tile 4
        // gets 25 hit points and every other tile 0.
        board.tiles[x][y - 3] = (byte) tile;
        board.items[x][y - 3] = (byte) item;
        Flags.hitPoints[x][y - 3] = (byte) (tile == 4 ? 25 : 0);
    }

    static int hit(int x, int y, int side) {
        // side is the side the hit comes from; the tests expect 4 back when the brick survives the
        // hit.
        return board.activateTile(x, y, false, side, false, true);
    }

    @Test
    public void chainClearsItsNeighboursButNotArmour() {
        place(2, 3, 3, 0);
        place(3, 3, 3, 0);
        place(4, 3, 28, 0);
        place(2, 4, 1, 0);
        place(1, 3, 4, 0);
        place(8, 3, 29, 0);
        hit(2, 3, 0);
        // The queue is drained at most 10 times, so a queue that never empties fails the test
        // instead of hanging it.
        for (int i = 0; i < 10 && Flags.queueHead != Flags.queueTail; i++) {
            board.processQueue();
        }
        assertEquals(0, board.tileAt(3, 3));
        assertEquals(0, board.tileAt(4, 3));
        assertEquals(0, board.tileAt(2, 4));
        assertEquals(4, board.tileAt(1, 3));
        // Four bricks are cleared at 150 each; the armour tile 4 beside the chain stays.
        assertEquals(4 * 150, Game.score);

        hit(8, 3, 0);
        assertTrue("29 shows its message", Game.messageTimer > 0);
        assertEquals("29 itself stays", 29, board.tileAt(8, 3));
    }

    @Test
    public void armourTakes25HitsAndTwoHitBricksCrackFirst() {
        place(0, 3, 4, 0);
        // 24 hits leave the armour standing, and the 25th clears it.
        for (int i = 0; i < 24; i++) {
            assertEquals(4, hit(0, 3, 0));
        }
        assertEquals(4, board.tileAt(0, 3));
        hit(0, 3, 0);
        assertEquals(0, board.tileAt(0, 3));

        place(1, 3, 2, 0);
        place(2, 3, 23, 0);
        hit(1, 3, 0);
        hit(2, 3, 0);
        assertEquals(6, board.tileAt(1, 3));
        assertEquals(11, board.tileAt(2, 3));
        // Score is zeroed so the second round counts alone: 900.
        Game.score = 0;
        hit(1, 3, 0);
        hit(2, 3, 0);
        assertEquals(0, board.tileAt(1, 3));
        assertEquals("23 takes a third hit", 6, board.tileAt(2, 3));
        assertEquals(900, Game.score);
    }

    @Test
    public void directionalBricksBreakFromTheirSideOnly() {
        place(0, 3, 12, 0);
        place(1, 3, 14, 0);
        // Tile 12 survives a hit from side 1 and tile 14 one from side 2; they break from sides 0
        // and 1.
        assertEquals(4, hit(0, 3, 1));
        assertEquals(4, hit(1, 3, 2));
        assertEquals(12, board.tileAt(0, 3));
        assertEquals(14, board.tileAt(1, 3));
        hit(0, 3, 0);
        hit(1, 3, 1);
        assertEquals(0, board.tileAt(0, 3));
        assertEquals(0, board.tileAt(1, 3));
    }

    @Test
    public void armedBricksBreakTogetherOnceNoneIsLeftUnarmed() {
        place(0, 3, 18, 0);
        place(5, 5, 18, 0);
        hit(0, 3, 0);
        // detonating is read after a render, once with one armed brick hit and once with both.
        board.render(Emulator.screen.getGraphics(), false);
        assertTrue(!Flags.detonating);
        hit(5, 5, 0);
        board.render(Emulator.screen.getGraphics(), false);
        assertTrue(Flags.detonating);
        // 18 phase ticks finish the detonation.
        for (int i = 0; i < 18; i++) {
            board.tickPhase();
        }
        assertEquals(0, board.tileAt(0, 3));
        assertEquals(0, board.tileAt(5, 5));
        assertEquals(600, Game.score);
    }

    @Test
    public void powerBricksRevealHiddenBricksAndSweepRows() {
        place(5, 3, 20, 0);
        place(4, 4, 0, 30);
        place(6, 4, 0, 33);
        place(5, 6, 0, 60);
        place(0, 7, 1, 0);
        place(10, 7, 1, 0);
        place(5, 7, 24, 0);
        hit(5, 3, 0);
        // advancePower is stepped until no power is pending, at most 20 times.
        for (int i = 0; i < 20 && Flags.pendingPower >= 0; i++) {
            board.advancePower();
        }
        assertEquals(1, board.tileAt(4, 4));
        assertEquals(3, board.tileAt(6, 4));
        assertEquals(9, board.tileAt(5, 6));
        // The power brick's cell is left holding item 14.
        assertEquals(14, board.items[5][3]);

        hit(5, 7, 0);
        for (int i = 0; i < 20 && Flags.pendingPower >= 0; i++) {
            board.advancePower();
        }
        assertEquals(0, board.tileAt(0, 7));
        assertEquals(0, board.tileAt(10, 7));
    }

    @Test
    public void wandererBreaksOnlyWhenItEndsAs27() {
        // A seeded Random makes the wanderer's moves the same on every run.
        Game.random = new Random(7);
        place(3, 3, 25, 0);
        for (int round = 0; round < 30 && board.tileAt(3, 3) != 0; round++) {
            hit(3, 3, 0);
            // 79 updates keep it wandering; the 80th ends the round, breaking it only if its tile
            // is then 27.
            for (int tick = 0; tick < 79; tick++) {
                board.updateWanderers();
            }
            assertTrue("still wandering", board.tileAt(3, 3) >= 25);
            int last = board.tileAt(3, 3);
            board.updateWanderers();
            assertEquals(last == 27 ? 0 : last, board.tileAt(3, 3));
        }
        assertEquals(0, board.tileAt(3, 3));
        assertEquals(1500, Game.score);
    }
}
