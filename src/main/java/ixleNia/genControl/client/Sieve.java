/*
 * Turns the client's nominee events into server events for registered listeners, starting one
 * lookup thread per added nominee and counting how many nominees resolve to each server. A lookup
 * result is accepted in gotServer only when it runs on the thread currently mapped to that
 * nominee; the first nominee for a server announces it, and removing the last one withdraws it.
 * Listeners registered with probe classes get a server only after a probe thread judges it good,
 * and only then hear of its removal. This Sieve's monitor guards all maps and sets, and close
 * interrupts every tracked thread and makes later events be dropped.
 */
package ixleNia.genControl.client;

import ixleNia.genControl.client.util.Logger;

import java.util.HashMap;
import java.util.HashSet;

public class Sieve {
	final Client mf_rClient;
	private final Logger mf_rLogger;
	private final ThreadGroup mf_rThreadGroup;
	private final int mf_iPriority;
	private final NomineeHandler mf_rNomineeHandler;
	/**
	 * Set only by close; entry points check it so that late nominee events, results and listener
	 * calls are dropped.
	 */
	private boolean m_bClosed;
	/**
	 * Holds the pending lookup per nominee. gotServer removes the entry when it accepts or
	 * discards that thread's result, and close clears the map.
	 */
	private final HashMap<Nominee, GetServerThread> mf_rHashMap_Nominee_GetServerThread;
	/**
	 * Holds every running lookup and probe thread so that close can interrupt them; endedThread
	 * takes them out again.
	 */
	private final HashSet<Thread> mf_rHashSet_Thread;
	private final HashMap<Server, Tally> mf_rHashMap_Server_Tally;
	/**
	 * Several nominees can share one Tally when they resolve to the same server.
	 */
	private final HashMap<Nominee, Tally> mf_rHashMap_Nominee_Tally;
	/**
	 * Keyed by listener, so adding the same listener again replaces its handler instead of
	 * creating a second one.
	 */
	private final HashMap<ServerListener, ListenerHandler> mf_rHashMap_ServerListener_ListenerHandler;
	private final ListenerSet mf_rListenerSet;
	
	public Sieve(Client client) {
		mf_rClient = client;
		mf_rLogger = mf_rClient.mf_rLogger;
		if (mf_rLogger.sieve) {
			mf_rLogger.sieve(this, "Sieve ()");
		}
		mf_rThreadGroup = mf_rClient.mf_rThreadGroup;
		mf_iPriority = mf_rClient.mf_iPriority;
		mf_rNomineeHandler = new NomineeHandler();
		m_bClosed = false;
		mf_rHashMap_Nominee_GetServerThread = new HashMap<Nominee, GetServerThread>();
		mf_rHashSet_Thread = new HashSet<Thread>();
		mf_rHashMap_Server_Tally = new HashMap<Server, Tally>();
		mf_rHashMap_Nominee_Tally = new HashMap<Nominee, Tally>();
		mf_rHashMap_ServerListener_ListenerHandler = new HashMap<ServerListener, ListenerHandler>();
		mf_rListenerSet = new ListenerSet();

		// Registered only after every field is set, because nominee events go straight into these
		// maps.
		mf_rClient.addListener(mf_rNomineeHandler);
	}
	
	public void close() {
		if (mf_rLogger.sieve) {
			mf_rLogger.sieve(this, "close ()");
		}
		
		synchronized (this) {
			m_bClosed = true;
			// The maps are cleared below, but the threads keep running until they see the
			// interrupt; their later calls to gotServer and probedServer return early because the
			// Sieve is closed.
			for (Thread thread : mf_rHashSet_Thread) {
				thread.interrupt();
			}
			
			mf_rHashMap_Nominee_GetServerThread.clear();
			mf_rHashSet_Thread.clear();
			mf_rHashMap_Server_Tally.clear();
			mf_rHashMap_Nominee_Tally.clear();
		}
		// Outside this Sieve's lock: the client hands nominees on under its own lock, and they
		// take this Sieve's lock.
		mf_rClient.removeListener(mf_rNomineeHandler);
	}
	
	/**
	 * Registered with the client; it drops nominee events once closed. Its methods lock this
	 * handler, and then the Sieve for the maps.
	 */
	private class NomineeHandler implements NomineeListener {

		@Override
		public synchronized void addedNominee(Nominee nominee) {
			if (m_bClosed) {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "Already closed");
				}
				return;
			}
			
