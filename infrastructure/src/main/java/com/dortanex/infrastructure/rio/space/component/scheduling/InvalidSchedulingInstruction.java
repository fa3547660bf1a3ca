/*
 * Checked exception carrying a message, thrown by SchedulingInstructionParser for malformed
 * schedule parameters.
 */
package com.dortanex.infrastructure.rio.space.component.scheduling;

public class InvalidSchedulingInstruction extends Exception
{
    public InvalidSchedulingInstruction(String message) {
        super(message);
    }
}
