/*
 * A space entry describing a request for service, abstract so that only subclasses are written to
 * a space. Its fields are public, as Jini entries require. InContextOf names ProcessEntry and
 * ServiceRequestEntry as the entries it is created in the context of. The ContextuallySet
 * annotations say where each value comes from: id and createdAt from UUID and timestamp producers,
 * and sourceProcess and sourceComponent from the context fields marked Identifier and
 * ComponentReference.
 */
package com.dortanex.infrastructure.jini.space.soa;

import com.dortanex.infrastructure.jini.space.component.annotations.Identifier;
import com.dortanex.infrastructure.jini.space.component.annotations.LeaseFor;
import com.dortanex.infrastructure.jini.space.component.annotations.LeaseUntil;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.InContextOf;
import com.dortanex.util.creation.contextual.producer.TimeStampProducer;
import com.dortanex.util.creation.contextual.producer.UUIDProducer;

import java.util.Calendar;

import javax.validation.constraints.NotNull;

import net.jini.core.entry.Entry;

@InContextOf({ProcessEntry.class, ServiceRequestEntry.class})
public abstract class ServiceRequestEntry implements Entry {

	private static final long serialVersionUID = 1L;

    @NotNull
    @Identifier
	@ContextuallySet(producer = UUIDProducer.class)
	public String id;

	// The id attribute of the process that created this service request
	@ProcessReference
	@ContextuallySet(sourceAnnotation = Identifier.class)
	public String sourceProcess;

	// The string identifier of the component which created this service request
	@ComponentReference
	@ContextuallySet(sourceAnnotation = ComponentReference.class)
	public String sourceComponent;

	// No NotNull here, unlike the id, so a request may carry no creation time.
	@ContextuallySet(producer = TimeStampProducer.class)
    public Calendar createdAt;

    @ContextuallySet(defaultProducer = UUIDProducer.class)
    public String traceId;

	// Lease length and lease end are both contextually set and marked for the lease annotations;
	// neither is required.
	@LeaseFor
	@ContextuallySet
	public Long expireAfter;

	@LeaseUntil
	@ContextuallySet
	public Calendar expireAt;

	@Override
	public String toString() {
		// String.format prints "null" for a null argument even under %tc, so an unset createdAt
		// does not make this throw.
		return String.format(" (id=%s, sourceProcess=%s, sourceComponent=%s, traceId=%s, createdAt=%tc)", this.id, this.sourceProcess, this.sourceComponent, this.traceId, this.createdAt);
	}
}
