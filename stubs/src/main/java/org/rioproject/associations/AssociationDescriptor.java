/*
 * Stand-in for Rio's association descriptor (Rio is not served by Maven Central). The stand-in
 * discovers nothing, so there is nothing to describe.
 */
package org.rioproject.associations;

public class AssociationDescriptor {
}
