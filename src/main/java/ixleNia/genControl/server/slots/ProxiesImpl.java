/*
 * Builds dynamic proxies for an interface. Each call, except Object's methods, is packed into an
 * Invoke and sent through the transport for this slot, and what the transport returns is what the
 * call returns. The handler reads the done flag under the same monitor that _ProxiesImpl sets it
 * under. Once the slot ends, new calls fail with IllegalStateException, while calls already inside
 * the transport are not stopped. Each call raises mf_rUse before sending and lowers it afterwards,
 * even when the transport throws.
 */
package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;
import ixleNia.genControl.client.server.Invoke;
import ixleNia.genControl.modules.Use;
import ixleNia.genControl.server.shell.protocol.Transport;
import ixleNia.genControl.unit.Proxies;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The Proxies unit: a proxy for an interface of an object the client offered. Each call goes to
 * the client as an Invoke over the transport and waits for its answer.
 */
class ProxiesImpl implements Proxies {
    private final Logger        mf_rLogger;
    private final Use           mf_rUse;
    private final Transport     mf_rTransport;
    private final String        mf_strJVMURL;
    private final int           mf_iJVMID;
    private final int           mf_iSlot;
    /**
     * Guarded by this object's monitor; it goes from false to true once and is never cleared.
     */
    private boolean             m_bDone;

    ProxiesImpl (Logger rLogger, Use rUse, Transport rTransport, String strJVMURL, int iJVMID, int iSlot) {
        mf_rLogger = rLogger;
        mf_rUse = rUse;
        mf_rTransport = rTransport;
        mf_strJVMURL = strJVMURL;
        mf_iJVMID = iJVMID;
        mf_iSlot = iSlot;
    }

    /**
     * After the slot ended its proxies refuse calls.
     */
    synchronized void _ProxiesImpl () {
        m_bDone = true;
    }

    private synchronized boolean isDone () {
        return m_bDone;
    }

    public Object           obtain (final Class rType) {
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, "obtain (" + rType + ") for " + mf_strJVMURL + "@" + mf_iSlot);
        // Looked up once per obtain, so every call through the returned proxy reuses the same
        // class loader id.
        final int iClassLoader = mf_rTransport.getClassLoaderId (rType.getClassLoader ());
        InvocationHandler rHandler = new InvocationHandler () {
                public Object invoke (Object oProxy, Method rMethod, Object[] aoArgument) throws Throwable {
                    // equals, hashCode and toString arrive here with Object as their declaring
                    // class. They are answered locally, without the transport, even after the slot
                    // has ended.
                    if (rMethod.getDeclaringClass () == Object.class)
                        return invokeObject (oProxy, rMethod, aoArgument, rType);
                    if (isDone ())
                        throw new IllegalStateException ("Slot has ended");
                    // A method without parameters reaches the handler with a null array, which is
                    // sent as an empty one.
                    Invoke rInvoke = new Invoke (rType.getName (), rMethod.getName (), Invoke.getTypes (rMethod), aoArgument == null ? new Object[0] : aoArgument);
                    if (mf_rLogger.slots)
                        mf_rLogger.slots (this, "invoke #" + mf_iJVMID + "@" + mf_iSlot + " " + rInvoke);
                    mf_rUse.raise ();
                    try {
                        return mf_rTransport.invoke (iClassLoader, mf_iSlot, rInvoke);
                    }
                    finally {
                        mf_rUse.lower ();
                    }
                }
            };
        // The proxy is defined in the interface's own class loader and implements only rType.
        return Proxy.newProxyInstance (rType.getClassLoader (), new Class[] {rType}, rHandler);
    }

    private static Object   invokeObject (Object oProxy, Method rMethod, Object[] aoArgument, Class rType) {
        if (rMethod.getName ().equals ("equals"))
            return Boolean.valueOf (oProxy == aoArgument[0]);
        if (rMethod.getName ().equals ("hashCode"))
            return Integer.valueOf (System.identityHashCode (oProxy));
        // Proxy dispatches only equals, hashCode and toString from Object, so this answers
        // toString.
        return "proxy for " + rType.getName ();
    }
}
