/*
 * Declares no constants, so a variable of this type can only hold null.
 */
package com.dortanex.infrastructure.jini.space.soa;

public enum EmptyPreconditions {
}
