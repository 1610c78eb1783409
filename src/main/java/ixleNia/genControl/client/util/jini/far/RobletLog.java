/*
 * Unbounded FIFO queue guarded by this object's monitor: append adds at the tail and wakes a
 * waiter, and getNext blocks until an entry exists and removes the head.
 */
package ixleNia.genControl.client.util.jini.far;

import ixleNia.genControl.unit.log.ObjectInfo;
import ixleNia.genControl.unit.log.ThreadInfo2;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;

class RobletLog
{

	RobletLog() {
	}
	private final LinkedList<RobletLogEntry> mf_rLinkedList_RobletLogEntry =
		new LinkedList<RobletLogEntry>();

	synchronized void append(
		Date rDate,
		ThreadInfo2 rThreadInfo2,
		String strPart,
		ObjectInfo rObjectInfo_instance,
		Serializable rInfo
	) {
		mf_rLinkedList_RobletLogEntry.addLast(
			new RobletLogEntry(
				rDate, 
				rThreadInfo2,
				strPart, 
				rObjectInfo_instance, 
				rInfo
			)
		);
		// A single notify is enough here, since each queue in the shown code has one reader, its
		// LogThread.
		notify();
	}

	synchronized RobletLogEntry getNext()
	throws
		InterruptedException {
		
		// Re-checked after every wake-up, so a spurious wake-up cannot remove from an empty list.
		while (mf_rLinkedList_RobletLogEntry.size() == 0)
			wait();
		
		return mf_rLinkedList_RobletLogEntry.removeFirst();
	}
	
}
