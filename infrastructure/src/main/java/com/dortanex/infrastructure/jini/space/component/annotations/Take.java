package com.dortanex.infrastructure.jini.space.component.annotations;

import com.dortanex.infrastructure.jini.space.component.annotations.meta.EntryInjector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Placed on parameter in a method
 *
 */
@EntryInjector
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Take {
	/**
	 * This takes a string represntation of a class field that will be used to read in the entries
	 * 
	 * We will then match the entries against each other, for example if we have this method
	 * {@code 
	 * in(@Take( id = "one") Map mapWithoutConstructor, @Take(id ="two") Map<String, String> two)
	 *  {}
	 *  }
	 * Then entries will if they contain the same id field, in this case "one" they will be passed into the
	 * respective arguments in question.
	 */
	String id() default "";
	
	/**
	 * Template used to match the entries
	 */
	String template() default "";
	
	/**
	 * How long to wait for a matching entry
	 */
	String waitUpTo() default "forever";
	
	
	/**
	 * Binding for the matched entry
	 */
	String bind() default "";
	
}
