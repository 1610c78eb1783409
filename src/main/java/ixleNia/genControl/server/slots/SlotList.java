/*
 * Keeps at most one SlotGroup per slot number and serialises starting, replacing, invoking and
 * closing through one shared Lock. run() halts and discards any group on the slot, registers a new
 * one and runs the roblet. Afterwards a SlotThread waits for the group's threads to end, and a
 * destroyer thread then removes the group unless a newer group holds the slot. invoke() routes a
 * remote call to the slot's group, and _SlotList() closes the list so later run() and invoke()
 * calls return null.
 */
package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;
import ixleNia.genControl.ModuleCollection;
import ixleNia.genControl.client.server.ExecutionException;
import ixleNia.genControl.client.server.Invoke;
import ixleNia.genControl.client.server.OwnerException;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.server.shell.protocol.Transport;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.roblet.Roblet;

class SlotList {
    private final Logger                    mf_rLogger;
    private final ThreadGroup               mf_rThreadGroup;
    private final Use                       mf_rUse;
    private final ModuleCollection          mf_rModuleCollection;

    private final Lock                      mf_rLock;
    /**
     * Maps a slot number (Integer) to its SlotGroup; reads and writes happen inside this object's
     * monitor.
     */
    private final HashMap                   mf_rHashMap_iSlot_SlotGroup;


    SlotList (Logger rLogger, ThreadGroup rThreadGroup, Use rUse, ModuleCollection rModuleCollection) {
        mf_rLogger = rLogger;
        mf_rThreadGroup = rThreadGroup;
        mf_rUse = rUse;
        mf_rModuleCollection = rModuleCollection;
        
        mf_rLock = new Lock (mf_rLogger);
        mf_rHashMap_iSlot_SlotGroup = new HashMap ();
    }

    /**
     * Sets the closed flag under the Lock, then force-halts and tears down every registered group
     * before emptying the map; destroyer threads still pending see the flag and leave the map
     * alone.
     */
    void _SlotList () {
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, "_SlotList() - ENTER");
        try {
            mf_rLock.lockAndWaitIfNecessary();
            m_bClosed = true;
            Iterator rIteratorSlot = mf_rHashMap_iSlot_SlotGroup.values ().iterator ();
            while (rIteratorSlot.hasNext ()) {
                SlotGroup rSlotGroup = (SlotGroup)rIteratorSlot.next ();
                rSlotGroup.halt ();
                rSlotGroup._SlotGroup ();
            }
            mf_rHashMap_iSlot_SlotGroup.clear ();
            mf_rLock.unlockAndNotify ();
        }
        finally {
            if (mf_rLogger.slots)
                mf_rLogger.slots (this, "_SlotList() - LEAVE");
        }       
    }
        private boolean                 m_bClosed = false;

    /**
     * Hands out 0, 1, 2, … in call order; synchronized so concurrent callers get distinct numbers.
     */
    synchronized int            getSlot () {
        return m_iNextSlot++;
    }
        private int                     m_iNextSlot = 0;

    Object run(RobletDescription rRobletDescription, InputStream rInputStream, OutputStream rOutputStream, Transport rTransport, String strJVMURL, int iJVMID, boolean bRemotes) throws ExecutionException, OwnerException {
        int     iSlot = rRobletDescription.mf_iSlot;
        Roblet  rRoblet = rRobletDescription.mf_rRoblet;

        mf_rLock.lockAndWaitIfNecessary();
        if (m_bClosed) {
            mf_rLock.unlockAndNotify ();
            return null;
        }           

        // Any group still on this slot is halted and torn down before a new one starts, so a run
        // with a null roblet just empties the slot.
        halt (iSlot);
        if (rRoblet == null) {
            mf_rLock.unlockAndNotify ();
            return null;
        }           

        SlotGroup       rGroup = new SlotGroup (mf_rThreadGroup, "slot group "+rRobletDescription, mf_rLogger, this, iSlot);
        init (rGroup);
        Object  oResult;
        try {
            // The Lock is still held when passed to the group and is taken again below once run
            // returns.
            oResult = rGroup.run (rRobletDescription, mf_rLock, mf_rUse, mf_rModuleCollection, rInputStream, rOutputStream, rTransport, strJVMURL, iJVMID, bRemotes);
        }
        catch (Throwable rThrowable) {
            // Same cleanup as on success, then the original throwable is rethrown. If the group
            // was destroyed meanwhile, e.g. by another run on the slot, null is returned and the
            // throwable is dropped.
            mf_rLock.lockAndWaitIfNecessary ();
            try {
                if (rGroup.isDestroyed ())
                    return null;
                // The SlotThread belongs to the parent thread group, so it is not counted while it
                // waits for this group to empty.
                Thread rSlotThread = new SlotThread (mf_rThreadGroup, strJVMURL+"-Slot"+rRobletDescription, mf_rLogger, rGroup);
                rSlotThread.start ();
                destroy (rGroup, rSlotThread, rRobletDescription);
            }
            finally {
                mf_rLock.unlockAndNotify ();
            }
            throw rThrowable;
        }   
        mf_rLock.lockAndWaitIfNecessary ();
        try {
            // A group torn down while its roblet ran, by a newer run on the slot or by closing,
            // yields null instead of its result.
            if (rGroup.isDestroyed ())
                return null;
            Thread rSlotThread = new SlotThread (mf_rThreadGroup, strJVMURL+"-Slot"+rRobletDescription, mf_rLogger, rGroup);
            rSlotThread.start ();
            destroy (rGroup, rSlotThread, rRobletDescription);
        }
        finally {
            mf_rLock.unlockAndNotify ();
        }
        return oResult;
    }


