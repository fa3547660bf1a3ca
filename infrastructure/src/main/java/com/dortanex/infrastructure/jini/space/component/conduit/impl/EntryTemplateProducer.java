/*
 * Builds the array of JavaSpace templates, one per EntryModel requirement, in list order. A
 * requirement without a template producer gets a fresh instance of its declared type. One with a
 * producer gets the value of a public getter on the supplied context object, named from the
 * producer property. Unusable types or produced objects raise InvalidTemplateException, and a bad
 * property, null context or missing or failing getter raises InvalidTemplateProducerException. A
 * null requirements list yields an empty array and a warning.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl;

import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.EntryModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jini.core.entry.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template Builder for building input templates to retrieve entries from a conduit<p>
 */
public class EntryTemplateProducer {
    private static final Logger logger = LoggerFactory.getLogger(EntryTemplateProducer.class);

    private static final Pattern producerPropertyPattern;

    static {
        // matches() requires the whole property to fit, so only letters, digits and underscores
        // pass; "order.id" or "get order" is rejected.
        producerPropertyPattern = Pattern.compile("\\w+");
    }

    /**
     * Create template array<p>
     *
     * The templates created are in the order of the requirements
     *
     * @param requirements - a collection of EntryModel instances
     * @return - an array of Entry instances
     * @throws InvalidTemplateProducerException, InvalidTemplateException if the producer
     * method fails to correctly create the templates
     */
    public static Entry[] buildTemplates(List<EntryModel> requirements,
                                         Object producerContext) throws InvalidTemplateException,
                                                                        InvalidTemplateProducerException {
        if(requirements!=null) {
            Entry[] templates = new Entry[requirements.size()];

            for(int i=0; i<requirements.size(); i++) {
                EntryModel requirement = requirements.get(i);
            
                // producerContext is only checked inside produceFrom, so a null context is
                // accepted as long as no requirement names a producer.
                if(requirement.getTemplateProducer()==null) {
                    templates[i] = instantiate(requirement.getDeclaredType());
                } else {
                    templates[i] = produceFrom(requirement.getDeclaredType(), 
                                               producerContext, 
                                               requirement.getTemplateProducer());
                }
            }

            return templates;
        }
        logger.warn("No Collection<EntryModel> provided, producing empty array of templates");
        return new Entry[0];
    }

    private static Entry produceFrom(Class entryType, Object context, String property)
        throws InvalidTemplateException, InvalidTemplateProducerException {

        // Checks run in this order, so an empty property is reported before a null context, and a
        // null declared type only after both pass.
        if(property==null || property.length()==0) {
            throw new InvalidTemplateProducerException("Entry template producer property expression is empty");
        } else if(context==null) {
            throw new InvalidTemplateProducerException("Entry template producer object is null");
        } else if(entryType==null) {
            throw new InvalidTemplateException("Declared type of Entry is null");
        }

        Matcher m = producerPropertyPattern.matcher(property);
        if(m.matches()==false) {
            throw new InvalidTemplateProducerException("Template producer property is invalid: "+
                                                       property);
                                                       
        }
        // Capitalises the first character to form a bean-style getter name: "order" becomes
        // getOrder, "x" becomes getX.
        String getterName = "get"+property.substring(0,1).toUpperCase()+
            (property.length() > 1?property.substring(1):"");

        try {
            // getMethod sees only public, no-argument methods, inherited ones included, so a
            // non-public getter ends as NoSuchMethodException.
            Method templateGetter = context.getClass().getMethod(getterName);
            Object template = templateGetter.invoke(context);
            // The value must pass three checks in turn: non-null, an Entry, and assignable to the
            // declared type. A declared EventEntry with the getter returning an unrelated Entry
            // fails only the third.
            if(template==null) {
                throw new InvalidTemplateException("Template producer "+
                                                   getterName+
                                                   "() produced null (unusable template)");
            } else if(Entry.class.isAssignableFrom(template.getClass())==false) {
                throw new InvalidTemplateException("Template  producer "+
                                                   getterName+
                                                   "() produced non-Entry type: "+
                                                   template.getClass().getName());
            } else if(entryType.isAssignableFrom(template.getClass())==false) {
                throw new InvalidTemplateException("Template type declared as "+
                                                   entryType.getName()+
                                                   " but producer "+
                                                   getterName+
                                                   "() produced incompatible type: "+
                                                   template.getClass().getName());
            }
            return (Entry)template;
        } catch (NoSuchMethodException ex) {
            throw new InvalidTemplateProducerException("Template producer does not contain "+
                                                       "indicated getter method: "+
                                                       getterName+"()");
        } catch (InvocationTargetException ex) {
            // An exception thrown inside the getter arrives wrapped in InvocationTargetException
            // and is kept as the cause.
            throw new InvalidTemplateProducerException("Template producer "+
                                                       getterName+
                                                       "() failed (threw Exception)",ex);
        } catch (IllegalAccessException ex) {
            throw new InvalidTemplateProducerException("Access denied to template getter "+
                                                       getterName+
                                                       "()", ex);
        }
    }

    private static Entry instantiate(Class<?> entryType) throws InvalidTemplateException {

        if (entryType == null) {
            throw new InvalidTemplateException("No Entry class provided");
        }

        // Only Entry subtypes are constructed, and any other class is rejected before
        // construction.
        if(Entry.class.isAssignableFrom(entryType)) {
            try {
                // newInstance needs an accessible no-argument constructor, so an abstract declared
                // type such as EventEntry fails here with InstantiationException.
                return (Entry)entryType.newInstance();
            } catch (InstantiationException ex) {
                throw new InvalidTemplateException("Unable to create instance of Entry "+
                                                   entryType.getName(), ex);
            } catch (IllegalAccessException e) {
                throw new InvalidTemplateException("Insufficient permission to create "+
                                                   "instance of Entry: "+
                                                   entryType.getName(), e);
            }
        } else {
            throw new InvalidTemplateException("Entry template class is not "+
                                               "a net.jini.core.entry.Entry");
        }
    }
}
