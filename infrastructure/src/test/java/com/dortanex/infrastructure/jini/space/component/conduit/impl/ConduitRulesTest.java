/*
 * Checks the conduit's helper rules by direct calls, with no space involved. These cover lease
 * time from annotated fields and getters, normalising a worker's output into a list of entries,
 * and refusing binding expressions that cannot be met. They also cover refusing template producers
 * that cannot yield a usable template, and building a worker model with one input per method
 * parameter. The small entry and producer classes exist only to hit each case.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dortanex.infrastructure.jini.space.component.annotations.LeaseFor;
import com.dortanex.infrastructure.jini.space.component.annotations.LeaseUntil;
import com.dortanex.infrastructure.jini.space.component.annotations.Read;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.SimpleEntryConduitTest.Ask;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.SimpleEntryConduitTest.Note;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.bind.BindingUtility;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.EntryModel;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.ProcessingMethodModel;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.ReadEntryModel;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.TakeEntryModel;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.UnspecifiedEntryModel;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.factory.WorkerModelFactory;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.jini.core.entry.Entry;

import org.junit.Test;

public class ConduitRulesTest {

    /**
     * Both lease annotations sit on fields, and both fields start null.
     */
    public static class Leased implements Entry {
        @LeaseFor
        public Long leaseFor;
        @LeaseUntil
        public Calendar leaseUntil;
    }

    public static class LeasedByGetter extends Leased {
        @LeaseFor
        public long getLease() {
            return 7000L;
        }
    }

    public static class WrongLeaseField implements Entry {
        @LeaseFor
        public Integer lease = 5;
    }

    public static class WrongLeaseGetter implements Entry {
        @LeaseUntil
        public String getUntil() {
            return "tomorrow";
        }
    }

    @Test
    public void leaseTimeFollowsAnnotatedFieldsAndGetters() {
        Leased leased = new Leased();
        // With both fields null the lease is unlimited, so Long.MAX_VALUE is returned.
        assertEquals(Long.MAX_VALUE, LeaseTimeCalculator.calculateLeaseTime(leased));

        leased.leaseUntil = Calendar.getInstance();
        leased.leaseUntil.add(Calendar.HOUR, 1);
        long untilLease = LeaseTimeCalculator.calculateLeaseTime(leased);
        // One hour is 3600000 ms; the lower bound allows time to pass between building leaseUntil
        // and computing the lease.
        assertTrue(untilLease > 3590000L && untilLease <= 3600000L);

        leased.leaseFor = -5L;
        // A negative leaseFor yields 0 even with leaseUntil still an hour away.
        assertEquals(0L, LeaseTimeCalculator.calculateLeaseTime(leased));

        LeasedByGetter byGetter = new LeasedByGetter();
        byGetter.leaseFor = 1000L;
        // The getter's 7000 wins over the field's 1000.
        assertEquals(7000L, LeaseTimeCalculator.calculateLeaseTime(byGetter));

        assertThrows(RuntimeException.class, () -> LeaseTimeCalculator.calculateLeaseTime(new WrongLeaseField()));
        assertThrows(RuntimeException.class, () -> LeaseTimeCalculator.calculateLeaseTime(new WrongLeaseGetter()));
    }

    @Test
    public void outputsAreNormalisedToAListOfEntries() {
        Ask one = new Ask("1"), two = new Ask("2");
        // null gives an empty list; a single entry, an array or a list all give a list with nulls
        // dropped.
        assertEquals(Collections.emptyList(), OutputNormaliser.normaliseEntries(null));
        assertEquals(Arrays.asList(one), OutputNormaliser.normaliseEntries(one));
        assertEquals(Arrays.asList(one, two), OutputNormaliser.normaliseEntries(new Entry[]{one, null, two}));
        assertEquals(Arrays.asList(two), OutputNormaliser.normaliseEntries(Arrays.asList(null, two)));
        // Any non-Entry value, whether in an array, in a list or alone, is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> OutputNormaliser.normaliseEntries(new Object[]{one, "x"}));
        assertThrows(IllegalArgumentException.class, () -> OutputNormaliser.normaliseEntries(Arrays.asList("x")));
        assertThrows(IllegalArgumentException.class, () -> OutputNormaliser.normaliseEntries("x"));
    }

    /**
     * getReset looks like a getter but returns void, so "ask.reset" has no value to bind.
     */
    public static class Resettable extends Ask {
        public void getReset() {
        }
    }

    /**
     * Two take inputs: the first has the id "ask" that bindings refer to, and the second carries
     * the binding under test.
     */
    private static List<EntryModel> inputs(String binding) {
        EntryModel first = new TakeEntryModel();
        first.setId("ask");
        EntryModel second = new TakeEntryModel();
        second.setBinding(binding);
        return Arrays.asList(first, second);
    }

    @Test
    public void bindingsThatCannotBeSatisfiedAreRefused() throws Exception {
        Entry[] templates = {new Ask(), new Note()};
        // Only the first input has been pulled; the second is still null.
        Entry[] pulled = {new Ask("1"), null};
        // $parameters.region with an empty parameter map cannot be resolved.
        assertThrows(InvalidTemplateException.class,
                     () -> BindingUtility.updateBindings(1, templates, pulled, inputs("region = $parameters.region"), Collections.emptyMap()));
        // "other" is not the id of any input.
        assertThrows(InvalidTemplateException.class,
                     () -> BindingUtility.updateBindings(1, templates, pulled, inputs("v = other.v"), null));
        // "ask" names an input, but nothing was pulled for it.
        assertThrows(InvalidTemplateException.class,
                     () -> BindingUtility.updateBindings(1, templates, new Entry[]{null, null}, inputs("v = ask.v"), null));
        // The template has no field named missing.
        assertThrows(InvalidTemplateException.class,
                     () -> BindingUtility.updateBindings(1, templates, pulled, inputs("missing = 'x'"), null));
        // The second template here is a Leased, and binding its leaseFor from ask.v is refused.
        assertThrows(InvalidTemplateException.class,
                     () -> BindingUtility.updateBindings(1, new Entry[]{new Ask(), new Leased()}, pulled, inputs("leaseFor = ask.v"), null));
        // Text with no "=" assignment.
        assertThrows(InvalidTemplateException.class,
                     () -> BindingUtility.updateBindings(1, templates, pulled, inputs("no binding here"), null));
        // Refused because the value would come from the void getReset.
        assertThrows(InvalidTemplateException.class,
                     () -> BindingUtility.updateBindings(1, templates, new Entry[]{new Resettable(), null}, inputs("v = ask.reset"), null));
    }

    /**
     * Each getter serves as a producer found by name: "nothing" yields null, "note" a Note, "text"
     * a String and "broken" throws.
     */
    public static class Producers {
        public Ask getNothing() {
            return null;
        }

        public Note getNote() {
            return new Note();
        }

        public String getText() {
            return "x";
        }

        public Ask getBroken() {
            throw new IllegalStateException("broken");
        }
    }

    /**
     * One take input with a declared type and an optional producer name.
     */
    private static List<EntryModel> produced(Class<?> type, String producer) {
        EntryModel model = new TakeEntryModel();
        model.setDeclaredType(type);
        model.setTemplateProducer(producer);
        return Collections.singletonList(model);
    }

    @Test
    public void templateProducersThatCannotProduceAreRefused() throws Exception {
        Producers producers = new Producers();
        // With no producer, a template is built from the declared type alone.
        assertEquals(1, EntryTemplateProducer.buildTemplates(produced(Ask.class, null), producers).length);
        assertThrows(InvalidTemplateProducerException.class,
                    () -> EntryTemplateProducer.buildTemplates(produced(Ask.class, "absent"), producers));
        assertThrows(InvalidTemplateProducerException.class,
                    () -> EntryTemplateProducer.buildTemplates(produced(Ask.class, "a.b"), producers));
        assertThrows(InvalidTemplateProducerException.class,
                    () -> EntryTemplateProducer.buildTemplates(produced(Ask.class, "note"), null));
        assertThrows(InvalidTemplateProducerException.class,
                    () -> EntryTemplateProducer.buildTemplates(produced(Ask.class, "broken"), producers));
        assertThrows(InvalidTemplateException.class,
                    () -> EntryTemplateProducer.buildTemplates(produced(Ask.class, "nothing"), producers));
        assertThrows(InvalidTemplateException.class,
                    () -> EntryTemplateProducer.buildTemplates(produced(Ask.class, "note"), producers));
        assertThrows(InvalidTemplateException.class,
                    () -> EntryTemplateProducer.buildTemplates(produced(String.class, "text"), producers));
        assertThrows(InvalidTemplateException.class,
                    () -> EntryTemplateProducer.buildTemplates(produced(Entry.class, null), producers));
    }

    /**
     * The first parameter sets id, wait and binding, the second names a template producer, and the
     * third has no annotation.
     */
    public static class Modelled {
        public void process(@Take(id = "a", waitUpTo = "PT1S", bind = "v = 'x'") Ask ask,
                @Read(template = "note") Note note, Date unannotated) {
        }

        public void notProcessing(Ask ask) {
        }
    }

    @Test
    public void workerModelHasOneInputPerParameter() {
        List<ProcessingMethodModel> methods = (List<ProcessingMethodModel>) WorkerModelFactory
                .buildProcessingMethodsModels(Modelled.class);
        // notProcessing, whose parameter has no annotation, is not modelled.
        assertEquals(1, methods.size());
        assertEquals("process", methods.get(0).getMethod().getName());
        assertTrue(methods.get(0).getValidateOutputs());
        List<EntryModel> inputs = methods.get(0).getInputs();
        assertTrue(inputs.get(0) instanceof TakeEntryModel);
        assertEquals("a", inputs.get(0).getId());
        assertEquals("PT1S", inputs.get(0).getWaitUpTo());
        assertEquals("v = 'x'", inputs.get(0).getBinding());
        assertEquals(Ask.class, inputs.get(0).getDeclaredType());
        assertTrue(inputs.get(1) instanceof ReadEntryModel);
        assertEquals("note", inputs.get(1).getTemplateProducer());
        // A Read with no waitUpTo defaults to "forever", and with no id its id is null.
        assertEquals("forever", inputs.get(1).getWaitUpTo());
        assertNull(inputs.get(1).getId());
        // An unannotated parameter becomes an UnspecifiedEntryModel that keeps its declared type.
        assertTrue(inputs.get(2) instanceof UnspecifiedEntryModel);
        assertEquals(Date.class, inputs.get(2).getDeclaredType());
    }
}
