/*
 * Checked exception for an unusable template producer: an empty or invalid property, a null
 * context, or a missing or failing getter.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl;

public class InvalidTemplateProducerException extends Exception {
    private static final long serialVersionUID = 6628427236210467756L;

    public InvalidTemplateProducerException(String msg) {
        super(msg);
    }
    
    public InvalidTemplateProducerException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
