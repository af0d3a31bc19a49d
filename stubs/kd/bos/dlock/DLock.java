/*
 * Stand-in for the platform's DLock: an in-process lock service with one holder per key for the
 * whole JVM, whichever kind of DLock took it. A plain DLock waits while the key is held, even by
 * its own thread; a reentrant one lets the thread that holds the key take it again, counted.
 */
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock {

    /**
     * Key to its current hold; guarded by the class monitor, on which waiters wait.
     */
    private static final Map<String, Hold> HOLDS = new HashMap<>();

    private final String key;

    private final boolean reentrant;

    private DLock(String key, boolean reentrant) {
        this.key = key;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, false);
    }

    public static DLock createReentrant(String key) {
        return new DLock(key, true);
    }

    /**
     * Changes nothing in the stand-in.
     */
    public void fastMode() {
    }

    public void lock() {
        if (!tryLock(Long.MAX_VALUE)) {
            throw new IllegalStateException("interrupted while waiting for " + key);
        }
    }

    /**
     * Waits at most waitMillis for the key; false when it could not be taken in time.
     */
    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + Math.min(waitMillis, Long.MAX_VALUE / 2);
        synchronized (DLock.class) {
            Hold hold = HOLDS.get(key);
            while (hold != null && !(reentrant && hold.owner == Thread.currentThread())) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    DLock.class.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
                hold = HOLDS.get(key);
            }
            if (hold == null) {
                HOLDS.put(key, new Hold(Thread.currentThread()));
            } else {
                hold.count++;
            }
            return true;
        }
    }

    /**
     * Gives back one hold of the key and wakes the waiters.
     */
    public void unlock() {
        synchronized (DLock.class) {
            Hold hold = HOLDS.get(key);
            if (hold != null && --hold.count == 0) {
                HOLDS.remove(key);
            }
            DLock.class.notifyAll();
        }
    }

    private static final class Hold {

        private final Thread owner;

        private int count = 1;

        private Hold(Thread owner) {
            this.owner = owner;
        }
    }
}
