/*
 * Logger for the roblet side: each call builds one text line and hands it to the server's Logger2
 * unit. It also appends the same data as a structured entry to the RobletLog, from which LogThread
 * forwards it to the client. Callers in this package test the public log flag first, so building
 * messages is skipped when logging is off.
 */
package ixleNia.genControl.client.gM.far;

import ixleNia.genControl.unit.log.Logger2;
import ixleNia.genControl.unit.log.ObjectInfo;
import ixleNia.genControl.unit.log.ThreadInfo2;

import java.io.Serializable;
import java.util.Date;

import org.roblet.Robot;

class Logger
{

	//#############################################################################################

	Logger (
		final boolean xf_log,
		final String xf_strRoblet,
		final Robot xf_rRobot,
		final RobletLog xf_rRobletLog
		)
	{
		log = xf_log;
		mf_strRoblet = xf_strRoblet;
		mf_rLogger2 = (Logger2) xf_rRobot.getUnit (Logger2.class);
		mf_rRobletLog = xf_rRobletLog;
	}
	private final String mf_strRoblet;
	private final Logger2 mf_rLogger2;
	private final RobletLog mf_rRobletLog;
	/**
	 * Set once from the roblet's flag; the log methods do not check it themselves.
	 */
	public final boolean log;

	//#############################################################################################

	void log (
		final Object xf_rInstance,
		final Serializable xf_rData
		)
	{
		// Logs without a static part: the caller is logged as the instance.
		log (null, xf_rInstance, xf_rData);
	}

	void log (
		final Object xf_rStatic,
		final Object xf_rInstance,
		final Serializable xf_rData
		)
	{
		// The line holds the roblet name, an optional ":" with the static part, an optional
		// instance in angle brackets as class name "@" hex identity hash, and optional data after
		// a space. For example, roblet "r" logging "TRY" from a KillThread gives "r
		// <...KillThread@hash> TRY".
		final StringBuffer sf_rStringBuffer = new StringBuffer ();

		sf_rStringBuffer.append (mf_strRoblet);
		final String sf_strReport;
		if (xf_rStatic != null)
		{
			sf_rStringBuffer.append (":");
			sf_strReport = xf_rStatic.toString ();
			sf_rStringBuffer.append (sf_strReport);
		}
		else
			sf_strReport = null;

		final ObjectInfo sf_rObjectInfo;
		if (xf_rInstance != null)
		{
			sf_rStringBuffer.append (" <");
			if (xf_rInstance instanceof Class)
			{
				final String sf_strClassName = ((Class) xf_rInstance).getName ();
				sf_rStringBuffer.append (sf_strClassName);
				// A Class instance is logged by name only, with 0 in place of an identity hash.
				sf_rObjectInfo = new ObjectInfo (sf_strClassName, 0);
			}
			else
			{
				final String sf_strClassName = xf_rInstance.getClass ().getName ();
				final int sf_iObjectHashCode = System.identityHashCode (xf_rInstance);
				sf_rStringBuffer.append (sf_strClassName);
				sf_rStringBuffer.append ("@");
				sf_rStringBuffer.append (Integer.toHexString (sf_iObjectHashCode));
				sf_rObjectInfo = new ObjectInfo (sf_strClassName, sf_iObjectHashCode);
			}
			sf_rStringBuffer.append (">");
		}
		else
			sf_rObjectInfo = null;

		if (xf_rData != null)
		{
			sf_rStringBuffer.append (" ");
			sf_rStringBuffer.append (xf_rData);
		}

		// Taken before the Logger2 call, so the entry carries the time the log call began.
		final Date sf_rDate = new Date ();

		mf_rLogger2.log (sf_rStringBuffer);

		final Thread sf_rThread = Thread.currentThread ();
		// Describes the calling thread, so each entry tells which roblet thread logged it.
		final ThreadInfo2 sf_rThreadInfo2 = new ThreadInfo2 (
			sf_rThread.getName (),
			sf_rThread.getClass ().getName (),
			sf_rThread.getPriority (),
			sf_rThread.getThreadGroup ().getName ()
			);

		mf_rRobletLog.append (sf_rDate, sf_rThreadInfo2, sf_strReport, sf_rObjectInfo, xf_rData);
	}

}
