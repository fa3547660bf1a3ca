/*
 * Defines how a space component handles an entry that could not be deserialized.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl.asylum;

import net.jini.core.entry.UnusableEntryException;

public interface EntryAsylum {

    void commitBecauseOf(UnusableEntryException cause);
}
