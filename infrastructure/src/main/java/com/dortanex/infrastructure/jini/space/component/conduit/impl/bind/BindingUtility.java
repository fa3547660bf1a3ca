/*
 * Applies a template's bind expression, assigning its public fields from quoted literals, from a
 * parameter map, or from properties of entries already pulled at that position or earlier.
 * updateBindings scans the expression with a regex, resolves each assignment's value and sets the
 * field by reflection, converting to String or an enum when the types differ. pullProperty walks a
 * dotted path through public fields, falling back to getters. The templates, pulled inputs and
 * input models are index-aligned. An unresolvable reference, a missing field or an incompatible
 * type surfaces as InvalidTemplateException.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl.bind;

import com.dortanex.infrastructure.jini.space.component.conduit.impl.InvalidTemplateException;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.EntryModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jini.core.entry.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BindingUtility {
    public static void updateBindings(int position, Entry[] inputTemplates,
                                      Entry[] pulledInputs, List<EntryModel> inputModels, Map<String, Object> parameters) throws InvalidTemplateException {


        // All three collections are indexed by the same position, so differing lengths would make
        // the backwards id search read the wrong slots.
        if (inputTemplates.length != pulledInputs.length ||
                inputTemplates.length != inputModels.size()) {
            throw new RuntimeException("Inconsistency between templates, input models, and already-pulled inputs (lengths)");
        }
        if (position > inputTemplates.length - 1) {
            throw new RuntimeException("No template at position [" + position + "]");
        }

        Entry template = inputTemplates[position];
        EntryModel model = inputModels.get(position);


        // A model without a binding leaves the template untouched.
        if (model.getBinding() != null) {

            Matcher m = bindExpressionSearch.matcher(model.getBinding());
            boolean found = false;


            // Each match is one assignment, applied in order, so a field assigned twice keeps the
            // later value; a binding with no match at all is rejected after the loop.
            while (m.find()) {
                found = true;

                String setField = m.group(1);
                String refId = m.group(3);
                String refField = m.group(4);
                String literal = m.group(5);

                Object value = null;
                String valueDesc = null;

                // Literals are always Strings here and are converted only when the target field is
                // set.
                if (literal != null) {
                    value = literal;
                    valueDesc = "'" + literal + "'";

                } else if (refId.equals("$parameters")) {

                    if (parameters == null || !parameters.containsKey(refField)) {


                        if (parameters != null) {
                            for (Map.Entry entry : parameters.entrySet()) {
                                logger.debug("Parameter: " + entry.getKey() + (entry.getKey() != null ? " (" + entry.getKey().getClass().getName() + ") : " : " : ") +
                                        entry.getValue() + (entry.getValue() != null ? " (" + entry.getValue().getClass().getName() + ")" : ""));
                            }
                        }

                        throw new InvalidTemplateException("Configuration parameter '" + refField + "' has not been provided, " +
                                "bind expression '" + model.getBinding() + "' cannot " +
                                "be satisfied");
                    }
                    value = parameters.get(refField);

                } else {
                    Entry referredToEntry = null;
                    // Scans from the current position back to 0, so the nearest model with that id
                    // wins, and the template's own slot is included.
                    for (int p = position; p >= 0; p--) {
                        EntryModel refModel = inputModels.get(p);
                        if (refModel != null && refId.equals(refModel.getId())) {
                            referredToEntry = pulledInputs[p];
                            break;
                        }
                    }
                    // This is also reached when the matching slot in pulledInputs is still null.
                    if (referredToEntry == null) {
                        throw new InvalidTemplateException("No Entry with id '" + refId + "' could be found in scope");
                    }

                    try {
                        value = pullProperty(refField, referredToEntry);
                    } catch (Exception e) {
                        throw new InvalidTemplateException("Cannot read '" + refField + "' from " +
                                referredToEntry.getClass().getName());
                    }
                    valueDesc = referredToEntry.getClass().getName() + "#" + refField;
                }

                try {
                    Field targetField = template.getClass().getField(setField);
                    // Conversion order: a null value clears the field, an assignable value is set
                    // as is, a String field gets toString(), and an enum field gets the constant
                    // whose name matches, e.g. 'RED' becomes Color.RED.
                    if (value == null) {
                        targetField.set(template, null);

                    } else if (targetField.getType().isAssignableFrom(value.getClass())) {
                        targetField.set(template, value);

                    } else if (targetField.getType().equals(String.class)) {
                        targetField.set(template, value.toString());

                    } else if (targetField.getType().isEnum()) {
                        targetField.set(template, Enum.valueOf((Class) targetField.getType(), value.toString()));

                    } else {
                        throw new InvalidTemplateException(template.getClass().getName() + "#" + setField +
                                " not compatible with " + valueDesc);
                    }

                } catch (NoSuchFieldException e) {
                    throw new InvalidTemplateException("Entry (type " + template.getClass().getName() +
                            ") has no such field: " + setField);
                } catch (IllegalAccessException e) {
                    throw new InvalidTemplateException("Entry (type " + template.getClass().getName() +
                            ") does not allow permission to set: " + setField);
                } catch (Exception e) {
                    throw new InvalidTemplateException("Failed setting field '" + setField + "' on " +
                            template.getClass().getName() + " to value '" + value + "': " + e.getMessage(), e);
                }
            }
            if (!found) {
                throw new InvalidTemplateException("Template binding expression is invalid (syntax error): " + model.getBinding());
            }
        }
    }

    /**
     * Resolves a dotted path one segment at a time, e.g. "customer.name" reads the public field
     * customer, then calls getName() if there is no public name field.
     */
    private static Object pullProperty(String refField, Entry referredToEntry) throws Exception {

        Object ctx = referredToEntry;

        for (String prop : refField.split("\\.")) {
            Matcher m = validProperty.matcher(prop);
            // Each segment is checked before the null check, so a malformed segment fails even
            // after a null intermediate.
            if (!m.matches()) {
                throw new Exception("'" + prop + "' is not a valid property name");
            }
            // A null link in the chain yields null instead of an error, and the target field is
            // then cleared.
            if (ctx == null) {
                return null;
            }
            try {
                ctx = ctx.getClass().getField(prop).get(ctx);

            } catch (NoSuchFieldException | SecurityException ef) {

                try {
                    Method getter = ctx.getClass().getMethod(toGetterName(prop));
                    // A void method cannot act as a getter, so it is reported the same way as a
                    // missing one.
                    if (getter.getReturnType().equals(void.class))
                        throw new NoSuchMethodException("non-void " + getter.getName());
                    ctx = getter.invoke(ctx, noParams);

                } catch (NoSuchMethodException | SecurityException em) {
                    throw new Exception(ctx.getClass() + " has no property '" + prop + "'");
                }
            }
        }

        return ctx;
    }

    /**
     * Capitalises the first character, e.g. "name" becomes "getName" and "x" becomes "getX"; null
     * or empty input is returned unchanged.
     */
    static String toGetterName(String prop) {
        if (prop == null || prop.length() <= 0) return prop;
        return "get" + prop.substring(0, 1).toUpperCase() + (prop.length() > 1 ? prop.substring(1) : "");
    }


    /**
     * Group 1 is the target field; group 3 is an id or $parameters and group 4 a dotted path;
     * group 5 is a quoted literal. For example, "a = o.b.c, t='x'" yields (a, o, b.c) and then (t,
     * literal x).
     */
    private static final Pattern bindExpressionSearch = Pattern.compile("\\s*(\\w+)\\s*=\\s*((\\$?\\w+)\\.([\\w\\.]+)|'([^']*?)')\\s*,?");

    private static final Pattern validProperty = Pattern.compile("\\w+");

    /**
     * Shared empty argument array for invoking no-arg getters.
     */
    private static Object[] noParams = new Object[0];

    private static final Logger logger = LoggerFactory.getLogger(BindingUtility.class);
}
