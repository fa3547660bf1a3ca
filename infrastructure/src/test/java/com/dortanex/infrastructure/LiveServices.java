package com.dortanex.infrastructure;

import static org.junit.Assert.assertTrue;

import com.dortanex.stubs.LocalRiverServices;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import net.jini.core.entry.Entry;
import net.jini.core.entry.UnusableEntryException;
import net.jini.core.transaction.server.TransactionManager;
import net.jini.space.JavaSpace05;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base of the tests that run on the real River services: a fresh space for every test, one
 * transaction manager, and the log (standard error) kept for reading.
 */
public abstract class LiveServices {

    protected static LocalRiverServices services;
    protected static TransactionManager transactionManager;
    protected JavaSpace05 space;

    @BeforeClass
    public static void startServices() throws Exception {
        services = new LocalRiverServices();
        transactionManager = services.startTransactionManager();
    }

    @AfterClass
    public static void stopServices() {
        services.close();
    }

    @Before
    public void startSpace() throws Exception {
        space = services.startSpace();
    }

    /**
     * Polls the condition until it holds, failing after timeoutMillis.
     */
    public static void await(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            assertTrue("Timed out waiting for: " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    /**
     * Whether an entry matching the template is visible in the space; an unusable one counts.
     */
    public static boolean present(JavaSpace05 space, Entry template) throws Exception {
        try {
            return space.readIfExists(template, null, 0) != null;
        } catch (UnusableEntryException e) {
            return true;
        }
    }

    public static String logged() {
        synchronized (log) {
            return log.toString();
        }
    }

    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    static {
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                err.write(b, off, len);
                synchronized (log) {
                    log.write(b, off, len);
                }
            }
        }, true));
    }
}
