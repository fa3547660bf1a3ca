/*
 * Groups a worker class with its processing methods. The set has a getter but no setter, so
 * callers add to it directly. ProcessingMethodModel does not override equals or hashCode, so
 * membership is by identity and iteration order is unspecified.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl.model;

import java.util.HashSet;
import java.util.Set;

public class WorkerModel {

    public Set<ProcessingMethodModel> getProcessingMethods() {
        return processingMethods;
    }

    public Class getWorkerClass() {
        return workerClass;
    }

    public void setWorkerClass(Class workerClass) {
        this.workerClass = workerClass;
    }

    @Override
    public String toString() {
        return "Worker " + (workerClass !=null ? workerClass.getName() : "(none)") + " with " +
                "processing methods: " + processingMethods;
    }
    private Set<ProcessingMethodModel> processingMethods = new HashSet<>();
    private Class workerClass;
}
