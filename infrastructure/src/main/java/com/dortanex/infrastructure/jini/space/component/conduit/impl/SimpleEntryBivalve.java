/*
 * Runs one worker method against a JavaSpace in a loop on a background thread: each pass creates a
 * transaction, pulls the method's inputs by take or read, invokes the method reflectively, writes
 * its normalised outputs back and commits. All settings must be in place before open(); the
 * argument constructor sets them in the needed order. Most failures abort the transaction and call
 * RetryDelayer.indicateRetry. An invalid waitUpTo closes the valve, and an unusable input is
 * handed to the asylum and then committed. close() shuts the executor down, which ends the loop,
 * and three watches time calls and count invocations and failures.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl;

import com.dortanex.infrastructure.jini.space.RetryDelayer;
import com.dortanex.infrastructure.jini.space.component.conduit.EntryBiValve;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.asylum.EntryAsylum;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.asylum.impl.FileDumpEntryAsylum;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.bind.BindingUtility;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.logging.EntryConduitLogging;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.EntryModel;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.ProcessingMethodModel;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.ReadEntryModel;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.TakeEntryModel;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import net.jini.core.entry.Entry;
import net.jini.core.entry.UnusableEntryException;
import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionException;
import net.jini.core.transaction.TransactionFactory;
import net.jini.core.transaction.server.TransactionManager;
import net.jini.space.JavaSpace05;

import org.rioproject.watch.CounterWatch;
import org.rioproject.watch.StopWatch;
import org.rioproject.watch.Watch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves Entries between a configurable worker and a {@link JavaSpace05}.
 * 
 */
public class SimpleEntryBivalve implements EntryBiValve {
    /**
     * setWorkerName runs before setWorkerModel because the watch names are built from the current
     * workerName; in the other order they would start with "null-".
     */
    public SimpleEntryBivalve(String workerName, ProcessingMethodModel workerModel, Object worker,
            JavaSpace05 space, TransactionManager transactionManager, Map<String, Object> parameters) {
        this();
        setWorkerName(workerName);
        setWorkerModel(workerModel);
        setWorker(worker);
        setSpace(space);
        setTransactionManager(transactionManager);
        setParameters(parameters);
    }

