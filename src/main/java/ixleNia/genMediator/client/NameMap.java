/*
 * Reference-counts each name by the set of registrars currently listing it, and calls
 * DirectoryListener only when a name goes from no registrars to some or back. Finder diffs drive
 * add and remove per registrar, while removeServiceRegistrar drops one registrar from every name
 * at once. All mutators synchronize on this object, so listener callbacks run while its lock is
 * held.
 */
package ixleNia.genMediator.client;

import ixleNia.genControl.client.connect.Name;
import ixleNia.genMediator.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import net.jini.core.lookup.ServiceRegistrar;

class NameMap {
private final DirectoryListener mf_rDirectoryListener;
private final Logger mf_rLogger;
/**
 * Every stored set is non-empty: a key whose set empties is removed and reported.
 */
private final HashMap<Name,HashSet<ServiceRegistrar>> mf_rHashMap_Name_HashSet;
NameMap (DirectoryListener rDirectoryListener, Logger rLogger) {
  mf_rDirectoryListener = rDirectoryListener;
  mf_rLogger = rLogger;
  mf_rHashMap_Name_HashSet =
    new HashMap<Name,HashSet<ServiceRegistrar>> ();
}
/**
 * Records the registrar only in the separate registrar set; no names are added or announced here.
 */
synchronized void addServiceRegistrar (ServiceRegistrar rServiceRegistrar) {
  if (mf_rLogger.client) mf_rLogger.client(this, "addServiceRegistrar ("+rServiceRegistrar.getServiceID()+")");
  if (mf_rHashSet_ServiceRegistrar.contains(rServiceRegistrar)) return;
  mf_rHashSet_ServiceRegistrar.add(rServiceRegistrar);
}
/**
 * removeServiceRegistrar does nothing for a registrar missing from this set.
 */
private final HashSet<ServiceRegistrar> mf_rHashSet_ServiceRegistrar = new HashSet<ServiceRegistrar> ();
synchronized void removeServiceRegistrar (ServiceRegistrar rServiceRegistrar) {
  if (mf_rLogger.client) mf_rLogger.client(this, "removeServiceRegistrar ("+rServiceRegistrar.getServiceID()+")");
  if (!mf_rHashSet_ServiceRegistrar.remove(rServiceRegistrar)) return;
  Iterator<Map.Entry<Name,HashSet<ServiceRegistrar>>> rIterator =
    mf_rHashMap_Name_HashSet.entrySet().iterator();
  while (rIterator.hasNext()) {
    Map.Entry<Name,HashSet<ServiceRegistrar>> rMapEntry =
      rIterator.next();
    HashSet<ServiceRegistrar> rHashSet_ServiceRegistrar =
      rMapEntry.getValue();
    // Names this registrar did not list are skipped. A name losing its last registrar is removed
    // through the iterator, which avoids ConcurrentModificationException, and is then reported.
    if (!rHashSet_ServiceRegistrar.remove(rServiceRegistrar)) continue;
    if (rHashSet_ServiceRegistrar.size() != 0) continue;
    rIterator.remove();
    Name rName =
      rMapEntry.getKey();
    mf_rDirectoryListener.removedName(rName);
  }
}
/**
 * Example: add(n, R1) on an empty map creates {R1} and calls addedName(n). add(n, R2) then grows
 * the set to {R1, R2} with no callback, and repeating add(n, R1) returns early.
 */
synchronized void add (Name rName, ServiceRegistrar rServiceRegistrar) {
  if (mf_rLogger.client) mf_rLogger.client(this, "add ("+rName+", "+rServiceRegistrar.getServiceID()+")");
  HashSet<ServiceRegistrar> rHashSet_ServiceRegistrar =
    mf_rHashMap_Name_HashSet.get(rName);
  boolean bUnknown = rHashSet_ServiceRegistrar == null;
  if (mf_rLogger.client) mf_rLogger.client(this, rName+" is "+(bUnknown ? "un":"")+"known");
  if (bUnknown) {
    rHashSet_ServiceRegistrar = new HashSet<ServiceRegistrar> ();
    mf_rHashMap_Name_HashSet.put(rName, rHashSet_ServiceRegistrar);
  } else if (rHashSet_ServiceRegistrar.contains(rServiceRegistrar)) return;
  rHashSet_ServiceRegistrar.add(rServiceRegistrar);
  if (bUnknown) mf_rDirectoryListener.addedName(rName);
}
/**
 * Mirrors add: removedName fires only when the last registrar for the name goes. Removing an
 * unlisted name, or a registrar that never listed it, only logs.
 */
synchronized void remove (Name rName, ServiceRegistrar rServiceRegistrar) {
  if (mf_rLogger.client) mf_rLogger.client(this, "remove ("+rName+", "+rServiceRegistrar.getServiceID()+")");
  HashSet<ServiceRegistrar> rHashSet_ServiceRegistrar =
    mf_rHashMap_Name_HashSet.get(rName);
  if (rHashSet_ServiceRegistrar == null) {
    if (mf_rLogger.client) mf_rLogger.client(this, rName+" is not listed at all (!)");
    return;
  }
  if (!rHashSet_ServiceRegistrar.remove(rServiceRegistrar)) {
    if (mf_rLogger.client) mf_rLogger.client(this, rServiceRegistrar+" did not list "+rName+" (!)");
    return;
  }
  if (rHashSet_ServiceRegistrar.size() != 0) {
    if (mf_rLogger.client) mf_rLogger.client(this, rName+" is still listed somewhere");
    return;
  }
  mf_rHashMap_Name_HashSet.remove(rName);
  mf_rDirectoryListener.removedName(rName);
}
}
