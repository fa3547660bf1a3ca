package com.dortanex.infrastructure.jini.space.datastructures;

import java.io.Serializable;
import java.rmi.RemoteException;

import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.core.transaction.Transaction;
import net.jini.space.JavaSpace;
import net.jini.space.JavaSpace05;

/**
 * A FIFO queue kept in the space itself: its elements are numbered entries, and a head and a tail
 * counter entry say which number comes out next and which goes in next. Each operation takes the
 * counter it moves and writes it back within the caller's transaction, so the counter also serialises
 * the clients of one queue; a pull waits for its element with the head back in the space. With a null
 * transaction every space operation stands on its own.
 */
public class SpaceEntryQueue<T extends Serializable> implements EntryQueue<T> {

    public static class Element implements Entry {
        private static final long serialVersionUID = 1L;

        public String queueName;
        public Long position;
        public Serializable element;

        public Element() {
        }
    }

    public static class Counter implements Entry {
        private static final long serialVersionUID = 1L;

        public String queueName;
        public String end;
        public Long value;

        public Counter() {
        }
    }

    /**
     * Writes whichever counter of the named queue is absent.
     */
    SpaceEntryQueue(String queueName, JavaSpace05 space, Transaction transaction) throws RemoteException {
        this.queueName = queueName;
        this.space = space;
        try {
            for (String end : new String[]{HEAD, TAIL}) {
                if (space.readIfExists(counter(end), transaction, Long.MAX_VALUE) == null) {
                    Counter counter = counter(end);
                    counter.value = 0L;
                    space.write(counter, transaction, Lease.FOREVER);
                }
            }
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException("Failed to set up queue " + queueName, e);
        }
    }

    @Override
    public T pull(Transaction txn, long timeout) throws RemoteException {
        try {
            long start = System.currentTimeMillis();
            Element template = new Element();
            template.queueName = queueName;
            do {
                Counter head = (Counter) space.take(counter(HEAD), txn, timeLeft(timeout, start));
                if (head == null) {
                    return null;
                }
                template.position = head.value;
                Element next = (Element) space.takeIfExists(template, txn, JavaSpace.NO_WAIT);
                if (next != null) {
                    head.value++;
                }
                space.write(head, txn, Lease.FOREVER);
                if (next != null) {
                    return (T) next.element;
                }
                // The element at the head is not there yet: wait for it with the head back in the space.
            } while (space.read(template, txn, timeLeft(timeout, start)) != null);
            return null;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException("Failed to pull from queue " + queueName, e);
        }
    }

    @Override
    public void push(T entry, Transaction txn) throws RemoteException {
        try {
            Counter tail = (Counter) space.take(counter(TAIL), txn, Long.MAX_VALUE);
            Element element = new Element();
            element.queueName = queueName;
            element.position = tail.value++;
            element.element = entry;
            space.write(element, txn, Lease.FOREVER);
            space.write(tail, txn, Lease.FOREVER);
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException("Failed to push onto queue " + queueName, e);
        }
    }

    @Override
    public long getSize() throws RemoteException {
        try {
            Counter head = (Counter) space.read(counter(HEAD), null, Long.MAX_VALUE);
            Counter tail = (Counter) space.read(counter(TAIL), null, Long.MAX_VALUE);
            return tail.value - head.value;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException("Failed to size queue " + queueName, e);
        }
    }

    private static long timeLeft(long timeout, long start) {
        return Math.max(JavaSpace.NO_WAIT, timeout - (System.currentTimeMillis() - start));
    }

    private Counter counter(String end) {
        Counter counter = new Counter();
        counter.queueName = queueName;
        counter.end = end;
        return counter;
    }

    private static final String HEAD = "head";
    private static final String TAIL = "tail";

    private final String queueName;
    private final JavaSpace05 space;
}
