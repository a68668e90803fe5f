/*
 * Flag that threads block on: signal sets it and wakes every waiter, reset clears it, await blocks
 * until set, swallowing interrupts.
 */
package unnamed;

public final class Latch {

    private boolean signaled;

    public Latch(boolean signaled) {
        this.signaled = signaled;
    }

    synchronized public void reset() {
        this.signaled = false;
    }

    synchronized public void signal() {
        this.signaled = true;
        this.notifyAll();
    }

    synchronized public void await() {
        while (!this.signaled) {
            try {
                this.wait();
            } catch (Exception e) {
            }
        }
    }

    synchronized public void awaitTimeout(long timeout) {
        long start = System.currentTimeMillis();

        // Waits out the whole timeout by wall clock, re-waiting for the remainder after each
        // wake-up; the loop test never passes 0 to wait.
        for (long waited = 0L; waited < timeout; waited = System.currentTimeMillis() - start) {
            try {
                this.wait(timeout - waited);
            } catch (Exception e) {
            }
        }

    }
}
