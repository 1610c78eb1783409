package ixleNia.genControl.client.gM;

import ixleNia.genControl.client.util.Logger;

import java.util.HashMap;
import java.util.Map;

import net.jini.core.lookup.ServiceRegistrar;

/**
 * Maps each lookup registrar to its current Registrator. Every access is synchronized on this map.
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

	synchronized void _RegistratorMap ()
	{
		if (mf_rLogger.directories)
			mf_rLogger.directories (this, "_RegistratorMap () begin");

		// Finishes and joins every Registrator while holding the lock. Their finally blocks skip
		// remove() because they were finished from here.
		for (final Registrator sf_rRegistrator : mf_rMap.values ())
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

	synchronized void discard (
		final ServiceRegistrar xf_rServiceRegistrar
		)
	{
		final Registrator sf_rRegistrator = mf_rMap.get (xf_rServiceRegistrar);
		// An unknown registrar is ignored.
		if (sf_rRegistrator == null)
			return;

		sf_rRegistrator._Registrator ();
	}

	//# </ENTRY ACCESS> ############################################################################

}
