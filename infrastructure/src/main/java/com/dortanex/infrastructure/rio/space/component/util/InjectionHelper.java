/*
 * Pushes configuration parameters into a component object by reflection over its public methods. A
 * public void method taking a single Map argument and annotated @Inject receives the whole
 * parameter map, after which injection ends. Otherwise each @Parameter setter gets the value
 * stored under its annotation name, or under the property name derived from the setter, converting
 * to boolean or String where the types differ. Every failure surfaces as RuntimeException.
 */
package com.dortanex.infrastructure.rio.space.component.util;

import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InjectionHelper {

    /**
     * A null target only logs a warning; a null parameters map is treated as having no values.
     */
    public static void inject(Object target,
                              Map parameters) {
        if (target != null) {
            logger.debug("Attempting to inject " + (parameters != null ? "" + parameters.size() : "(none)") + " configuration parameters into target object: " + target);
            // getMethods covers public methods including inherited ones, in no specified order, so
            // @Parameter setters visited before an @Inject Map method are injected and those after
            // it are not.
            for (Method m : target.getClass().getMethods()) {
                if (m.getReturnType() == Void.TYPE && m.getParameterTypes().length == 1 && Map.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    if (m.isAnnotationPresent(Inject.class)) {
                        try {
                            // Only the Map-method path substitutes an empty map; the reassignment
                            // is local and does not reach the caller.
                            if (parameters == null) {
                                logger.warn("No configuration parameters have been provided, calling " + target.getClass().getName() + "#" + m.getName() + " with empty parameters");
                                parameters = Collections.emptyMap();
                            }
                            if (logger.isDebugEnabled()) {
                                logger.debug("Injecting configuration parameters Map into " + target.getClass().getName() + "#" + m.getName());
                            }
                            m.invoke(target, parameters);
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException("Configuration parameter injection method '" + m.getName() + "' of " + target.getClass().getName() + " does not allow access", e);
                        } catch (InvocationTargetException e) {
                            // The underlying cause is passed on instead of the reflection wrapper,
                            // so the stack trace shows the component's own exception.
                            throw new RuntimeException("Configuration parameter injection method '" + m.getName() + "' of " + target.getClass().getName() + " failed with Exception", e.getCause());
                        }
                        // Ends the whole injection, skipping every method not yet visited.
                        return;
                    }
                }
                if (m.isAnnotationPresent(Parameter.class)) {
                    // Checks setter shape only by the 'set' prefix, void return and one argument.
                    if (!(m.getName().startsWith("set") && m.getReturnType() == Void.TYPE && m.getParameterTypes().length == 1)) {
                        throw new RuntimeException("Bad @Parameter injection method: " + target.getClass().getName() + "#" + m.getName() + ": Must be a well-formed JavaBean property setter method");
                    }
                    Parameter parameterAnnotation = m.getAnnotation(Parameter.class);
                    // The annotation name '.' means derive the name from the setter, so setMaxSize
                    // reads the key 'maxSize'.
                    String paramName = !".".equals(parameterAnnotation.name()) ? parameterAnnotation.name() : determinePropertyName(m.getName());
                    Class requiredType = m.getParameterTypes()[0];
                    // Reached when the method is named just 'set', since the property pattern
                    // needs at least one character after the prefix.
                    if (paramName == null) {
                        throw new RuntimeException("Unable to determine property name for parameter injection method: " + target.getClass().getName() + "#" + m.getName());
                    }
                    Object paramValue = parameters != null ? parameters.get(paramName) : null;
                    if (paramValue != null) {
                        Class paramType = paramValue.getClass();
                        // A primitive parameter type is never assignable from a boxed value class,
                        // so such values take the conversion branch below.
                        if (requiredType.isAssignableFrom(paramType)) {
                            try {
                                logger.debug("Injecting " + paramName + "=" + paramValue + " into " + target.getClass().getName() + "#" + m.getName());
                                m.invoke(target, paramValue);
                            } catch (Exception e) {
                                throw new RuntimeException("Failed to inject parameter '" + paramName + "' into " + target.getClass().getName() + "#" + m.getName(), e);
                            }
                        } else {
                            if (!canConvert(paramType, requiredType)) {
                                throw new RuntimeException("Incompatible parameter value for injection into " + target.getClass().getName() + "#" + m.getName() + " (required: " + requiredType.getName() + ", is: " + paramType.getName() + ")");
                            }
                            Object convertedParamValue = convertTo(paramValue, requiredType);
                            try {
                                logger.debug("Injecting " + paramName + "=" + paramValue + " into " + target.getClass().getName() + "#" + m.getName());
                                m.invoke(target, convertedParamValue);
                            } catch (Exception e) {
                                throw new RuntimeException("Failed to inject parameter '" + paramName + "' into " + target.getClass().getName() + "#" + m.getName(), e);
                            }
                        }
                    } else {
                        // An absent optional parameter leaves the setter uncalled, so the target
                        // keeps its existing value.
                        if (parameterAnnotation.required()) {
                            throw new RuntimeException("Missing required configuration parameter: '" + paramName + "' (" + requiredType.getName() + ")");
                        }
                    }
                }
            }
        } else {
            logger.warn("No target component to inject parameters into has been provided (doing nothing)");
        }
    }

    /**
     * Boolean targets use Boolean.parseBoolean on the value's text: 'TRUE' gives true, while 'yes'
     * or '1' give false. String targets get toString, so Integer 5 becomes '5'.
     */
    private static Object convertTo(Object value,
                                    Class toType) {
        if (value != null) {
            if (Boolean.class.isAssignableFrom(toType) || Boolean.TYPE.isAssignableFrom(toType)) {
                return Boolean.parseBoolean(value.toString());
            } else if (toType.equals(String.class)) {
                return value.toString();
            } else {
                throw new RuntimeException("Conversion of " + value.getClass().getName() + " to " + toType.getName() + " not supported");
            }
        } else {
            return null;
        }
    }

    /**
     * Only two conversions are allowed: a String into Boolean or boolean, and any value into
     * String, because Object is assignable from every class a value can have.
     */
    private static boolean canConvert(Class fromType,
                                      Class toType) {
        if (fromType.equals(String.class) && (Boolean.class.isAssignableFrom(toType) || Boolean.TYPE.isAssignableFrom(toType))) {
            return true;
        }
        if (Object.class.isAssignableFrom(fromType) && toType.equals(String.class)) {
            return true;
        }
        return false;
    }

    /**
     * Lower-cases only the first character after 'set': setMaxSize gives 'maxSize' and setURL
     * gives 'uRL'. Returns null when the name does not match; a null name throws
     * NullPointerException from the matcher.
     */
    public static String determinePropertyName(String methodName)
            throws NullPointerException {
        Matcher m = propertyExtractor.matcher(methodName);
        return m.matches() ? m.group(1).toLowerCase() + m.group(2) : null;
    }

    private static final Pattern propertyExtractor =
            Pattern.compile("set(.)(.*)");

    private static final Logger logger =
            LoggerFactory.getLogger(InjectionHelper.class);

}
