package ixleNia.genControl.client.gM;

import ixleNia.genControl.client.util.Logger;

import java.util.HashMap;
import java.util.Map;

import net.jini.core.lookup.ServiceRegistrar;

/**
 * Maps each lookup registrar to its current Registrator. Every access is synchronized on this map;
 * a Registrator is finished outside that lock, since its own cleanup takes it.
 */
class RegistratorMap
{

	//# CONSTRUCTION ###############################################################################

	RegistratorMap (
		final Logger xf_rLogger
		)
	{
		mf_rLogger = xf_rLogger;
	}
	private final Logger mf_rLogger;

	//# FINISH #####################################################################################

	void _RegistratorMap ()
	{
		if (mf_rLogger.directories)
			mf_rLogger.directories (this, "_RegistratorMap () begin");

		// Finishes and joins every Registrator, without the lock: one that ended on its own at the
		// same time removes itself in its finally block.
		final Registrator [] sf_aRegistrator;
		synchronized (this)
		{
			sf_aRegistrator = mf_rMap.values ().toArray (new Registrator [0]);
		}
		for (final Registrator sf_rRegistrator : sf_aRegistrator)
			sf_rRegistrator._Registrator ();

		if (mf_rLogger.directories)
			mf_rLogger.directories (this, "_RegistratorMap () end");
	}

	//# DATA #######################################################################################

	private final Map <ServiceRegistrar, Registrator> mf_rMap = new HashMap <ServiceRegistrar, Registrator> ();

	//# <ENTRY ACCESS> #############################################################################

	synchronized void put (
		final ServiceRegistrar xf_rServiceRegistrar,
		final Registrator xf_rRegistrator
		)
	{
		mf_rMap.put (xf_rServiceRegistrar, xf_rRegistrator);
	}

	synchronized void remove (
		final ServiceRegistrar xf_rServiceRegistrar,
		final Registrator xf_rRegistrator
		)
	{
		// Removes only if the entry still points to this instance, so a newer Registrator for the
		// same registrar stays.
		if (mf_rMap.get (xf_rServiceRegistrar) != xf_rRegistrator)
			return;

		mf_rMap.remove (xf_rServiceRegistrar);
	}

	void discard (
		final ServiceRegistrar xf_rServiceRegistrar
		)
	{
		final Registrator sf_rRegistrator;
		synchronized (this)
		{
			sf_rRegistrator = mf_rMap.remove (xf_rServiceRegistrar);
		}
		// An unknown registrar is ignored.
		if (sf_rRegistrator == null)
			return;

		sf_rRegistrator._Registrator ();
	}

	//# </ENTRY ACCESS> ############################################################################

}
