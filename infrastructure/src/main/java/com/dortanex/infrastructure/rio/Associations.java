/*
 * Waits, by polling every 100 ms, until all given associations are usable, meaning each one is in
 * the DISCOVERED or CHANGED state, so callers can block before using the services behind them.
 */
package com.dortanex.infrastructure.rio;

import org.rioproject.associations.Association;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Associations {

	private static final long ASSOCIATION_WAIT_POLL_TIME = 100;

	/**
	 * Blocks until every association is discovered or changed; returns false if interrupted while waiting.
	 */
	public static boolean usable(Association<?>... associations) throws NullPointerException {
		boolean hasBrokenAssociation;
		do {
			// Each poll rescans from the first association and stops at the first one not yet
			// usable. An empty array never sets the flag, so it returns true at once.
			hasBrokenAssociation = false;
			for (Association<?> association : associations) {
				if (association == null) {
					// A null element fails immediately rather than being waited on.
					throw new RuntimeException("null Association provided, unable to test for usability");
				}
				hasBrokenAssociation = !(Association.State.DISCOVERED.equals(association.getState())
						|| Association.State.CHANGED.equals(association.getState()));
				if (hasBrokenAssociation)
					break;
			}
			if (hasBrokenAssociation) {
				try {
					Thread.sleep(ASSOCIATION_WAIT_POLL_TIME);
				} catch (InterruptedException e) {
					logger.debug("Thread interrupted, abandoning wait for usable associations");
					return false;
				}
			}
		} while (hasBrokenAssociation);
		return true;
	}

	private static final Logger logger = LoggerFactory.getLogger(Associations.class);
}
