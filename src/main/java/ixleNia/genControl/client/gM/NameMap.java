/*
 * Tracks which known lookup registrars list which service names, and tells a DirectoryListener
 * when a name first appears and when its last registrar stops listing it. Registrars join through
 * addServiceRegistrar. Names are then linked to them through add and unlinked through remove, or
 * unlinked all at once when removeServiceRegistrar drops a registrar. Every method is synchronized
 * on the map, and listener callbacks run while that lock is held.
 */
package ixleNia.genControl.client.gM;

import ixleNia.genControl.client.connect.Name;
import ixleNia.genControl.client.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import net.jini.core.lookup.ServiceRegistrar;

public class
NameMap
{
	private final Logger							mf_rLogger;
	private final DirectoryListener					mf_rDirectoryListener;
	/**
	 * Maps each name to the registrars currently listing it; an entry is removed as soon as its
	 * set empties, so no key holds an empty set.
	 */
	private final HashMap<Name,HashSet<ServiceRegistrar>>	mf_rHashMap_Name_HashSet;

	NameMap
	(
		Logger				rLogger,
		DirectoryListener	rDirectoryListener
	)
	{
		mf_rLogger = rLogger;
		mf_rDirectoryListener = rDirectoryListener;
		mf_rHashMap_Name_HashSet = new HashMap<Name,HashSet<ServiceRegistrar>> ();
	}

	synchronized void
	addServiceRegistrar
	(
		ServiceRegistrar	rServiceRegistrar
	)
	{
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "addServiceRegistrar (" + rServiceRegistrar.getServiceID () + ")");
		}
		if (mf_rHashSet_ServiceRegistrar.contains (rServiceRegistrar))
		{
			return;
		}
		mf_rHashSet_ServiceRegistrar.add (rServiceRegistrar);
	}
	/**
	 * Registrars currently known; add accepts names only from these.
	 */
	private final HashSet<ServiceRegistrar>	mf_rHashSet_ServiceRegistrar =
		new HashSet<ServiceRegistrar> ();

	synchronized void
	removeServiceRegistrar
	(
		ServiceRegistrar	rServiceRegistrar
	)
	{
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "removeServiceRegistrar (" + rServiceRegistrar.getServiceID () + ")");
		}
		if (!mf_rHashSet_ServiceRegistrar.remove (rServiceRegistrar))
		{
			return;
		}
		for
		(
			Iterator<Map.Entry<Name,HashSet<ServiceRegistrar>>> rIterator =
				mf_rHashMap_Name_HashSet.entrySet ().iterator ();
			rIterator.hasNext ();
		)
		{
			final Map.Entry<Name,HashSet<ServiceRegistrar>>	rHashMap_Entry_Name_HashSet =
				rIterator.next ();
			final HashSet<ServiceRegistrar>		rHashSet =
				rHashMap_Entry_Name_HashSet.getValue ();
			// Names this registrar did not list are skipped. A name whose set becomes empty is
			// dropped through the iterator, which avoids a ConcurrentModificationException, and is
			// reported as removed.
			if (!rHashSet.remove (rServiceRegistrar))
			{
				continue;
			}
			if (rHashSet.size () != 0)
			{
				continue;
			}
			rIterator.remove ();
			final Name  rName = rHashMap_Entry_Name_HashSet.getKey ();
			mf_rDirectoryListener.removedName (rName);
		}
	}

	public synchronized void
	add
	(
		Name				rName,
		ServiceRegistrar	rServiceRegistrar
	)
	{
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "add (" + rName + ", " + rServiceRegistrar.getServiceID () + ")");
		}
		// Ignores registrars that were never recorded or have been removed, so a late lookup
		// result for a discarded registrar cannot bring its names back.
		if (!mf_rHashSet_ServiceRegistrar.contains (rServiceRegistrar))
		{
			return;
		}
		HashSet<ServiceRegistrar> rHashSet =
			mf_rHashMap_Name_HashSet.get (rName);
		boolean bNewName = (rHashSet == null);
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, rName + " is " + (bNewName ? "un" : "") + "known");
		}
		if (bNewName)
		{
			rHashSet = new HashSet<ServiceRegistrar> ();
			mf_rHashMap_Name_HashSet.put (rName, rHashSet);
		}
		else
		{
			if (rHashSet.contains (rServiceRegistrar))
			{
				return;
			}
		}
		rHashSet.add (rServiceRegistrar);
		// Only the first registrar for a name triggers addedName; for example, R1 and then R2
		// listing N gives one event.
		if (bNewName)
		{
			mf_rDirectoryListener.addedName (rName);
		}
	}
		
	public synchronized void
	remove
	(
		Name				rName,
		ServiceRegistrar	rServiceRegistrar
	)
	{
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "remove (" + rName + ", " + rServiceRegistrar.getServiceID () + ")");
		}
		final HashSet<ServiceRegistrar> rHashSet =
			mf_rHashMap_Name_HashSet.get (rName);
		if (rHashSet == null)
		{
			if (mf_rLogger.directories)
			{
				mf_rLogger.directories (this, rName + " is not listed at all (!)");
			}
			return;
		}
		if (!rHashSet.remove (rServiceRegistrar))
		{
			if (mf_rLogger.directories)
			{
				mf_rLogger.directories (this, rServiceRegistrar + " did not list " + rName + " (!)");
			}
			return;
		}
		// Example: with N listed by R1 and R2, remove(N, R1) leaves R2 and reports nothing, and
		// remove(N, R2) then empties the set and reports N as removed.
		if (rHashSet.size () != 0)
		{
			if (mf_rLogger.directories)
			{
				mf_rLogger.directories (this, rName + " is still listed somewhere");
			}
			return;
		}
		mf_rHashMap_Name_HashSet.remove (rName);
		mf_rDirectoryListener.removedName (rName);
	}
}
