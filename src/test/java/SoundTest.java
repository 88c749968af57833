/*
 * Checks that Game.triggerEvent puts one entry on the pump's private queue, which is read by
 * reflection, and that the queue empties once the pump has handled it.
 */
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SoundTest {

    @Test
    public void queuedEventIsPlayedAndTakenOffTheQueue() throws Exception {
        Emulator.start();
        Field field = EventPump.class.getDeclaredField("queue");
        field.setAccessible(true);
        Vector queue = (Vector) field.get(Game.pump);

        synchronized (queue) {
            Game.triggerEvent(3, true);
            assertEquals("queued", 1, queue.size());
        }
        Emulator.await("the pump plays event 3 and drops it", () -> queue.isEmpty());
    }
}
