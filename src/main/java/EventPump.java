/*
 * Runs a background thread that passes queued event codes one at a time to the owning Game's
 * tryPlay, retrying the head event every 200 ms until tryPlay accepts it. enqueue and run share
 * the queue under its monitor. start launches the thread only while it is not running, and stop
 * plays no further sound and ends the loop, after which run empties the queue and drops its
 * references.
 */
import java.util.Vector;

public class EventPump implements Runnable {

	private Game owner;
	private volatile boolean running = false;
	private Vector queue = new Vector(5);
    static int tick = 0;
        long nextTime;
	public EventPump(Game game) {
		owner = game;
	}

	// Only queues the event when nothing is pending.
	public void enqueue(int event) {
		synchronized (queue) {
			if (queue.size() == 0)
				queue.addElement(new Integer(event));
			
		}
	}

	public void start() {
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	public void stop() {
		Game.stopSound(Game.soundPlayer);
		running = false;
	}

	public void run() {
		int i;

		while (running) {
			synchronized (queue) {
				if (queue.size() == 0) {
					Thread.yield();
				} else {
					try {
						i = ((Integer) queue.firstElement()).intValue();
						// Only codes below 14 are handed to tryPlay.
						if (i < 14) {
							boolean worked = true;
                                                        // An IllegalStateException from tryPlay leaves
                                                        // worked true, so that event is removed rather than
                                                        // retried.
                                                        try { worked = owner.tryPlay(i); } catch(IllegalStateException e) {}
							if (worked) {
								queue.removeElementAt(0);
							} else {
								// Retry the same event after a short pause.
								try {
									Thread.sleep(200);
								} catch (Exception e) {
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}
			tick++;tick%=10;
			Thread.yield();
		}
		queue.removeAllElements();
                queue = null;
                owner = null;
	}


    
}
