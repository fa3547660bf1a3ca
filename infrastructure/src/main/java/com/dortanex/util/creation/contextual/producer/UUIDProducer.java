package com.dortanex.util.creation.contextual.producer;

import java.util.UUID;
import java.util.function.Supplier;

/**
 * Produces a new random UUID string on every call.
 */
public class UUIDProducer implements Supplier<String> {

	@Override
	public String get() {
		return UUID.randomUUID().toString();
	}
}
