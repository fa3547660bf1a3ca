package com.dortanex.infrastructure.jini.space.component.conduit.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jini.core.entry.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputNormaliser {
    private static final Logger logger = LoggerFactory.getLogger(OutputNormaliser.class);
    
    /**
     * Return something we can loop through<p>
     *
     * We want to work with one object type
     * that can have 0, 1 or more entry instances.
     *
     * The only outputs allowed must be one of:
     *     - a single net.jini.core.entry.Entry
     *     - an array of net.jini.core.entry.Entry
     *     - a reference to an Iterable of net.jini.core.entry.Entry
     *     - null
     *
     * Each of these is normalised to a List, regardless
     * of whether we have a singleton, an array or an iterable collection.
     * Null elements are skipped.
     *
     * @param outputs - One of Entry, Entry[], Iterable<Entry> or null
     */
    public static List<Entry> normaliseEntries(Object outputs) throws IllegalArgumentException {

        if(logger.isTraceEnabled()) {
            logger.trace("Normalising entries: "+outputs);
        }
        if(outputs==null || (outputs instanceof Void)) {
            return Collections.emptyList();
        } else if(outputs instanceof Entry) {
            // emptyList and singletonList cannot be modified; only the array and Iterable branches
            // return a mutable ArrayList.
            return Collections.singletonList((Entry)outputs);
        } else if (outputs instanceof Object[]) {
            List<Entry> entries = new ArrayList<Entry>();
            for(Object o : (Object[])outputs) {
                if(o==null) {
                    continue;
                } else if ((o instanceof Entry) == false) {
                    // A single non-Entry element aborts the whole call; entries collected so far
                    // are discarded.
                    throw new IllegalArgumentException("Provided output object must be a "+
                                                       "net.jini.core.entry.Entry: "+o);
                }
                entries.add((Entry)o);
            }
            return entries;
        } else if (outputs instanceof Iterable) {
            List<Entry> entries = new ArrayList<Entry>();
            // Iterates once, so a one-shot Iterable is consumed here.
            for(Object o : (Iterable)outputs) {
                if (o==null) {
                    continue;
                } else if ((o instanceof Entry) == false) {
                    throw new IllegalArgumentException("Provided output object must be a "+
                                                       "net.jini.core.entry.Entry: "+o);
                }
                entries.add((Entry)o);
            }
            return entries;
        }

        throw new IllegalArgumentException("Output types must be one of: Entry, Entry[], "+
                                           "Iterable<Entry>, or null");
    }
}
