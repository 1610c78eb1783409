/*
 * Discovers lookup services in all groups. It wraps LookupDiscovery so that listener registration,
 * termination and discard are logged, and so that a discard after terminate is skipped instead of
 * passed on.
 */
package ixleNia.genControl.client.gM;

import ixleNia.genControl.client.util.Logger;

import java.io.IOException;

import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.LookupDiscovery;

class
LookupDiscoveryExt
extends net.jini.discovery.LookupDiscovery
{
	private final Logger	mf_rLogger;

	public
	LookupDiscoveryExt
	(
		Logger	rLogger
	)
	throws
		IOException
	{
		super (LookupDiscovery.ALL_GROUPS);
		mf_rLogger = rLogger;
	}

	public synchronized void
	terminate
	()
	{
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "terminate() - enter");
		}
		super.terminate ();
		// Set after super.terminate returns; this method and discard both synchronize on the
		// object, so discard sees either the state before termination or the finished termination.
		m_bTerminated = true;
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "terminate() - leave");
		}
	}
	private boolean					m_bTerminated = false;

	public void
	addDiscoveryListener
	(
		DiscoveryListener	rDiscoveryListener
	)
	{
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "addDiscoveryListener(" + rDiscoveryListener + ") - enter");
		}
		super.addDiscoveryListener (rDiscoveryListener);
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "addDiscoveryListener(" + rDiscoveryListener + ") - leave");
		}
	}

	public void
	removeDiscoveryListener
	(
		DiscoveryListener	rDiscoveryListener
	)
	{
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "removeDiscoveryListener(" + rDiscoveryListener + ") - enter");
		}
		super.removeDiscoveryListener (rDiscoveryListener);
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "removeDiscoveryListener(" + rDiscoveryListener + ") - leave");
		}
	}

	public synchronized void
	discard
	(
		ServiceRegistrar	rServiceRegistrar
	)
	{
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "discard() - enter");
		}
		// LookupDiscovery rejects discard once it is terminated by throwing IllegalStateException,
		// so a late discard becomes a logged no-op here.
		if (m_bTerminated)
		{
			if (mf_rLogger.directories)
			{
				mf_rLogger.directories (this, "discard() -> already terminated");
			}
		}
		else
		{
			super.discard (rServiceRegistrar);
		}
		if (mf_rLogger.directories)
		{
			mf_rLogger.directories (this, "discard() - leave");
		}
	}
}
