package ixleNia.genControl.client;

import ixleNia.genControl.client.base.Connector;
import ixleNia.genControl.client.connect.Name;
import ixleNia.genControl.client.gM.DirectoryListener;
import ixleNia.genControl.client.gM.Jini;
import ixleNia.genControl.client.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The client library's entry: it reaches servers by name ("host:port", the port 2001 when left
 * out) and hands server names on to its nominee listeners. Its threads run in its own group at
 * the priority of the thread that created it; log output goes to System.err as the property
 * ixleNia.genControl.client.log selects.
 */
public class Client {
	private static final int mfs_iPort = 2001;

	public final Logger mf_rLogger;
	public final ThreadGroup mf_rThreadGroup;
	public final int mf_iPriority;
	private final Connector mf_rConnector;
	private final HashSet<NomineeListener> mf_rHashSet_NomineeListener;
	/**
	 * The names the directories list now; started with the first listener, the directory watcher
	 * keeps them.
	 */
	private final HashSet<Nominee> mf_rHashSet_Nominee = new HashSet<Nominee>();
	private Jini m_rJini;

	public Client() {
		mf_rLogger = new Logger(new Log() {
			public void log(String strMode, Object rSender, Object rWhat) {
				System.err.println("client" + (strMode == null ? "" : "-" + strMode) + " [" + Thread.currentThread().getName() + "] " + rSender + ": " + rWhat);
			}
		});
		if (mf_rLogger.base) {
			mf_rLogger.base(this, "Client ()");
		}
		mf_rThreadGroup = new ThreadGroup(Thread.currentThread().getThreadGroup(), "client");
		mf_iPriority = Thread.currentThread().getPriority();
		mf_rConnector = new Connector(mf_rLogger, mf_rThreadGroup, mf_iPriority);
		mf_rHashSet_NomineeListener = new HashSet<NomineeListener>();
	}

	/**
	 * Connects to the server of that name, or finds it among those already connected (by the ID
	 * the server sends). Fails with a ClientException when no server answers there.
	 */
	public Server getServer(String strName) throws InterruptedException, ClientException {
		if (mf_rLogger.base) {
			mf_rLogger.base(this, "getServer (" + strName + ")");
		}
		String strHost = strName;
		int iPort = mfs_iPort;
		int iColon = strName.lastIndexOf(':');
		if (iColon >= 0) {
			strHost = strName.substring(0, iColon);
			try {
				iPort = Integer.parseInt(strName.substring(iColon + 1));
			} catch (NumberFormatException e) {
				throw new ClientException("Invalid port in server name '" + strName + "'", e);
			}
		}
		return mf_rConnector.getServer(strHost, iPort);
	}

	public synchronized void addListener(NomineeListener nomineeListener) {
		if (mf_rLogger.base) {
			mf_rLogger.base(this, "addListener (" + nomineeListener + ")");
		}
		mf_rHashSet_NomineeListener.add(nomineeListener);
		for (Nominee nominee : mf_rHashSet_Nominee) {
			nomineeListener.addedNominee(nominee);
		}
		if (m_rJini != null) {
			return;
		}
		try {
			m_rJini = new Jini(mf_rLogger, mf_rThreadGroup, this, new DirectoryListener() {
				public void addedName(Name name) {
					changedNominee(new Nominee(name.toString()), true);
				}

				public void removedName(Name name) {
					changedNominee(new Nominee(name.toString()), false);
				}
			});
		} catch (IOException e) {
			if (mf_rLogger.directories) {
				mf_rLogger.directories(this, "No directory discovery: " + e);
			}
		}
	}

	private synchronized void changedNominee(Nominee nominee, boolean bAdded) {
		if (bAdded ? !mf_rHashSet_Nominee.add(nominee) : !mf_rHashSet_Nominee.remove(nominee)) {
			return;
		}
		for (NomineeListener nomineeListener : new ArrayList<NomineeListener>(mf_rHashSet_NomineeListener)) {
			if (bAdded) {
				nomineeListener.addedNominee(nominee);
			} else {
				nomineeListener.removedNominee(nominee);
			}
		}
	}

	/**
	 * With the last listener gone, the directory discovery ends and its names are forgotten; it is
	 * ended outside this lock, since its threads hand names to changedNominee.
	 */
	public void removeListener(NomineeListener nomineeListener) {
		if (mf_rLogger.base) {
			mf_rLogger.base(this, "removeListener (" + nomineeListener + ")");
		}
		Jini rJini = null;
		synchronized (this) {
			mf_rHashSet_NomineeListener.remove(nomineeListener);
			if (mf_rHashSet_NomineeListener.isEmpty()) {
				rJini = m_rJini;
				m_rJini = null;
				mf_rHashSet_Nominee.clear();
			}
		}
		if (rJini != null) {
			rJini._Jini();
		}
	}

	public String toString() {
		return "Client";
	}
}
