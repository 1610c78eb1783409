/*
 * Hands out class loaders by numeric id: 0 means the system class loader, and any other id gets
 * its own TransportClassLoader, made on first request and reused afterwards. getClassLoaderId maps
 * a loader back to its id.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;
import ixleNia.genControl.security.Security;

import java.util.HashMap;

class ClassLoaderMap {

private final Logger mf_rLogger;

private final Security mf_rSecurity;
private final FilterClassLoader mf_rFilterClassLoader;
private final Transport mf_rTransport;

ClassLoaderMap(final Logger logger,
		final Security security,
		final FilterClassLoader filterClassLoader,
		final Transport transport) {
	mf_rLogger=logger;
	mf_rSecurity=security;
	mf_rFilterClassLoader=filterClassLoader;
	mf_rTransport=transport;
	if (mf_rLogger.load) mf_rLogger.memorize(mf_rHashMap_int_ClassLoader);
	if (mf_rLogger.load) mf_rLogger.memorize(this);
	}

private final HashMap<Integer,ClassLoader> mf_rHashMap_int_ClassLoader=new HashMap<Integer,ClassLoader>();

synchronized ClassLoader getClassLoader(int iClassLoaderId) {

	ClassLoader classLoader;

	// Id 0 is never stored in the map, so it stays reserved for the system loader.
	if (iClassLoaderId==0) {
		if (mf_rLogger.load) mf_rLogger.load(this,"System loader requested");
		classLoader=ClassLoader.getSystemClassLoader();
		}
	else {
		Integer integer=new Integer(iClassLoaderId);
		if (mf_rLogger.load) mf_rLogger.memorize(integer);
		classLoader=mf_rHashMap_int_ClassLoader.get(integer);
		// The first request for an id creates the loader with the security protection domain and
		// the filter loader; both methods lock this object, so two threads asking for the same id
		// get the same instance.
		if (classLoader==null) {
			if (mf_rLogger.load) mf_rLogger.load(this,"Create new loader");
			classLoader=new TransportClassLoader(
				mf_rFilterClassLoader,
				mf_rLogger,
				mf_rSecurity.getProtectionDomain(),
				mf_rTransport,
				iClassLoaderId);
			mf_rHashMap_int_ClassLoader.put(integer,classLoader);
			}
		}

	if (mf_rLogger.load) mf_rLogger.load(this,"getClassLoader (?"+iClassLoaderId+") -> "+classLoader);

	return classLoader;
	} // getClassLoader

/** The id of a loader made here for the peer, 0 for any other loader. */
synchronized int getClassLoaderId(ClassLoader classLoader) {
	// Linear scan by identity; the system loader is not in the map and so yields 0, matching
	// getClassLoader(0).
	for (java.util.Map.Entry<Integer,ClassLoader> entry : mf_rHashMap_int_ClassLoader.entrySet())
		if (entry.getValue()==classLoader) return entry.getKey().intValue();
	return 0;
	}

}
