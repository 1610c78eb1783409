package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One call of a method of an object that a roblet offered. What the method threw is kept as it
 * is; an Error is wrapped.
 */
class InvokeThread extends Thread {
    private final Logger        mf_rLogger;
    private final Method        mf_rMethod;
    private final Object        mf_oImplementation;
    private final Object[]      mf_aoArgument;

    Object                      m_oResult;
    Exception                   m_rException;

    InvokeThread (ThreadGroup rThreadGroup, String strName, Logger rLogger, Method rMethod, Object oImplementation, Object[] aoArgument) {
        super (rThreadGroup, strName);
        mf_rLogger = rLogger;
        mf_rMethod = rMethod;
        mf_oImplementation = oImplementation;
        mf_aoArgument = aoArgument;
        if (mf_rLogger.slots)
            mf_rLogger.memorize (this);
    }

    public void run () {
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, "BEGIN " + mf_rMethod);
        try {
            // the offered object may be of a class that is not public, a roblet's inner class
            mf_rMethod.setAccessible (true);
            m_oResult = mf_rMethod.invoke (mf_oImplementation, mf_aoArgument);
        }
        catch (InvocationTargetException rException) {
            Throwable rCause = rException.getCause ();
            m_rException = (rCause instanceof Exception) ? (Exception)rCause : new RuntimeException (null, rCause);
        }
        catch (Exception rException) {
            m_rException = rException;
        }
        finally {
            if (mf_rLogger.slots)
                mf_rLogger.slots (this, "END " + (m_rException == null ? "OK" : m_rException.toString ()));
        }
    }
}
