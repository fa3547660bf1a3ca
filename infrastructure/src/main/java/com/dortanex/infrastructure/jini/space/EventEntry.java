/*
 * Abstract base for JavaSpace entries that carry shared event metadata as public fields, each
 * marked @ContextuallySet for filling from context. expireAt and expireAfter are also marked
 * @LeaseUntil and @LeaseFor, so LeaseTimeCalculator finds them through getFields on any subclass.
 * When both are non-null, expireAfter decides the lease.
 */
package com.dortanex.infrastructure.jini.space;

import com.dortanex.infrastructure.jini.space.component.annotations.Identifier;
import com.dortanex.infrastructure.jini.space.component.annotations.LeaseFor;
import com.dortanex.infrastructure.jini.space.component.annotations.LeaseUntil;
import com.dortanex.infrastructure.jini.space.soa.ComponentReference;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.producer.TimeStampProducer;
import com.dortanex.util.creation.contextual.producer.UUIDProducer;

import java.util.Calendar;

import net.jini.core.entry.Entry;

public abstract class EventEntry implements Entry {

	private static final long serialVersionUID = -1144247480625832779L;

	@Identifier
	@ContextuallySet(producer = UUIDProducer.class)
	public String id;

	@ContextuallySet(sourceAnnotation = Identifier.class)
	public String inContextOf;

	@ComponentReference
	@ContextuallySet(sourceAnnotation = ComponentReference.class)
	public String sourceComponent;

	@ContextuallySet(producer = TimeStampProducer.class)
	public Calendar createdAt;

	@LeaseUntil
	@ContextuallySet
	public Calendar expireAt;

	@ContextuallySet
	@LeaseFor
	public Long expireAfter;

	@ContextuallySet(defaultProducer = UUIDProducer.class)
	public String traceId;

	/**
	 * The public no-argument constructor leaves every field null, which Jini entries need, since
	 * null fields in a template match anything.
	 */
	public EventEntry() {
	}

	@Override
	public String toString() {
		// %tc prints each Calendar as a full date and time, and a null Calendar prints as "null".
		return String.format(" (id=%s, inContextOf=%s, sourceComponent=%s, createdAt=%tc, expireAt=%tc, expireAfter=%s, traceId=%s",
												 this.id, this.inContextOf, this.sourceComponent, this.createdAt, this.expireAt, this.expireAfter, this.traceId);
	}
}
