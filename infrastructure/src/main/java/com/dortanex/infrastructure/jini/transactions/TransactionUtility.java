package com.dortanex.infrastructure.jini.transactions;

import java.rmi.RemoteException;

import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.transaction.Transaction;

/**
 * Hands out new transactions to services that do not hold a TransactionManager themselves.
 */
public interface TransactionUtility {

    Transaction.Created createNewTransaction(long transactionLeaseTime) throws RemoteException, LeaseDeniedException;
}
