package com.dortanex.infrastructure.jini.space.component.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicating here that a Date or Calendar field or getter method will contain the absolute lease time until when the object will expire<p>
 *
 * Such fields and methods, on fields and methods of Entries used as output from a 
 * EntryConduit method, to dynamically set the expiry time of such Entries on
 * writing them to the underlying JavaSpace. <p>
 *
 * Fields can either be typed java.util.Date or java.util.Calendar<p>
 * Fields and methods with a null value are ignored<p>
 *
 */
@Target( { ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface LeaseUntil {
}
