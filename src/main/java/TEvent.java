/**
 * Wakes a waiting worker thread
 */
public class TEvent {
    private boolean pulsed = false;
    /**
     * Wake the thread waiting in sleep, or the next one that sleeps
     */
    public synchronized void pulse() {
        pulsed = true;
        notifyAll();
    }
    /**
     * Wait for a pulse or the time-out
     * @param ms long
     */
    public synchronized void sleep(long ms) {
        if (!pulsed) {
            try {
                wait(ms);
            } catch (InterruptedException e) {
            }
        }
        pulsed = false;
    }
}
