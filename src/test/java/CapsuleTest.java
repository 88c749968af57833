/*
 * Plays the first level frame by frame in the emulator to check what caught capsules do. The class
 * starts the emulator once and takes over the loop, so each Emulator.frames call is one paint of
 * the game, and before each test a new game is started and one frame drawn. catchCapsule drops a
 * capsule just above the paddle, and key presses go through keyPressed and keyReleased between
 * frames.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CapsuleTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.takeOver();
    }

    @Before
    public void play() {
        Emulator.game.newGame();
        Emulator.frames(1);
    }

    /** Drops a capsule of the item just above the paddle and lets the paddle catch it. */
    static void catchCapsule(int item) {
        // In the 256-to-the-pixel scale the capsule starts 5 pixels left of the paddle centre and
        // 6 pixels above the paddle.
        Game.spawnBonus(item, Game.paddle.centerX - 1280, Game.paddle.y - 1536);
        Emulator.framesUntil("the capsule is caught", () -> Game.capsules.isEmpty());
    }

    @Test
    public void itemBrickDropsACapsuleThatWidensThePaddle() {
        Emulator.press(Canvas.FIRE);
        // The first FIRE releases the held ball; the test relies on the first brick it breaks
        // holding an item.
        Emulator.framesUntil("the first brick drops its capsule", () -> !Game.capsules.isEmpty());
        assertTrue(Game.capsuleFalling);
        // A new paddle starts at sizeIndex 2, and the caught capsule makes it 3.
        assertEquals(2, Game.paddle.sizeIndex);
        Emulator.framesUntil("the paddle catches it", () -> Game.capsules.isEmpty());
        assertEquals(3, Game.paddle.sizeIndex);
    }

    @Test
    public void magnetHoldsAFallingBallUntilFire() {
        Emulator.press(Canvas.FIRE);
        catchCapsule(2);
        assertTrue((Game.paddle.flags & 2) != 0);
        Emulator.framesUntil("the magnet holds the ball", () -> Game.paddle.ball != null);
        Emulator.frames(5);
        // A held ball keeps the paddle's y over the frames.
        assertEquals(Game.paddle.ball.y, Game.balls[0].y);
        Emulator.press(Canvas.FIRE);
        Emulator.frames(1);
        assertNull(Game.paddle.ball);
        assertTrue("released upward", Game.balls[0].dy < 0);
    }

    @Test
    public void fireBallBreaksThroughABrick() {
        catchCapsule(4);
        Emulator.press(Canvas.FIRE);
        Emulator.framesUntil("a brick breaks", () -> Game.score > 0);
        assertTrue("the fire ball flies on upward", Game.balls[0].dy < 0);
    }

    @Test
    public void magnetPulseTurnsAFarBallTowardThePaddle() {
        Emulator.press(Canvas.FIRE);
        Emulator.frames(1);
        catchCapsule(9);
        Ball ball = Game.balls[0];
        // In pixels the ball sits at 19, 38 and flies up and to the left, while the paddle is
        // moved near the right wall at 167; the pulse must turn the ball down and to the right.
        ball.x = 2816 + 2048;
        ball.y = 7680 + 2048;
        ball.dx = -500;
        ball.dy = -500;
        Game.paddle.centerX = 42752 - Game.paddle.width / 2;
        Emulator.press(Canvas.FIRE);
        Emulator.frames(1);
        assertTrue("down and to the right", ball.dx > 0 && ball.dy > 0);
    }

    @Test
    public void laserSparkBreaksABrick() {
        catchCapsule(3);
        Emulator.press(Canvas.FIRE);
        Emulator.frames(1);
        Emulator.press(Canvas.FIRE);
        Emulator.frames(1);
        int x = Paddle.leftSparkY[0] > 0 ? Paddle.leftSparkX[0] : Paddle.rightSparkX[0];
        // 2816 is the 11-pixel left wall and 3584 is 14 pixels, so this turns the spark's x into a
        // brick column; row 7 holds a tile 1 brick in that column.
        int column = (x - 2816) / 3584;
        assertEquals(1, Game.bricks.tileAt(column, 7));
        Emulator.framesUntil("the spark breaks the brick above it", () -> Game.bricks.tileAt(column, 7) == 0);
    }

    @Test
    public void twinBallFliesBesideTheFirstUntilTheLifeIsLost() {
        Emulator.press(Canvas.FIRE);
        Emulator.frames(2);
        catchCapsule(2);
        catchCapsule(7);
        assertEquals(2, Game.ballCount);
        assertNotNull(Emulator.game.twinBall);
        assertEquals(-Game.balls[0].dx, Emulator.game.twinBall.dx);

        // 230 << 8 puts both balls below row 197, so one frame loses both together.
        Game.balls[0].y = 230 << 8;
        Game.balls[1].y = 230 << 8;
        Emulator.frames(1);
        // The life count falls from 3 to 2, and serve leaves one ball, no twin and no paddle
        // flags.
        assertEquals(2, Game.lives);
        assertEquals(1, Game.ballCount);
        assertNull(Emulator.game.twinBall);
        assertEquals("the magnet ends with the life", 0, Game.paddle.flags);
    }
}
