/*
 * Drains the RobletLog in order and sends each entry to the client's Origin. When an entry's data
 * cannot be serialized, it resends a copy with the data replaced by its toString. Any other I/O
 * failure drops the entry and logs the error. The thread ends when it is interrupted while waiting
 * for the next entry.
 */
package ixleNia.genControl.client.gM.far;

import ixleNia.genControl.client.gM.near.Origin;

import java.io.IOException;
import java.io.NotSerializableException;

class LogThread
	extends Thread
{

	LogThread (
		final String xf_strRoblet,
		final Logger xf_rLogger,
		final RobletLog xf_rRobletLog,
		final Origin xf_rOrigin
		)
	{
		super (xf_strRoblet + "-Log");

		mf_rLogger = xf_rLogger;
		mf_rRobletLog = xf_rRobletLog;
		mf_rOrigin = xf_rOrigin;
	}
	private final Logger mf_rLogger;
	private final RobletLog mf_rRobletLog;
	private final Origin mf_rOrigin;

	//#############################################################################################

	public void run ()
	{
		if (mf_rLogger.log)
			mf_rLogger.log (this, "TRY");
		try
		{
			while (true)
			{
				final RobletLogEntry sf_rRobletLogEntry = mf_rRobletLog.getNext ();

				try
				{
					mf_rOrigin.log (sf_rRobletLogEntry);
				}
				catch (final NotSerializableException sf_rNotSerializableException)
				{
					final RobletLogEntry i_rRobletLogEntry = new RobletLogEntry (
						sf_rRobletLogEntry.mf_rDate,
						sf_rRobletLogEntry.mf_rThreadInfo2,
						sf_rRobletLogEntry.mf_strPart,
						sf_rRobletLogEntry.mf_rObjectInfo_instance,
						sf_rRobletLogEntry.mf_rSerializable.toString ()
						);
					try
					{
						mf_rOrigin.log (i_rRobletLogEntry);
					}
					catch (final IOException sf_rIOException)
					{
						if (mf_rLogger.log)
							mf_rLogger.log (this, sf_rIOException);
					}
				}
				catch (final IOException sf_rIOException)
				{
					if (mf_rLogger.log)
						mf_rLogger.log (this, sf_rIOException);
				}
			}
		}
		catch (final InterruptedException sf_rInterruptedException)
		{
			if (mf_rLogger.log)
				mf_rLogger.log (this, "INTERRUPTED");
		}
		finally
		{
			if (mf_rLogger.log)
				mf_rLogger.log (this, "FINALLY");
		}
	}

}
