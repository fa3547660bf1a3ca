/*
 * A space entry answering a ServiceRequestEntry, parameterized by the result type SUCCESS and the
 * refusal reason type PRECONDITION. Routing fields are marked to come from the request:
 * responseToId from its Identifier field, and destinationProcess and destinationComponent from its
 * ProcessReference and ComponentReference fields. The outcome is recorded by succeededWith,
 * refusedWith or failedWith, each of which sets classifier. isRefusedWith then queries the refusal
 * reasons. None of these setters clears what an earlier outcome stored, so calling two of them can
 * leave both result and refusalReasons set.
 */
package com.dortanex.infrastructure.jini.space.soa;

import com.dortanex.infrastructure.jini.space.component.annotations.Identifier;
import com.dortanex.infrastructure.jini.space.component.annotations.LeaseFor;
import com.dortanex.infrastructure.jini.space.component.annotations.LeaseUntil;
import com.dortanex.util.creation.contextual.ContextReference;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.InContextOf;
import com.dortanex.util.creation.contextual.producer.TimeStampProducer;
import com.dortanex.util.creation.contextual.producer.UUIDProducer;
import com.dortanex.util.duration.DurationUtility;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import net.jini.core.entry.Entry;

@InContextOf(ServiceRequestEntry.class)
public abstract class ServiceResponseEntry<SUCCESS extends Serializable, PRECONDITION extends Serializable> implements Entry {

	private static final long serialVersionUID = 1L;

    @NotNull
    @Identifier
	@ContextuallySet(producer = UUIDProducer.class)
	public String id;

    @NotNull
	@ContextuallySet(producer = TimeStampProducer.class)
    public Calendar createdAt;

	// Unique ID of the service request entry that this responds to
	@NotNull
	@ContextuallySet(sourceAnnotation = Identifier.class)
	public String responseToId;

	// Optional--the corresponding service request
	@ContextReference
	public ServiceRequestEntry responseTo;

	// The sourceProcess of the ServiceRequestEntry that this entry responds to
	@ProcessReference
	@ContextuallySet(sourceAnnotation = ProcessReference.class)
	public String destinationProcess;

	@ComponentReference
	@ContextuallySet(sourceAnnotation = ComponentReference.class)
	public String destinationComponent;

	// The classifier of this response
	@NotNull
	public ResponseClassifier classifier;

	// The result of the service invocation
	@Valid
	public SUCCESS result;

	// The reasons that the service invocation was refused
	@Valid
	public Set<PRECONDITION> refusalReasons;

	// A message describing the refusal
	public String refusalMessage;

	// A message describing the failure
	public String failureReason;

    @LeaseFor
	@ContextuallySet
	public Long expireAfter;

	@LeaseUntil
	@ContextuallySet
	public Calendar expireAt;

    @ContextuallySet(defaultProducer = UUIDProducer.class)
    public String traceId;

	/**
	 * Sets only classifier and result; failure and refusal fields from earlier calls stay as they
	 * were.
	 */
	public void succeededWith(SUCCESS result) {
		this.classifier = ResponseClassifier.Success;
		this.result = result;
	}

	/**
	 * Adds to any existing reasons instead of replacing them, creating a HashSet on first use so
	 * duplicates collapse. The message lists the whole accumulated set: calls with {A} then {B}
	 * give "The following conditions did not hold: [A, B]" in set iteration order.
	 */
	public void refusedWith(Collection<? extends PRECONDITION> refusalReasons) {
		this.classifier = ResponseClassifier.Refused;
		if(this.refusalReasons == null) {
			this.refusalReasons = new HashSet<>();
		}
		this.refusalReasons.addAll(refusalReasons);
		this.refusalMessage = "The following conditions did not hold: " + this.refusalReasons;
	}

	/**
	 * Same accumulation as the collection form; called with no arguments it still marks the
	 * response Refused, with an empty reason set.
	 */
	public void refusedWith(PRECONDITION...refusalReason) {
		this.classifier = ResponseClassifier.Refused;
		if(this.refusalReasons == null) {
			this.refusalReasons = new HashSet<>();
		}
		for(PRECONDITION pre : refusalReason) {
			this.refusalReasons.add(pre);
		}
		this.refusalMessage = "The following conditions did not hold: " + this.refusalReasons;
	}

	/**
	 * Delegates first so that the generated message is then overwritten with the caller's message.
	 */
	public void refusedWith(String message, PRECONDITION...refusalReason) {
		refusedWith(refusalReason);
		this.refusalMessage = message;
	}

	public void refusedWith(String message, Collection<? extends PRECONDITION> refusalReasons) {
		refusedWith(refusalReasons);
		this.refusalMessage = message;
	}

	/**
	 * Fills a 24-hour lease length of 86,400,000 ms only when expireAfter is still null, so a
	 * value set explicitly or from context is kept.
	 */
	public void failedWith(String failureReason) {
		this.classifier = ResponseClassifier.Failed;
		this.failureReason = failureReason;
		if(this.expireAfter == null) {
			this.expireAfter = DurationUtility.asMilliseconds("PT24H"); // Default to one day lease
		}
	}

	/**
	 * Stores failureReason.toString(), the class name plus message, not the Throwable itself,
	 * keeping the field a plain String.
	 */
	public void failedWith(Throwable failureReason) {
		this.classifier = ResponseClassifier.Failed;
		this.failureReason = failureReason.toString();
		if(this.expireAfter == null) {
			this.expireAfter = DurationUtility.asMilliseconds("PT24H"); // Default to one day lease
		}
	}

	/**
	 * Matches only while classifier is Refused and reasons exist, using equals on each reason; a
	 * response later marked Success or Failed returns false even if old reasons remain.
	 */
	public boolean isRefusedWith(PRECONDITION precondition) {
		if(ResponseClassifier.Refused.equals(this.classifier) && this.refusalReasons != null) {
			boolean found = false;
			for(PRECONDITION refusalReason : this.refusalReasons) {
				if(refusalReason.equals(precondition)) {
					found = true;
					break;
				}
			}
			return found;
		}
		return false;
	}

	/**
	 * Matches by type: true when any reason's class is preconditionType or a subclass of it, e.g.
	 * any constant of an enum when given that enum's class.
	 */
	public boolean isRefusedWith(Class<? extends PRECONDITION> preconditionType) {
		if(ResponseClassifier.Refused.equals(this.classifier) && this.refusalReasons != null) {
			boolean found = false;
			for(PRECONDITION refusalReason : this.refusalReasons) {
				if(preconditionType.isAssignableFrom(refusalReason.getClass())) {
					found = true;
					break;
				}
			}
			return found;
		}
		return false;
	}

	@Override
	public String toString() {
		// Fields that are still null, such as result on a refused response, print as "null".
		return String.format(" (id=%s, responseToId=%s, traceId=%s, createdAt=%tc, destinationProcess=%s, destinationComponent=%s, classifier=%s, refusalReasons=%s, failureReason=%s, result=%s)", this.id, this.responseToId, this.traceId, this.createdAt, this.destinationProcess, this.destinationComponent, this.classifier, this.refusalReasons, this.failureReason, this.result);
	}
}
