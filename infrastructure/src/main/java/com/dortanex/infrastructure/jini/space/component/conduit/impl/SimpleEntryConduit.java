/*
 * Connects one worker object to a JavaSpace by building a model of its class, validating it and
 * creating one SimpleEntryBivalve per processing method. All valves share the space, transaction
 * manager and configuration parameters. Their watches are gathered at start and served from one
 * list. start, stop and getWatches are synchronized, and a failed open stops every valve before
 * the error reaches the caller.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl;

import com.dortanex.infrastructure.jini.space.component.conduit.EntryBiValve;
import com.dortanex.infrastructure.jini.space.component.conduit.EntryConduit;
import com.dortanex.infrastructure.jini.space.component.conduit.InvalidWorkerException;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.ProcessingMethodModel;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.WorkerModel;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.factory.WorkerModelFactory;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.validation.WorkerModelValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.jini.core.transaction.server.TransactionManager;
import net.jini.space.JavaSpace05;

import org.rioproject.watch.Watch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A default {@link EntryConduit} implementation. Takes Entries off a {@link JavaSpace05} and processes them by a
 * caller-configured worker.
 */
public class SimpleEntryConduit implements EntryConduit {
    /**
     * workerName may be null; it is only used in log text and passed to each valve for display and
     * watch names.
     */
    public SimpleEntryConduit(String workerName) {
        this.workerName = workerName;
    }

    @Override
    public synchronized void start(Object worker, JavaSpace05 space, TransactionManager transactionManager,
            Map<String, Object> configurationParameters) throws InvalidWorkerException, NullPointerException {
        logger.debug("Starting conduit between space " + space + " and worker " + (workerName != null ? workerName
                                                                                                     : worker));
        if (worker == null)
            throw new NullPointerException("A worker object mut be provided");
        if (space == null)
            throw new NullPointerException("A JavaSpace reference must be provided");
        if (transactionManager == null)
            throw new NullPointerException("A TransactionManager reference mut be provided");

        // The model is built and validated before any valve exists, so a rejected worker class
        // leaves nothing created or opened.
        workerModel = WorkerModelFactory.buildWorkerModel(worker.getClass());
        WorkerModelValidator.assertIsValid(workerModel);

        for (ProcessingMethodModel processingMethod : workerModel.getProcessingMethods()) {
            EntryBiValve valve = new SimpleEntryBivalve(workerName, processingMethod, worker, space, transactionManager,
                                                        configurationParameters);
            biValves.add(valve);
            // Watches are gathered once here; later watches from a valve would not appear in
            // getWatches.
            watches.addAll(Arrays.asList(valve.getWatches()));
        }
        openValves();
    }

    /**
     * Opens valves in insertion order and stops at the first failure. stop() then closes every
     * valve, including ones never opened; their close failures are only logged. The failure is then
     * thrown, so start does not return as if the conduit ran.
     */
    private void openValves() {
        EntryBiValve failed = null;
        for (EntryBiValve biValve : biValves) {
            try {
                logger.debug("Opening: " + biValve);
                biValve.open();
            } catch (Exception e) {
                logger.error("Failed to open: " + biValve, e);
                failed = biValve;
                break;
            }
        }
        if (failed != null) {
            stop();
            throw new IllegalStateException("Failed to open: " + failed);
        }
    }

    @Override
    public synchronized void stop() {
        // Exceptions from one valve's close are logged so the remaining valves are still closed.
        logger.debug("Stopping: " + workerModel.getWorkerClass().getName());
        for (EntryBiValve biValve : biValves) {
            try {
                logger.debug("Closing: " + biValve);
                biValve.close();
            } catch (Exception e) {
                logger.warn("Failed to close: " + biValve, e);
            }
        }
    }

    @Override
    public synchronized Watch[] getWatches() {
        logger.trace("Watches requested");
        // A new array is returned on each call, so callers cannot change the internal list.
        return watches.toArray(new Watch[]{});
    }

    @Override
    public String toString() {
        return "EntryConduit with valves " + biValves;
    }

    /**
     * Iterates in insertion order, which openValves and stop depend on; copy-on-write lets stop
     * iterate while valves were added.
     */
    private Set<EntryBiValve> biValves = new CopyOnWriteArraySet<EntryBiValve>();
    private WorkerModel workerModel;
    private List<Watch> watches = new ArrayList<Watch>();
    private String workerName;
    private static final Logger logger = LoggerFactory.getLogger(SimpleEntryConduit.class);
}
