package ixleNia.genControl.server;

import ixleNia.genControl.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.roblet.Unit;

/**
 * Behind the proxy a roblet gets for a Module2's unit. Each call runs on a thread of the module's
 * thread group, so threads the unit starts belong to the module and not to the roblet's slot; the
 * roblet's thread waits for it. While the call runs, the roblet's Use is raised.
 */
public class ProxyInvokationHandler implements InvocationHandler {
    private final Logger            mf_rLogger;
    private final ThreadGroup       mf_rThreadGroup;
    private final RobletHandleImpl  mf_rRobletHandleImpl;
    private final Class             mf_rClass;
    private final Unit              mf_rUnit;

    public ProxyInvokationHandler (Logger rLogger, ThreadGroup rThreadGroup, RobletHandleImpl rRobletHandleImpl, Class rClass, Unit rUnit) {
        mf_rLogger = rLogger;
        mf_rThreadGroup = rThreadGroup;
        mf_rRobletHandleImpl = rRobletHandleImpl;
        mf_rClass = rClass;
        mf_rUnit = rUnit;
    }

    public Object           invoke (Object oProxy, Method rMethod, Object[] aoArgument) throws Throwable {
        // equals, hashCode and toString are the proxy's own.
        if (rMethod.getDeclaringClass () == Object.class) {
            if (rMethod.getName ().equals ("equals"))
                return Boolean.valueOf (oProxy == aoArgument[0]);
            if (rMethod.getName ().equals ("hashCode"))
                return Integer.valueOf (System.identityHashCode (oProxy));
            return "Proxy for " + mf_rClass.getName () + " (" + mf_rUnit + ")";
        }
        if (mf_rLogger.unit)
            mf_rLogger.unit (this, "invoke " + mf_rClass.getName () + "." + rMethod.getName ());
        mf_rRobletHandleImpl.mf_rUse.raise ();
        try {
            CallThread rCallThread = new CallThread (rMethod, aoArgument);
            rCallThread.start ();
            // An interrupt of the roblet's thread (its slot is halted) is passed on to the call.
            boolean bInterrupted = false;
            while (rCallThread.isAlive ()) {
                try {
                    rCallThread.join ();
                }
                catch (InterruptedException rException) {
                    bInterrupted = true;
                    rCallThread.interrupt ();
                }
            }
            if (bInterrupted)
                Thread.currentThread ().interrupt ();
            if (rCallThread.m_rThrowable != null)
                throw rCallThread.m_rThrowable;
            return rCallThread.m_oResult;
        }
        finally {
            mf_rRobletHandleImpl.mf_rUse.lower ();
        }
    }

    private class CallThread extends Thread {
        private final Method        mf_rMethod;
        private final Object[]      mf_aoArgument;
        Object                      m_oResult;
        Throwable                   m_rThrowable;

        CallThread (Method rMethod, Object[] aoArgument) {
            super (mf_rThreadGroup, "unit-" + mf_rClass.getName () + "." + rMethod.getName ());
            mf_rMethod = rMethod;
            mf_aoArgument = aoArgument;
            // The unit may load the roblet's classes, for example to pass a roblet on.
            setContextClassLoader (mf_rRobletHandleImpl.mf_rClassLoader);
        }

        public void         run () {
            try {
                m_oResult = mf_rMethod.invoke (mf_rUnit, mf_aoArgument);
            }
            catch (InvocationTargetException rException) {
                m_rThrowable = rException.getCause ();
            }
            catch (Throwable rThrowable) {
                m_rThrowable = rThrowable;
            }
            if (m_rThrowable != null && mf_rLogger.unit)
                mf_rLogger.unit (this, m_rThrowable);
        }
    }
}
