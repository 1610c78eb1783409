/*
 * Polls one lookup registrar once, on its own daemon thread, for the names of the services it
 * holds, and brings the NameMap in line with them. run looks up every match of the two templates.
 * It takes a name from the first attribute of each first-template item, if that attribute is a
 * Name entry, and from each RobletService's mf_strName. It then compares the collected names with
 * the caller-owned set of names this registrar listed last time, adds new names to the NameMap,
 * removes vanished ones and replaces the shared set's contents. A failed remote call ends the run
 * with the shared set and the map untouched.
 */
package ixleNia.genControl.client.gM;

import ixleNia.genControl.client.connect.Name;
import ixleNia.genControl.client.util.Logger;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceMatches;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;

import org.roblet.directory.jini.core.RobletService;

class
Finder
extends Thread
{
	/**
	 * Shared by all Finder instances so that each thread name gets its own number; getCounter is
	 * synchronized so that concurrent constructions never draw the same value.
	 */
	private static int	ms_iCounter = 0;

	private static synchronized int
	getCounter
	()
	{
		return ms_iCounter++;
	}


	private final Logger				mf_rLogger;
	private final ServiceRegistrar		mf_rServiceRegistrar;
	private final ServiceTemplate		mf_rServiceTemplate;
	private final ServiceTemplate		mf_rServiceTemplate2;
	private final NameMap				mf_rNameMap;
	/**
	 * Owned by the caller and kept across runs; it holds the names found on the previous run and
	 * is locked while it is updated.
	 */
	private final HashSet<Name>			mf_rHashSet_Name;

	Finder
	(
		ThreadGroup			rThreadGroup,
		int					iPriority,
		Logger				rLogger,
		ServiceRegistrar	rServiceRegistrar,
		ServiceTemplate		rServiceTemplate,
		ServiceTemplate		rServiceTemplate2,
		NameMap				rNameMap,
		HashSet<Name>		rHashSet_Name
	)
	{
		// For a group named g and a counter value of 3, the thread is named g-jini-finder#3-
		// followed by the registrar's service ID.
		super
		(
			rThreadGroup,
			rThreadGroup.getName () +
				"-jini-finder" +
				"#" + getCounter () +
				"-" + rServiceRegistrar.getServiceID ()
		);
		setPriority (iPriority);
		setDaemon (true);
		mf_rLogger = rLogger;
		mf_rServiceRegistrar = rServiceRegistrar;
		mf_rServiceTemplate = rServiceTemplate;
		mf_rServiceTemplate2 = rServiceTemplate2;
		mf_rNameMap = rNameMap;
		mf_rHashSet_Name = rHashSet_Name;
	}

	public void
	run
	()
	{
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "BEGIN");
		}
		LookupLocator	rLookupLocator;
		try
		{
			rLookupLocator = mf_rServiceRegistrar.getLocator ();
		}
		catch (RemoteException rException)
		{
			if (mf_rLogger.directories)
			{
				mf_rLogger.directories (this, "Error getting Lookup locator: " + rException);
			}
			return;
		}
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, rLookupLocator);
		}
		ServiceMatches	rServiceMatches;
		ServiceMatches	rServiceMatches2;
		try
		{
			// Integer.MAX_VALUE asks for all matches; if either lookup throws, the run ends before
			// anything is changed.
			rServiceMatches = mf_rServiceRegistrar.lookup
				(mf_rServiceTemplate, Integer.MAX_VALUE);
			rServiceMatches2 = mf_rServiceRegistrar.lookup
				(mf_rServiceTemplate2, Integer.MAX_VALUE);
		}
		catch (RemoteException rException)
		{
			if (mf_rLogger.directories)
			{
				mf_rLogger.directories (this, rException);
			}
			return;
		}
		ServiceItem []	rServiceItems = rServiceMatches.items;
		ServiceItem []	rServiceItems2 = rServiceMatches2.items;
		final int		iServiceItemCount = rServiceItems.length;
		final int		iServiceItemCount2 = rServiceItems2.length;
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, (iServiceItemCount + iServiceItemCount2) + " matches");
		}
		// Collects names from both lookups; a name found twice collapses into one entry under
		// Name's equality.
		HashSet<Name>	rHashSet_Name_Found = new HashSet<Name> ();
		for
		(
			int iCounter = 0;
			iCounter < iServiceItemCount;
			++iCounter
		)
		{
			final ServiceItem	rServiceItem = rServiceItems [iCounter];
			if (rServiceItem == null)
			{
				continue;
			}
			if (rServiceItem.attributeSets.length == 0)
			{
				continue;
			}
			// Only the first attribute entry is read; an entry of another type names nothing.
			final Entry				rMiscEntry = rServiceItem.attributeSets [0];
			net.jini.lookup.entry.Name	rName = rMiscEntry instanceof net.jini.lookup.entry.Name ? (net.jini.lookup.entry.Name)rMiscEntry : null;
			if (rName == null)
			{
				continue;
			}
			String			strName = rName.name;
			if (strName == null)
			{
				continue;
			}
			if (mf_rLogger.directories)
			{
				mf_rLogger.directories (this, "Found '" + strName + "'");
			}
			Name	rName_Found = new Name (strName);
			rHashSet_Name_Found.add (rName_Found);
		}
		for
		(
			int iCounter = 0;
			iCounter < iServiceItemCount2;
			++iCounter
		)
		{
			final ServiceItem	rServiceItem = rServiceItems2 [iCounter];
			if (rServiceItem == null)
			{
				continue;
			}
			final Object	rService = rServiceItem.service;
			if (rService == null)
			{
				continue;
			}
			// Items from the second template match the RobletService type, so the cast holds for
			// its results.
			final RobletService	rRobletService = (RobletService) rService;
			String				strName = rRobletService.mf_strName;
			if (strName == null)
			{
				continue;
			}
			if (mf_rLogger.directories)
			{
				mf_rLogger.directories (this, "Found2 '" + strName + "'");
			}
			Name	rName_Found = new Name (strName);
			rHashSet_Name_Found.add (rName_Found);
		}
		// Locking the shared set keeps another thread from reading or changing it partway through
		// the comparison.
		synchronized (mf_rHashSet_Name)
		{
			if (mf_rLogger.directories)
			{
				mf_rLogger.directories (this, "Updating HashSet");
			}
			out ("old", mf_rHashSet_Name);
			// Copy of the old names; each found name is struck from it, so what remains afterwards
			// are the names no longer found. Example: old {A, B} and found {B, C} add C to the
			// NameMap, remove A, leave B alone and leave the set as {B, C}.
			HashSet<Name>	rHashSet_Name_Old = new HashSet<Name> (mf_rHashSet_Name);
			for
			(
				Iterator<Name>	rIterator_Name = rHashSet_Name_Found.iterator ();
				rIterator_Name.hasNext ();
			)
			{
				final Name	rName = rIterator_Name.next ();
				boolean		bWasKnown = rHashSet_Name_Old.remove (rName);
				if (!bWasKnown)
				{
					if (mf_rLogger.directories)
					{
						mf_rLogger.directories (this, "Add " + rName);
					}
					mf_rNameMap.add (rName, mf_rServiceRegistrar);
				}
			}
			for
			(
				Iterator<Name>	rIterator_Name = rHashSet_Name_Old.iterator ();
				rIterator_Name.hasNext ();
			)
			{
				final Name	rName = rIterator_Name.next ();
				if (mf_rLogger.directories)
				{
					mf_rLogger.directories (this, "Remove " + rName);
				}
				mf_rNameMap.remove (rName, mf_rServiceRegistrar);
			}
			// Replaces the contents in place rather than the reference, since the caller keeps its
			// own handle to this set.
			mf_rHashSet_Name.clear ();
			mf_rHashSet_Name.addAll (rHashSet_Name_Found);
			out ("new", mf_rHashSet_Name);
		}
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "END");
		}
	}

	private void
	out
	(
		String			strTitle,
		HashSet<Name>	rHashSet_Name
	)
	{
		// The text is built even when directory logging is off; only the final log call is
		// guarded.
		StringBuffer	rStringBuffer = new StringBuffer ();
		rStringBuffer.append (strTitle + ":");
		for
		(
			Iterator<Name>	rIterator_Name = rHashSet_Name.iterator ();
			rIterator_Name.hasNext ();
		)
		{
			rStringBuffer.append (" " + rIterator_Name.next ());
		}
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, rStringBuffer);
		}
	}
}
