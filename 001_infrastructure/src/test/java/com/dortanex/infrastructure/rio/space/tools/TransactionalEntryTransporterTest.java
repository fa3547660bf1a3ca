package com.dortanex.infrastructure.rio.space.tools;

import com.dortanex.infrastructure.LiveServices;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.SimpleEntryConduitTest.Ask;
import com.dortanex.infrastructure.rio.DirectAssociation;

import net.jini.core.transaction.server.TransactionManager;
import net.jini.space.JavaSpace05;

import org.junit.Test;

public class TransactionalEntryTransporterTest extends LiveServices {

    @Test
    public void everyEntryMovesToTheOtherSpace() throws Exception {
        JavaSpace05 destination = services.startSpace();
        TransactionalEntryTransporter transporter = new TransactionalEntryTransporter();
        transporter.setFromSpace(new DirectAssociation<JavaSpace05>(space));
        transporter.setToSpace(new DirectAssociation<JavaSpace05>(destination));
        transporter.setTransactionManager(new DirectAssociation<TransactionManager>(transactionManager));
        space.write(new Ask("1"), null, 60000);
        space.write(new Ask("2"), null, 60000);
        transporter.start();
        await("both moved", 15000, () -> present(destination, new Ask("1")) && present(destination, new Ask("2")));
        await("source empty", 5000, () -> !present(space, new Ask()));
    }
}
