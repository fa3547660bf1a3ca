/*
 * Wraps an object already in hand as an Association that reports DISCOVERED from construction, so
 * Associations.usable accepts it at once.
 */
package com.dortanex.infrastructure.rio;

import org.rioproject.associations.Association;
import org.rioproject.associations.AssociationDescriptor;

public class DirectAssociation<T> extends Association<T> {

	private T service;

	public DirectAssociation(T service) {
		super(new AssociationDescriptor());
		this.service = service;
		setState(Association.State.DISCOVERED);
	}

	@Override
	public T getService() {
		return this.service;
	}
}
