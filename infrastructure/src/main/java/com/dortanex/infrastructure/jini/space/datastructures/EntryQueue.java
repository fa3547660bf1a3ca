package com.dortanex.infrastructure.jini.space.datastructures;

import java.io.Serializable;
import java.rmi.RemoteException;

import net.jini.core.transaction.Transaction;

/**
 * Every operation may reach a remote space, so each can fail with RemoteException.
 */
public interface EntryQueue<T extends Serializable> {

    // pull -- get the next element off of the queue.
    // waits up to timeout milliseconds.
    T pull(Transaction txn, long timeout) throws RemoteException;

    // push -- put a new element on to the queue
    void push(T entry, Transaction txn) throws RemoteException;

    // size -- gets the current size of the queue
    long getSize() throws RemoteException;

}
