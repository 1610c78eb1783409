/*
 * Thread group that owns the gateway's server. It binds the listen socket, then publishes a
 * placeholder Slots object and a RobletService under this host's address through a ServiceList.
 * Last it starts the ListenerThread, whose acceptor threads also join this group. _ProtocolGroup
 * undoes these steps in order. It unpublishes first, then closes the server socket to stop the
 * listener, then closes the acceptors' client sockets.
 */
package ixleNia.genGate;

import ixleNia.genControl.base.jini.Log;
import ixleNia.genControl.base.jini.ServiceList;
import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.server.Slots;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.roblet.Roblet;
import org.roblet.directory.jini.core.RobletService;

class ProtocolGroup extends ThreadGroup {

	private final Logger mf_rLogger;
	private final ServerSocket mf_rServerSocket;
	private final ServiceList mf_rServiceList;
	private final ListenerThread mf_rListenerThread;
	private final SlotsDummy mf_rSlotsDummy;
	private final RobletService mf_rRobletService;

    // Starting

	ProtocolGroup(ThreadGroup rParent, String strName, int iMaxPriority, Logger rLogger, int iListenPort, String strTarget_server, int iTarget_port, Client rClient) throws IOException {
		super(rParent,strName);
		setDaemon(true);
		// Threads later created in this group cannot exceed this priority. The listener and the
		// acceptors ask for the group's max, so they get exactly this value.
		setMaxPriority(iMaxPriority);
		this.mf_rLogger = rLogger;

		if (this.mf_rLogger.server) {
			this.mf_rLogger.server(this,"Create server socket at " + iListenPort);
		}
		this.mf_rServerSocket = new ServerSocket(iListenPort);
		try {
			// The published address is this host's IP followed by the listen port, such as the IP
			// plus ':2001'.
			String strPublicIpAddress = InetAddress.getLocalHost().getHostAddress();
			String strServerAddress = strPublicIpAddress + ':' + iListenPort;
			// Directory messages go to the directories log category.
			mf_rServiceList = new ServiceList(new Log(this.mf_rLogger.directories) {
					public void log(Object rTag, Serializable rMsg) {
						mf_rLogger.directories(rTag,rMsg);
					}
				}
				,getParent()
				,rClient);
			mf_rSlotsDummy = new SlotsDummy(strServerAddress);
			mf_rServiceList.publish(mf_rSlotsDummy,strServerAddress);
			mf_rRobletService = new RobletService(strServerAddress);
			mf_rServiceList.publish(mf_rRobletService,strServerAddress);
		} catch (IOException | RuntimeException e) {
			// The port is freed again, so that a later start can bind it.
			mf_rServerSocket.close();
			throw e;
		}
		if (this.mf_rLogger.server) {
			this.mf_rLogger.server(this,"Create and start listener thread");
		}
		// Created only after publishing succeeds, so a failed start leaves no listener thread
		// behind.
		mf_rListenerThread = new ListenerThread(this,this.mf_rLogger,mf_rServerSocket,strTarget_server,iTarget_port);
		mf_rListenerThread.start();
	}

	// Finishing

	public void _ProtocolGroup() { // Kill server
		// Both published entries are withdrawn and the service list is ended before the server
		// socket closes.
		mf_rServiceList.unpublish(mf_rRobletService);
		mf_rServiceList.unpublish(mf_rSlotsDummy);
		mf_rServiceList._ServiceList();
		if (mf_rLogger.server) {
			mf_rLogger.server(this,"Closing server socket");
		}
         try {
			 // Closing makes the listener's blocked accept throw SocketException, which ends its
			 // loop.
			 mf_rServerSocket.close();
         }
         catch (IOException e) {
			 if (mf_rLogger.server) {
				 mf_rLogger.server(this,"Error closing server socket: " + e);
			 }
         }
		 if (mf_rLogger.server) {
			 mf_rLogger.server(this,"End listener thread");
		 }
		 // Closing the acceptor sockets comes last. Any socket the listener still hands over
		 // afterwards is closed because of the set's finish flag.
		 mf_rListenerThread._ListenerThread();
	}

	public String toString() {
		return(getName() + " [maxpri=" + getMaxPriority() + ']');
	}
	
	/**
	 * Placeholder published as a Slots service; it reports slot 0 and runs nothing, returning null
	 * for any roblet.
	 */
	private static class SlotsDummy implements Slots, Serializable {

		private final String mf_strName;

		SlotsDummy(String strName) {
			this.mf_strName = strName;
		}

		@Override
		public int getSlot() {
			return(0);
		}

		@Override
		public Object run(int iSlot, Roblet rRoblet) {
			return(null);
		}
	}
}
