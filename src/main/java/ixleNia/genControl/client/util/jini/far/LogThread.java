/*
 * Drains the shared RobletLog and sends each entry to the Origin proxy, blocking in getNext while
 * the queue is empty. A failed send is logged through the Logger and the entry dropped, so the
 * loop goes on until interrupted.
 */
package ixleNia.genControl.client.util.jini.far;

import ixleNia.genControl.client.util.jini.near.Origin;

import java.io.IOException;
import java.io.NotSerializableException;

class LogThread
extends Thread
{

	LogThread(
		String strName,
		Logger rLogger,
		RobletLog rRobletLog,
		Origin rOrigin
	) {
		super(strName + "-Log");
		this.mf_rLogger = rLogger;
		this.mf_rRobletLog = rRobletLog;
		this.mf_rOrigin = rOrigin;
	}
	private final Logger mf_rLogger;
	private final RobletLog mf_rRobletLog;
	private final Origin mf_rOrigin;

	@Override
	public void run() {
		if (mf_rLogger.log) mf_rLogger.log(this, "TRY");	
		try {
			for (;;) {
				
				RobletLogEntry robletLogEntry = mf_rRobletLog.getNext();
				
				try {					
					mf_rOrigin.log(robletLogEntry);
				}
				catch (NotSerializableException exception) {
					// resend with the payload replaced by its string form
					RobletLogEntry robletLogEntry2 =
						new RobletLogEntry(
							robletLogEntry.mf_rDate,
							robletLogEntry.mf_rThreadInfo2,
							robletLogEntry.mf_strPart,
							robletLogEntry.mf_rObjectInfo_instance,
							robletLogEntry.mf_rSerializable.toString()
						);
					try {
						mf_rOrigin.log(robletLogEntry2);
					}
					catch (IOException ioException) {
						// A second failure drops the entry; the log call itself queues one more
						// entry, which this loop will also try to send.
						if (mf_rLogger.log) mf_rLogger.log(this, ioException);
					}
				}
				catch (IOException ioException) {
					// No retry: the entry is lost, and the logged IOException comes back through
					// the queue as a new entry.
					if (mf_rLogger.log) mf_rLogger.log(this, ioException);
				}
			}
		}
		catch (InterruptedException interruptedException) {
			// getNext throws this when the kill thread's group interrupt reaches this thread,
			// ending the loop.
			if (mf_rLogger.log) mf_rLogger.log(this, "INTERRUPTED");	
		}
		finally {
			if (mf_rLogger.log) mf_rLogger.log(this, "FINALLY");	
		}
	}

}
