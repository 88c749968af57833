/*
 * Plays the game through one started emulator shared by three tests. A served ball must break a
 * brick and the right key must move the paddle, lost balls must cost lives until the menu returns,
 * and a cleared board must load the next level. The first test begins from the start-up state and
 * the other two call newGame first.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.takeOver();
    }

    @Test
    public void servedBallBreaksABrickAndScores() {
        Emulator.press(Canvas.FIRE);
        Emulator.frames(1);
        assertEquals(5, Game.gameState);
        assertNotNull("the ball waits on the paddle", Game.paddle.ball);

        Emulator.press(Canvas.FIRE);
        Emulator.framesUntil("a brick breaks", () -> Game.score > 0);
        assertEquals(300, Game.score);
        assertEquals(0, Game.bricks.tileAt(5, 7));

        int x = Game.paddle.centerX;
        Emulator.game.keyPressed(Emulator.game.getKeyCode(Canvas.RIGHT));
        Emulator.frames(3);
        assertTrue("right moves the paddle", Game.paddle.centerX > x);
        Emulator.game.keyReleased(Emulator.game.getKeyCode(Canvas.RIGHT));
        Emulator.frames(1);
        assertEquals("no key, no motion", 0, Game.paddle.velocity);
    }

    @Test
    public void lostBallsCostLivesUntilTheGameIsOver() {
        Emulator.game.newGame();
        // Three losses: after the first two the lives left must be 2 and then 1, and the third
        // ends the game, so that pass checks no lives.
        for (int lives = 2; lives >= 0; lives--) {
            Emulator.press(Canvas.FIRE);
            Emulator.frames(1);
            // Positions are 8-bit fixed point, so 230 << 8 is y 230; the next frame must then
            // count the ball as lost.
            Game.balls[0].y = 230 << 8;
            Emulator.frames(1);
            if (lives > 0) {
                assertEquals(lives, Game.lives);
                assertNotNull("the next ball is served", Game.paddle.ball);
            }
        }
        assertEquals("game over: the menu", 20, Game.gameState);
    }

    @Test
    public void clearedLevelLoadsTheNext() {
        Emulator.game.newGame();
        Emulator.frames(1);
        Emulator.clearBoard();
        Emulator.frames(2);
        assertEquals(1, Game.levelIndex);
        assertEquals(5, Game.gameState);
        assertEquals("level 2 of levels.dat", 12, Game.bricks.tileAt(0, 2));
    }
}
