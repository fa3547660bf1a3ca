/*
 * Field marker kept at run time; ServiceResponseEntry names it as the contextual source of
 * destinationProcess.
 */
package com.dortanex.infrastructure.jini.space.soa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ProcessReference {


}
