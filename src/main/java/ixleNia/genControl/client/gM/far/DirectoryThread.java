/*
 * Mirrors the names of the roblet server's directory unit into the client's Origin. Each turn
 * reads the current name set, calls Origin.add for names that are new since the last turn and
 * Origin.remove for names that are gone. It then stores the set as the new snapshot and blocks in
 * waitChange until the next turn. An interrupt ends the thread quietly; any other failure ends it
 * with a RuntimeException.
 */
package ixleNia.genControl.client.gM.far;

import ixleNia.genControl.client.gM.near.Origin;

import java.util.HashSet;
import java.util.Set;

import org.roblet.directory.unit.Directory4ClientUnit;

class DirectoryThread
	extends Thread
{

	//#############################################################################################

	DirectoryThread (
		final String xf_strRoblet,
		final Logger xf_rLogger,
		final Origin xf_rOrigin,
		final Directory4ClientUnit xf_rDirectory4ClientUnit
		)
	{
		super (xf_strRoblet + "-directory");

		mf_rLogger = xf_rLogger;
		mf_rOrigin = xf_rOrigin;
		mf_rDirectory4ClientUnit = xf_rDirectory4ClientUnit;
		mf_rSet_String = new HashSet <String> ();
	}
	private final Logger mf_rLogger;
	private final Origin mf_rOrigin;
	private final Directory4ClientUnit mf_rDirectory4ClientUnit;
	/**
	 * Names reported to Origin on the previous turn; empty at first, so the first turn adds every
	 * name.
	 */
	private final Set <String> mf_rSet_String;

	//#############################################################################################

	public void run ()
	{
		if (mf_rLogger.log)
			mf_rLogger.log (this, "TRY");
		try
		{
			// Version passed to waitChange: 0 on the first call, then whatever the previous call
			// returned.
			long i_lVersion = 0L;

			while (true)
			{
				final Set <String> sf_rSet_String = mf_rDirectory4ClientUnit.getNames ();
				String Notice = "Got names ";
				for (final String sf_strName : sf_rSet_String)
					Notice += sf_strName + " ";
				if (mf_rLogger.log)
					mf_rLogger.log (this, Notice);

				// Diff by removal: with a snapshot {a, b} and current names {b, c}, the copy
				// starts as {a, b}, b is removed, c is not found and so added, and the leftover
				// {a} is removed from Origin.
				final HashSet <String> i_rHashSet_String = new HashSet <String> (mf_rSet_String);

				for (final String sf_strName : sf_rSet_String)
					if (!i_rHashSet_String.remove (sf_strName))
					{
						if (mf_rLogger.log)
							mf_rLogger.log (this, "CALL mf_rOrigin.add(" + sf_strName + ") ...");
						mf_rOrigin.add (sf_strName);
						if (mf_rLogger.log)
							mf_rLogger.log (this, "... called mf_rOrigin.add(" + sf_strName + ")");
					}
				for (final String sf_strName : i_rHashSet_String)
				{
					if (mf_rLogger.log)
						mf_rLogger.log (this, "CALL mf_rOrigin.remove(" + sf_strName + ") ...");
					mf_rOrigin.remove (sf_strName);
					if (mf_rLogger.log)
						mf_rLogger.log (this, "... called mf_rOrigin.remove(" + sf_strName + ")");
				}

				// The snapshot is replaced only after every remote call succeeded; a failing call
				// leaves the loop through the exception handler.
				mf_rSet_String.clear ();
				mf_rSet_String.addAll (sf_rSet_String);

				if (mf_rLogger.log)
					mf_rLogger.log (this, "WAIT for change ...");
				i_lVersion = mf_rDirectory4ClientUnit.waitChange (i_lVersion);
				if (mf_rLogger.log)
					mf_rLogger.log (this, "... waited for change");
			}
		}
		catch (final InterruptedException sf_rInterruptedException)
		{
			if (mf_rLogger.log)
				mf_rLogger.log (this, "INTERRUPTED");
		}
		catch (final Exception sf_rException)
		{
			if (mf_rLogger.log)
				mf_rLogger.log (this, sf_rException);
			// Wraps checked failures, such as those of the remote calls, and ends the thread.
			throw new RuntimeException ("End roblet due to exception", sf_rException);
		}
		finally
		{
			if (mf_rLogger.log)
				mf_rLogger.log (this, "FINALLY");
		}
	}

}
