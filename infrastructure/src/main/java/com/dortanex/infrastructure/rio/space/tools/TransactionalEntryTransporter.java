/*
 * Moves entries one at a time from a source JavaSpace to a destination JavaSpace, with each take
 * and write grouped in a transaction from an associated transaction manager. start, run before the
 * service is advertised, hands one loop to a single-thread executor. On each pass the loop takes
 * any entry, writes it with a lease computed for that entry, and commits, aborting instead when
 * nothing arrives or a step fails. stop shuts the executor down, which ends the loop. The loop
 * reads the three associations given to the setters on every pass.
 */
package com.dortanex.infrastructure.rio.space.tools;

import com.dortanex.infrastructure.jini.space.RetryDelayer;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.LeaseTimeCalculator;

import java.rmi.RemoteException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.jini.core.entry.Entry;
import net.jini.core.entry.UnusableEntryException;
import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionException;
import net.jini.core.transaction.TransactionFactory;
import net.jini.core.transaction.server.TransactionManager;
import net.jini.space.JavaSpace05;

import org.rioproject.associations.Association;
import org.rioproject.associations.AssociationProxyUtil;
import org.rioproject.bean.PreAdvertise;
import org.rioproject.bean.PreDestroy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionalEntryTransporter {

	private Association<TransactionManager> transactionManager;
	private Association<JavaSpace05> fromSpace;
	private Association<JavaSpace05> toSpace;

	@PreAdvertise
	public void start() {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				RetryDelayer retryDelayer = new RetryDelayer();
				try {
					// Shutdown is checked once per pass, so a pass that has begun runs until its
					// take returns or is interrupted.
					while (!executorService.isShutdown()) {
						logger.debug("Obtaining transaction");
						// A RemoteException or LeaseDeniedException here escapes the inner try and
						// ends the whole loop, not only this pass.
						Transaction.Created tc = TransactionFactory.create(AssociationProxyUtil.getService(transactionManager.getService()), Long.MAX_VALUE);
						try {
							logger.debug("Waiting for entry from source");
							// The null template matches any entry; take waits up to 10000 ms and
							// returns null on timeout, so an idle loop aborts an empty transaction
							// and rechecks shutdown about every ten seconds.
							Entry entry = fromSpace.getService().take(null, tc.transaction, 10000);
							if (entry == null) {
								tc.transaction.abort();
							} else {
								logger.debug("Migrating " + entry + " (new lease time will be calculated)");
								toSpace.getService().write(entry, tc.transaction, LeaseTimeCalculator.calculateLeaseTime(entry));
								// The removal from the source and the write to the destination
								// become visible together only once this commit succeeds.
								tc.transaction.commit();
								logger.info("Migrated: " + entry);
							}
						} catch (TransactionException e) {
							logger.error("Transaction failure (state of source / destination space may be buggered)", e);
						} catch (UnusableEntryException e) {
							logger.error("UNUSABLE ENTRY (migration failed): " + e.getMessage(), e);
							try {
								tc.transaction.abort();
								logger.debug("Transaction aborted");
							} catch (Exception ae) {
								logger.error("Failed to abort transaction", ae);
							}
						} catch (RemoteException e) {
							// The take or write failed, or stop interrupted it: aborting returns the entry to the
							// source, and the next pass tries again.
							if (executorService.isShutdown()) {
								logger.warn("Migration interrupted");
							} else {
								logger.error("Migration failed: " + e.getMessage(), e);
							}
							try {
								tc.transaction.abort();
							} catch (Exception ae) {
								logger.error("Failed to abort transaction", ae);
							}
							retryDelayer.indicateRetry();
						} catch (InterruptedException e) {
							logger.warn("Migration interrupted");
							// Leaves the loop for good, which is how an interrupt from stop ends
							// the migration.
							break;
						}
					}
				} catch (RemoteException | LeaseDeniedException e) {
					logger.error("Failed to obtain transaction (aborting)", e);
				}
			}
		});
	}

	@PreDestroy
	public void stop() {
		// This interrupts the moving thread, which may still be waiting in take.
		executorService.shutdownNow();
	}

	public void setToSpace(Association<JavaSpace05> toSpace) {
		this.toSpace = toSpace;
	}

	public void setFromSpace(Association<JavaSpace05> fromSpace) {
		this.fromSpace = fromSpace;
	}

	public void setTransactionManager(Association<TransactionManager> transactionManager) {
		this.transactionManager = transactionManager;
	}

	/**
	 * With a single thread, at most one migration loop runs; after shutdownNow this executor
	 * rejects further submissions, so start does not work again after stop.
	 */
	private ExecutorService executorService = Executors.newSingleThreadExecutor();
	private Logger logger = LoggerFactory.getLogger(TransactionalEntryTransporter.class);

}
