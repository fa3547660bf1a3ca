package com.dortanex.infrastructure.jini.space.soa;

// Encodes the different classes of responses
public enum ResponseClassifier {
    /**
     * ServiceResponseEntry sets these through succeededWith, refusedWith and failedWith.
     */
    Success,             // I comply and I finished
    Refused,             // I do not comply (refused to start or to finish)
    Failed               // Work was started and finished but was not successful

}
