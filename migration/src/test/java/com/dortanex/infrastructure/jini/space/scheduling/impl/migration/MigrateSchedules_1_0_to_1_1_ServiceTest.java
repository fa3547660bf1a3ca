/*
 * Runs MigrateSchedules_1_0_to_1_1_Service against a space and transaction manager started by
 * LocalRiverServices, and checks that schedules stored with an older entry class come back as
 * plain ActivelyScheduledEventPublication entries. It writes 150 OldSchedule entries with request
 * ids s0 to s149 and wires the migration to the space and a BasicTransactionUtility. It then
 * starts the migration, waits until the old entries are gone and the count is right, and reads
 * each schedule back by its id.
 */
package com.dortanex.infrastructure.jini.space.scheduling.impl.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortanex.infrastructure.jini.space.scheduling.impl.ActivelyScheduledEventPublication;
import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;
import com.dortanex.infrastructure.jini.transactions.TransactionUtility;
import com.dortanex.infrastructure.jini.transactions.impl.BasicTransactionUtility;
import com.dortanex.infrastructure.rio.DirectAssociation;
import com.dortanex.stubs.LocalRiverServices;

import java.util.Collections;

import net.jini.core.lease.Lease;
import net.jini.core.transaction.server.TransactionManager;
import net.jini.space.JavaSpace05;
import net.jini.space.MatchSet;

import org.junit.Test;

public class MigrateSchedules_1_0_to_1_1_ServiceTest {

    public static class Request extends ServiceRequestEntry {
    }

    /**
     * A schedule as version 1.0 wrote it, with a field 1.1 no longer has.
     */
    public static class OldSchedule extends ActivelyScheduledEventPublication {
        public String dropped = "1.0";
    }

    /**
     * More than one take hands back.
     */
    private static final int SCHEDULES = 150;

    @Test
    public void everyScheduleIsRebuiltKeepingItsRequest() throws Exception {
        try (LocalRiverServices services = new LocalRiverServices()) {
            JavaSpace05 space = services.startSpace();
            for (int n = 0; n < SCHEDULES; n++) {
                String id = "s" + n;
                OldSchedule schedule = new OldSchedule();
                schedule.scheduleRequest = new Request();
                schedule.scheduleRequest.id = id;
                schedule.scheduleRequestId = id;
                // FOREVER leases keep the old schedules from expiring while the migration works
                // through them.
                space.write(schedule, null, Lease.FOREVER);
            }
            BasicTransactionUtility transactions = new BasicTransactionUtility();
            transactions.setTransactionManager(new DirectAssociation<TransactionManager>(services.startTransactionManager()));
            MigrateSchedules_1_0_to_1_1_Service migration = new MigrateSchedules_1_0_to_1_1_Service();
            migration.setSpace(new DirectAssociation<JavaSpace05>(space));
            migration.setTransactionUtility(new DirectAssociation<TransactionUtility>(transactions));
            migration.start();

            long deadline = System.currentTimeMillis() + 15000;
            // A template also matches subclasses, so countSchedules already sees 150 before
            // anything migrates. The OldSchedule check waits for the rewrite, and the count
            // catches a schedule that was taken but not yet written back.
            while (space.readIfExists(new OldSchedule(), null, 0) != null || countSchedules(space) != SCHEDULES) {
                assertTrue("migration did not finish", System.currentTimeMillis() < deadline);
                Thread.sleep(50);
            }
            for (int n = 0; n < SCHEDULES; n++) {
                String id = "s" + n;
                ActivelyScheduledEventPublication template = new ActivelyScheduledEventPublication();
                template.scheduleRequestId = id;
                // The template sets only the request id, so for s7 it finds the schedule built for
                // s7. The exact class check rejects any OldSchedule still stored.
                ActivelyScheduledEventPublication migrated = (ActivelyScheduledEventPublication) space.read(template, null, 0);
                assertEquals(ActivelyScheduledEventPublication.class, migrated.getClass());
                assertEquals(id, migrated.scheduleRequest.id);
            }
            migration.stop();
        }
    }

    private static int countSchedules(JavaSpace05 space) throws Exception {
        // Lease.ANY leaves the match set's lease to the space and Long.MAX_VALUE sets no entry
        // limit, so next() walks every stored schedule until it returns null.
        MatchSet schedules = space.contents(Collections.singleton(new ActivelyScheduledEventPublication()), null,
                                            Lease.ANY, Long.MAX_VALUE);
        int count = 0;
        while (schedules.next() != null) {
            count++;
        }
        return count;
    }
}
