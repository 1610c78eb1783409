/*
 * Unbounded FIFO queue of log entries between the Logger, which appends from any thread, and
 * LogThread, which takes them one by one; both methods synchronize on this object.
 */
package ixleNia.genControl.client.gM.far;

import ixleNia.genControl.unit.log.ObjectInfo;
import ixleNia.genControl.unit.log.ThreadInfo2;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;

class RobletLog
{

	private final LinkedList <RobletLogEntry> mf_rLinkedList_RobletLogEntry;

	RobletLog ()
	{
		mf_rLinkedList_RobletLogEntry = new LinkedList <RobletLogEntry> ();
	}

	//#############################################################################################

	synchronized void append (
		final Date xf_rDate,
		final ThreadInfo2 xf_rThreadInfo2,
		final String xf_strSender,
		final ObjectInfo xf_rObjectInfo,
		final Serializable xf_rData
		)
	{
		mf_rLinkedList_RobletLogEntry.addLast (
			new RobletLogEntry (
				xf_rDate,
				xf_rThreadInfo2,
				xf_strSender,
				xf_rObjectInfo,
				xf_rData
				)
			);
		// Wakes one thread blocked in getNext.
		notify ();
	}

	synchronized
		RobletLogEntry
		getNext ()
		throws InterruptedException
	{
		// A loop rather than an if, so a wakeup with the list still empty waits again;
		// interrupting the waiter throws InterruptedException, which ends LogThread.
		while (mf_rLinkedList_RobletLogEntry.size () == 0)
			wait ();
		return mf_rLinkedList_RobletLogEntry.removeFirst ();
	}

}
