/*
 * Checks against live services that a TransactionalEntryTransporter moves entries from the shared
 * space into a second space started for each test. Each test wires a transporter to the source
 * space, the destination and the shared transaction manager, writes Ask entries, starts it, polls
 * with await until the entries arrive, then stops it. The second test routes the destination
 * through a proxy whose first write throws.
 */
package com.dortanex.infrastructure.rio.space.tools;

import com.dortanex.infrastructure.LiveServices;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.SimpleEntryConduitTest.Ask;
import com.dortanex.infrastructure.rio.DirectAssociation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jini.core.transaction.server.TransactionManager;
import net.jini.space.JavaSpace05;

import org.junit.Test;

public class TransactionalEntryTransporterTest extends LiveServices {

    private TransactionalEntryTransporter transporter(JavaSpace05 destination) {
        TransactionalEntryTransporter transporter = new TransactionalEntryTransporter();
        transporter.setFromSpace(new DirectAssociation<JavaSpace05>(space));
        transporter.setToSpace(new DirectAssociation<JavaSpace05>(destination));
        transporter.setTransactionManager(new DirectAssociation<TransactionManager>(transactionManager));
        return transporter;
    }

    @Test
    public void everyEntryMovesToTheOtherSpace() throws Exception {
        JavaSpace05 destination = services.startSpace();
        TransactionalEntryTransporter transporter = transporter(destination);
        space.write(new Ask("1"), null, 60000);
        space.write(new Ask("2"), null, 60000);
        transporter.start();
        await("both moved", 15000, () -> present(destination, new Ask("1")) && present(destination, new Ask("2")));
        // This second wait catches an entry that was copied to the destination but never taken
        // from the source.
        await("source empty", 5000, () -> !present(space, new Ask()));
        transporter.stop();
    }

    @Test
    public void aFailedWriteIsAbortedAndTheNextPassMovesTheEntry() throws Exception {
        JavaSpace05 destination = services.startSpace();
        AtomicBoolean failed = new AtomicBoolean();
        JavaSpace05 failingOnce = (JavaSpace05) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{JavaSpace05.class}, (proxy, method, arguments) -> {
                    // compareAndSet flips the flag only once, so only the first write throws and
                    // every other call reaches the real destination.
                    if (method.getName().equals("write") && failed.compareAndSet(false, true)) {
                        throw new RemoteException("connection lost");
                    }
                    try {
                        return method.invoke(destination, arguments);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        TransactionalEntryTransporter transporter = transporter(failingOnce);
        space.write(new Ask("1"), null, 60000);
        transporter.start();
        // Checking failed.get() lets the wait pass only once the injected failure has really
        // happened.
        await("moved after a failed write", 15000, () -> failed.get() && present(destination, new Ask("1")));
        transporter.stop();
    }
}
