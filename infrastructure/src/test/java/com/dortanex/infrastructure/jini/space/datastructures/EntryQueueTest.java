/*
 * Checks EntryQueue instances from EntryQueueFactory on the live space: the order and size of
 * elements, null on a timed-out pull, transactional pulls that abort, and sharing between queues
 * of one element type. Every test obtains the queue through the factory with a type, the space and
 * an optional transaction, then pushes and pulls with null or a real transaction and a timeout in
 * milliseconds.
 */
package com.dortanex.infrastructure.jini.space.datastructures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dortanex.infrastructure.LiveServices;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.SimpleEntryConduitTest.Ask;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionFactory;

import org.junit.Test;

public class EntryQueueTest extends LiveServices {

    private final EntryQueueFactory factory = new EntryQueueFactory();

    @Test
    public void elementsComeOutInTheOrderTheyWentIn() throws Exception {
        EntryQueue<String> queue = factory.obtainQueue(String.class, space, null);
        assertEquals(0, queue.getSize());
        for (String element : new String[]{"a", "b", "c"}) {
            queue.push(element, null);
        }
        assertEquals(3, queue.getSize());
        assertEquals("a", queue.pull(null, 1000));
        assertEquals("b", queue.pull(null, 1000));
        assertEquals(1, queue.getSize());
        assertEquals("c", queue.pull(null, 1000));
        // Pulling from an empty queue returns null once the 200 ms wait runs out.
        assertNull(queue.pull(null, 200));
        assertEquals(0, queue.getSize());
    }

    @Test
    public void abortedPullLeavesTheElementFirst() throws Exception {
        EntryQueue<String> queue = factory.obtainQueue(String.class, space, null);
        queue.push("x", null);
        queue.push("y", null);
        Transaction transaction = TransactionFactory.create(transactionManager, 60000).transaction;
        assertEquals("x", queue.pull(transaction, 1000));
        // After the abort, "x" must be first again, ahead of "y". The longer wait covers the time
        // until the aborted take is undone.
        transaction.abort();
        assertEquals("x", queue.pull(null, 10000));
        assertEquals("y", queue.pull(null, 1000));
    }

    @Test
    public void queuesOfOneTypeOnOneSpaceShareTheirElements() throws Exception {
        // The first queue is obtained under a transaction that is committed at once, and the
        // second without one. Both then see the same two elements.
        Transaction transaction = TransactionFactory.create(transactionManager, 60000).transaction;
        EntryQueue<Ask> first = factory.obtainQueue(Ask.class, space, transaction);
        transaction.commit();
        EntryQueue<Ask> second = factory.obtainQueue(Ask.class, space, null);
        first.push(new Ask("1"), null);
        second.push(new Ask("2"), null);
        assertEquals(2, first.getSize());
        assertEquals("1", second.pull(null, 1000).v);
        assertEquals("2", first.pull(null, 1000).v);
        // A queue of another element type on the same space shares nothing and stays empty.
        assertNull(factory.obtainQueue(String.class, space, null).pull(null, 100));
    }

    @Test
    public void aWaitingPullLeavesTheQueueToAClientThatObtainsItMeanwhile() throws Exception {
        EntryQueue<String> waiting = factory.obtainQueue(String.class, space, null);
        waiting.push("before", null);
        assertEquals("before", waiting.pull(null, 1000));
        // This pull starts on an empty queue and waits up to 5 s. The checked exceptions are
        // wrapped because the supplier cannot throw them.
        CompletableFuture<String> pulled = CompletableFuture.supplyAsync(() -> {
            try {
                return waiting.pull(null, 5000);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The pause lets the background pull start waiting before the second client obtains the
        // queue and pushes.
        Thread.sleep(500);
        EntryQueue<String> other = factory.obtainQueue(String.class, space, null);
        other.push("first", null);
        other.push("second", null);
        // The waiting pull gets the first pushed element, and the second client's queue keeps only
        // "second".
        assertEquals("first", pulled.get(10, TimeUnit.SECONDS));
        assertEquals(1, other.getSize());
        assertEquals("second", other.pull(null, 1000));
    }
}
