/*
 * Runs a roblet's execute on its own thread inside this thread group and blocks the calling thread
 * until execute ends or halt is called. invoke starts more threads in the same group for remote
 * calls, so halt's group interrupt reaches them too. The executor thread and halt both set flags
 * under mf_rObject and call notifyAll on it, which is what wakes run. The caller's Lock is
 * released only after the executor thread is started, or its creation or start failed.
 * _ExecutorGroup halts first and then joins that thread.
 */
package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;
import ixleNia.genControl.Priority;
import ixleNia.genControl.client.server.Invoke;

import java.lang.reflect.Method;

/**
 * The threads that execute a roblet and the calls made to what it offers. run returns when the
 * roblet's execute ended or when the group was halted.
 */
class ExecutorGroup extends ThreadGroup {
    private final Logger        mf_rLogger;
    private final Result        mf_rResult;
    private final Object        mf_rObject = new Object ();
    /**
     * Volatile because run assigns it while _ExecutorGroup reads it on another thread. It is null
     * until run creates the thread, so _ExecutorGroup called before run only halts.
     */
    private volatile Thread     m_rThread;
    private boolean             m_bEnded;
    private boolean             m_bHalted;

    ExecutorGroup (ThreadGroup rThreadGroup, String strName, Logger rLogger, Result rResult, SlotList rSlotList) {
        super (rThreadGroup, strName);
        mf_rLogger = rLogger;
        mf_rResult = rResult;
        if (mf_rLogger.slots)
            mf_rLogger.memorize (this);
    }

    /**
     * Interrupts the executors and waits for the roblet's execute to end.
     */
    void _ExecutorGroup () {
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, "_ExecutorGroup() - ENTER");
        halt ();
        boolean bInterrupted = false;
        // Loops because join itself can be interrupted; the interrupt is only remembered and
        // restored afterwards, so this still waits for execute to end.
        while (m_rThread != null && m_rThread.isAlive ()) {
            try {
                m_rThread.join ();
            } catch (InterruptedException rException) {
                bInterrupted = true;
            }
        }
        if (bInterrupted)
            Thread.currentThread ().interrupt ();
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, "_ExecutorGroup() - LEAVE");
    }

    /**
     * Starts the roblet's execute in this group, releases the lock and waits.
     */
    void run (final RobletDescription rRobletDescription, Lock rLock, final SlotRobot rSlotRobot) {
        try {
            // The thread is created in this group, so halt's group interrupt also reaches execute.
            m_rThread = new Thread (this, "executor " + rRobletDescription) {
                    public void run () {
                        if (mf_rLogger.slots)
                            mf_rLogger.slots (this, "BEGIN");
                        try {
                            mf_rResult.setReturn (rRobletDescription.mf_rRoblet.execute (rSlotRobot));
                        }
                        catch (Throwable rThrowable) {
                            mf_rResult.setThrowable (rThrowable);
                        }
                        finally {
                            // Set in finally, so run is woken even when execute throws an Error.
                            synchronized (mf_rObject) {
                                m_bEnded = true;
                                mf_rObject.notifyAll ();
                            }
                            if (mf_rLogger.slots)
                                mf_rLogger.slots (this, "END");
                        }
                    }
                };
            m_rThread.setPriority (Priority.EXECUTOR);
            // Code in execute that loads classes through the context class loader then finds the
            // roblet's own classes.
            m_rThread.setContextClassLoader (rRobletDescription.mf_rRoblet.getClass ().getClassLoader ());
            m_rThread.start ();
        }
        finally {
            // In finally, so the lock is freed even if creating or starting the thread throws.
            rLock.unlockAndNotify ();
        }
        boolean bInterrupted = false;
        synchronized (mf_rObject) {
            // Loops to ignore spurious wakeups. If halt was called before run, run returns right
            // after starting the thread, because m_bHalted is never reset.
            while (!m_bEnded && !m_bHalted) {
                try {
                    mf_rObject.wait ();
                } catch (InterruptedException rException) {
                    bInterrupted = true;
                }
            }
        }
        if (bInterrupted)
            Thread.currentThread ().interrupt ();
    }

    /**
     * Calls the method in a thread of this group; the caller joins it.
     */
    InvokeThread invoke (int iJVMID, int iSlot, Invoke rInvoke, Method rMethod, Object oImplementation) {
        // With iJVMID 3 and iSlot 1 the name starts "invoke #3@1 ". The thread is returned already
        // started, and the caller reads its result after joining.
        InvokeThread rInvokeThread = new InvokeThread (this, "invoke #" + iJVMID + "@" + iSlot + " " + rInvoke, mf_rLogger, rMethod, oImplementation, rInvoke.mf_aoArgument);
        rInvokeThread.start ();
        return rInvokeThread;
    }

    /**
     * Interrupts every thread of the group and lets run return.
     */
    void halt () {
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, "halt ()");
        synchronized (mf_rObject) {
            m_bHalted = true;
            mf_rObject.notifyAll ();
        }
        // ThreadGroup.interrupt interrupts every thread in this group and its subgroups, both the
        // executor and any invoke threads still running.
        interrupt ();
    }
}
