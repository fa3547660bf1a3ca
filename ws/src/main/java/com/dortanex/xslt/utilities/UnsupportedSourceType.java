package com.dortanex.xslt.utilities;

/**
 * Thrown when a Source of a kind that cannot be handled is given.
 */
public class UnsupportedSourceType extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnsupportedSourceType(String message)
	{
		super(message);
	}
}
