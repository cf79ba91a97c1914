/*
 * Hands out page indexes 0..count-1 to several threads and skips those marked done.
 */
package unnamed;

import java.util.BitSet;

/**
 * The page indexes of one download task, shared by its threads: each index is handed out once.
 */
public class RequestQueue {
    private final int count;
    private final BitSet done = new BitSet();
    private int next;

    public RequestQueue(int count) {
        this.count = count;
    }

    /** The next index not handed out or done yet, or -1 when none is left. */
    public synchronized int nextIndex() {
        // next only moves forward, so an index is never handed out twice even if markDone never
        // comes for it; with count 3, calls give 0, 1, 2, then -1.
        next = done.nextClearBit(next);
        return next < count ? next++ : -1;
    }

    public synchronized void markDone(int index) {
        done.set(index);
    }
}
