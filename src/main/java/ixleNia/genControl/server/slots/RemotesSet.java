package ixleNia.genControl.server.slots;

import ixleNia.genControl.Logger;
import ixleNia.genControl.client.server.Invoke;

import java.util.ArrayList;

/**
 * The objects a roblet offers for remote calls, found by the name of an interface they implement.
 */
class RemotesSet {
    private final Logger        mf_rLogger;
    private final ArrayList     mf_rArrayList = new ArrayList ();

    RemotesSet (Logger rLogger) {
        mf_rLogger = rLogger;
    }

    synchronized void add (Object oImplementation) {
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, "add " + oImplementation);
        mf_rArrayList.add (oImplementation);
    }

    synchronized void remove (Object oImplementation) {
        if (mf_rLogger.slots)
            mf_rLogger.slots (this, "remove " + oImplementation);
        mf_rArrayList.remove (oImplementation);
    }

    synchronized void clear () {
        mf_rArrayList.clear ();
    }

    /**
     * The first offered object, in offer order, that implements the interface the call names;
     * null if none does.
     */
    synchronized Object getImplementation (Invoke rInvoke) {
        for (int i = 0; i < mf_rArrayList.size (); i++) {
            Object oImplementation = mf_rArrayList.get (i);
            for (Class rClass = oImplementation.getClass (); rClass != null; rClass = rClass.getSuperclass ())
                if (implementsInterface (rClass, rInvoke.mf_strClass))
                    return oImplementation;
        }
        return null;
    }

    private static boolean implementsInterface (Class rClass, String strInterface) {
        Class[] arClass = rClass.getInterfaces ();
        for (int i = 0; i < arClass.length; i++)
            if (arClass[i].getName ().equals (strInterface) || implementsInterface (arClass[i], strInterface))
                return true;
        return false;
    }
}
