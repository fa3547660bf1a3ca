/*
 * Checks entry creation through Contextually.create and the result helpers on service responses,
 * without any live services. Empty subclasses make the generic base entries concrete. Each create
 * call is expected to fill generated ids, timestamps and defaults, and to leave null every field
 * tied to a calling context. The response tests trace how succeededWith, refusedWith and
 * failedWith set the classifier, the reasons and the lease.
 */
package com.dortanex.infrastructure.jini.space.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortanex.infrastructure.jini.space.EventEntry;
import com.dortanex.util.creation.contextual.Contextually;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

public class SoaEntriesTest {

    /**
     * Empty subclasses turn the base entry types into concrete classes that create and new can
     * instantiate.
     */
    public static class Request extends ServiceRequestEntry {
    }

    public static class Response extends ServiceResponseEntry<String, Integer> {
    }

    public static class Process extends ProcessEntry<Request> {
    }

    public static class Event extends EventEntry {
    }

    @Test
    public void createFillsProducedAndDefaultFieldsAndLeavesContextFieldsNull() throws Exception {
        Request request = Contextually.create(Request.class);
        // UUID.fromString throws on text that is not a UUID, so these calls are the assertions for
        // id and traceId.
        UUID.fromString(request.id);
        UUID.fromString(request.traceId);
        assertNotNull(request.createdAt);
        assertNull(request.sourceProcess);
        assertNull(request.expireAfter);

        Process process = Contextually.create(Process.class);
        UUID.fromString(process.id);
        assertNotNull(process.createdAt);
        assertNotNull(process.traceId);
        // A new process starts in the Active state, and startedBy is left for the context to fill.
        assertEquals(ProcessState.Active, process.state);
        assertNull(process.startedBy);

        Event event = Contextually.create(Event.class);
        assertNotNull(event.id);
        assertNotNull(event.createdAt);
        assertNull(event.inContextOf);
        // Two created events get different ids.
        assertNotEquals(event.id, Contextually.create(Event.class).id);

        Response response = Contextually.create(Response.class);
        assertNotNull(response.id);
        assertNull(response.responseToId);
        assertNull(response.classifier);
    }

    @Test
    public void succeededWithSetsClassifierAndResult() {
        Response response = new Response();
        response.succeededWith("done");
        assertEquals(ResponseClassifier.Success, response.classifier);
        assertEquals("done", response.result);
        // Success leaves the lease unset, unlike failure.
        assertNull(response.expireAfter);
    }

    @Test
    public void refusedWithAccumulatesReasonsInEveryForm() {
        Response response = new Response();
        assertFalse(response.isRefusedWith(1));
        // Giving reasons without a message produces the default message listing them.
        response.refusedWith(1, 2);
        assertEquals(ResponseClassifier.Refused, response.classifier);
        assertEquals("The following conditions did not hold: [1, 2]", response.refusalMessage);
        response.refusedWith(Arrays.asList(2, 3));
        // The reasons 1, 2 plus 2, 3 leave three reasons, so the repeated 2 is stored once.
        assertEquals(3, response.refusalReasons.size());
        response.refusedWith("no way", 4);
        assertEquals("no way", response.refusalMessage);
        // An explicit message replaces the previous one each time reasons are added.
        response.refusedWith("still no", Arrays.asList(5));
        assertEquals("still no", response.refusalMessage);
        assertTrue(response.isRefusedWith(5));
        assertFalse(response.isRefusedWith(6));
        // Besides a value, a reason type can be queried: any Integer reason matches.
        assertTrue(response.isRefusedWith(Integer.class));

        response.succeededWith("later");
        // Switching to success clears the refusal, so neither query by value nor query by type
        // matches any longer.
        assertFalse(response.isRefusedWith(5));
        assertFalse(response.isRefusedWith(Integer.class));
    }

    @Test
    public void failedWithDefaultsToOneDayLeaseUnlessOneIsSet() {
        Response response = new Response();
        response.failedWith("broken");
        assertEquals(ResponseClassifier.Failed, response.classifier);
        assertEquals("broken", response.failureReason);
        // Without an existing lease, failure sets 86400000 ms, which is 24 × 60 × 60 × 1000, one
        // day.
        assertEquals(Long.valueOf(86400000L), response.expireAfter);

        Response withLease = new Response();
        withLease.expireAfter = 5000L;
        withLease.failedWith(new IllegalStateException("bad state"));
        // A Throwable is stored through its toString form, and a lease already set is kept.
        assertEquals("java.lang.IllegalStateException: bad state", withLease.failureReason);
        assertEquals(Long.valueOf(5000L), withLease.expireAfter);
    }
}
