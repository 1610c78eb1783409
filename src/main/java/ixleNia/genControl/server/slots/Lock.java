package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;

/**
 * A lock that one thread takes and any thread may release. Taking it waits without giving up on
 * an interrupt; the interrupt is kept for the caller.
 */
class Lock {
    private final Logger        mf_rLogger;
    private boolean             m_bLocked;

    Lock (Logger rLogger) {
        mf_rLogger = rLogger;
    }

    synchronized void lockAndWaitIfNecessary () {
        boolean bInterrupted = false;
        while (m_bLocked) {
            try {
                wait ();
            } catch (InterruptedException rException) {
                if (mf_rLogger.slots)
                    mf_rLogger.slots (this, rException);
                bInterrupted = true;
            }
        }
        m_bLocked = true;
        if (bInterrupted)
            Thread.currentThread ().interrupt ();
    }

    synchronized void unlockAndNotify () {
        m_bLocked = false;
        notifyAll ();
    }
}
