package com.dortanex.infrastructure.jini.space.soa;

import com.dortanex.infrastructure.jini.space.EventEntry;
import com.dortanex.infrastructure.jini.space.component.annotations.Identifier;
import com.dortanex.infrastructure.jini.space.component.annotations.LeaseFor;
import com.dortanex.infrastructure.jini.space.component.annotations.LeaseUntil;
import com.dortanex.util.creation.contextual.ContextReference;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.InContextOf;
import com.dortanex.util.creation.contextual.producer.TimeStampProducer;
import com.dortanex.util.creation.contextual.producer.UUIDProducer;

import java.util.Calendar;

import javax.validation.constraints.NotNull;

import net.jini.core.entry.Entry;

// An entry used to track a business process
// ProcessEntry should be considered abstract--only its subclasses should be used
@InContextOf({ServiceRequestEntry.class, EventEntry.class})
public abstract class ProcessEntry<T extends Entry> implements Entry {


	// Kept fixed so stored entries still deserialize after compatible changes. Fields stay public
	// object types, never primitives, because a null field acts as a wildcard when a space matches
	// templates.
	private static final long serialVersionUID = 1L;

	// Entry which started this process
	@NotNull
	@ContextReference
	public T startedBy;

	// identifier of the component which owns this entry
	@ComponentReference
	public String ownerComponent;

    // The "process ID"
	@NotNull
	@Identifier
	@ContextuallySet(sourceAnnotation = Identifier.class, defaultProducer = UUIDProducer.class)
	public String id;

    // The time this process started
    @NotNull
	@ContextuallySet(producer = TimeStampProducer.class)
    public Calendar createdAt;

	// How long this process lease should exist
	@LeaseFor
	@ContextuallySet
	public Long expireAfter;

	// When this process lease should expire
	@LeaseUntil
	@ContextuallySet
	public Calendar expireAt;

    @ContextuallySet(defaultProducer = UUIDProducer.class)
    public String traceId;

    // The default is a string and must match a ProcessState constant name exactly; renaming Active
    // breaks it.
    @ContextuallySet(defaultValue="Active")
    public ProcessState state;

	@Override
	public String toString() {
		// Output begins with a space and nests startedBy's own toString.
		return " (id=" + id + ", startedBy=" + startedBy + ", traceId=" + traceId + ")";
	}
}
