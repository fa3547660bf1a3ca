package com.dortanex.infrastructure.jini.space.component.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicating here that a Long field or getter method will contain the lease time in msec
 *
 * Such fields and methods, on fields and methods of Entries used as output from a 
 * EntryConduit method, to dynamically set the expiry time of such Entries on
 * writing them to the underlying JavaSpace. <p>
 *
 * Fields must be typed Long.
 * Getters can either produce Long or long<p>
 *
 * The number represents the time for the thing to exist in the space in msec; negative values count as 0
 */
@Target( { ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface LeaseFor {
}
