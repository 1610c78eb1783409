/*
 * Formats one message per event, writes it at once to the robot's Logger2 unit and queues a
 * structured RobletLogEntry for the log thread. The public log flag only lets callers skip
 * building messages. The log methods do not check it themselves.
 */
package ixleNia.genControl.client.util.jini.far;

import ixleNia.genControl.unit.log.Logger2;
import ixleNia.genControl.unit.log.ObjectInfo;
import ixleNia.genControl.unit.log.ThreadInfo2;

import java.util.Date;

class Logger
{

	Logger(
		boolean bLog,
		String strRoblet,
		org.roblet.Robot rRobot,
		RobletLog rRobletLog
	) {
		this.log = bLog;
		this.mf_strRoblet = strRoblet;
		this.mf_rLogger2 = (Logger2)rRobot.getUnit(Logger2.class);
		this.mf_rRobletLog = rRobletLog;
	}
	private final String mf_strRoblet;
	private final Logger2 mf_rLogger2;
	private final RobletLog mf_rRobletLog;
	
	public final boolean log;
	
	void log(Object rOrigin, java.io.Serializable rObjEntry) {
		// No job thread, so the message has no ":<job>" part and the entry's part stays null.
		log(null, rOrigin, rObjEntry);
	}
	
	void log(Object rJobThread, Object rOrigin, java.io.Serializable rObjEntry) {
		
		// Message shape: roblet, optional ":job", optional " <origin>", optional " entry"; e.g.
		// roblet "R1", a thread origin and "TRY" give "R1 <pkg.KillThread@1b6d3586> TRY".
		StringBuffer sbMessage = new StringBuffer();
		
		sbMessage.append(mf_strRoblet);
		
		String strJobThread;
		if (rJobThread != null) {
			sbMessage.append(":");
			strJobThread = rJobThread.toString();
			sbMessage.append(strJobThread);
		}
		else {
			strJobThread = null;
		}
		
		ObjectInfo rOriginObjectInfo;
		if (rOrigin != null) {
			sbMessage.append(" <");
			if (rOrigin instanceof Class) {
				
				String strOriginClass = ((Class)rOrigin).getName();
				sbMessage.append(strOriginClass);
				// A Class origin names the class, not an instance, so it is recorded with hash 0.
				rOriginObjectInfo = new ObjectInfo(strOriginClass, 0);
			}
			else {
				String strOriginClass = rOrigin.getClass().getName();
				// Identity hash, so the class@hex form does not depend on a toString or hashCode
				// override.
				int iOriginHash = System.identityHashCode(rOrigin);
				sbMessage.append(strOriginClass);
				sbMessage.append("@");
				sbMessage.append(Integer.toHexString(iOriginHash));
				rOriginObjectInfo = new ObjectInfo(strOriginClass, iOriginHash);
			}
			sbMessage.append(">");
		}
		else {
			rOriginObjectInfo = null;
		}
		
		if (rObjEntry != null) {
			sbMessage.append(" ");
			sbMessage.append(rObjEntry);
		}
		
		Date rDate = new Date();
		
		mf_rLogger2.log(sbMessage);
		
		Thread thread = Thread.currentThread();
		
		// Describes the calling thread, not the origin object.
		ThreadInfo2 rThreadInfo2 = new ThreadInfo2(thread.getName(),thread.getClass().getName(),thread.getPriority(),thread.getThreadGroup().getName());		
		
		// Every call also queues an entry for the log thread, even when the remote send later
		// fails. strJobThread stays null unless a job thread is given.
		mf_rRobletLog.append(rDate, rThreadInfo2, strJobThread, rOriginObjectInfo, rObjEntry);
	}

}
