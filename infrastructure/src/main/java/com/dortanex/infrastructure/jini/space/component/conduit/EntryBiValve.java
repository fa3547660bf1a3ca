package com.dortanex.infrastructure.jini.space.component.conduit;

import org.rioproject.watch.Watch;

/**
 * A valve controlling whether workers receive entries
 */
public interface EntryBiValve {
  
    /**
     * Open the valve and enable workers to start receiving entries
     */
    public void open();
    
    /**
     * Close the valve and prevent workers from receiving new entries
     */
    public void close();
    
    /**
     * The watches associated with running this valve. The array should never be null
     *
     * @return
     *            an array of watches, possibly 0 in length
     */
    public Watch[] getWatches( );
}
