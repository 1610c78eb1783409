/*
 * Runs one roblet in its own thread group and tears that group down afterwards. run() builds the
 * per-run objects: a remote set, a SlotRobot that serves units to the roblet, and an ExecutorGroup
 * that executes it. It then turns the shared Result into a return value or an exception. invoke()
 * resolves a remote call against the remote set and hands it to the executor group. halt() stops
 * robot and executors, and _SlotGroup() releases everything and destroys the thread group once no
 * thread in it is left. run() has to come first, since invoke() and _SlotGroup() use the objects
 * it creates.
 */
package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;
import ixleNia.genControl.ModuleCollection;
import ixleNia.genControl.client.server.ExecutionException;
import ixleNia.genControl.client.server.Invoke;
import ixleNia.genControl.client.server.OwnerException;
import ixleNia.genControl.modules.Slot;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.server.shell.protocol.Transport;
import ixleNia.genControl.unit.Streams;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.roblet.Roblet;
import org.roblet.Unit;

class SlotGroup extends ThreadGroup implements Slot {
    private final Logger        mf_rLogger;
    private final SlotList      mf_rSlotList;
    /**
     * Slot number this group is stored under in the SlotList map; also passed on to the SlotRobot.
     */
    final int                   mf_iID; 

    private Roblet              m_rRoblet;
    private RemotesSet          m_rRemotesSet;
    private SlotRobot           m_rSlotRobot;
    /**
     * Set by run() and nulled by _SlotGroup(); invoke() treats null as a roblet that has ended.
     */
    private ExecutorGroup       m_rExecutorGroup;
    

    SlotGroup (ThreadGroup rThreadGroup, String strName, Logger rLogger, SlotList rSlotList, int iID) {
        super (rThreadGroup, strName);
        mf_rLogger = rLogger;
        mf_rSlotList = rSlotList;
        mf_iID = iID;
        if (mf_rLogger.slots)
            mf_rLogger.memorize (this);
    }

