/*
 * Stands in for a Rio container in one process, with no deployment descriptors. Each bean is wired
 * by hand with DirectAssociation handles to the started services. deploy then passes the bean
 * through its lifecycle phases, which call finds by annotation and invokes by reflection. Requests
 * enter through the inbox space, and schedule entries are written straight into the main space.
 * main polls the main space for responses, lists the schedule entries and the greeter's watches,
 * then runs the tear-down phases.
 */
package com.dortanex.example;

import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.infrastructure.jini.space.scheduling.impl.ActivelyScheduledEventPublication;
import com.dortanex.infrastructure.jini.space.scheduling.impl.migration.MigrateSchedules_1_0_to_1_1_Service;
import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;
import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;
import com.dortanex.infrastructure.jini.transactions.TransactionUtility;
import com.dortanex.infrastructure.jini.transactions.impl.BasicTransactionUtility;
import com.dortanex.infrastructure.rio.DirectAssociation;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;
import com.dortanex.infrastructure.rio.space.tools.TransactionalEntryTransporter;
import com.dortanex.stubs.LocalRiverServices;
import com.dortanex.util.creation.contextual.Contextually;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.core.transaction.server.TransactionManager;
import net.jini.space.JavaSpace05;
import net.jini.space.MatchSet;

import org.rioproject.bean.Initialized;
import org.rioproject.bean.PostUnAdvertise;
import org.rioproject.bean.PreAdvertise;
import org.rioproject.bean.PreDestroy;
import org.rioproject.bean.SetParameters;
import org.rioproject.bean.SetServiceBeanContext;
import org.rioproject.bean.Started;
import org.rioproject.core.jsb.ServiceBeanContext;
import org.rioproject.watch.Watch;

/**
 * The host's part for the space beans, as Rio would play it: starts two spaces and a transaction
 * manager, deploys the beans in Rio's lifecycle order, feeds them, prints what came back and
 * undeploys them again.
 */
public class SpaceExample {

    /**
     * Public fields because JavaSpaces match entries on their public fields; a null name in a
     * template matches any name.
     */
    public static class GreetingRequest extends ServiceRequestEntry {
        public String name;
    }

    /**
     * Gives greeting responses an entry type of their own, so the take template in main matches
     * only these and their subclasses.
     */
    public static class GreetingResponse extends ServiceResponseEntry<String, String> {
    }

    /**
     * The worker: answers each greeting request with a greeting.
     */
    public static class Greeter {
        /**
         * Set once during deployment and read by every greet call.
         */
        private String greeting;

        /**
         * main supplies "greeting" with the value "Hello" in the map handed to deploy for this
         * bean.
         */
        @Parameter(required = true)
        public void setGreeting(String greeting) {
            this.greeting = greeting;
        }

        /**
         * Takes one request per call and copies its id into responseToId so the answer can be
         * paired with its request; with greeting "Hello" and name "inbox", succeededWith gets
         * "Hello, inbox".
         */
        public GreetingResponse greet(@Take GreetingRequest request) throws ReflectiveOperationException {
            // Created through Contextually so its ContextuallySet fields are filled, which plain
            // new would not do.
            GreetingResponse response = Contextually.create(GreetingResponse.class);
            response.responseToId = request.id;
            response.succeededWith(greeting + ", " + request.name);
            return response;
        }
    }

    /**
     * Greeter declares no lifecycle methods, so any that deploy finds on this bean come from the
     * adaptor class.
     */
    public static class GreeterBean extends SpaceComponentAdaptor<Greeter> {
        public GreeterBean() {
            super(new Greeter());
        }
    }

