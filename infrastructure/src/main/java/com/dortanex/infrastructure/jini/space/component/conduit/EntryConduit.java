package com.dortanex.infrastructure.jini.space.component.conduit;

import java.util.Map;

import net.jini.core.transaction.server.TransactionManager;
import net.jini.space.JavaSpace05;

import org.rioproject.watch.Watch;

/**
 * The EntryConduit interface represents objects that can convert
 * Entries (http://river.apache.org/doc/api/net/jini/core/entry/Entry.html) 
 * in a JavaSpace (http://www.gigaspaces.com/wiki/display/XAP8/JavaSpaces)
 * into method calls or messages on a 'worker' object.<p>
 *
 * A generic EntryConduit should be called as follows:<p>
 *
 * <pre>
 *     // Create the worker object and external dependencies for the EntryConduit
 *     Object worker;
 *     JavaSpace05 space;
 *     TransactionManager txnMgr;
 *     Map<String, Object> config;
 *
 *     conduit.start(worker, space, txnMgr, config);
 *     .
 *     /// Run forever
 *     .
 *     conduit.stop();
 *</pre>
 *
 */

public interface EntryConduit {
    /**
     * Begins delivering space entries to the worker. The class comment pairs each start with a
     * later stop on the same conduit.
     */
    public void start(Object worker, 
                      JavaSpace05 space, 
                      TransactionManager txnMgr,
                      Map<String, Object> config)
        throws InvalidWorkerException, NullPointerException;
     
    /**
     * Ends what start began.
     */
    public void stop();
    
    /**
     * The watches associated with running this conduit. The array should never
     * be null
     *
     * @return
     *            an array of watches, possibly 0 in length
     */
    public Watch[] getWatches();
}
