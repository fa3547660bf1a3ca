/*
 * Converts XML Schema duration strings to milliseconds.
 */
package com.dortanex.util.duration;

import java.util.Calendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public class DurationUtility {

	/**
	 * An XML duration in milliseconds, measured from now: "PT24H" gives 86400000.
	 */
	public static long asMilliseconds(String xmlDuration) {
		try {
			// Measuring against the current calendar fixes the length of any month or year part; a
			// malformed string makes newDuration throw IllegalArgumentException.
			return DatatypeFactory.newInstance().newDuration(xmlDuration).getTimeInMillis(Calendar.getInstance());
		} catch (DatatypeConfigurationException e) {
			// A missing factory implementation is turned into an unchecked exception, so callers
			// need not declare it.
			throw new RuntimeException("Failed to create instance of XML datatype factory", e);
		}
	}
}
