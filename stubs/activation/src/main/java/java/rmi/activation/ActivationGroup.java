/*
 * Stand-in for the java.rmi.activation API that JDK 15 removed. River 2.2 links against these
 * classes even when nothing is activatable; only the members it names are here, and none of them
 * activates anything. Goes on -Xbootclasspath/a, since java.* cannot come from the class path.
 */
package java.rmi.activation;

public abstract class ActivationGroup {
    public static ActivationSystem getSystem() throws ActivationException {
        throw new ActivationException("Activation is not available on this JDK");
    }
}
