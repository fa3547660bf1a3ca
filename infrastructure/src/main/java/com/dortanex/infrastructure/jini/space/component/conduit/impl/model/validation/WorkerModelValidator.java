/*
 * Rejects a worker model that has no processing methods by throwing InvalidWorkerException, so a
 * class without Read- or Take-annotated parameters fails.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl.model.validation;

import com.dortanex.infrastructure.jini.space.component.conduit.InvalidWorkerException;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.model.WorkerModel;

public class WorkerModelValidator {

    public static void assertIsValid(WorkerModel workerModel) throws InvalidWorkerException {
        if (workerModel.getProcessingMethods().isEmpty()) {
            throw new InvalidWorkerException("There must be at least one processing method");
        }
    }

}
