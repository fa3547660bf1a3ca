/*
 * Works out how many milliseconds an entry should stay in the space. It reads public fields and
 * public getters annotated @LeaseFor, a relative duration, or @LeaseUntil, an absolute Date or
 * Calendar. Fields are scanned first and then methods, and a non-null value from a method replaces
 * one of the same kind from a field. A duration beats an absolute time, and with neither the lease
 * is Long.MAX_VALUE. Misdeclared members and reflection failures surface as RuntimeException.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl;

import com.dortanex.infrastructure.jini.space.component.annotations.LeaseFor;
import com.dortanex.infrastructure.jini.space.component.annotations.LeaseUntil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

import net.jini.core.entry.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LeaseTimeCalculator {
    private static final Object[] NO_PARAMS = new Object[0];
    private static final Logger logger = LoggerFactory.getLogger(LeaseTimeCalculator.class.getName());

    public static long calculateLeaseTime(Entry entry) throws NullPointerException {

        if(entry==null) {
            throw new NullPointerException("Cannot calculate lease time of null Entry");
        }

        // Both stay null unless a member yields a non-null value; a null value is skipped and
        // never clears one found earlier.
        Long leaseUntil = null;
        Long leaseFor = null;

        if(logger.isTraceEnabled()) {
            logger.trace("Calculating lease time for an entry of type "+
                         entry.getClass().getName());
        }
        // getFields returns public fields only, inherited ones included. A private annotated field
        // is never seen. A field carrying both annotations is read only as @LeaseFor.
        for(Field field : entry.getClass().getFields()) {
            if(logger.isTraceEnabled()) {
                logger.trace("Examining field: "+field.getName());
            }
            try {
                if(field.isAnnotationPresent(LeaseFor.class)) {
                    if(logger.isTraceEnabled()) {                
                        logger.trace("Obtaining lease from field @LeaseFor "+
                                     field.getType().getName()+
                                     " "+
                                     field.getName());
                    }
                    // Only boxed Long passes, so a primitive long field is rejected even though
                    // getters may return long.
                    if(Long.class.equals(field.getType())==false) {
                        throw new RuntimeException("@LeaseFor field must be of type Long: "+
                                                   entry.getClass().getName()+
                                                   "#"+
                                                   field.getName());
                    }

                    Long value = (Long)field.get(entry);
                    if(value!=null) {
                        // Negative durations clamp to zero, e.g. -500 becomes 0.
                        leaseFor = Math.max(value, 0);
                    }
                } else if(field.isAnnotationPresent(LeaseUntil.class)) {
                    if(logger.isTraceEnabled()) {                
                        logger.trace("Obtaining lease from field @LeaseUntil "+
                                     field.getType().getName()+
                                     " "+
                                     field.getName());
                    }
                    // A field declared as Object fails both type tests and is rejected even if it
                    // holds a Date.
                    if(Calendar.class.isAssignableFrom(field.getType())) {
                        Calendar value = (Calendar)field.get(entry);
                        if(value!=null) {
                            // Converts to time remaining from now: an expiry 30000 ms ahead gives
                            // 30000, and one already past gives 0.
                            long timeUntil = value.getTime().getTime()-System.currentTimeMillis();
                            leaseUntil = Math.max(timeUntil, 0);
                        }
                    } else if(Date.class.isAssignableFrom(field.getType())) {
                        Date value = (Date)field.get(entry);
                        if(value!=null) {
                            long timeUntil = value.getTime()-System.currentTimeMillis();
                            logger.trace(entry.getClass().getName()+" has lease time "+Math.max(timeUntil,0));
                            leaseUntil = Math.max(timeUntil, 0);
                        }
                    } else {
                        throw new RuntimeException("@LeaseUntil field must be of type "+
                                                   "java.util.Date or java.util.Calendar: "+
                                                   entry.getClass().getName()+
                                                   "#"+
                                                   field.getName());
                    }
                }
            } catch(Exception e) {
                // The type-check RuntimeExceptions thrown above inside this try are also caught
                // and rewrapped here, so callers see this message with the specific one as its
                // cause.
                throw new RuntimeException("Failed to access lease-specifying "+
                                           "field in Entry",e);
            }
        }

        for(Method m : entry.getClass().getMethods()) {
            try {
                if(m.isAnnotationPresent(LeaseFor.class)) {
                    if(logger.isTraceEnabled()) {                
                        logger.trace("Obtaining lease from @LeaseFor"+
                                     m.getReturnType().getName()+
                                     " "+
                                     m.getName()+
                                     "()");
                    }
                    // A getter may return Long or primitive long, since invoke boxes a long result
                    // and the cast below still works; any parameter makes it invalid.
                    if((Long.class.isAssignableFrom(m.getReturnType())==false &&
                        long.class.isAssignableFrom(m.getReturnType())==false) ||
                       m.getParameterTypes().length!=0) {
                        throw new RuntimeException("@LeaseFor getter method must accept "+
                                                   "no parameters and return long or java.lang.Long: "+
                                                   entry.getClass().getName()+
                                                   "#"+
                                                   m.getName()+
                                                   "()");
                    }
                    Long value = (Long) m.invoke(entry, NO_PARAMS);
                    if(value!=null) {
                        leaseFor = Math.max(value,0);
                    }
                } else if(m.isAnnotationPresent(LeaseUntil.class)) {
                    if(logger.isTraceEnabled()) {                
                        logger.trace("Obtaining lease from @LeaseUntil "+
                                     m.getName()+
                                     "()");
                    }
                    // Here the parameter count is tested together with the type, so a Calendar
                    // getter that takes arguments falls through to the error branch.
                    if(Calendar.class.isAssignableFrom(m.getReturnType()) &&
                       m.getParameterTypes().length==0) {
                        Calendar value = (Calendar)m.invoke(entry, NO_PARAMS);
                        if(value!=null) {
                            long timeUntil = value.getTime().getTime()-System.currentTimeMillis();
                            leaseUntil = Math.max(timeUntil, 0);
                        }
                    } else if(Date.class.isAssignableFrom(m.getReturnType()) &&
                              m.getParameterTypes().length==0) {
                        Date value = (Date)m.invoke(entry, NO_PARAMS);
                        if(value != null) {
                            long timeUntil = value.getTime()-System.currentTimeMillis();
                            leaseUntil = Math.max(timeUntil, 0);
                        }
                    } else {
                        throw new RuntimeException("@LeaseUntil getter method must accept no parameters and "+
                                                   "return java.util.Date or java.util.Calendar: "+
                                                   entry.getClass().getName()+
                                                   "#"+
                                                   m.getName()+
                                                   "()");
                    }
                }
            } catch(Exception e) {
                // As with fields, errors from the checks above and exceptions thrown by the getter
                // itself end up as the cause of this exception.
                throw new RuntimeException("Failed to invoke lease-specifying "+
                                           "getter method in Entry",e);
            }
        }

        // A non-null duration wins: expireAfter 1000 with expireAt an hour ahead gives 1000. With
        // neither, Long.MAX_VALUE is returned, the same value as Jini's Lease.FOREVER.
        long calculatedLease = leaseFor!=null?leaseFor:(leaseUntil!=null?leaseUntil:Long.MAX_VALUE);
        logger.trace(entry.getClass().getName()+" has lease time "+calculatedLease);
        return calculatedLease;
    }
}
