import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts cMIDlet in MicroEmulator's headless device, in the tests' own class loader and with the
 * JAD's attributes, as the player's phone would start it. Each test class runs in its own JVM.
 */
class Emulator {

    static Game game;

    static Image screen;

    static Game start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader", "--propertiesjad", System.getProperty("jad"), "cMIDlet"});
        await("the menu", () -> cMIDlet.game != null && Game.gameState == 20);
        game = cMIDlet.game;
        screen = Image.createImage(176, 220);
        return game;
    }

    /** Ends the game's own loop, so that the test draws each frame itself. */
    static void takeOver() throws InterruptedException {
        game.running = false;
        Thread.sleep(300);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.paint(screen.getGraphics());
        }
    }

    /** Draws frames until the condition holds, at most 2000. */
    static void framesUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            frames(1);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Presses and lets go of the key of a game action (Canvas.FIRE, ...). */
    static void press(int action) {
        pressCode(game.getKeyCode(action));
    }

    static void pressCode(int code) {
        game.keyPressed(code);
        game.keyReleased(code);
    }

    /** Empties every brick cell of the board, as if the player had broken them all. */
    static void clearBoard() {
        for (int i = 0; i < Flags.width; i++) {
            for (int j = 0; j < Flags.height; j++) {
                Game.bricks.tiles[i][j] = 0;
            }
        }
        Flags.dirty = true;
    }
}
