/*
 * Marker subtype of EntryModel, adding no state; only its class matters.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl.model;

public class TakeEntryModel extends EntryModel {
}
