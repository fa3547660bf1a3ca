package com.dortanex.infrastructure.jini.space.scheduling.impl;

import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;

import net.jini.core.entry.Entry;

/**
 * A schedule kept in the space: the request it publishes and that request's id.
 */
public class ActivelyScheduledEventPublication implements Entry {

	private static final long serialVersionUID = 1L;

	public ServiceRequestEntry scheduleRequest;

	public String scheduleRequestId;

	public ActivelyScheduledEventPublication() {
	}
}
