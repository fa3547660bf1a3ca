/*
 * Exercises the wait that BasicTransactionUtility does before it uses its manager association. One
 * test starts a live manager whose association stays PENDING until a helper thread marks it
 * DISCOVERED. The other test uses an association that is always PENDING and relies on interrupting
 * the waiting thread.
 */
package com.dortanex.infrastructure.jini.transactions.impl;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dortanex.infrastructure.rio.DirectAssociation;
import com.dortanex.stubs.LocalRiverServices;

import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.server.TransactionManager;

import org.junit.Test;
import org.rioproject.associations.Association;

public class BasicTransactionUtilityTest {

    @Test
    public void waitsForTheManagerToBeUsableThenCreatesATransaction() throws Exception {
        try (LocalRiverServices services = new LocalRiverServices()) {
            DirectAssociation<TransactionManager> manager =
                    new DirectAssociation<TransactionManager>(services.startTransactionManager());
            // PENDING forces createNewTransaction to wait until the helper thread changes the
            // state.
            manager.setState(Association.State.PENDING);
            BasicTransactionUtility utility = new BasicTransactionUtility();
            utility.setTransactionManager(manager);
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
                manager.setState(Association.State.DISCOVERED);
            }).start();
            long startedAt = System.currentTimeMillis();
            Transaction.Created created = utility.createNewTransaction(60000);
            // The 250 ms bound sits under the helper's 300 ms sleep, which allows for timer
            // granularity.
            assertTrue(System.currentTimeMillis() - startedAt >= 250);
            // Committed so the live manager is left with no open transaction.
            created.transaction.commit();
        }
    }

    @Test
    public void refusesWhenTheManagerNeverBecomesUsable() throws Exception {
        BasicTransactionUtility utility = new BasicTransactionUtility();
        // A null manager whose state never leaves PENDING, so the utility can only keep waiting.
        utility.setTransactionManager(new DirectAssociation<TransactionManager>(null) {
            @Override
            public State getState() {
                return State.PENDING;
            }
        });
        Thread caller = Thread.currentThread();
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            // Interrupts the test thread while createNewTransaction waits; the test expects this
            // to end as a RuntimeException.
            caller.interrupt();
        }).start();
        assertThrows(RuntimeException.class, () -> utility.createNewTransaction(60000));
    }
}
