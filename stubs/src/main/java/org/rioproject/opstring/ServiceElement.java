/*
 * Stand-in for Rio's service element (Rio is not served by Maven Central): here only the name of
 * the deployed service.
 */
package org.rioproject.opstring;

public class ServiceElement {

    public ServiceElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private final String name;
}
