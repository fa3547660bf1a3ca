/*
 * Checked exception that holds Bean Validation failures for entries. It copies the whole set of
 * ConstraintViolation objects and builds its message from them.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;

import net.jini.core.entry.Entry;

public class InvalidEntriesException extends Exception {
    private static final long serialVersionUID = -3871125988990527622L;
    private static class MessageBuilder {
        /**
         * Produces one "SimpleClassName.propertyPath: message" string per violation, and
         * List.toString brackets them, e.g. [Order.id: may not be null]. The order follows the
         * given set.
         */
        public static String buildMessage(Set<ConstraintViolation<Entry>> v) {
            List<String> messages = new ArrayList<String>();
            for(ConstraintViolation<Entry> violation : v) {
                messages.add(violation.getRootBean().getClass().getSimpleName()+
                             "."+
                             violation.getPropertyPath()+
                             ": "+
                             violation.getMessage());
            }
            return messages.toString();
        }
    }

    public InvalidEntriesException(Set<ConstraintViolation<Entry>> violations) {
        super(MessageBuilder.buildMessage(violations));
        // The field initialiser below runs before this body despite its position, so addAll has a
        // set to fill. The caller's set is copied, not kept.
        this.violations.addAll(violations);
    }

    public Set<ConstraintViolation<Entry>> getViolations() {
        return violations;
    }

    private Set<ConstraintViolation<Entry>> violations = new HashSet<ConstraintViolation<Entry>>();        
}
