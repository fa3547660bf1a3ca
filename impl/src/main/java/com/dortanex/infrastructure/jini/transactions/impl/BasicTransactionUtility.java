/*
 * Creates Jini transactions through a transaction manager reached via a Rio association, which
 * must be set through setTransactionManager before any transaction is requested. Each request
 * checks that the association is usable, unwraps the associated proxy, and asks TransactionFactory
 * for a transaction with the caller's lease time.
 */
package com.dortanex.infrastructure.jini.transactions.impl;

import com.dortanex.infrastructure.jini.transactions.TransactionUtility;
import com.dortanex.infrastructure.rio.Associations;

import java.rmi.RemoteException;

import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionFactory;
import net.jini.core.transaction.server.TransactionManager;

import org.rioproject.associations.Association;
import org.rioproject.associations.AssociationProxyUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicTransactionUtility implements TransactionUtility {
    @Override
    public Transaction.Created createNewTransaction(final long transactionLeaseTime)
            throws RemoteException, LeaseDeniedException {
        if (Associations.usable(transactionManager)) {
            logger.trace("Creating new transaction");
            final Transaction.Created tc = TransactionFactory
                    .create(AssociationProxyUtil.getService(transactionManager.getService()), transactionLeaseTime);
            logger.trace("Created new transaction: " + tc.transaction);
            return tc;
        } else {
            // Unchecked, so callers catching only the declared exceptions will not catch it.
            throw new RuntimeException("No association to a TransactionManager");
        }
    }

    public void setTransactionManager(final Association<TransactionManager> transactionManager) {
        logger.debug("Received handle to transaction manager: " + transactionManager);
        this.transactionManager = transactionManager;
    }

    private static final Logger logger = LoggerFactory.getLogger(BasicTransactionUtility.class);

    /**
     * Null until setTransactionManager is called.
     */
    private Association<TransactionManager> transactionManager;
}
