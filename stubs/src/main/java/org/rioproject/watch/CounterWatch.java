/*
 * Stand-in for Rio's counter watch (Rio is not served by Maven Central): counts, and shows the
 * count as "id=count".
 */
package org.rioproject.watch;

import java.util.concurrent.atomic.AtomicLong;

public class CounterWatch extends Watch {

    public CounterWatch(String id) {
        super(id);
    }

    public void increment() {
        count.incrementAndGet();
    }

    @Override
    public String toString() {
        return id + "=" + count.get();
    }

    private final AtomicLong count = new AtomicLong();
}
