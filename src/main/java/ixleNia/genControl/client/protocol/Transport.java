/*
 * Carries a client's calls to one server over a tube that can be replaced. Each call builds a
 * packet, appends it to the shared Queues and blocks on that packet's result, while a sender and
 * receiver pair started for the present tube moves the packets. The first failure report for a
 * tube hands the reconnect to a daemon thread. That thread stops the old pair, sets up a new tube,
 * and connect starts a fresh pair on it. The transport's monitor guards the tube, pair, protocol
 * and failure. The Queues monitor guards the three call counters, and the slot map has its own
 * monitor.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.ClientException;
import ixleNia.genControl.client.server.Convert;
import ixleNia.genControl.client.server.ID;
import ixleNia.genControl.client.server.Invoke;
import ixleNia.genControl.client.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.rmi.NoSuchObjectException;
import java.util.ArrayList;
import java.util.HashMap;

import org.roblet.Roblet;

/**
 * The client's side of one connection to a server, kept across drops: the queues, the class
 * loader ids, the slots' input streams and the objects offered in each slot. On a drop it
 * connects again to the same address with its transport id (retrying for a while), exchanges the
 * received counts and sends again what the server did not get. When that fails for good, or the
 * server no longer knows the transport, every waiting and later call fails with a
 * ClientException.
 */
public class Transport {
	/**
	 * Reconnect attempts go on for 30 000 ms after the old pair has stopped, with 200 ms between
	 * attempts, which makes about 150 tries if each fails at once. The deadline is checked only
	 * after a failure, so one attempt may begin just before it.
	 */
	private static final long mfs_lRetryTime = 30 * 1000;
	private static final long mfs_lRetryPause = 200;

	private final TransportContext mf_rTransportContext;
	private final Logger mf_rLogger;
	private final InetSocketAddress mf_rAddress;
	private final ID mf_rID;
	private final int mf_iTransport;
	private final Queues mf_rQueues;
	private final ClassLoaderMap mf_rClassLoaderMap;
	private final InputStreamMap mf_rInputStreamMap;
	/**
	 * Objects offered per slot, in offer order. A list is made on the first offer and stays in the
	 * map even when it becomes empty.
	 */
	private final HashMap<Integer, ArrayList<Object>> mf_rHashMap_slot_Remotes;

	private Tube m_rTube;
	private Sender m_rSender;
	private Receiver m_rReceiver;
	/**
	 * Numbers each sender and receiver pair: connect passes the present value and then increments
	 * it. The first pair gets 0 and the pair after the first reconnect gets 1.
	 */
	private int m_iBond;
	private byte m_byteProtocol;
	/**
	 * Set only by fail and never cleared; from then on append throws it and handleIOException
	 * drops every report.
	 */
	private ClientException m_rClientException;
	/**
	 * One counter per request kind, each starting at 0, so run, write and invoke counts are
	 * numbered separately.
	 */
	private int m_iCount_run;
	private int m_iCount_write;
	private int m_iCount_invoke;

	/**
	 * Finishes the setup of a new connection (the server's ID is read already): asks the server
	 * for a new transport id and starts sending and receiving.
	 */
	public Transport(TransportContext rTransportContext, InetSocketAddress rAddress, ID rID, Tube rTube) throws IOException {
		mf_rTransportContext = rTransportContext;
		mf_rLogger = rTransportContext.mf_rLogger;
		mf_rAddress = rAddress;
		mf_rID = rID;
		mf_rQueues = new Queues(mf_rLogger);
		mf_rClassLoaderMap = new ClassLoaderMap(mf_rLogger);
		mf_rInputStreamMap = new InputStreamMap(mf_rLogger);
		mf_rHashMap_slot_Remotes = new HashMap<Integer, ArrayList<Object>>();
		// A transport id of 0 asks for a new one; any answer of 0 or below counts as a refusal.
		rTube.writeTransport(0);
		mf_iTransport = rTube.readTransport();
		if (mf_iTransport <= 0) {
			throw new IOException("Server " + rID + " refused a transport (" + mf_iTransport + ")");
		}
		rTube.endSetup();
		connect(rTube);
	}

	/**
	 * Serves both the first tube and each replacement, and runs under the transport's monitor. The
	 * receiver is started before the sender.
	 */
	private synchronized void connect(Tube rTube) {
		if (mf_rLogger.transport) {
			mf_rLogger.transport(this, "connect (" + rTube + ")");
		}
		m_rTube = rTube;
		m_byteProtocol = rTube.mf_byteProtocol;
		m_rSender = new Sender(mf_rTransportContext, mf_rQueues, rTube, m_iBond, this);
		m_rReceiver = new Receiver(mf_rTransportContext, mf_rQueues, rTube, m_iBond, mf_rClassLoaderMap, mf_rInputStreamMap, this);
		m_iBond++;
		m_rReceiver.start();
		m_rSender.start();
	}

