/*
 * Serves as a Module2 that hands each roblet up to four kinds of unit: a thread view rooted at the
 * JVM's top thread group, a log reader, a logger bound to the roblet, and a client that runs
 * roblets on named servers. moduleInit must run first, since it creates the logger that getUnit
 * and moduleDone read. robletInit stores each roblet in its handle under this module, and getUnit
 * reads it back when it builds a Logger2 unit.
 */
package ixleNia.genControl.base;

import ixleNia.genControl.base.admin.Threads4All;
import ixleNia.genControl.base.client.ClientImpl;
import ixleNia.genControl.base.log.Log2Impl;
import ixleNia.genControl.base.log.Logger2Impl;
import ixleNia.genControl.client.Client;
import ixleNia.genControl.log.LogConverter;
import ixleNia.genControl.modules.Module2;
import ixleNia.genControl.modules.ModuleContext;
import ixleNia.genControl.modules.RobletHandle;
import ixleNia.genControl.unit.admin.Threads;
import ixleNia.genControl.unit.log.Log2;
import ixleNia.genControl.unit.log.Logger2;

import org.roblet.Roblet;
import org.roblet.Unit;

public class BaseModule implements Module2 {
    
    // =========================================================================
    public interface RobletFinder {
        
        /**
         * Maps a roblet handle to its roblet; robletInit calls it once per handle and stores the
         * result.
         */
        public Roblet getRoblet(RobletHandle rRobletHandle);
        
    }
    
    // =========================================================================
    private final LogConverter mf_rLogConverter;
    private final ixleNia.genControl.Logger mf_rLogger;
    private final Client  mf_rClient;
    private final RobletFinder mf_rRobletFinder;
    
    // thread admin
    private final static ThreadGroup ms_rThreadGroup_TopLevel; static{
        // Climbs from the group of the thread that initializes this class up to the root: for a
        // group whose parent's parent is null, the loop takes two steps and stops at that
        // grandparent, which every Threads unit then shares.
        ThreadGroup rThreadGroup_Started = Thread.currentThread().getThreadGroup();
        while( true ){
            ThreadGroup rThreadGroup_Parent = rThreadGroup_Started.getParent();
            if( rThreadGroup_Parent==null ) break;
            rThreadGroup_Started = rThreadGroup_Parent;
        }        
        ms_rThreadGroup_TopLevel = rThreadGroup_Started;
    }
    
    private Logger m_rLogger;
    
    // =========================================================================
    public BaseModule(LogConverter rLogConverter ,ixleNia.genControl.Logger rLogger ,Client rClient, RobletFinder rRobletFinder){
        mf_rLogConverter = rLogConverter;
        mf_rLogger = rLogger;
        mf_rClient = rClient;
        mf_rRobletFinder=rRobletFinder;
    }
        
    // =========================================================================
    // Module2
    
    public void moduleInit(ModuleContext rModuleContext) throws Exception {
        // Group flags are copied from the configured logger, while messages go to the module
        // context's logger.
        m_rLogger = new Logger(rModuleContext.getLogger(), mf_rLogger.base, mf_rLogger.client);
        if (m_rLogger.base)  m_rLogger.base(this, "moduleInit()");
    }
    
    public void moduleDone() {
        if (m_rLogger.base) m_rLogger.base(this, "moduleDone()");
    }
    
    public void robletInit(RobletHandle rRobletHandle) {
        // Keyed by this module instance; getUnit reads this entry back when building a Logger2
        // unit, so this must run first for that handle.
        rRobletHandle.put(this,mf_rRobletFinder.getRoblet(rRobletHandle));
    }

    public void robletDone(RobletHandle rRobletHandle) {
    }
    
    public Unit getUnit(Class rUnitClass, RobletHandle rRobletHandle) {
        if (m_rLogger.base) {
            m_rLogger.base(this, "getUnit4Slot for " + rUnitClass.getName());
        }    
        // Each match builds a fresh unit per call; a unit class not listed here gets null.
        if (rUnitClass==Threads.class) {       
            return new Threads4All(ms_rThreadGroup_TopLevel);
        }
        if (rUnitClass==Log2.class) {
            return new Log2Impl(mf_rLogConverter);
        }
        if (rUnitClass==Logger2.class) {
            return new Logger2Impl(mf_rLogger,(Roblet)rRobletHandle.get(this));
        }
        if (rUnitClass==ixleNia.genControl.unit.client.Client.class) {
            return new ClientImpl(mf_rClient);
        }
        return null;
    }
    
}
