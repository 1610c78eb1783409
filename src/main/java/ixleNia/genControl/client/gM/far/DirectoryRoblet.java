/*
 * Roblet that runs on a roblet server and starts three threads there before execute returns null.
 * A kill thread ends the roblet unless the client keeps calling dontKill on the offered FarImpl. A
 * log thread forwards buffered log entries to the client's Origin, and a directory thread reports
 * directory name changes to that Origin. All three share one Logger and its RobletLog.
 */
package ixleNia.genControl.client.gM.far;

import ixleNia.genControl.client.gM.near.Origin;
import ixleNia.genControl.unit.Proxies;
import ixleNia.genControl.unit.Remotes;

import java.io.Serializable;

import org.roblet.Roblet;
import org.roblet.Robot;
import org.roblet.directory.unit.Directory4ClientUnit;

public class DirectoryRoblet
	implements Roblet, Serializable
{

	//#############################################################################################

	public DirectoryRoblet (
		final boolean xf_log,
		final String xf_strRoblet
		)
	{
		mf_log = xf_log;
		mf_strRoblet = xf_strRoblet;
	}

	/**
	 * mf_log decides whether the Logger writes anything; mf_strRoblet prefixes thread names and
	 * log lines.
	 */
	private final boolean mf_log;
	private final String mf_strRoblet;

	//#############################################################################################

	public Object execute (
		final Robot xf_rRobot
		)
		throws Exception
	{
		final RobletLog sf_rRobletLog = new RobletLog ();

		final Logger sf_rLogger = new Logger (
			mf_log, mf_strRoblet, xf_rRobot, sf_rRobletLog
			);

		if (sf_rLogger.log)
			sf_rLogger.log (this, "TRY");
		try
		{
			if (sf_rLogger.log)
				sf_rLogger.log (this, "Run kill thread");
			final KillThread sf_rKillThread = new KillThread (
				mf_strRoblet, sf_rLogger
				);
			// Started before the remote instance is offered, since FarImpl forwards dontKill to
			// it. If a later step throws, this thread is already running and ends the thread group
			// unless dontKill calls arrive.
			sf_rKillThread.start ();

			if (sf_rLogger.log)
				sf_rLogger.log (this, "Offer remote instance");
			final FarImpl sf_rFarImpl = new FarImpl (sf_rKillThread);
			((Remotes) xf_rRobot.getUnit (Remotes.class))
				.offer (sf_rFarImpl)
				;

			if (sf_rLogger.log)
				sf_rLogger.log (this, "Obtain origin instance");
			final Origin sf_rOrigin = (Origin) ((Proxies) xf_rRobot.getUnit (Proxies.class))
				.obtain (Origin.class)
				;

			if (sf_rLogger.log)
				sf_rLogger.log (this, "Run log thread");
			final LogThread sf_rLogThread = new LogThread (
				mf_strRoblet,
				sf_rLogger, sf_rRobletLog, sf_rOrigin
				);
			sf_rLogThread.start ();

			if (sf_rLogger.log)
				sf_rLogger.log (this, "Run directory thread");
			final Directory4ClientUnit sf_rDirectory4ClientUnit
				= (Directory4ClientUnit) xf_rRobot.getUnit (Directory4ClientUnit.class)
				;
			final DirectoryThread sf_rDirectoryThread = new DirectoryThread (
				mf_strRoblet,
				sf_rLogger, sf_rOrigin, sf_rDirectory4ClientUnit
				);
			sf_rDirectoryThread.start ();

			// Returns at once; the roblet keeps running through the started threads.
			return null;
		}
		finally
		{
			if (sf_rLogger.log)
				sf_rLogger.log (this, "FINALLY");
		}
	}

}
