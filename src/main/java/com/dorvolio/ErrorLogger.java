/*
 * Prints a fixed word, or an exception and its stack trace, to standard error.
 */
package com.dorvolio;

/**
 * Reports failures to System.err.
 */
public final class ErrorLogger
{
	public static void logError()
	{
		System.err.println("Error");
	}

	public static void logException(Exception e)
	{
		System.err.println(e);
		e.printStackTrace();
	}
}
