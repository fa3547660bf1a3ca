package com.dortanex.util.creation.contextual;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Supplier;

/**
 * Marks a field that {@link Contextually} fills on creation: from its producer, else from its
 * defaultProducer, else from its defaultValue. sourceAnnotation names the field of a context entry
 * that the value would come from; without a context such a field stays unset. Supplier.class,
 * Annotation.class and "" stand for "none".
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ContextuallySet {

	Class<? extends Supplier> producer() default Supplier.class;

	Class<? extends Annotation> sourceAnnotation() default Annotation.class;

	Class<? extends Supplier> defaultProducer() default Supplier.class;

	String defaultValue() default "";
}
