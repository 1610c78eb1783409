/*
 * RMI entry point for slot operations. It exports itself on construction and passes slot
 * allocation, roblet runs and remote invocations to one SlotList, logging entry and exit when slot
 * logging is on. _SlotsEngine() stops remote calls before closing the list.
 */
package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;
import ixleNia.genControl.ModuleCollection;
import ixleNia.genControl.client.server.ExecutionException;
import ixleNia.genControl.client.server.Invoke;
import ixleNia.genControl.client.server.OwnerException;
import ixleNia.genControl.client.server.Slots;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.server.shell.protocol.Transport;

import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;

import org.roblet.Roblet;

public class SlotsEngine extends RemoteServer implements Slots {
    private final Logger        mf_rLogger;
    private final SlotList      mf_rSlotList;
    
    public SlotsEngine (Logger rLogger, Use rUse, ThreadGroup rThreadGroup, ModuleCollection rModuleCollection) throws RemoteException {
        mf_rLogger = rLogger;
        mf_rSlotList = new SlotList (mf_rLogger, rThreadGroup, rUse, rModuleCollection);
        
        // Port 0 lets RMI pick any free port; from here on remote calls can arrive.
        UnicastRemoteObject.exportObject (this, 0);
    }

    public void     _SlotsEngine () {
        try {
            // true unexports even while calls are in progress; a NoSuchObjectException, meaning it
            // was not exported, is only logged.
            UnicastRemoteObject.unexportObject (this, true);
        }
        catch (NoSuchObjectException rException) {
            mf_rLogger.slots (this, rException);
        }

        // Calls still waiting on the list's Lock then find it closed and return null.
        mf_rSlotList._SlotList ();
    }

    public int              getSlot () {
        return mf_rSlotList.getSlot ();
    }

    public Object           run (int iSlot, Roblet rRoblet) throws ExecutionException, OwnerException {
    	return null;
    }

    /**
     * Returns null when the list is closed, when the roblet is null, or when the group was torn
     * down during the run.
     */
    public Object           run (RobletDescription rRobletDescription, InputStream rInputStream, OutputStream rOutputStream, Transport rTransport, String strJVMURL, int iJVMID, boolean bRemotes) throws ExecutionException, OwnerException {
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, "run ("+rRobletDescription+")  BEGIN");
        try {
            return mf_rSlotList.run (rRobletDescription, rInputStream, rOutputStream, rTransport, strJVMURL, iJVMID, bRemotes);
        }
        finally {
            if (mf_rLogger.slots)
                mf_rLogger.slots (this, "run ("+rRobletDescription+")  FINALLY");
        }
    }


    public Object           invoke (int iJVMID, int iSlot, Invoke rInvoke) throws Exception {
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, "ENTER invoke #"+iJVMID+"@"+iSlot+" "+rInvoke);
        try {
            return mf_rSlotList.invoke (iJVMID, iSlot, rInvoke);
        }
        finally {
            if (mf_rLogger.slots)
                mf_rLogger.slots (this, "LEAVE invoke #"+iJVMID+"@"+iSlot+" "+rInvoke);
        }
    }
 
}
