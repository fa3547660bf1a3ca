/*
 * Unit-level checks of the Rio support helpers: parameter injection, parsing "@schedule" keys into
 * scheduling instructions, waiting for associations to become usable, and checking that a
 * scheduled worker method takes an entry first. The Worker and WorkerBean types come from the
 * adaptor test, so these rules are checked against the same worker that is deployed there.
 */
package com.dortanex.infrastructure.rio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.SimpleEntryConduitTest.Ask;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptorTest.Worker;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptorTest.WorkerBean;
import com.dortanex.infrastructure.rio.space.component.scheduling.InvalidSchedulingInstruction;
import com.dortanex.infrastructure.rio.space.component.scheduling.SchedulingInstruction;
import com.dortanex.infrastructure.rio.space.component.scheduling.SchedulingInstructionParser;
import com.dortanex.infrastructure.rio.space.component.util.InjectionHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.junit.Test;
import org.rioproject.associations.Association;
import org.rioproject.associations.AssociationDescriptor;

public class RioRulesTest {

    public static class MapTarget {
        public Map injected;

        @Inject
        public void inject(Map parameters) {
            this.injected = parameters;
        }
    }

    public static class NumberTarget {
        @Parameter
        public void setCount(Integer count) {
        }
    }

    @Test
    public void parametersAreInjectedIntoMapMethodsAndConvertedForSetters() {
        MapTarget mapTarget = new MapTarget();
        Map<String, Object> parameters = Collections.singletonMap("anything", 1);
        InjectionHelper.inject(mapTarget, parameters);
        assertSame(parameters, mapTarget.injected);
        InjectionHelper.inject(mapTarget, null);
        assertEquals(Collections.emptyMap(), mapTarget.injected);

        // This map lacks greeting, which Worker marks required. The same "loudly" value is
        // accepted in the adaptor test when greeting is present.
        assertThrows(RuntimeException.class,
                     () -> InjectionHelper.inject(new Worker(), Collections.singletonMap("loudly", "true")));
        // A String value is refused for the Integer setter.
        assertThrows(RuntimeException.class,
                     () -> InjectionHelper.inject(new NumberTarget(), Collections.singletonMap("count", "5")));
        // An empty map passes without error, because count is not required.
        InjectionHelper.inject(new NumberTarget(), Collections.emptyMap());
    }

    @Test
    public void schedulingInstructionsComeFromScheduleKeysWithMapValues() throws Exception {
        Map<String, Object> parameters = new HashMap<String, Object>();
        // The key "@schedule refresh as nightly run" splits into the method "refresh" and the
        // schedule name "nightly run", and its map value supplies the cron expression. Keys
        // without the "@schedule" prefix, such as "other", are ignored.
        parameters.put("@schedule refresh as nightly run", Collections.singletonMap("cronSchedule", "0 0 1 * * ?"));
        parameters.put("other", "ignored");
        Set<SchedulingInstruction> instructions = SchedulingInstructionParser.parseFromParameters(parameters);
        assertEquals(1, instructions.size());
        SchedulingInstruction instruction = instructions.iterator().next();
        assertEquals("refresh", instruction.getWorkerMethodName());
        assertEquals("nightly run", instruction.getScheduleName());
        assertEquals("0 0 1 * * ?", instruction.getCronSchedule());

        // A schedule map without cronSchedule is refused, and so is a plain string in place of a
        // map.
        assertThrows(InvalidSchedulingInstruction.class, () -> SchedulingInstructionParser.parseFromParameters(
                Collections.singletonMap("@schedule refresh as x", Collections.singletonMap("populateEntryWith", "{}"))));
        assertThrows(InvalidSchedulingInstruction.class, () -> SchedulingInstructionParser.parseFromParameters(
                Collections.singletonMap("@schedule refresh as x", "0 0 1 * * ?")));
    }

    @Test
    public void associationsAreUsableOnceDiscovered() throws Exception {
        // A background thread marks the association DISCOVERED after 300 ms. usable blocks until
        // then and also accepts the DirectAssociation, which needs no discovery. The 250 ms lower
        // bound leaves room for timer slack.
        Association<Object> association = new Association<Object>(new AssociationDescriptor());
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            association.setState(Association.State.DISCOVERED);
        }).start();
        long startedAt = System.currentTimeMillis();
        assertTrue(Associations.usable(association, new DirectAssociation<Object>("direct")));
        assertTrue(System.currentTimeMillis() - startedAt >= 250);

        // With the interrupt flag set, waiting on an association that is never discovered returns
        // false instead of blocking. A null association throws.
        Thread.currentThread().interrupt();
        assertFalse(Associations.usable(new Association<Object>(new AssociationDescriptor())));
        assertThrows(RuntimeException.class, () -> Associations.usable((Association<?>) null));
    }

    @Test
    public void scheduledMethodMustExistAndTakeAnEntryFirst() {
        // The method "answer" takes an Ask first, so Ask is returned. A missing method and
        // setGreeting, whose first parameter is a String rather than an entry, both throw.
        WorkerBean bean = new WorkerBean(new Worker());
        SchedulingInstruction instruction = new SchedulingInstruction();
        instruction.setWorkerMethodName("answer");
        assertEquals(Ask.class, bean.determineRequestParameterForWorkerMethod(new Worker(), instruction));
        instruction.setWorkerMethodName("absent");
        assertThrows(RuntimeException.class,
                     () -> bean.determineRequestParameterForWorkerMethod(new Worker(), instruction));
        instruction.setWorkerMethodName("setGreeting");
        assertThrows(RuntimeException.class,
                     () -> bean.determineRequestParameterForWorkerMethod(new Worker(), instruction));
    }
}
