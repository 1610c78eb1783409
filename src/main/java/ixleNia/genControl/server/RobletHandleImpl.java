package ixleNia.genControl.server;

import ixleNia.genControl.modules.RobletHandle;
import ixleNia.genControl.modules.Slot;
import ixleNia.genControl.modules.Use;

import java.util.HashMap;
import java.util.IdentityHashMap;

import org.roblet.Unit;

/**
 * Stands for one roblet towards the modules, from robletInit to robletDone: the modules' own
 * per-roblet objects, the roblet's class loader and the proxies made for its units.
 */
public class RobletHandleImpl implements RobletHandle {
    final Use                       mf_rUse;
    /**
     * The loader of the roblet's classes: the context class loader of the thread that starts the
     * roblet, which the transport sets to the loader it read the roblet with.
     */
    public final ClassLoader        mf_rClassLoader;
    public final ProxyCash          mf_rProxyCash;
    private final HashMap<Object, Object> mf_rHashMap;

    public RobletHandleImpl (Slot rSlot, Use rUse) {
        mf_rUse = rUse;
        mf_rClassLoader = Thread.currentThread ().getContextClassLoader ();
        mf_rProxyCash = new ProxyCash ();
        mf_rHashMap = new HashMap<Object, Object> ();
    }

// ========== RobletHandle ==========

    public synchronized Object  get (Object oKey) {
        return mf_rHashMap.get (oKey);
    }

    public synchronized Object  put (Object oKey, Object oValue) {
        return mf_rHashMap.put (oKey, oValue);
    }

    public synchronized Object  remove (Object oKey) {
        return mf_rHashMap.remove (oKey);
    }

    /**
     * The proxies handed to the roblet, by unit class and by the module's unit they stand for.
     * Callers lock it around a lookup and the adds that follow it.
     */
    public static class ProxyCash {
        private final IdentityHashMap<Object, Unit> mf_rIdentityHashMap = new IdentityHashMap<Object, Unit> ();

        public Unit         getProxy (Class rClass) {
            return mf_rIdentityHashMap.get (rClass);
        }

        public void         add (Object oKey, Unit rProxy) {
            mf_rIdentityHashMap.put (oKey, rProxy);
        }
    }
}
