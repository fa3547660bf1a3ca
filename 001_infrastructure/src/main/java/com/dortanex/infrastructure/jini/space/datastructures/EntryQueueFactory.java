package com.dortanex.infrastructure.jini.space.datastructures;

import java.io.Serializable;

import net.jini.core.transaction.Transaction;
import net.jini.space.JavaSpace05;

public class EntryQueueFactory {
    public <T extends Serializable> EntryQueue<T> obtainQueue(Class<T> entryType, JavaSpace05 space, Transaction transaction){
        return null;
    }

}