    public static void main(String[] args) throws Exception {
        try (LocalRiverServices services = new LocalRiverServices()) {
            // Two separate spaces: the request goes into inbox, while responses and schedules are
            // read from space.
            JavaSpace05 space = services.startSpace();
            JavaSpace05 inbox = services.startSpace();
            TransactionManager manager = services.startTransactionManager();

            // Deployed first because the migration bean is later handed this instance as its
            // TransactionUtility.
            BasicTransactionUtility transactions = new BasicTransactionUtility();
            transactions.setTransactionManager(new DirectAssociation<TransactionManager>(manager));
            deploy(transactions, "transactions", Collections.<String, Object>emptyMap());

            GreeterBean greeter = new GreeterBean();
            greeter.setSpace(new DirectAssociation<JavaSpace05>(space));
            greeter.setTransactionManager(new DirectAssociation<TransactionManager>(manager));
            // This nested map is passed as one parameter value, holding a cron expression and JSON
            // used to populate the scheduled entry.
            Map<String, Object> schedule = new HashMap<String, Object>();
            schedule.put("cronSchedule", "0/2 * * * * ?");
            schedule.put("populateEntryWith", "{\"name\":\"scheduler\"}");
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("greeting", "Hello");
            parameters.put("@schedule greet as greet the scheduler", schedule);
            // Context kept so the greeter's watch registry can be printed at the end.
            ServiceBeanContext greeterContext = deploy(greeter, "greeter", parameters);

            // Configured with inbox as source and space as destination, the route by which the
            // inbox request can reach the greeter.
            TransactionalEntryTransporter transporter = new TransactionalEntryTransporter();
            transporter.setFromSpace(new DirectAssociation<JavaSpace05>(inbox));
            transporter.setToSpace(new DirectAssociation<JavaSpace05>(space));
            transporter.setTransactionManager(new DirectAssociation<TransactionManager>(manager));
            deploy(transporter, "transporter", Collections.<String, Object>emptyMap());

            // The three schedule entries are written before the migration bean is deployed, so
            // they are already in the space when it starts.
            for (int i = 1; i <= 3; i++) {
                GreetingRequest scheduled = Contextually.create(GreetingRequest.class);
                scheduled.name = "schedule " + i;
                ActivelyScheduledEventPublication publication = new ActivelyScheduledEventPublication();
                publication.scheduleRequest = scheduled;
                // Both fields refer to the same request, whose id Contextually.create filled in.
                publication.scheduleRequestId = scheduled.id;
                space.write(publication, null, Lease.FOREVER);
            }
            MigrateSchedules_1_0_to_1_1_Service migration = new MigrateSchedules_1_0_to_1_1_Service();
            migration.setSpace(new DirectAssociation<JavaSpace05>(space));
            migration.setTransactionUtility(new DirectAssociation<TransactionUtility>(transactions));
            deploy(migration, "migration", Collections.<String, Object>emptyMap());

            GreetingRequest request = Contextually.create(GreetingRequest.class);
            request.name = "inbox";
            inbox.write(request, null, Lease.FOREVER);

            // Holds distinct result strings, so repeats of one greeting count once; the loop ends
            // at two different results or after 30 seconds.
            Set<String> answered = new HashSet<String>();
            long deadline = System.currentTimeMillis() + 30000;
            while (answered.size() < 2 && System.currentTimeMillis() < deadline) {
                // Each take waits up to one second and returns null on timeout; the deadline check
                // then decides whether to try again.
                GreetingResponse response = (GreetingResponse) space.take(new GreetingResponse(), null, 1000);
                if (response != null) {
                    answered.add(response.result);
                    System.out.println("Response:" + response);
                }
            }
            // No transaction, any lease duration and no limit on the number of entries; next
            // returns null once the set is exhausted.
            MatchSet schedules = space.contents(Collections.singleton(new ActivelyScheduledEventPublication()), null,
                                                Lease.ANY, Long.MAX_VALUE);
            for (Entry entry = schedules.next(); entry != null; entry = schedules.next()) {
                ActivelyScheduledEventPublication migrated = (ActivelyScheduledEventPublication) entry;
                System.out.println("Schedule: " + migrated.scheduleRequestId + " ->" + migrated.scheduleRequest);
            }
            for (Watch watch : greeterContext.getWatchRegistry().fetch()) {
                System.out.println("Watch: " + watch);
            }

            // Reverse of the deployment order, so a bean is torn down before those it was handed,
            // such as migration before transactions.
            for (Object bean : new Object[]{migration, transporter, greeter, transactions}) {
                call(bean, PostUnAdvertise.class);
                call(bean, PreDestroy.class);
            }
        }
        // Exits explicitly once the services are closed, ending the JVM even if threads they
        // started are still alive.
        System.exit(0);
    }

    /**
     * Deploys a bean whose associations are already handed in, in Rio's order.
     */
    static ServiceBeanContext deploy(Object bean, String name, Map<String, Object> parameters) throws Exception {
        ServiceBeanContext context = new ServiceBeanContext(name);
        // Context and parameters arrive before Initialized and Started, and PreAdvertise comes
        // last; a bean with no method for a phase simply skips it.
        call(bean, SetServiceBeanContext.class, context);
        call(bean, SetParameters.class, parameters);
        call(bean, Initialized.class);
        call(bean, Started.class);
        call(bean, PreAdvertise.class);
        return context;
    }

    /**
     * Calls the bean's public methods that carry the lifecycle annotation.
     */
    static void call(Object bean, Class<? extends Annotation> lifecycle, Object... arguments) throws Exception {
        // getMethods includes inherited public methods, so annotations on an adaptor superclass
        // are found; every match gets the same arguments, and a method whose parameters do not fit
        // makes invoke throw.
        for (Method method : bean.getClass().getMethods()) {
            if (method.isAnnotationPresent(lifecycle)) {
                method.invoke(bean, arguments);
            }
        }
    }
}
