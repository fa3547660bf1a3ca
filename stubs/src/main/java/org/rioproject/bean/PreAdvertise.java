/*
 * Stand-in for the Rio service container's bean lifecycle annotation of the same name: Rio is not
 * served by Maven Central. The host calls the method that carries it.
 */
package org.rioproject.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PreAdvertise {
}
