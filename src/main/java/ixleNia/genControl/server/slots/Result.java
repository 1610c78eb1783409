/*
 * Holds the outcome of one roblet execute. The executor thread stores either a return value or a
 * Throwable, and other threads read them through synchronized getters, so a value set on one
 * thread is seen on another. Both fields stay null until set; a null from getReturn alone does not
 * show whether execute returned null, so check getThrowable too.
 */
package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;

/**
 * What a roblet's execute gave: its return value or what it threw.
 */
class Result {
    private final Logger        mf_rLogger;
    private final String        mf_strName;
    private Object              m_oReturn;
    private Throwable           m_rThrowable;

    Result (Logger rLogger, String strName) {
        mf_rLogger = rLogger;
        mf_strName = strName;
    }

    synchronized void setReturn (Object oReturn) {
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, mf_strName + " returned");
        m_oReturn = oReturn;
    }

    synchronized void setThrowable (Throwable rThrowable) {
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, mf_strName + " threw " + rThrowable);
        m_rThrowable = rThrowable;
    }

    synchronized Object getReturn () {
        return m_oReturn;
    }

    synchronized Throwable getThrowable () {
        return m_rThrowable;
    }
}
