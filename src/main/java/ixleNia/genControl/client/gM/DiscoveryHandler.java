/*
 * Reacts to lookup-service discovery for a client: a LookupDiscoveryExt over all groups feeds
 * discovered and discarded events into this listener. Each registrar found is first recorded in
 * the NameMap. It is then handed to the RegistrarStore if it is a RobletRegistrar, or otherwise
 * given a new Registrator built with the shared thread group, priority, registrator map, both
 * templates, the discovery object and the NameMap. Discards undo this, ending with removal from
 * the NameMap. The constructor sets everything up and _DiscoveryHandler tears it down.
 */
package ixleNia.genControl.client.gM;

import ixleNia.genControl.client.Client;
import ixleNia.genControl.client.gM.near.RegistrarStore;
import ixleNia.genControl.client.server.Slots;
import ixleNia.genControl.client.util.Logger;

import java.io.IOException;
import java.rmi.RemoteException;

import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.LookupDiscovery;

import org.roblet.directory.jini.core.RobletRegistrar;
import org.roblet.directory.jini.core.RobletService;

public class
DiscoveryHandler
implements DiscoveryListener
{
	/**
	 * Registrator threads go into this group; the constructor caps its maximum priority at the
	 * given value.
	 */
	private final ThreadGroup		mf_rThreadGroup				= new ThreadGroup ("registrators");
	private final int				mf_iPriority;
	private final Logger			mf_rLogger;
	private final NameMap			mf_rNameMap;
	private final LookupDiscovery	mf_rLookupDiscovery;
	private final RegistratorMap	mf_rRegistratorMap;
	private final ServiceTemplate	mf_rServiceTemplate;
	private final ServiceTemplate	mf_rServiceTemplate2;
	private final RegistrarStore	mf_rRegistrarStore;

	public
	DiscoveryHandler
	(
		int					iPriority,
		Logger				rLogger,
		Client				rClient,
		DirectoryListener	rDirectoryListener
	)
		throws
			IOException
	{
		mf_rThreadGroup.setMaxPriority (iPriority);
		mf_iPriority = iPriority;
		mf_rLogger = rLogger;
		mf_rNameMap = new NameMap (mf_rLogger, rDirectoryListener);
		mf_rLookupDiscovery = new LookupDiscoveryExt (mf_rLogger);
		mf_rRegistratorMap = new RegistratorMap (mf_rLogger);
		// Matches services by type alone: this template matches any Slots service and the second
		// any RobletService, since a null service ID and null attributes act as wildcards in Jini
		// templates.
		mf_rServiceTemplate = new ServiceTemplate
		(
			null, new Class[] { Slots.class }, null
		);
		mf_rServiceTemplate2 = new ServiceTemplate
		(
			null, new Class[] { RobletService.class }, null
		);
		mf_rRegistrarStore = new RegistrarStore (mf_rLogger, rClient);
		// Registered last, so events only arrive once every field is set.
		mf_rLookupDiscovery.addDiscoveryListener (this);
	}

	public void
	_DiscoveryHandler
	()
	{
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "_DiscoveryHandler () begin");
		}
		// The listener is removed first so that no discovered or discarded call runs against the
		// store and map while they are being shut down.
		mf_rLookupDiscovery.removeDiscoveryListener (this);
		mf_rRegistrarStore._RegistrarStore ();
		mf_rRegistratorMap._RegistratorMap ();
		mf_rLookupDiscovery.terminate ();
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "_DiscoveryHandler () end");
		}
	}

	public void
	discovered
	(
		DiscoveryEvent rDiscoveryEvent
	)
	{
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "Discovered " + rDiscoveryEvent);
		}
		ServiceRegistrar [] rServiceRegistrars = rDiscoveryEvent.getRegistrars ();
		for
		(
			int iCounter = 0;
			iCounter < rServiceRegistrars.length;
			++iCounter
		)
		{
			final ServiceRegistrar	rServiceRegistrar = rServiceRegistrars [iCounter];
			final ServiceID			rServiceID = rServiceRegistrar.getServiceID ();
			if (mf_rLogger.directories)
			{
				mf_rLogger.directories (this, "Discovered registrar " + rServiceID);
			}
			// Recorded before the store or a Registrator sees it, because NameMap.add ignores
			// names from registrars it does not know.
			mf_rNameMap.addServiceRegistrar (rServiceRegistrar);
			if (rServiceRegistrar instanceof RobletRegistrar)
			{
				mf_rRegistrarStore.add ((RobletRegistrar)rServiceRegistrar, mf_rNameMap);
			}
			else
			{
				spanRegistrator (rServiceRegistrar);
			}
		}
	}

	public void
	discarded
	(
		DiscoveryEvent rDiscoveryEvent
	)
	{
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "Discarded " + rDiscoveryEvent);
		}
		ServiceRegistrar [] rServiceRegistrars = rDiscoveryEvent.getRegistrars ();
		for
		(
			int iCounter = 0;
			iCounter < rServiceRegistrars.length;
			++iCounter
		)
		{
			final ServiceRegistrar	rServiceRegistrar = rServiceRegistrars [iCounter];
			final ServiceID			rServiceID = rServiceRegistrar.getServiceID ();
			if (mf_rLogger.directories)
			{
				mf_rLogger.directories (this, "Discard registrar " + rServiceID);
			}
			if (rServiceRegistrar instanceof RobletRegistrar)
			{
				mf_rRegistrarStore.remove ((RobletRegistrar)rServiceRegistrar);
			}
			else
			{
				mf_rRegistratorMap.discard (rServiceRegistrar);
			}
			// Done last: removeServiceRegistrar drops the registrar from every name and reports
			// each name that no other registrar still lists.
			mf_rNameMap.removeServiceRegistrar (rServiceRegistrar);
		}
	}

	private void
	spanRegistrator
	(
		ServiceRegistrar rServiceRegistrar
	)
	{
		try
		{
			final ServiceID			rServiceID = rServiceRegistrar.getServiceID ();
			if (mf_rLogger.directories)
			{
				mf_rLogger.directories (this, "Span registrator for " + rServiceID);
			}
			final String			strRegistratorName = Registrator.createName (rServiceID);
			new Registrator
			(
				mf_rThreadGroup,
				strRegistratorName,
				mf_iPriority,
				mf_rLogger,
				mf_rRegistratorMap,
				mf_rServiceTemplate,
				mf_rServiceTemplate2,
				rServiceRegistrar,
				mf_rLookupDiscovery,
				mf_rNameMap
			);
		}
		catch (RemoteException rException)
		{
			// A RemoteException from naming or building the Registrator is only logged; the
			// registrar stays recorded in the NameMap with no Registrator for it.
			if (mf_rLogger.directories)
			{
				mf_rLogger.directories (this, "Error handling " + rServiceRegistrar + ": " + rException);
			}
		}
	}
}
