/*
 * Pairs an exception with a thread-info field in a serializable value.
 */
package ixleNia.genControl.unit.log.future;

import ixleNia.genControl.unit.log.ThreadInfo2;

import java.io.Serializable;

public class UncaughtExceptionInfo implements Serializable
{
	public final ThreadInfo2 mf_rThreadInfo2 = null;

	public final Exception mf_rException;

	public UncaughtExceptionInfo(Thread rThread, Exception rException)
	{
		mf_rException = rException;
	}

	@Override
	public String toString()
	{
		// String concatenation renders a null field as "null".
		return "Uncaugth exception in " + mf_rThreadInfo2 + " - " + mf_rException;
	}

}