			Sieve.this.addedNominee(nominee);
		}

		@Override
		public synchronized void removedNominee(Nominee nominee) {
			if (m_bClosed) {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "Already closed");
				}
				return;
			}
			
			Sieve.this.removedNominee(nominee);
		}
	}
	
	
	/**
	 * If the same nominee is added twice, put replaces the first thread in the map, so the first
	 * thread's result fails the identity test in gotServer. The thread is tracked before start so
	 * that close can always reach it.
	 */
	private synchronized void addedNominee(Nominee nominee) {
		if (mf_rLogger.sieve) {
			mf_rLogger.sieve(this, "addedNominee (" + nominee + ") - begin");
		}
		try {
			GetServerThread getServerThread = new GetServerThread(mf_rThreadGroup, mf_iPriority, mf_rLogger, this, nominee);
			mf_rHashSet_Thread.add(getServerThread);
			mf_rHashMap_Nominee_GetServerThread.put(nominee, getServerThread);
			getServerThread.start();
		} finally {
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "addedNominee (" + nominee + ") - end");
			}
		}
	}
	
	/**
	 * A pending lookup is only interrupted here; its map entry stays so that gotServer can
	 * recognize the result as stale and discard it. For example, nominees A and B resolve to
	 * server S, giving a tally of 2. Removing A leaves 1 and nothing is reported; removing B then
	 * reaches 0, so listeners are told S is gone and its tally is dropped.
	 */
	private synchronized void removedNominee(Nominee nominee) {
		if (mf_rLogger.sieve) {
			mf_rLogger.sieve(this, "removedNominee (" + nominee + ") - begin");
		}
		try {
			GetServerThread getServerThread = mf_rHashMap_Nominee_GetServerThread.get(nominee);
			if (getServerThread != null) {
				getServerThread.interrupt();
			}
			
			Tally tally = mf_rHashMap_Nominee_Tally.remove(nominee);
			if (tally == null) {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "No server recognized yet");
				}
				return;
			}
			tally.decrease();
			if (!tally.isZero()) {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "More candidates exist");
				}
				return;
			}
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "No more candidates");
			}
			
			mf_rListenerSet.removedServer(tally.mf_rServer);
			mf_rHashMap_Server_Tally.remove(tally.mf_rServer);
		} finally {
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "removedNominee (" + nominee + ") - end");
			}
		}
	}
	
	/**
	 * Removing a thread that is not in the set does nothing, which is the case after close has
	 * cleared it.
	 */
	synchronized void endedThread(Thread thread) {
		if (mf_rLogger.sieve) {
			mf_rLogger.sieve(this, "endedThread (" + thread + ")");
		}
		
		mf_rHashSet_Thread.remove(thread);
	}
	
	/**
	 * A known server only gains one more nominee. A new server gets a Tally of 1 and is announced
	 * to the listeners.
	 */
	synchronized void gotServer(Nominee nominee, Server server) throws InterruptedException {
		if (mf_rLogger.sieve) {
			mf_rLogger.sieve(this, "gotServer (" + nominee + "," + server + ") - begin");
		}
		try {
			if (m_bClosed) {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "Already closed");
				}
				return;
			}

			// If removedNominee interrupted the lookup meanwhile, or a newer lookup replaced it, the
			// result is stale and dropped.
			if (mf_rHashMap_Nominee_GetServerThread.get(nominee) != Thread.currentThread() || mf_rHashMap_Nominee_GetServerThread.remove(nominee).isInterrupted()) {
				return;
			}			
			
			Tally tally = mf_rHashMap_Server_Tally.get(server);
			if (tally != null) {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "Server known");
				}
				mf_rHashMap_Nominee_Tally.put(nominee, tally);
				tally.increase();
				return;	
			}
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "New server");
			}
			
			// A new Tally starts at zero, so the increase below makes it 1 for this first nominee.
			tally = new Tally(mf_rLogger, server);
			mf_rHashMap_Server_Tally.put(server, tally);
			mf_rHashMap_Nominee_Tally.put(nominee, tally);
			tally.increase();

			mf_rListenerSet.addedServer(tally.mf_rServer);
		} finally {
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "gotServer (" + nominee + "," + server + ") - end");
			}
		}
	}

	/**
	 * A null aaClassProbe means no probing, and every known server is passed straight on. A null
	 * listener throws even after close, because that check comes first. A repeated add removes the
	 * old handler, interrupting its probes, and the new handler is then replayed all current
	 * servers.
	 */
	public synchronized void addListener(ServerListener serverListener, Class<?>[][] aaClassProbe) {
		if (mf_rLogger.sieve) {
			mf_rLogger.sieve(this, "addListener (" + serverListener + ") - begin");
		}
		try {
			if (serverListener == null) {
				throw new NullPointerException("Server listener is null");
			}
			if (m_bClosed) {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "Already closed");
				}
				return;
			}

			removeListenerInternal(serverListener);
			ListenerHandler listenerHandler = new ListenerHandler(serverListener, aaClassProbe);
			mf_rHashMap_ServerListener_ListenerHandler.put(serverListener, listenerHandler);
			mf_rListenerSet.add(listenerHandler);
		} finally {
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "addListener (" + serverListener + ") - end");
			}
		}
	}
	
	/**
	 * Callers hold this Sieve's lock. A listener that is not registered is ignored.
	 */
	private void removeListenerInternal(ServerListener serverListener) {
		ListenerHandler listenerHandler;
		listenerHandler = mf_rHashMap_ServerListener_ListenerHandler.remove(serverListener);
		if (listenerHandler == null) {
			return;
		}
		
		mf_rListenerSet.remove(listenerHandler);
	}

	public synchronized void removeListener(ServerListener serverListener) {
		if (mf_rLogger.sieve) {
			mf_rLogger.sieve(this, "removeListener (" + serverListener + ") - begin");
		}
		try {
			if (m_bClosed) {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "Already closed");
				}
				return;
			}
			
			removeListenerInternal(serverListener);
		} finally {
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "removeListener (" + serverListener + ") - end");
			}
		}
	}
	
	/**
	 * Wraps one listener. With probe classes, each server is probed on its own thread, and the
	 * listener hears of it only if the probe is good. mf_rHashSet_Server records the servers the
	 * listener was told of, so that removals are reported only for those.
	 */
	class ListenerHandler {
		private final ServerListener mf_rServerListener;
		private final Class<?>[][] mf_aaClass;
		ListenerHandler(ServerListener serverListener, Class<?>[][] aaClass) {
			mf_rServerListener = serverListener;
			mf_aaClass = aaClass;
		}
		
		private final HashMap<Server, ProbeThread> mf_rHashMap_Server_ProbeThread = new HashMap<Server, ProbeThread>();
		private final HashSet<Server> mf_rHashSet_Server = new HashSet<Server>();
		
		/**
		 * Entries stay in the map, so each interrupted probe finds itself interrupted in
		 * probedServer and reports nothing.
		 */
		void interruptAll() {
			for (ProbeThread probeThread : mf_rHashMap_Server_ProbeThread.values()) {
				probeThread.interrupt();
			}
		}
		
		void addedServer(Server server) {
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "<" + mf_rServerListener + "> " + "addedServer (" + server + ") - begin");
			}

			try {
				if (mf_aaClass == null) {
					if (mf_rLogger.sieve) {
						mf_rLogger.sieve(this, "<" + mf_rServerListener + "> " + "probeless");
					}

					mf_rServerListener.addedServer(server);
				} else {
					if (mf_rLogger.sieve) {
						mf_rLogger.sieve(this, "<" + mf_rServerListener + "> " + "prepare probing");
					}

					// All callers reach this point holding the Sieve's lock, so adding to the
					// shared thread set is guarded.
					ProbeThread probeThread = new ProbeThread(mf_rThreadGroup, mf_iPriority, mf_rLogger, Sieve.this, this, mf_rServerListener, server, mf_aaClass);
					mf_rHashSet_Thread.add(probeThread);
					mf_rHashMap_Server_ProbeThread.put(server, probeThread);
					
					probeThread.start();
				}
			} finally {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "<" + mf_rServerListener + "> " + "addedServer (" + server + ") - end");
				}
			}
		}

		/**
		 * There are three cases. A probeless listener is told at once. A probe still running is
		 * interrupted, so the listener never hears of the server at all. After a probe has
		 * finished, the removal is reported only if the probe was good, for example never for a
		 * server judged bad.
		 */
		void removedServer(Server server) {
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "<" + mf_rServerListener + "> " + "removedServer (" + server + ") - begin");
			}

			try {
				if (mf_aaClass == null) {
					if (mf_rLogger.sieve) {
						mf_rLogger.sieve(this, "<" + mf_rServerListener + "> " + "probeless");
					}
					
					mf_rServerListener.removedServer(server);
					return;
				}
				
				ProbeThread probeThread = mf_rHashMap_Server_ProbeThread.get(server);

				if (probeThread == null) {
					
					if (mf_rHashSet_Server.remove(server)) {
						if (mf_rLogger.sieve) {
							mf_rLogger.sieve(this, "<" + mf_rServerListener + "> " + "inform removal");
						}

						mf_rServerListener.removedServer(server);
					} else {
						if (mf_rLogger.sieve) {
							mf_rLogger.sieve(this, "<" + mf_rServerListener + "> " + "Do not inform");
						}
					}
				} else {
					if (mf_rLogger.sieve) {
						mf_rLogger.sieve(this, "<" + mf_rServerListener + "> " + "interrupt running prober");
					}

					probeThread.interrupt();
				}
			} finally {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "<" + mf_rServerListener + "> " + "removedServer (" + server + ") - end");
				}
			}
		}

		/**
		 * Called under the Sieve's lock through Sieve.probedServer.
		 */
		void probedServer(Server server, boolean bGood) throws InterruptedException {
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "<" + mf_rServerListener + "> " + "probedServer (" + server + "," + bGood + ") - begin");
			}

			try {
				// An interrupt from removedServer or listener removal means the server is gone for
				// this listener, so nothing is reported; a newer probe's entry stays.
				if (mf_rHashMap_Server_ProbeThread.get(server) != Thread.currentThread() || mf_rHashMap_Server_ProbeThread.remove(server).isInterrupted()) {
					return;
				}
				
				if (bGood) {
					if (mf_rLogger.sieve) {
						mf_rLogger.sieve(this, "<" + mf_rServerListener + "> " + "inform adding");
					}
					
					mf_rServerListener.addedServer(server);
					// Recorded so that removedServer later reports the removal; a bad result is
					// not recorded, so its removal stays silent too.
					mf_rHashSet_Server.add(server);
				} else {
					if (mf_rLogger.sieve) {
						mf_rLogger.sieve(this, "<" + mf_rServerListener + "> " + "Do not inform");
					}
				}
			} finally {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "<" + mf_rServerListener + "> " + "probedServer (" + server + "," + bGood + ") - end");
				}
			}
		}
	}

	/**
	 * Entry point for probe threads: it takes the Sieve's lock before touching handler state and
	 * drops results after close. serverListener is used only in the log lines.
	 */
	synchronized void probedServer(ListenerHandler listenerHandler, ServerListener serverListener, Server server, boolean bGood) throws InterruptedException {
		if (mf_rLogger.sieve) {
			mf_rLogger.sieve(this, "probedServer (" + serverListener + "," + server + "," + bGood + ") - begin");
		}

		try {
			if (m_bClosed) {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "Already closed");
				}
				return;
			}
			
			listenerHandler.probedServer(server, bGood);
		} finally {
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "probedServer (" + serverListener + "," + server + "," + bGood + ") - end");
			}
		}
	}

	/**
	 * Sends server events out to all handlers and keeps the current servers so that a handler
	 * added later can catch up.
	 */
	private class ListenerSet {
		private final HashSet<ListenerHandler> mf_rHashSet_ListenerHandler = new HashSet<ListenerHandler>();
		private final HashSet<Server> mf_rHashSet_Server = new HashSet<Server>();
		
		void add(ListenerHandler listenerHandler) {
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "add (" + listenerHandler +  ") - begin");
			}

			try {
				mf_rHashSet_ListenerHandler.add(listenerHandler);
				
				// Replays every current server, so a new listener starts out with the same view as
				// the ones registered earlier.
				for (Server server : mf_rHashSet_Server) {
					listenerHandler.addedServer(server);
				}
			} finally {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "add (" + listenerHandler +  ") - end");
				}
			}
		}
		
		void remove(ListenerHandler listenerHandler) {
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "remove (" + listenerHandler +  ") - begin");
			}

			try {
				mf_rHashSet_ListenerHandler.remove(listenerHandler);
				// Pending probes are interrupted, but the listener is not sent removedServer for
				// servers it was already told of.
				listenerHandler.interruptAll();
			} finally {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "remove (" + listenerHandler +  ") - end");
				}
			}
		}
		
		void addedServer(Server server) {
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "addedServer (" + server +  ") - begin");
			}

			try {
				// The server is recorded before the handlers are told, so that a handler added
				// later is replayed it.
				mf_rHashSet_Server.add(server);
				
				for (ListenerHandler listenerHandler : mf_rHashSet_ListenerHandler) {
					listenerHandler.addedServer(server);
				}
			} finally {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "addedServer (" + server +  ") - end");
				}
			}
		}
		
		void removedServer(Server server) {
			if (mf_rLogger.sieve) {
				mf_rLogger.sieve(this, "removedServer (" + server +  ") - begin");
			}

			try {
				mf_rHashSet_Server.remove(server);
				
				for (ListenerHandler listenerHandler : mf_rHashSet_ListenerHandler) {
					listenerHandler.removedServer(server);
				}
			} finally {
				if (mf_rLogger.sieve) {
					mf_rLogger.sieve(this, "removedServer (" + server +  ") - end");
				}
			}
		}
	}

}
