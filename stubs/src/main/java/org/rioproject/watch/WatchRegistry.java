/*
 * Stand-in for Rio's watch registry (Rio is not served by Maven Central): holds the watches a
 * service registered, so the host can show them.
 */
package org.rioproject.watch;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WatchRegistry {

    public void register(Watch... watches) {
        this.watches.addAll(Arrays.asList(watches));
    }

    public void deregister(Watch... watches) {
        this.watches.removeAll(Arrays.asList(watches));
    }

    public Watch[] fetch() {
        return watches.toArray(new Watch[0]);
    }

    private final List<Watch> watches = new CopyOnWriteArrayList<Watch>();
}
