/*
 * A Quartz job that, each time it fires, creates a new instance of the configured entry class,
 * optionally fills it from JSON, and writes it into a JavaSpace. All three setters must have been
 * called before execute runs: requestEntryClass is what gets instantiated, schedulingInstruction
 * supplies the JSON and the log text, and space receives the write. execute calls
 * populateRequestObjectFromJSON between creation and writing.
 */
package com.dortanex.infrastructure.rio.space.component.scheduling;

import com.owlike.genson.Context;
import com.owlike.genson.Genson;
import com.owlike.genson.TransformationException;
import com.owlike.genson.reflect.BeanDescriptor;
import com.owlike.genson.reflect.BeanDescriptorProvider;
import com.owlike.genson.stream.JsonReader;
import com.owlike.genson.stream.ObjectReader;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.LeaseTimeCalculator;
import com.dortanex.util.creation.contextual.Contextually;

import java.io.IOException;

import net.jini.core.entry.Entry;
import net.jini.space.JavaSpace05;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishEntry implements Job
{
    /**
     * Any failure, including a ClassCastException when the created object is not an Entry, is
     * logged and rethrown wrapped in JobExecutionException, so nothing is written for that firing.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            Object entry = Contextually.create(requestEntryClass);
            populateRequestObjectFromJSON(entry, requestEntryClass);
            logger.info("Publishing entry : " + schedulingInstruction + " - " + entry);
            // The write uses no transaction (null) and a lease duration that LeaseTimeCalculator
            // derives from the entry itself.
            space.write((Entry)entry, null, LeaseTimeCalculator.calculateLeaseTime((Entry)entry));
        } catch (Exception e) {
            logger.error("Unable to publish a scheduled entry", e);
            throw new JobExecutionException(e);
        }
    }

    /**
     * When populateEntryWith is null the entry keeps the state Contextually.create gave it.
     * Otherwise a new Genson instance builds a bean descriptor for entryClass and deserializes the
     * JSON text into the existing entry object, so the caller's reference is the one populated.
     */
    public void populateRequestObjectFromJSON(Object entry, Class entryClass) throws IOException, TransformationException {
        if (schedulingInstruction.getPopulateEntryWith() != null) {
            Genson genson = new Genson();
            BeanDescriptorProvider provider = genson.getBeanDescriptorFactory();
            BeanDescriptor descriptor = provider.provide(entryClass, genson);
            ObjectReader reader = new JsonReader(schedulingInstruction.getPopulateEntryWith());
            descriptor.deserialize(entry, reader, new Context(genson));
        }
    }

    public Class getRequestEntryClass() {
        return requestEntryClass;
    }

    public void setRequestEntryClass(Class requestEntryClass) {
        this.requestEntryClass = requestEntryClass;
    }

    public SchedulingInstruction getSchedulingInstruction() {
        return schedulingInstruction;
    }

    public void setSchedulingInstruction(SchedulingInstruction schedulingInstruction) {
        this.schedulingInstruction = schedulingInstruction;
    }
    /**
     * Set by the scheduler's job setup; a null here makes execute fail inside the try block and
     * surface as JobExecutionException.
     */
    private Class requestEntryClass;
    private SchedulingInstruction schedulingInstruction;

    public JavaSpace05 getSpace() {
        return space;
    }

    public void setSpace(JavaSpace05 space) {
        this.space = space;
    }

    private JavaSpace05 space;

    private static final Logger logger = LoggerFactory.getLogger(PublishEntry.class);

}
