package com.dortanex.infrastructure.jini.space.component.conduit;

/**
 * InvalidWorkerException - Some generic exception in the managing of the JavaSpace in EntryConduit object
 *
 */
public class InvalidWorkerException extends Exception {
    private static final long serialVersionUID = 8957958479441342392L;

    /**
     * Carries only a message; there is no constructor that takes a cause.
     */
    public InvalidWorkerException(String message) {
        super(message);
    }
}
