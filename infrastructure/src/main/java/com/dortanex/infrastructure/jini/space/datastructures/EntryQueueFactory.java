package com.dortanex.infrastructure.jini.space.datastructures;

import java.io.Serializable;
import java.rmi.RemoteException;

import net.jini.core.transaction.Transaction;
import net.jini.space.JavaSpace05;

public class EntryQueueFactory {
    /**
     * The queue of entryType kept in the space: every client of the space gets the same one.
     */
    public <T extends Serializable> EntryQueue<T> obtainQueue(Class<T> entryType, JavaSpace05 space, Transaction transaction) throws RemoteException {
        return new SpaceEntryQueue<T>(entryType.getName(), space, transaction);
    }

}
