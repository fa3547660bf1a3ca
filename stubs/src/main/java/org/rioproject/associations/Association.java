/*
 * Stand-in for Rio's association (Rio is not served by Maven Central): a handle on another
 * service, usable once its state is DISCOVERED or CHANGED. The stand-in discovers nothing, so a
 * plain association holds no service; DirectAssociation hands one in.
 */
package org.rioproject.associations;

public class Association<T> {

    public enum State {
        PENDING,
        DISCOVERED,
        CHANGED
    }

    public Association(AssociationDescriptor descriptor) {
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public T getService() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + state + "]";
    }

    private volatile State state = State.PENDING;
}
