package ixleNia.genControl.client.base;

import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.client.util.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Cache der verbundenen Server.
 * jemand der einen Server anlegen/holen will gibt die UID an
 * die Methode get gibt dann genau ein ergebnis aus
 * dieses k&ouml;nnte sein: <UL>
 * <LI>existierender Server enthalten in Result.m_rServerImpl
 * <LI>neuer Server: UID noch nicht enthalten
 * <LI>in Bearbeitung
 * </UL>
 */
public class ServerHashMap {
    /**
     * Informationen zu Debuggzwecken
     */
    private final Logger mf_rLogger;

    ServerHashMap(Logger p_rLogger) {
        mf_rLogger = p_rLogger;
    }
    /**
     * Hash-Tablle mit den Server-Daten
     */
    private final HashMap<ID, Object> mf_rHashMap = new HashMap<ID, Object>();

    /**
     * Auflisting der Informationen in der Hash-Table
     */
    @Override
    public synchronized String toString() {
        StringBuffer rBuffer = new StringBuffer();
        Iterator it = mf_rHashMap.keySet().iterator();
        while (it.hasNext()) {
            rBuffer.append(it.next() + " ");
        }
        return rBuffer.toString();
    }

    /**
     * Struktur für die Rueckgabe der Informationen von get
     */
    public static class Result {
        /**
         * Wird benutzt, um auf einen Server in Bearbeitung zu warten
         */
        public ServerHashMap.Wait m_rWait;
        /**
         * Wenn der Server nicht existiert, der Status
         * (Instanz ist null->new_server=true)(neuer Server)
         * (Instanz ist ServerImpl->new_server=false)(alter Server)
         * (Instanz ist Wait->new_server=false)(Server in Bearbeitung)
         */
        public boolean m_bNewServer;
        /**
         * Das eigentliche Objekt, wenn der Server existiert
         */
        public ServerImpl m_rServerImpl;
    }

    /**
     * Struktur fuer die Speicherung der Informationen
     */
    public class Wait {
        /**
         * Informationen ueber den Server
         */
        public ServerImpl m_rServerImpl;
        /**
         * Exception
         */
        public IOException m_rIOException;

        /**
         * Informieren
         * (von aussen wird eine Instanz von ServerImpl zugeworfen)
         */
        public synchronized void notify(ServerImpl p_rServerImpl) {
            m_rServerImpl = p_rServerImpl;
            if (mf_rLogger.connect) mf_rLogger.connect(this, "NOTIFY ALL waiting threads ...");
            notifyAll();
        }

        /**
         * Benachrichtung im Fehlerfall
         * Exception wird abegeworfen
         */
        public synchronized void notify(IOException p_rIOException) {
            m_rIOException = p_rIOException;
            if (mf_rLogger.connect) mf_rLogger.connect(this, "NOTIFY ALL waiting threads ...");
            notifyAll();
        }

        /**
         * Warten auf das Ergebnis
         * Rueckgabe der ServerImpl, aber auch IOException und InterruptedException muessen beachtet werden
         * @return Rueckgabe des gespeicherten Servers
         * @throws IOException
         * @throws InterruptedException
         */
        public synchronized ServerImpl waitForResult() throws IOException, InterruptedException {
            // The loop checks again after every wake-up, so spurious wake-ups are handled. A
            // failure reported before anyone waits is thrown at once. If both a server and an
            // exception are set, the server is returned.
            while (m_rServerImpl == null) {
                if (m_rIOException != null) throw m_rIOException;
                if (mf_rLogger.connect) mf_rLogger.connect(this, "WAIT for server to be attached ...");
                wait();
                if (mf_rLogger.connect) mf_rLogger.connect(this, "... finished waiting for server to be attached");
            }
            return m_rServerImpl;
        }
    }

    /**
     * Abgfangen der UID und Verarbeitung
     */
    public synchronized Result get(ID p_rID) {
        if (mf_rLogger.connect) mf_rLogger.connect(this, "get (" + p_rID + ")");
        Result rResult = new Result();
        Object rObject = mf_rHashMap.get(p_rID);
        // Entries written by put are weak references. A cleared one is removed here, so below the
        // ID counts as a new server.
        if (rObject instanceof WeakReference) {
            rObject = ((WeakReference) rObject).get();
            if (rObject == null) mf_rHashMap.remove(p_rID);
        }
        // For an existing server, only m_rServerImpl is set; m_rWait stays null and m_bNewServer
        // stays false.
        if (rObject instanceof ServerImpl) {
            ServerImpl rServer = (ServerImpl) rObject;
            if (mf_rLogger.connect) mf_rLogger.connect(this, "get (" + p_rID + ") -> " + rServer);
            rResult.m_rServerImpl = rServer;
            return rResult;
        }

        // gibt es noch keinen Server, dann wird die Verarbeitung eingeleitet
        rResult.m_bNewServer = (rObject == null);
        // True only when there is no entry or the weak reference was cleared. The caller that gets
        // true is responsible for creating the server and calling notify on the Wait, otherwise
        // callers waiting on it stay blocked.
        if (rResult.m_bNewServer) {
            if (mf_rLogger.connect) mf_rLogger.connect(this, "get (" + p_rID + ") -> new server getting handled");
            rResult.m_rWait = new Wait();
            // The Wait is stored while the lock is held, so later get calls for the same ID
            // receive this same Wait instead of starting a second creation.
            mf_rHashMap.put(p_rID, rResult.m_rWait);
        } else {
            if (mf_rLogger.connect) mf_rLogger.connect(this, "get (" + p_rID + ") -> new server being handled");
            rResult.m_rWait = (Wait) rObject;
        }
        return rResult;
    }

    /**
     * Server wird in der Hash-Tabelle gespeichert
     */
    public synchronized void put(ID p_rID, ServerImpl p_rServerImpl) {
        if (mf_rLogger.connect) mf_rLogger.connect(this, "put (" + p_rID + "," + p_rServerImpl + ")");
        // This replaces any pending Wait but wakes no waiters; they only wake through Wait.notify.
        mf_rHashMap.put(p_rID, new WeakReference(p_rServerImpl));
    }

    /**
     * Remove (anhand der UID)
     */
    public synchronized void remove(ID p_rID) {
        if (mf_rLogger.connect) mf_rLogger.connect(this, "remove (" + p_rID + ")");
        // This also drops a pending Wait, so the next get for this ID starts over while existing
        // waiters keep the old Wait.
        mf_rHashMap.remove(p_rID);
    }

    /**
     * Rueckgabe der Anzahl an Eintraegen in der Hash-Table
     */
    public synchronized int size() {
        // Pending Wait entries and cleared references are counted as well.
        return mf_rHashMap.size();
    }

}
