/*
 * Tracks which registrars are wanted (the set) and which have a RegistrarThread (the map). add
 * marks a registrar wanted and starts a thread unless one exists. remove only unmarks it. Each
 * thread later calls doBreak, which drops the map entry and tells the thread to stop once the
 * registrar is no longer wanted. All methods lock the store.
 */
package ixleNia.genControl.client.util.jini.near;

import ixleNia.genControl.base.jini.Log;
import ixleNia.genControl.client.Client;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.roblet.directory.jini.core.RobletRegistrar;

public class RegistrarStore
{
	private final Log mf_rLog;
	private final String mf_strName;
	private final Client mf_rClient;

	public RegistrarStore
	(
		Log rLog,
		String strName,
		Client rClient
	)
	{
		mf_rLog = rLog;
		mf_strName = strName;
		mf_rClient = rClient;
	}

	/**
	 * A registrar can sit in the map but not the set between remove and the thread's next doBreak.
	 */
	private final HashSet<RobletRegistrar> mf_rHashSet_RobletRegistrar = new HashSet<RobletRegistrar>();
	private final HashMap<RobletRegistrar, RegistrarThread> mf_rHashMap_RobletRegistrar_RegistrarThread =
		new HashMap<RobletRegistrar, RegistrarThread>();
	
	/**
	 * Interrupts every thread but leaves the set and map unchanged.
	 */
	public synchronized void _RegistrarStore()
	{
		Collection<RegistrarThread> rCollection_RegistrarThread =
			mf_rHashMap_RobletRegistrar_RegistrarThread.values();
		
		for(RegistrarThread rRegistrarThread: rCollection_RegistrarThread)
		{
			rRegistrarThread.interrupt();
		}
	}
	
	public synchronized void add(RobletRegistrar rRobletRegistrar)
	{
		if(mf_rLog.log)
		{
			mf_rLog.log(RegistrarStore.this, /*s*/"add(" + rRobletRegistrar + ")");
		}
		
		mf_rHashSet_RobletRegistrar.add(rRobletRegistrar);
		
		// A registrar removed and re-added before its thread called doBreak keeps that thread,
		// since doBreak will find it wanted again.
		if(mf_rHashMap_RobletRegistrar_RegistrarThread.containsKey(rRobletRegistrar))
		{
			return;
		}
		
		{
			RegistrarThread rRegistrarThread = new RegistrarThread
			(
				mf_rLog, mf_strName, mf_rClient, RegistrarStore.this, rRobletRegistrar
			);
			
			mf_rHashMap_RobletRegistrar_RegistrarThread.put(rRobletRegistrar, rRegistrarThread);
			
			// run
			
			if(mf_rLog.log)
			{
				mf_rLog.log(RegistrarStore.this, /*s*/"START " + rRegistrarThread);
			}

			// Started under the store's lock, so the new thread's doBreak calls wait until add
			// returns.
			rRegistrarThread.start();
		}
	}
	
	public synchronized void remove(RobletRegistrar rRobletRegistrar)
	{
		if(mf_rLog.log)
		{
			mf_rLog.log(RegistrarStore.this, /*s*/"remove(" + rRobletRegistrar + ")");
		}
		
		// Stops no thread; its RegistrarThread ends at its next doBreak check.
		mf_rHashSet_RobletRegistrar.remove(rRobletRegistrar);
	}
	
	synchronized boolean doBreak(RobletRegistrar rRobletRegistrar)
	{
		if(mf_rLog.log)
		{
			mf_rLog.log(RegistrarStore.this, /*s*/"doBreak(" + rRobletRegistrar + ")");
		}

		// True when the registrar is no longer wanted, e.g. after remove(r) and no later add(r).
		boolean bDoBreak = false == mf_rHashSet_RobletRegistrar.contains(rRobletRegistrar);
		
		if(bDoBreak)
		{
			if(mf_rLog.log)
			{
				mf_rLog.log(RegistrarStore.this, /*s*/"doBreak(" + rRobletRegistrar + ") free it");
			}

			mf_rHashMap_RobletRegistrar_RegistrarThread.remove(rRobletRegistrar);
		}

		return bDoBreak;
	}
}