	/**
	 * Called by the sender or receiver of a tube that failed; the first report of the present
	 * tube starts the reconnect, later ones are ignored.
	 */
	synchronized void handleIOException(final Tube rTube) {
		// A report about a tube already replaced, or one that comes after the final failure, is
		// dropped. Because the present tube is set to null below, a second report about the same
		// tube is dropped too.
		if ((rTube != m_rTube) || (m_rClientException != null)) {
			return;
		}
		if (mf_rLogger.connect) {
			mf_rLogger.connect(this, "Connection lost: " + rTube);
		}
		m_rTube = null;
		final Sender rSender = m_rSender;
		final Receiver rReceiver = m_rReceiver;
		// The reconnect runs on its own daemon thread because it joins the sender and the
		// receiver, and the caller is one of them; a thread joining itself would never return.
		Thread rThread = new Thread(mf_rTransportContext.mf_rThreadGroup, mf_rTransportContext.mf_strPrefix + "-reconnect#" + m_iBond) {
			public void run() {
				reconnect(rTube, rSender, rReceiver);
			}
		};
		rThread.setDaemon(true);
		rThread.start();
	}

	/**
	 * Closes the lost tube and interrupts and joins its pair, so the old threads have ended before
	 * the received counts are exchanged and a new pair starts.
	 */
	private void reconnect(Tube rTube, Sender rSender, Receiver rReceiver) {
		try {
			try {
				rTube.close();
			} catch (IOException e) {
				if (mf_rLogger.connect) {
					mf_rLogger.connect(this, e);
				}
			}
			rSender.interrupt();
			rReceiver.interrupt();
			rSender.join();
			rReceiver.join();
			long lDeadline = System.currentTimeMillis() + mfs_lRetryTime;
			while (true) {
				try {
					reconnect();
					return;
				} catch (IOException e) {
					if (mf_rLogger.connect) {
						mf_rLogger.connect(this, "Reconnect failed: " + e);
					}
					if (System.currentTimeMillis() > lDeadline) {
						fail(new ClientException("Connection to " + mf_rAddress + " lost", e));
						return;
					}
				}
				Thread.sleep(mfs_lRetryPause);
			}
		} catch (ClientException e) {
			// A ClientException means the server was replaced or no longer knows the transport, so
			// the transport fails at once without further attempts.
			fail(e);
		} catch (InterruptedException e) {
			// An interrupt of the reconnect thread also ends the transport for good.
			fail(new ClientException("Reconnect interrupted", e));
		}
	}

	/**
	 * One attempt: a new link to the same address must show the same server ID and echo the old
	 * transport id. Then each side sends its received count, the server's count goes to the
	 * queues, and the tube reaches connect only after endSetup.
	 */
	private void reconnect() throws IOException, ClientException {
		if (mf_rLogger.connect) {
			mf_rLogger.connect(this, "Reconnect to " + mf_rAddress);
		}
		Tube rTube = new Tube(mf_rLogger, new Link(mf_rLogger, mf_rAddress));
		try {
			ID rID = rTube.readID();
			if (!rID.equals(mf_rID)) {
				throw new ClientException("Server " + mf_rID + " replaced by " + rID + " at " + mf_rAddress);
			}
			rTube.writeTransport(mf_iTransport);
			int iTransport = rTube.readTransport();
			if (iTransport != mf_iTransport) {
				throw new ClientException("Server " + mf_rID + " lost the transport " + mf_iTransport);
			}
			rTube.writeReceived(mf_rQueues.getReceived());
			mf_rQueues.reconnect(rTube.readReceived());
			rTube.endSetup();
		} catch (IOException | ClientException e) {
			// Either kind of failure closes this attempt's own tube before rethrowing.
			rTube.close();
			throw e;
		}
		connect(rTube);
	}

	/**
	 * Because append reads the same field under the same monitor, no packet can join the queues
	 * after this without getting the exception.
	 */
	private synchronized void fail(ClientException rClientException) {
		if (mf_rLogger.connect) {
			mf_rLogger.connect(this, rClientException);
		}
		m_rClientException = rClientException;
		mf_rQueues.fail(rClientException);
	}

	private synchronized void append(Packet rPacket) throws ClientException {
		if (m_rClientException != null) {
			throw m_rClientException;
		}
		mf_rQueues.append(rPacket);
	}

	/**
	 * Read under the monitor because connect replaces the protocol with each new tube's.
	 */
	private synchronized byte getProtocol() {
		return m_byteProtocol;
	}

	/**
	 * A slot request has no count, so the first waiting SlotPacket takes the next slot answer.
	 * Anything other than an interrupt or a ClientException, a result that is not an Integer
	 * included, becomes a ClientException.
	 */
	public int getSlot() throws InterruptedException, ClientException {
		SlotPacket rSlotPacket = new SlotPacket(mf_rLogger);
		append(rSlotPacket);
		try {
			return (Integer) rSlotPacket.getResult();
		} catch (InterruptedException | ClientException e) {
			throw e;
		} catch (Exception e) {
			throw new ClientException("No slot", e);
		}
	}

