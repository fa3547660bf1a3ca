/*
 * Stand-in for Rio's service bean context (Rio is not served by Maven Central), made by the host
 * for each bean it deploys, with the service's name and a registry of its watches.
 */
package org.rioproject.core.jsb;

import org.rioproject.opstring.ServiceElement;
import org.rioproject.watch.WatchRegistry;

public class ServiceBeanContext {

    public ServiceBeanContext(String serviceName) {
        this.serviceElement = new ServiceElement(serviceName);
    }

    public ServiceElement getServiceElement() {
        return serviceElement;
    }

    public WatchRegistry getWatchRegistry() {
        return watchRegistry;
    }

    private final ServiceElement serviceElement;
    private final WatchRegistry watchRegistry = new WatchRegistry();
}
