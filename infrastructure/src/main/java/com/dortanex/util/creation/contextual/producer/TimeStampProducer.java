/*
 * Supplies the current time as a Calendar in the default time zone and locale.
 */
package com.dortanex.util.creation.contextual.producer;

import java.util.Calendar;
import java.util.function.Supplier;

/**
 * Produces the current time.
 */
public class TimeStampProducer implements Supplier<Calendar> {

	@Override
	public Calendar get() {
		return Calendar.getInstance();
	}
}
