/*
 * Checked exception for an unusable entry template type or produced template, optionally keeping
 * the underlying cause.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl;

public class InvalidTemplateException extends Exception {
    private static final long serialVersionUID = -8037963988615422182L;

    public InvalidTemplateException(String msg) {
        super(msg);
    }

    public InvalidTemplateException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
