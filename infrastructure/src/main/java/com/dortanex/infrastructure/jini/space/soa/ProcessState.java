/*
 * Lifecycle states of a process; ProcessEntry's state defaults to Active.
 */
package com.dortanex.infrastructure.jini.space.soa;

public enum ProcessState {
    Active,
    Cancelled,
    Completed,
    Halted
}