    /**
     * A second call returns at once, because the thread group is already destroyed. The executor
     * group and robot are ended before the wait so their threads can finish. waitForEmptyGroup()
     * reenters this same monitor, and destroy() runs only after the active count reaches zero,
     * since ThreadGroup.destroy() refuses a group that still has threads.
     */
    synchronized void _SlotGroup () {
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, "_SlotGroup() - ENTER");
        try {
            if (isDestroyed ())
                return;
                
            m_rRoblet = null;
            
            m_rExecutorGroup._ExecutorGroup ();
            // From here on invoke() fails with "Roblet already has ended".
            m_rExecutorGroup = null;
            
            m_rSlotRobot._SlotRobot ();
            m_rSlotRobot = null;
            
            m_rRemotesSet = null;

            waitForEmptyGroup ();
            destroy ();

            if (mf_rLogger.slots)
                mf_rLogger.slots (this, "destroyed");
        }
        finally {
            if (mf_rLogger.slots)
                mf_rLogger.slots (this, "_SlotGroup() - LEAVE");
        }
    }
    
    /**
     * Blocks until no thread of this group or its subgroups is active. wait() releases this
     * monitor, and the count is rechecked after each wakeup and every 100 ms, since the JDK wakes
     * it only for this group's own threads. An interrupt is logged and does not end the wait.
     */
    synchronized void waitForEmptyGroup () {
        while (activeCount () != 0) {
            try {
                if (mf_rLogger.slots)
                    mf_rLogger.slots (this, "waitForEmptyGroup () - WAIT ...");
                wait (100);
                if (mf_rLogger.slots)
                    mf_rLogger.slots (this, "waitForEmptyGroup () - ... waited");
            } catch (InterruptedException rException) {
                if (mf_rLogger.slots)
                    mf_rLogger.slots (this, rException);
            }
        }
    }

    /**
     * Called with the SlotList lock held, which is handed to the executor group together with the
     * robot. Once the executor group's run() returns, a forced halt wins over any outcome and
     * becomes an OwnerException. Otherwise a recorded throwable is wrapped in an
     * ExecutionException, and only then is the return value read.
     */
    Object run(RobletDescription rRobletDescription, Lock rLock, Use rUse, ModuleCollection rModuleCollection, InputStream rInputStream, OutputStream rOutputStream, Transport rTransport, String strJVMURL, int iJVMID, boolean bRemotes) throws ExecutionException, OwnerException {
        final Result rResult = new Result (mf_rLogger, rRobletDescription.mf_strName);     
        Streams rStreams = new StreamsImpl (rInputStream, rOutputStream);
        ShellUnit rShellUnit = new ShellUnitImpl (rUse, rModuleCollection);

        m_rRemotesSet = new RemotesSet (mf_rLogger);
        
        m_rRoblet = rRobletDescription.mf_rRoblet;
        
        m_rSlotRobot = new SlotRobot (mf_rLogger, rModuleCollection, this, rShellUnit, rStreams, rTransport, strJVMURL, iJVMID, mf_iID, bRemotes, m_rRemotesSet, rUse, m_rRoblet);

        m_rExecutorGroup = new ExecutorGroup (this, "executors", mf_rLogger, rResult, mf_rSlotList);
        m_rExecutorGroup.run (rRobletDescription, rLock, m_rSlotRobot);

        if (m_bForcedStop)
            throw new OwnerException ("Forced to give up mastership");

        Throwable rThrowable = rResult.getThrowable ();
        if (rThrowable != null)
            throw new ExecutionException (rThrowable);
        return rResult.getReturn ();
    }

    /**
     * Entered with the SlotList lock held, and every path releases it, the early exit included.
     * The lookup runs with the robot's Use raised. The call is then started on an executor thread
     * and joined only after the lock is released, so the lock is not held while the remote method
     * runs. An exception stored by the invoke thread is rethrown as is.
     */
    Object invoke (int iJVMID, int iSlot, Invoke rInvoke, Lock rLock) throws Exception {
        if (m_rExecutorGroup == null) {
            rLock.unlockAndNotify ();
            throw new Exception ("Roblet already has ended"); 
        }
        InvokeThread rInvokeThread;
        try {
            m_rSlotRobot.mf_rUse.raise ();
            try {
                Object oImplementation = m_rRemotesSet.getImplementation (rInvoke);
                if (oImplementation == null)
                    throw new RuntimeException ("Implementation not found");
                Method rMethod = getMethod (rInvoke, oImplementation);
                if (rMethod == null)
                    throw new RuntimeException ("Method not found");
                rInvokeThread = m_rExecutorGroup.invoke (iJVMID, iSlot, rInvoke, rMethod, oImplementation);
            }
            finally {
                m_rSlotRobot.mf_rUse.lower ();
            }
        }
        finally {
            rLock.unlockAndNotify ();
        }
        
        rInvokeThread.join ();
        if (rInvokeThread.m_rException != null)
            throw rInvokeThread.m_rException;
        return rInvokeThread.m_oResult;
    }
    
    /**
     * Picks the first public method, inherited ones included, whose name and parameter count match
     * and whose parameter classes' getName() equal the type strings in order. Primitives match by
     * keyword and arrays in JVM descriptor form, e.g. (int, String[]) needs "int" and
     * "[Ljava.lang.String;". Returns null when nothing matches.
     */
    private static Method getMethod (Invoke rInvoke, Object oImplementation) {
        String strMethod = rInvoke.mf_strMethod;
        Class rClass = oImplementation.getClass ();
        Method[] arMethod = rClass.getMethods ();
        for (int iIdxMethod = 0; iIdxMethod < arMethod.length; iIdxMethod++) {
            Method rMethod = arMethod[iIdxMethod];

            if (!strMethod.equals (rMethod.getName ()))
                continue;
                
            Class[] arClassType = rMethod.getParameterTypes ();
            if (!(arClassType.length == rInvoke.mf_astrType.length))
                continue;
                    
            boolean bEqual = true;
            for (int iIdxParam = 0; iIdxParam < arClassType.length; iIdxParam++) {
                if (!arClassType[iIdxParam].getName ().equals (rInvoke.mf_astrType[iIdxParam])) {
                    bEqual = false;
                    break;
                }
            }
            if (bEqual)
                return rMethod;
        }
        return null;
    }

    /**
     * Stops the robot first, then the executors. Only a forced halt, from Slot.halt() or from
     * closing the SlotList, marks the run for an OwnerException; SlotList passes false when it
     * replaces a slot.
     */
    void halt (boolean bForced) {
        if (bForced)
            m_bForcedStop = true;

        if (mf_rLogger.slots)
            mf_rLogger.slots (this, getName () + ". halt (" + bForced +")");
        // Read once each, since teardown may null the fields meanwhile.
        final SlotRobot rSlotRobot = m_rSlotRobot;
        if (rSlotRobot != null)
            rSlotRobot.halt ();

        if (mf_rLogger.slots)
            mf_rLogger.slots (this, getName () + ". halt (" + bForced +") - 2");
        final ExecutorGroup rExecutorGroup = m_rExecutorGroup;
        if (rExecutorGroup != null)
            rExecutorGroup.halt ();

        if (mf_rLogger.slots)
            mf_rLogger.slots (this, getName () + ". halt (" + bForced +") - 3");
    }

        /**
         * Set by halt() and read by run() after the executor group returns.
         */
        private boolean m_bForcedStop = false;

    // ========== Slot ==========

    public void             halt () {
        halt (true);
    }

    // ========== Object ==========
  
    public String           toString () {
        return getName () + " [maxpri=" + getMaxPriority () + "]";
    }
    
    /**
     * Fixed pair of streams given to the roblet; SlotRobot returns this same object for every
     * Streams request.
     */
    private static class StreamsImpl implements Streams {
        private final InputStream   mf_rInputStream;
        private final OutputStream  mf_rOutputStream;

        StreamsImpl (InputStream rInputStream, OutputStream rOutputStream) {
            mf_rInputStream = rInputStream;
            mf_rOutputStream = rOutputStream;
        }       
    
        // ========== Streams ==========

        public InputStream      getInputStream () {
            return mf_rInputStream;
        }

        public OutputStream     getOutputStream () {
            return mf_rOutputStream;
        }
            
    }

    /**
     * Forwards unit requests from the robot to the module collection's per-slot lookup and reset;
     * SlotRobot records each unit obtained this way and resets it at teardown.
     */
    private static class ShellUnitImpl implements ShellUnit {
        private final Use                   mf_rUse; 
        private final ModuleCollection      mf_rModuleCollection; 

        ShellUnitImpl (Use rUse, ModuleCollection rModuleCollection) {
            mf_rUse = rUse; 
            mf_rModuleCollection = rModuleCollection;
        }

        public Unit             getUnit (Class rClass, Use rUse, Slot rSlot) {
            return mf_rModuleCollection.getUnit4Slot (rClass, rUse, rSlot);
        }

        public void             resetUnit (Unit rUnit) {
            mf_rModuleCollection.resetUnit4Slot (rUnit);
        }
    }
}