	public InputStream createInputStream(int iSlot) {
		return mf_rInputStreamMap.createSlotInputStream(iSlot, this);
	}

	public OutputStream createOutputStream(int iSlot) {
		return new SlotOutputStream(mf_rLogger, this, iSlot);
	}

	/**
	 * Takes the next run count, gets the key of the roblet's class loader, marshals the roblet for
	 * the present tube's protocol and blocks on getResult.
	 */
	public Object run(int iSlot, Roblet rRoblet) throws InterruptedException, ClientException, Exception {
		int iCount;
		synchronized (mf_rQueues) {
			iCount = m_iCount_run++;
		}
		if (mf_rLogger.call) {
			mf_rLogger.call(this, "run (@" + iSlot + "," + rRoblet + ") - #" + iCount);
		}
		int iClassLoader = mf_rClassLoaderMap.getKey(rRoblet.getClass().getClassLoader());
		byte[] abyte = Convert.roblet2bytes_marshalled(rRoblet, getProtocol() >= 4);
		RunPacket rRunPacket = new RunPacket(mf_rLogger, iCount, iSlot, iClassLoader, abyte);
		append(rRunPacket);
		return rRunPacket.getResult();
	}

	/**
	 * The array is held by the packet until the sender writes it, so the caller's bytes must stay
	 * unchanged until this returns.
	 */
	void write(int iSlot, byte[] abyte, int iOffset, int iLength) throws InterruptedException, ClientException, Exception {
		int iCount;
		synchronized (mf_rQueues) {
			iCount = m_iCount_write++;
		}
		WritePacket rWritePacket = new WritePacket(mf_rLogger, iCount, iSlot, abyte, iOffset, iLength);
		append(rWritePacket);
		rWritePacket.getResult();
	}

	/**
	 * Unlike run, the class loader key comes from the interface the call was made through, not
	 * from the Invoke, and the Invoke is marshalled as a plain object.
	 */
	public Object invoke(int iSlot, Class<?> rInterface, Invoke rInvoke) throws InterruptedException, ClientException, Exception {
		int iCount;
		synchronized (mf_rQueues) {
			iCount = m_iCount_invoke++;
		}
		if (mf_rLogger.call) {
			mf_rLogger.call(this, "invoke (@" + iSlot + "," + rInvoke + ") - #" + iCount);
		}
		int iClassLoader = mf_rClassLoaderMap.getKey(rInterface.getClassLoader());
		byte[] abyte = Convert.object2bytes_marshalled(rInvoke, getProtocol() >= 4);
		InvokePacket rInvokePacket = new InvokePacket(mf_rLogger, iCount, iSlot, iClassLoader, abyte);
		append(rInvokePacket);
		return rInvokePacket.getResult();
	}

	/**
	 * Offering the same object twice lists it twice.
	 */
	public void offerRemote(int iSlot, Object rRemote) {
		synchronized (mf_rHashMap_slot_Remotes) {
			ArrayList<Object> rArrayList = mf_rHashMap_slot_Remotes.get(iSlot);
			if (rArrayList == null) {
				rArrayList = new ArrayList<Object>();
				mf_rHashMap_slot_Remotes.put(iSlot, rArrayList);
			}
			rArrayList.add(rRemote);
		}
	}

	/**
	 * Removes one occurrence, compared by equals. An object never offered, or a slot never used,
	 * changes nothing.
	 */
	public void revokeRemote(int iSlot, Object rRemote) {
		synchronized (mf_rHashMap_slot_Remotes) {
			ArrayList<Object> rArrayList = mf_rHashMap_slot_Remotes.get(iSlot);
			if (rArrayList != null) {
				rArrayList.remove(rRemote);
			}
		}
	}

	/**
	 * The object offered in the slot that implements the interface of that name.
	 */
	Object getRemote(int iSlot, String strInterface) throws NoSuchObjectException {
		// Each offered object is tested in offer order by loading the interface name through that
		// object's own class loader without initializing the class. Objects whose loader cannot
		// find the name are skipped, so the first match wins.
		synchronized (mf_rHashMap_slot_Remotes) {
			ArrayList<Object> rArrayList = mf_rHashMap_slot_Remotes.get(iSlot);
			if (rArrayList != null) {
				for (Object rRemote : rArrayList) {
					try {
						if (Class.forName(strInterface, false, rRemote.getClass().getClassLoader()).isInstance(rRemote)) {
							return rRemote;
						}
					} catch (ClassNotFoundException e) {
						continue;
					}
				}
			}
		}
		throw new NoSuchObjectException("No " + strInterface + " offered in slot @" + iSlot);
	}

	public String toString() {
		return "Transport " + mf_iTransport + " to " + mf_rID + " at " + mf_rAddress;
	}
}
