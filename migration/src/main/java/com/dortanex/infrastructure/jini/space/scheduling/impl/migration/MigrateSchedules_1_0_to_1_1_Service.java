/*
 * Migrates every ActivelyScheduledEventPublication entry in a JavaSpace inside one transaction: it
 * takes all of them, rebuilds each as a fresh entry carrying only scheduleRequest and
 * scheduleRequestId, writes those back and commits. If any step fails, it aborts instead. start
 * runs migrate once on a background thread when the service is about to be advertised, and stop
 * interrupts that thread afterwards. The setSpace and setTransactionUtility associations must be
 * set before migrate runs, because it reaches both services through them.
 */
package com.dortanex.infrastructure.jini.space.scheduling.impl.migration;

import com.dortanex.infrastructure.jini.space.scheduling.impl.ActivelyScheduledEventPublication;
import com.dortanex.infrastructure.jini.transactions.TransactionUtility;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.transaction.Transaction;
import net.jini.space.JavaSpace;
import net.jini.space.JavaSpace05;

import org.rioproject.associations.Association;
import org.rioproject.bean.PostUnAdvertise;
import org.rioproject.bean.PreAdvertise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple service spawned on startup.
 */
public class MigrateSchedules_1_0_to_1_1_Service {

    @PreAdvertise
    public void start() {
        // The migration runs off the calling thread, so start returns at once and the possibly
        // unbounded first take never blocks it.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                migrate();
            }
        });
    }

    @PostUnAdvertise
    public void stop() {
        // shutdownNow interrupts a migration still in progress, and a blocked take may then fail
        // into the abort path.
        executorService.shutdownNow();
    }

    public void migrate() {
        logger.info("Migrating 1.0 ActivelyScheduledEventPublication to 1.1");

        try {
            // The transaction lease is requested as Long.MAX_VALUE so that it does not lapse while
            // the first take waits for entries to appear.
            Transaction.Created transactionInfo = transactionUtility.getService().createNewTransaction(Long.MAX_VALUE);

            try {
                ActivelyScheduledEventPublication template = new ActivelyScheduledEventPublication();
                Collection<ActivelyScheduledEventPublication> templates = new ArrayList<>();
                templates.add(template);

                logger.info("Taking schedules");
                // The template is a default-constructed entry, so it matches every
                // ActivelyScheduledEventPublication in the space. The first take waits without bound
                // while none exists; one take may hand back only some of the matches, so the takes go
                // on, without waiting, until one comes back empty.
                Collection<ActivelyScheduledEventPublication> schedules = new ArrayList<>();
                Collection<ActivelyScheduledEventPublication> taken = space.getService().take(
                        templates,
                        transactionInfo.transaction,
                        Long.MAX_VALUE,
                        Long.MAX_VALUE
                );
                while (!taken.isEmpty()) {
                    schedules.addAll(taken);
                    taken = space.getService().take(templates, transactionInfo.transaction, JavaSpace.NO_WAIT, Long.MAX_VALUE);
                }
                logger.info("Took " + schedules.size() + " schedule(s)");

                // Taken and rebuilt entries stay invisible to other space clients until commit.
                List<ActivelyScheduledEventPublication> newSchedules = reconstruct(schedules);

                logger.info("Writing " + newSchedules.size() + " reconstructed schedules");
                // Each entry gets the lease at the same position in the list, so both lists must
                // have the same size and order.
                space.getService().write(
                        newSchedules,
                        transactionInfo.transaction,
                        calculateLeaseTimes(newSchedules)
                );

                // Commit publishes the removals and the new entries together, so a reader never
                // sees a space with the schedules missing or duplicated.
                transactionInfo.transaction.commit();
            } catch (Exception e) {
                logger.error("Migration failed (rolling back): " + e.getMessage(), e);
                try {
                    // Aborting returns the taken entries to the space and discards any entries
                    // written under the transaction.
                    transactionInfo.transaction.abort();
                } catch (Exception e2) {
                    logger.error("Failed to roll back transaction (bye-bye space consistency)", e2);
                }
            }
        } catch (RemoteException | LeaseDeniedException e) {
            // Nothing has been taken yet when transaction creation fails, so the space is left as
            // it was.
            logger.error("Failed to obtain transaction (aborting migration): " + e.getMessage(), e);
        }
    }

    /**
     * For three schedules this yields the list [MAX_VALUE, MAX_VALUE, MAX_VALUE], one lease for
     * each entry written.
     */
    private List<Long> calculateLeaseTimes(List<ActivelyScheduledEventPublication> newSchedules) {
        return Collections.nCopies(newSchedules.size(), Long.MAX_VALUE);
    }

    /**
     * The new entries get any other fields from the no-argument constructor, so the rebuilt
     * entries drop every value except these two.
     */
    private List<ActivelyScheduledEventPublication> reconstruct(Collection<ActivelyScheduledEventPublication> schedules) {
        List<ActivelyScheduledEventPublication> outputs = new ArrayList<>();

        for (ActivelyScheduledEventPublication schedule : schedules) {
            ActivelyScheduledEventPublication output = new ActivelyScheduledEventPublication();
            output.scheduleRequest = schedule.scheduleRequest;
            output.scheduleRequestId = schedule.scheduleRequestId;
            outputs.add(output);
        }
        return outputs;
    }

    public void setSpace(Association<JavaSpace05> space) {
        this.space = space;
        logger.trace("Received handle to space: " + space);
    }

    public void setTransactionUtility(Association<TransactionUtility> transactionUtility) {
        this.transactionUtility = transactionUtility;
        logger.trace("Received handle to transactionUtility: " + transactionUtility);
    }
    
    /**
     * A single thread means each submitted migration runs one after another, never two at once.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private static final Logger logger = LoggerFactory.getLogger(MigrateSchedules_1_0_to_1_1_Service.class);
    private Association<TransactionUtility> transactionUtility;
    private Association<JavaSpace05> space;
}
