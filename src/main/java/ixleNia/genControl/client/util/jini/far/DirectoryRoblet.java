/*
 * Runs inside a robot as a roblet that sets the robot directory's server name and stays alive only
 * while the far side keeps calling back. execute starts a kill thread, then offers a FarImpl
 * wrapping it so remote dontKill calls reach it. It then obtains an Origin proxy and starts a log
 * thread that forwards queued entries to it. Last, a directory thread sets the server name. The
 * one RobletLog is shared: Logger queues entries into it and LogThread drains them.
 */
package ixleNia.genControl.client.util.jini.far;

import ixleNia.genControl.client.util.jini.near.Origin;
import ixleNia.genControl.unit.Proxies;
import ixleNia.genControl.unit.Remotes;

import org.roblet.directory.unit.Directory4ServerUnit;

public class DirectoryRoblet
implements
	org.roblet.Roblet,
	java.io.Serializable
{

	public DirectoryRoblet(
		boolean bLog,
		String strRoblet,
		String strServerName
	) {
		this.mf_log = bLog;
		this.mf_strRoblet = strRoblet;
		this.mf_strServerName = strServerName;
	}
	private final boolean mf_log;
	private final String mf_strRoblet;
	private final String mf_strServerName;
	

	/**
	 * Starts the kill, log and directory threads and returns without waiting
	 * for them.
	 */
	@Override
	public Object execute(org.roblet.Robot rRobot)
	throws Exception {
		
		// Created before the Logger and the LogThread because both must hold this same queue.
		RobletLog rRobletLog = new RobletLog();
		
		Logger rLogger = new Logger(mf_log, mf_strRoblet, rRobot, rRobletLog);
		if (rLogger.log) rLogger.log(this, "TRY");
		try {
			
			if (rLogger.log) rLogger.log(this, "Run kill thread");
			
			KillThread rKillThread = new KillThread(mf_strRoblet,rLogger);
			rKillThread.start();
				
			if (rLogger.log) rLogger.log(this, "Offer remote instance");
			
			// Needs the already started kill thread, since every dontKill call is forwarded to it.
			FarImpl farImpl = new FarImpl(rKillThread);
		
			((Remotes)rRobot.getUnit(Remotes.class)).offer(farImpl);
			
			if (rLogger.log) rLogger.log(this, "Obtain origin instance");
			
			Proxies proxies = (Proxies)rRobot.getUnit(Proxies.class);
			
			Origin rOrigin = (Origin)proxies.obtain(Origin.class);
			
			if (rLogger.log) rLogger.log(this, "Run log thread");
			
			// From here on, each logger call queues an entry that this thread sends to the origin.
			LogThread logThread = new LogThread(mf_strRoblet,rLogger,rRobletLog,rOrigin);
			logThread.start();
			
			if (rLogger.log) rLogger.log(this, "Run directory thread");
			
			Directory4ServerUnit directory4ServerUnit = (Directory4ServerUnit)rRobot.getUnit(Directory4ServerUnit.class);
			
			DirectoryThread directoryThread = new DirectoryThread(mf_strRoblet,rLogger,mf_strServerName,directory4ServerUnit);
			directoryThread.start();
			
			// Returns while the three threads keep running.
			return null;
		}
		finally {
			if (rLogger.log) rLogger.log(this, "FINALLY");	
			
		}
	}
}
