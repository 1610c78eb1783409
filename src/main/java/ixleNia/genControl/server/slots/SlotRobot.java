/*
 * Serves the units a running roblet asks for and undoes them when the run ends. The constructor
 * creates its own Use objects and, only when remotes are enabled, the Remotes and Proxies units,
 * and registers the robot with the module collection. getUnit() answers from these, then from the
 * module collection, then from the shell unit. _SlotRobot() unregisters, ends the remote units and
 * resets each unit the shell handed out, while halt() stops both Use objects.
 */
package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;
import ixleNia.genControl.ModuleCollection;
import ixleNia.genControl.Use;
import ixleNia.genControl.server.shell.protocol.Transport;
import ixleNia.genControl.unit.Proxies;
import ixleNia.genControl.unit.Remotes;
import ixleNia.genControl.unit.Streams;

import java.util.ArrayList;
import java.util.Iterator;

import org.roblet.Roblet;
import org.roblet.Robot;
import org.roblet.Unit;

class SlotRobot implements Robot {
    private final Logger                    mf_rLogger;

    private final ModuleCollection          mf_rModuleCollection;   
    private final SlotGroup                 mf_rSlotGroup;   
    private final ShellUnit                 mf_rShellUnit;
    private final Use                       mf_rUse_Local; 
    /**
     * Raised and lowered by SlotGroup.invoke() around the method lookup, halted by halt(), and
     * passed to the shell unit and the remote units.
     */
    final ixleNia.genControl.modules.Use     mf_rUse;
    private final Streams                   mf_rStreams;
    private final RemotesImpl               mf_rRemotesImpl;
    private final ProxiesImpl               mf_rProxiesImpl;
    /**
     * Units obtained from the shell unit, kept so _SlotRobot() can reset them.
     */
    private final ArrayList                 mf_rArrayList;

    SlotRobot (Logger rLogger, ModuleCollection rModuleCollection, SlotGroup rSlotGroup, ShellUnit rShellUnit, Streams rStreams, Transport rTransport, String strJVMURL, int iJVMID, int iSlot, boolean bRemotes, RemotesSet rRemotesSet, ixleNia.genControl.modules.Use rUse, Roblet rRoblet) {
        mf_rLogger = rLogger;
        mf_rModuleCollection = rModuleCollection;
        mf_rSlotGroup = rSlotGroup;
        mf_rShellUnit = rShellUnit;
        
        // The Use passed in goes only to robletInit(); the robot itself works with these fresh
        // instances.
        mf_rUse_Local =                     new Use ();
        mf_rUse =                           new ixleNia.genControl.modules.Use ();
        
        mf_rStreams =                       rStreams;

        mf_rRemotesImpl =                   bRemotes ? new RemotesImpl (mf_rLogger, mf_rUse, rRemotesSet):null;
        mf_rProxiesImpl =                   bRemotes ? new ProxiesImpl (mf_rLogger, mf_rUse, rTransport, strJVMURL, iJVMID, iSlot):null;

        mf_rArrayList =                     new ArrayList ();
        
        // Runs after every field is set, so the robot handed to the module collection is complete.
        mf_rModuleCollection.robletInit (this, mf_rSlotGroup, rUse, rRoblet);
        if (mf_rLogger.slots)
            mf_rLogger.memorize (this);
    }
        

    void _SlotRobot () {
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, "_SlotRobot() - ENTER");
        try {
            mf_rModuleCollection.robletDone (this);
            if (mf_rRemotesImpl != null)
                mf_rRemotesImpl._RemotesImpl ();
            if (mf_rProxiesImpl != null)
                mf_rProxiesImpl._ProxiesImpl ();
            Iterator    rIteratorUnit = mf_rArrayList.iterator ();
            while (rIteratorUnit.hasNext ()) {
                Unit    rUnit = (Unit)rIteratorUnit.next ();
                mf_rShellUnit.resetUnit (rUnit);
            }
        }
        finally {
            if (mf_rLogger.slots)
                mf_rLogger.slots (this, "_SlotRobot() - LEAVE");
        }
    }
    
    
// ========== Robot ==========

    public Unit             getUnit (Class rClass) {
        // Remotes and Proxies requests yield null when the slot runs without remotes. Only units
        // from the shell unit are recorded for reset.
        if (rClass == Streams.class)
            return mf_rStreams;
        if (rClass == Remotes.class)
            return mf_rRemotesImpl;
        if (rClass == Proxies.class)
            return mf_rProxiesImpl;

        Unit    rUnit = mf_rModuleCollection.getUnit_Module2 (this, rClass);
        if (rUnit != null)
            return rUnit;
        
        rUnit = mf_rShellUnit.getUnit (rClass, mf_rUse, mf_rSlotGroup);
        if (rUnit != null) {
            mf_rArrayList.add (rUnit);
            return rUnit;
        }
        return null;    
    }
    
    void                    halt () {
        // The module Use is halted first; an interrupt while halting the local one is logged and
        // not passed on.
        mf_rUse.halt ();
        try {
            mf_rUse_Local.halt ();
        }
        catch (InterruptedException rException) {
            if (mf_rLogger.slots)
                mf_rLogger.slots (this, rException);
        }            
    }
}
