/*
 * Stand-in for Rio's association proxy utility (Rio is not served by Maven Central). The
 * stand-in wraps no service in a proxy, so the service is handed back as it is.
 */
package org.rioproject.associations;

public class AssociationProxyUtil {

    public static <T> T getService(T service) {
        return service;
    }
}
