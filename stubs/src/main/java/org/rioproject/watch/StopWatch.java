/*
 * Stand-in for Rio's stop watch (Rio is not served by Maven Central): times the spans between
 * startTiming and stopTiming, and shows them as "id=count timings, total ms".
 */
package org.rioproject.watch;

public class StopWatch extends Watch {

    public StopWatch(String id) {
        super(id);
    }

    public synchronized void startTiming() {
        startedAt = System.nanoTime();
    }

    public synchronized void stopTiming() {
        totalNanos += System.nanoTime() - startedAt;
        count++;
    }

    @Override
    public synchronized String toString() {
        return id + "=" + count + " timings, " + totalNanos / 1000000 + " ms";
    }

    private long startedAt;
    private long count;
    private long totalNanos;
}
