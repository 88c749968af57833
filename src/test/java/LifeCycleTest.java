/*
 * Runs the game on its own loop and pump threads, unlike the other tests, and walks one session
 * through menu, play, pause and resume, game over and exit. Every check waits with Emulator.await,
 * since the game's thread, not the test, draws the frames. An uncaught exception on any thread is
 * recorded and must be absent at the end.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LifeCycleTest {

    @Test
    public void menuPlaysPausesResumesAndExits() throws Exception {
        Throwable[] uncaught = new Throwable[1];
        // Set before the emulator starts, so exceptions on the game and pump threads are recorded
        // too.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
        Emulator.start();
        assertEquals(0, Game.menuIndex);

        Emulator.press(Canvas.FIRE);
        Emulator.await("PLAY starts a level", () -> Game.gameState == 5 && Game.paddle != null);
        Emulator.press(Canvas.FIRE);
        Emulator.await("the ball leaves the paddle", () -> Game.paddle.ball == null);

        cMIDlet.instance.pauseApp();
        assertTrue(Game.paused);
        int y = Game.balls[0].y;
        // 300 ms is about six 50 ms frames, and the ball must not move during them.
        Thread.sleep(300);
        assertEquals("no ticks while paused", y, Game.balls[0].y);
        cMIDlet.instance.startApp();
        assertFalse(Game.paused);
        Emulator.await("the ball moves again", () -> Game.balls[0].y != y);

        // The last life lost ends the game in the menu.
        Game.lives = 1;
        // 230 << 8 is below row 197, so the ball is lost, and with one life left the game ends.
        Game.balls[0].y = 230 << 8;
        Emulator.await("game over opens the menu", () -> Game.gameState == 20);

        Emulator.press(Canvas.DOWN);
        Emulator.await("EXIT selected", () -> Game.menuIndex == 1);
        Emulator.press(Canvas.FIRE);
        Emulator.await("EXIT ends the loop", () -> !Emulator.game.running);
        // EventPump's private queue is read by reflection, and null is taken as the sign that the
        // pump has stopped.
        Field queue = EventPump.class.getDeclaredField("queue");
        queue.setAccessible(true);
        Emulator.await("the sound pump ends", () -> {
            try {
                return queue.get(Game.pump) == null;
            } catch (IllegalAccessException e) {
                return false;
            }
        });
        // A short wait lets the pump thread finish before the check for uncaught exceptions.
        Thread.sleep(100);
        assertNull("the sound pump ends cleanly", uncaught[0]);
    }
}
