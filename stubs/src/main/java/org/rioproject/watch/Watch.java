/*
 * Stand-in for Rio's watch (Rio is not served by Maven Central): a named measurement whose
 * value is read from toString.
 */
package org.rioproject.watch;

public abstract class Watch {

    protected Watch(String id) {
        this.id = id;
    }

    protected final String id;
}