// init, done
    
    private synchronized void   init (SlotGroup rSlotGroup) {
        int     iID = rSlotGroup.mf_iID;
        mf_rHashMap_iSlot_SlotGroup.put (new Integer (iID), rSlotGroup);
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, "Added " + rSlotGroup + " to slot " + iID);
    }
    
    private synchronized void   done (SlotGroup rSlotGroup) {
        int         iID = rSlotGroup.mf_iID;
        SlotGroup   rSlotGroup_Mapped = (SlotGroup)mf_rHashMap_iSlot_SlotGroup.get (new Integer (iID));
        // The identity check keeps a newer group placed under the same slot number from being
        // removed.
        if (rSlotGroup != rSlotGroup_Mapped) {
            if (mf_rLogger.slots)
                mf_rLogger.slots (this, rSlotGroup + " already deleted from slot " + iID);
            return;
        }
        rSlotGroup._SlotGroup ();
        mf_rHashMap_iSlot_SlotGroup.remove (new Integer (iID));
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, "Removed " + rSlotGroup + " from slot " + iID);
    }

// invoke

    Object invoke (int iJVMID, int iSlot, Invoke rInvoke) throws Exception {
        // Takes the Lock and leaves its release to SlotGroup.invoke(); the two early exits release
        // it here.
        mf_rLock.lockAndWaitIfNecessary ();
        if (m_bClosed) {
            mf_rLock.unlockAndNotify ();
            return null;
        }           

        SlotGroup   rSlotGroup;
        synchronized (this) {
            rSlotGroup = (SlotGroup)mf_rHashMap_iSlot_SlotGroup.get (new Integer (iSlot));
        }
        if (rSlotGroup == null){
            mf_rLock.unlockAndNotify ();
            throw new RuntimeException ("Slot not active"); 
        }           
        
        return rSlotGroup.invoke (iJVMID, iSlot, rInvoke, mf_rLock);
    }

// slots
    
    private synchronized void   halt (int iSlot) {
        SlotGroup   rSlotGroup = (SlotGroup)mf_rHashMap_iSlot_SlotGroup.get (new Integer (iSlot));
        if (rSlotGroup == null)
            return;
        
        // Not forced, so the replaced run does not end with an OwnerException.
        rSlotGroup.halt (false);
        done (rSlotGroup);
    }
    
// destroy

    void    destroy (final SlotGroup rSlotGroup, final Thread rThread, final RobletDescription rRobletDescription) {
        // Waits for the SlotThread to end, then, under the Lock, removes the group unless the list
        // is closed or the slot is already empty. An interrupt while joining is logged and skips
        // the removal.
        Thread rThreadDestroy = new Thread (mf_rThreadGroup, rRobletDescription+" destroyer") {
                public void run () {
                    if (mf_rLogger.slots)
                        mf_rLogger.slots (this, "BEGIN");
                    try {
                        rThread.join ();
                        mf_rLock.lockAndWaitIfNecessary ();
                        try {
                            if (m_bClosed)
                                return;
                            synchronized (SlotList.this) {
                                if (null != mf_rHashMap_iSlot_SlotGroup.get (new Integer (rSlotGroup.mf_iID)))
                                    done (rSlotGroup);
                            }
                        }
                        finally {
                            mf_rLock.unlockAndNotify ();
                        }
                    }
                    catch (InterruptedException rException) {
                        if (mf_rLogger.slots)
                            mf_rLogger.slots (this, rException);
                    }
                    finally {
                        if (mf_rLogger.slots)
                            mf_rLogger.slots (this, "END");
                    }
                }
            };
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, "START " + rThreadDestroy);
        rThreadDestroy.start ();
    }

}
