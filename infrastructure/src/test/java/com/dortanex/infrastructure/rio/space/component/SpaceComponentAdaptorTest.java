/*
 * Deploys Worker through SpaceComponentAdaptor with the same steps a container would follow: the
 * deploy helper wires the space and the transaction manager as direct associations, sets the
 * context and parameters, then calls initialized, started and startWorker in that order. The tests
 * check parameter injection, the order of lifecycle callbacks forwarded to the worker,
 * registration and removal of watches, and scheduled entries written for the worker. They also
 * check that a failed start leaves no watches and shuts the scheduler down.
 */
package com.dortanex.infrastructure.rio.space.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dortanex.infrastructure.LiveServices;
import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.SimpleEntryConduitTest.Ask;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.SimpleEntryConduitTest.Reply;
import com.dortanex.infrastructure.rio.DirectAssociation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;

import net.jini.core.transaction.server.TransactionManager;
import net.jini.space.JavaSpace05;

import org.junit.Test;
import org.quartz.Scheduler;
import org.rioproject.bean.Initialized;
import org.rioproject.bean.PostUnAdvertise;
import org.rioproject.bean.PreAdvertise;
import org.rioproject.bean.Started;
import org.rioproject.core.jsb.ServiceBeanContext;

public class SpaceComponentAdaptorTest extends LiveServices {

    /**
     * Records the name of each lifecycle callback in the order it is delivered. greeting must be
     * supplied, and the parameter "loudly" feeds setLoud.
     */
    public static class Worker {
        public final List<String> calls = new CopyOnWriteArrayList<String>();
        private String greeting;
        private boolean loud;

        @Parameter(required = true)
        public void setGreeting(String greeting) {
            this.greeting = greeting;
        }

        @Parameter(name = "loudly")
        public void setLoud(boolean loud) {
            this.loud = loud;
        }

        @Initialized
        public void initialized() {
            calls.add("Initialized");
        }

        @PostConstruct
        public void postConstruct() {
            calls.add("PostConstruct");
        }

        @Started
        public void started() {
            calls.add("Started");
        }

        @PreAdvertise
        public void preAdvertise() {
            calls.add("PreAdvertise");
        }

        @PostUnAdvertise
        public void postUnAdvertise() {
            calls.add("PostUnAdvertise");
        }

        @javax.annotation.PreDestroy
        public void javaxPreDestroy() {
            calls.add("javax PreDestroy");
        }

        @org.rioproject.bean.PreDestroy
        public void rioPreDestroy() {
            calls.add("Rio PreDestroy");
        }

        /**
         * With greeting "Hi", loud set and Ask("there"), this returns Reply("Hi there!").
         */
        public Reply answer(@Take Ask ask) {
            return new Reply(greeting + " " + ask.v + (loud ? "!" : ""));
        }
    }

    /**
     * Concrete adaptor for Worker, also used by the scheduling check in RioRulesTest.
     */
    public static class WorkerBean extends SpaceComponentAdaptor<Worker> {
        public WorkerBean(Worker worker) {
            super(worker);
        }
    }

    /**
     * The wiring must be complete before initialized, started and startWorker run, because
     * starting the worker needs the space, the transaction manager and the parameters.
     */
    private void deploy(WorkerBean bean, ServiceBeanContext context, Map<String, Object> parameters) {
        bean.setSpace(new DirectAssociation<JavaSpace05>(space));
        bean.setTransactionManager(new DirectAssociation<TransactionManager>(transactionManager));
        bean.setServiceBeanContext(context);
        bean.setConfigurationParameters(parameters);
        bean.initialized();
        bean.started();
        bean.startWorker();
    }

    /**
     * Every map includes greeting because Worker marks it required. Without it, injection throws,
     * as RioRulesTest shows.
     */
    private static Map<String, Object> parameters(String key, Object value) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("greeting", "Hi");
        parameters.put(key, value);
        return parameters;
    }

    @Test
    public void beanInjectsParametersForwardsLifecycleAndRunsTheConduit() throws Exception {
        Worker worker = new Worker();
        WorkerBean bean = new WorkerBean(worker);
        ServiceBeanContext context = new ServiceBeanContext("adapted");
        deploy(bean, context, parameters("loudly", "true"));
        // The single processing method answer registers three watches in the context. stopConduit
        // removes all of them again.
        assertEquals(3, context.getWatchRegistry().fetch().length);
        space.write(new Ask("there"), null, 60000);
        await("answer", 15000, () -> present(space, new Reply("Hi there!")));
        bean.stopConduit();
        assertEquals(0, context.getWatchRegistry().fetch().length);
        bean.preDestroy();
        // In the expected sequence, PostConstruct follows Initialized, the advertise callbacks
        // fall between Started and the destroy callbacks, and the javax PreDestroy runs before the
        // Rio one.
        assertEquals(Arrays.asList("Initialized", "PostConstruct", "Started", "PreAdvertise", "PostUnAdvertise",
                                   "javax PreDestroy", "Rio PreDestroy"), worker.calls);
    }

    @Test
    public void scheduleInstructionPublishesEntriesForTheWorker() throws Exception {
        Map<String, Object> schedule = new HashMap<String, Object>();
        // The cron expression fires every second, and the JSON gives each published Ask v="tick",
        // so answer writes Reply("Hi tick").
        schedule.put("cronSchedule", "* * * * * ?");
        schedule.put("populateEntryWith", "{\"v\":\"tick\"}");
        WorkerBean bean = new WorkerBean(new Worker());
        deploy(bean, new ServiceBeanContext("scheduled"), parameters("@schedule answer as every second", schedule));
        await("scheduled answer", 15000, () -> present(space, new Reply("Hi tick")));
        bean.stopConduit();
        // Clearing every Ask and Reply ensures that the next wait passes only if restarting the
        // worker resumes the schedule.
        space.take(Arrays.asList(new Ask(), new Reply()), null, 0, Long.MAX_VALUE);
        bean.startWorker();
        await("scheduled answer after advertising again", 15000, () -> present(space, new Reply("Hi tick")));
        bean.stopConduit();

        WorkerBean badlyScheduled = new WorkerBean(new Worker());
        ServiceBeanContext context = new ServiceBeanContext("badly scheduled");
        // A plain string in place of the schedule map makes startup fail. No watches may remain,
        // and the failure must be logged.
        assertThrows(RuntimeException.class, () -> deploy(badlyScheduled, context,
                                                          parameters("@schedule answer as never", "every second")));
        assertEquals(0, context.getWatchRegistry().fetch().length);
        assertTrue(logged().contains("Failed to start worker"));
        badlyScheduled.stopConduit();

        WorkerBean missingMethod = new WorkerBean(new Worker());
        assertThrows(RuntimeException.class, () -> deploy(missingMethod, new ServiceBeanContext("missing method"),
                                                          parameters("@schedule absent as never", schedule)));
        // The scheduler is captured before stopConduit, which must shut it down even though the
        // scheduled method does not exist.
        Scheduler scheduler = missingMethod.scheduler.get();
        missingMethod.stopConduit();
        assertTrue(scheduler.isShutdown());
    }
}
