/*
 * Thread that ends once its slot group has no active threads; SlotList's destroyer thread joins it
 * before removing the group.
 */
package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;
import ixleNia.genControl.Priority;

public class SlotThread extends Thread {
    private final Logger        mf_rLogger;
    private final SlotGroup     mf_rSlotGroup;

    public SlotThread (ThreadGroup rThreadGroup, String strName, Logger rLogger, SlotGroup rSlotGroup) {
        super (rThreadGroup, strName);
        // Capped by the thread group's maximum priority.
        setPriority (Priority.SLOT);
        mf_rLogger = rLogger;
        mf_rSlotGroup = rSlotGroup;
        if (mf_rLogger.slots)
            mf_rLogger.memorize (this);
    }

	public void run () {
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, "BEGIN");
		try {
			// Blocks until the group is empty; an interrupt does not end it early, because the
			// wait only logs it.
			mf_rSlotGroup.waitForEmptyGroup ();
		}
        finally {
            if (mf_rLogger.slots)
                mf_rLogger.slots (this, "END");
        }
	}
}