    /**
     * The DatatypeFactory is needed later by parseTimeout, so a failure here is rethrown unchecked
     * and no instance is constructed.
     */
    public SimpleEntryBivalve() {
        try {
            xmlDatatypeFactory = DatatypeFactory.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create instance of XML datatype factory (used for duration parsing)",
                                       e);
        }
    }

    @Override
    public void open() {
        // A single long-running task is submitted, so the cached pool holds one thread that owns
        // the whole take-invoke-write cycle.
        executorService = Executors.newCachedThreadPool();
        executorService.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    // Templates are built once per open and reused by every pass of the loop.
                    Entry[] inputTemplates = EntryTemplateProducer.buildTemplates(workerModel.getInputs(), worker);
                    // One delayer is shared by all passes; indicateRetry is called after failures
                    // before the loop tries again.
                    RetryDelayer retryDelayer = new RetryDelayer(2, 5000l);
                    // shutdownNow in close() makes isShutdown true and interrupts this thread, so
                    // a blocking take ends and the loop exits after the current pass.
                    while (!executorService.isShutdown()) {
                        try {
                            // The lease asked for is Long.MAX_VALUE; a failure here skips the
                            // inner catches and is handled at the outer ones.
                            Transaction.Created tc = TransactionFactory.create(transactionManager, TRANSACTION_LEASE_TIME);
                            try {
                                Object[] entries = pullInputs(workerModel.getInputs(), inputTemplates, tc.transaction,
                                                              space);
                                // The counter rises before the call, so failed invocations are
                                // counted too, while executionTime only records calls that return
                                // normally.
                                invocations.increment();
                                executionTime.startTiming();
                                Object outputs = workerModel.getMethod().invoke(worker, entries);
                                executionTime.stopTiming();
                                // Outputs are written under the same transaction as the taken
                                // inputs, so until the commit below nothing is visible and an
                                // abort puts the inputs back.
                                pushOutputs(outputs, tc.transaction, space, workerModel);
                                // Logging runs before the commit, which is why logTransaction
                                // swallows its own failures.
                                logTransaction(workerModel, entries, outputs);
                                tc.transaction.commit();
                            } catch (InvalidTemplateException e) {
                                // Raised by parseTimeout for an unparsable waitUpTo; retrying
                                // cannot help, so the valve closes itself and the loop exits at
                                // its next check.
                                logger.error("Permanent failure of worker: " + getWorkerDisplayName(), e);
                                try {
                                    tc.transaction.abort();
                                } catch (Exception ignored) {}
                                SimpleEntryBivalve.this.close();
                            } catch (InvocationTargetException workerFailed) {
                                failures.increment();
                                // Reflection wraps whatever the worker threw, so the cause is the
                                // worker's own exception.
                                Throwable realReason = workerFailed.getCause();
                                logger.error("Worker " + getWorkerDisplayName() + " failed during '"
                                             + workerModel.getMethod().getName() + "'", realReason);

                                try {
                                    tc.transaction.abort();
                                } catch (Exception abortFailure) {
                                    logger.error("Failed to abort transaction in response to failure "
                                                 + "(state of space may be inconsistent!)", abortFailure);
                                }
                                retryDelayer.indicateRetry();
                            } catch (InterruptedException e) {
                                // No retry delay here. pullInputs also throws this when the anchor
                                // wait of 10000 ms ends empty, so an idle space gives abort, then
                                // an immediate new transaction and wait.
                                logger.trace("Interrupted");
                                try {
                                    tc.transaction.abort();
                                } catch (Exception abortFailure) {
                                    logger.warn("Failed to abort transaction in response to interruption: "
                                                + abortFailure.getMessage());
                                }
                            } catch (UnmarshalException e) {
                                //Underlying IOException may be wrapping InterruptedException
                                // which is expected on shutdown in some circumstances
                                if (e.getCause() != null && e.getCause() instanceof IOException
                                    && e.getCause().getCause() != null
                                    && e.getCause().getCause() instanceof InterruptedException) {
                                    logger.warn("Interrupted"); //always log an interrupt, no need for stack trace
                                } else {
                                    logger.error("Failed to invoke worker " + getWorkerDisplayName(), e); //..but stack trace if not from a shutdown
                                }

                                try {
                                    tc.transaction.abort();
                                } catch (Exception abortFailure) {
                                    if (abortFailure instanceof NoSuchObjectException) {//From a shutdown per above
                                        logger.debug("Failed to abort transaction in response to failure "
                                                     + "(state of space may be inconsistent!)", abortFailure);
                                    } else {
                                        logger.error("Failed to abort transaction in response to failure "
                                                     + "(state of space may be inconsistent!)", abortFailure);
                                    }
                                }
                                retryDelayer.indicateRetry();
                            } catch (UnusableEntryException e) {
                                // Reached when a take or read returns an entry that cannot be
                                // unmarshalled; pullInputs has already written earlier taken
                                // inputs back inside this transaction.
                                logger.error("Unable to invoke worker " + getWorkerDisplayName()
                                             + " because an input is not usable: " + e, e);
                                // The exception goes to the asylum before the commit makes the
                                // transaction's effects permanent; if the commit fails, an abort
                                // is tried and its own failure ignored.
                                asylum.commitBecauseOf(e);
                                try {
                                    tc.transaction.commit();
                                } catch (Exception commitFailure) {
                                    logger.error("Failed to commit transaction, aborting it", commitFailure);
                                    try {
                                        tc.transaction.abort();
                                    } catch (Exception ignored) {}
                                }
                            } catch (Exception e) {
                                logger.error("Failed to invoke worker " + getWorkerDisplayName(), e);
                                try {
                                    tc.transaction.abort();
                                } catch (Exception abortFailure) {
                                    logger.error("Failed to abort transaction in response to failure "
                                                 + "(state of space may be inconsistent!)", abortFailure);
                                }
                                retryDelayer.indicateRetry();
                            }
                        } catch (NoSuchObjectException e) {
                            logger.warn("Failed to obtain transaction (transaction manager is gone)");
                            retryDelayer.indicateRetry();
                        } catch (Exception transactionCreateFailure) {
                            logger.error("Failed to obtain transaction", transactionCreateFailure);
                            retryDelayer.indicateRetry();
                        }
                    }
                } catch (Exception e) {
                    // Setup failures, e.g. from building templates, end the task for good; the
                    // exception is only logged because the submitted future is never read.
                    logger.error("Permanent failure attempting to set up: " + workerModel, e);
                }
                return null;
            }
        });
    }

    /**
     * Input and output rendering is skipped unless the stats logger is at debug, and any failure
     * only warns so the pending commit still happens.
     */
    private void logTransaction(ProcessingMethodModel workerModel, Object[] inputs, Object outputs) {
        if (statsLogger.isDebugEnabled()) {
            try {
                statsLogger.debug(EntryConduitLogging.renderInputsOutputsSummary(workerModel,
                                                             getWorkerDisplayName(),
                                                             OutputNormaliser.normaliseEntries(inputs),
                                                             OutputNormaliser.normaliseEntries(outputs)));
            } catch (Exception e) {
                logger.warn("Failed to log transaction", e);
            }
        }
    }

    private String getWorkerDisplayName() {
        // E.g. workerName "pricer" and method "handle" give "pricer #handle"; with no name, the
        // worker's toString() replaces "pricer".
        return (workerName != null ? workerName : worker.toString()) + " #" + workerModel.getMethod().getName();
    }

    /**
     * Returns one entry per input, in input order, which becomes the worker method's argument
     * list. Input 0 is the anchor, waited for with a blocking take or read. Later inputs use the
     * IfExists calls and may stay null and be passed to the worker as null. Bindings are updated
     * before each pull using the entries already pulled.
     */
    private Object[] pullInputs(List<EntryModel> inputs, Entry[] inputTemplates, Transaction transaction,
            JavaSpace05 space) throws InvalidTemplateException, RemoteException, TransactionException,
            UnusableEntryException, InterruptedException {
        Entry[] pulledInputs = new Entry[inputs.size()];
        for (int i = 0; i < inputTemplates.length; i++) {
            EntryModel inputModel = inputs.get(i);
            // The anchor always waits 10000 ms whatever its waitUpTo; later inputs use
            // parseTimeout, e.g. "PT5S" gives 5000 and an absent or "forever" value gives
            // Long.MAX_VALUE.
            long timeout = (i == 0 ? 10000l : parseTimeout(inputModel));

            if (inputModel.getBinding() != null) {
                BindingUtility.updateBindings(i, inputTemplates, pulledInputs, inputs, parameters);
            }

            Entry template = inputTemplates[i], fromSpace = null;
            try {
                if (inputModel instanceof TakeEntryModel) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(workerModel.getMethod().getDeclaringClass().getSimpleName() + "."
                                     + workerModel.getMethod().getName() + ": waiting to take "
                                     + template.getClass().getSimpleName() + " " + template + " (timeout "
                                     + timeout + "ms)");
                    }
                    // takeIfExists only waits when a match exists but is locked by another
                    // transaction; with no match it returns null at once.
                    fromSpace = (i == 0 ? space.take(template, transaction, timeout) : space.takeIfExists(template,
                                                                                                          transaction,
                                                                                                          timeout));
                } else if (inputModel instanceof ReadEntryModel) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Waiting to read: " + template + " (timeout " + timeout + "ms)");
                    }
                    fromSpace = (i == 0 ? space.read(template, transaction, timeout) : space.readIfExists(template,
                                                                                                          transaction,
                                                                                                          timeout));
                    logger.debug(workerModel.getMethod().getDeclaringClass().getSimpleName() + "."
                                 + workerModel.getMethod().getName() + ": read from space <- "
                                 + template.getClass().getSimpleName() + " " + fromSpace);
                } else {
                    // An unknown model type is caught by the generic handler in open(), so the
                    // transaction is aborted and retried after a delay rather than closing the
                    // valve.
                    throw new RuntimeException("Unsupported Entry model: " + inputModel.getClass().getName()
                                               + " (supported: " + ReadEntryModel.class.getSimpleName() + ", "
                                               + TakeEntryModel.class.getSimpleName() + ")");
                }
            } catch (UnusableEntryException e) {
                // Earlier taken inputs are written back inside the same transaction with a freshly
                // calculated lease. The caller commits, so those entries survive. Read inputs were
                // never removed and are skipped. A failed write-back is thrown instead, so the caller
                // aborts and no taken entry is lost.
                for (int p = i - 1; p >= 0; p--) {
                    try {
                        if (inputs.get(p) instanceof TakeEntryModel) {
                            Entry toReturn = pulledInputs[p];
                            logger.debug("Returning Taken Entry back to space because of a subsequent "
                                         + "UnusableEntryException: " + toReturn);
                            space.write(toReturn, transaction, LeaseTimeCalculator.calculateLeaseTime(toReturn));
                        }
                    } catch (Exception returnFailure) {
                        logger.error("Failed to return Entry back to space (because of a subsequent UnusableEntryException): "
                                     + returnFailure, returnFailure);
                        throw returnFailure;
                    }
                }
                throw e;
            }

            // A null anchor means the wait timed out or was interrupted; turning it into
            // InterruptedException makes open() abort and start a fresh pass.
            if (i == 0 && fromSpace == null) {
                throw new InterruptedException("Anchor entry is null, assume interrupted");
            }

            logger.debug(workerModel.getMethod().getDeclaringClass().getSimpleName() + "."
                         + workerModel.getMethod().getName() + ": took from space <- " + renderSpaceObject(fromSpace));

            // Stored before the next index so BindingUtility can bind later templates to this
            // entry.
            pulledInputs[i] = fromSpace;
        }
        return pulledInputs;
    }

    /**
     * Prefixes the simple class name unless toString already starts with it, e.g. class Order
     * printing "id=7" renders as "Order id=7"; null renders as null.
     */
    private String renderSpaceObject(Entry fromSpace) {
        if (fromSpace != null) {
            String data = fromSpace.toString();
            String dataClassName = fromSpace.getClass().getSimpleName();
            if (!data.startsWith(dataClassName)) {
                data = dataClassName + " " + data;
            }
            return data;
        }
        return null;
    }

    /**
     * waitUpTo is an XML Schema duration measured from the current date, so month or year
     * durations vary in length; a negative result is clamped to 0. An unparsable value becomes
     * InvalidTemplateException, which stops the valve.
     */
    private long parseTimeout(EntryModel model) throws InvalidTemplateException {
        if (model == null)
            throw new NullPointerException("No entry model provided, unable to calculate wait time");

        if (model.getWaitUpTo() != null && !"forever".equals(model.getWaitUpTo())) {
            try {
                Duration duration = xmlDatatypeFactory.newDuration(model.getWaitUpTo());
                return Math.max(0, duration.getTimeInMillis(Calendar.getInstance()));
            } catch (IllegalArgumentException e) {
                throw new InvalidTemplateException("Invalid 'waitUpTo' for: " + model);
            }
        }
        return Long.MAX_VALUE;
    }

    private void pushOutputs(Object outputs, Transaction transaction, JavaSpace05 space,
            ProcessingMethodModel workerModel) throws TransactionException, RemoteException {
        // Validation failures below are only logged; the entries are still written.
        List<Entry> normalisedOutputs = OutputNormaliser.normaliseEntries(outputs);
        if (workerModel.getValidateOutputs()) {
            try {
                validateEntries(normalisedOutputs);
            } catch (InvalidEntriesException invalidEntries) {
                logger.error(worker.getClass().getName() + "#" + workerModel.getMethod().getName()
                             + " produced invalid output: " + invalidEntries.getMessage());
            }
        }
        for (Entry entry : normalisedOutputs) {
            // Each entry gets its own lease from LeaseTimeCalculator; writes become visible only
            // when open() commits.
            long leaseTime = LeaseTimeCalculator.calculateLeaseTime(entry);
            space.write(entry, transaction, leaseTime);
            if (logger.isDebugEnabled()) {
                logger.debug(this.workerModel.getMethod().getDeclaringClass().getSimpleName() + "."
                             + this.workerModel.getMethod().getName() + ": wrote to space -> " + renderSpaceObject(entry)
                             + " (lease for " + leaseTime + "ms)");
            }

        }
    }

    /**
     * Stops at the first entry with violations. The empty group array validates the Default group.
     */
    private void validateEntries(List<Entry> outputs) throws InvalidEntriesException {
        if (logger.isDebugEnabled()) {
            logger.debug("Validating " + outputs.size() + " Entry objects");
        }
        for (Entry entry : outputs) {
            if (logger.isTraceEnabled()) {
                logger.trace("Validating: " + entry.getClass().getName());
            }
            Set<ConstraintViolation<Entry>> violations = validator.validate(entry, new Class<?>[]{});
            if (!violations.isEmpty()) {
                throw new InvalidEntriesException(violations);
            }
        }
    }

    @Override
    public void close() {
        // Interrupts the loop thread as well as marking the executor shut down; any transaction in
        // flight is aborted by the interrupt handling in open().
        executorService.shutdownNow();
    }

    @Override
    public Watch[] getWatches() {
        // Returns the instances created in setWorkerModel; SimpleEntryConduit collects them once
        // when it starts.
        return new Watch[] {executionTime, invocations, failures};
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    public void setTransactionManager(TransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public JavaSpace05 getSpace() {
        return space;
    }

    public void setSpace(JavaSpace05 space) {
        this.space = space;
    }

    public ProcessingMethodModel getWorkerModel() {
        return workerModel;
    }

    /**
     * Each call replaces all three watches, named from workerName and the method name, e.g.
     * "pricer-handle-invocations".
     */
    public void setWorkerModel(ProcessingMethodModel workerModel) {
        this.workerModel = workerModel;
        logger.trace("Creating watches");
        String watchBaseName = workerName + "-" + workerModel.getMethod().getName();
        executionTime = new StopWatch(watchBaseName + "-executionTime");
        invocations = new CounterWatch(watchBaseName + "-invocations");
        failures = new CounterWatch(watchBaseName + "-failures");
    }

    public Object getWorker() {
        return worker;
    }

    public void setWorker(Object worker) {
        this.worker = worker;
    }

    public String getWorkerName() {
        return workerName;
    }

    public void setWorkerName(String workerName) {
        this.workerName = workerName;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        return "EntryBiValve [" + worker + " <--> " + space + "]: " + workerModel;
    }

    private static final Logger logger = LoggerFactory.getLogger(SimpleEntryBivalve.class);
    private static final Logger statsLogger = LoggerFactory.getLogger(SimpleEntryBivalve.class.getName() + ".stats");

    /**
     * Used as the lease requested for every loop transaction.
     */
    private static final long TRANSACTION_LEASE_TIME = Long.MAX_VALUE;

    private TransactionManager transactionManager;
    private JavaSpace05 space;
    private ProcessingMethodModel workerModel;
    private Object worker;
    private Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    private ExecutorService executorService;
    private DatatypeFactory xmlDatatypeFactory;
    /**
     * Passed to BindingUtility.updateBindings for each bound input.
     */
    private Map<String, Object> parameters; //passed on when updating input bindings
    private String workerName; //name of containing worker instance (not its class); purely diagnostic
    /**
     * Receives UnusableEntryException cases from the loop before their transaction is committed.
     */
    private EntryAsylum asylum = new FileDumpEntryAsylum();
    /* Watches */
    private StopWatch executionTime;
    private CounterWatch invocations;
    private CounterWatch failures;
}
