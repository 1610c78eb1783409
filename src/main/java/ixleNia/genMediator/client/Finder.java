/*
 * Takes a one-shot snapshot of the names a registrar lists and reconciles it against the previous
 * snapshot. Each run queries the registrar with both templates. It collects names from the first
 * attribute of Slots items and from the name field of RobletService proxies. Then, holding the
 * lock of the set it shares with its Registrator, it reports only the differences to NameMap
 * before replacing that set. Several Finders for one registrar may run at once, and that lock
 * serializes their reconciliation steps.
 */
package ixleNia.genMediator.client;

import ixleNia.genControl.client.connect.Name;
import ixleNia.genMediator.Logger;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceMatches;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;

import org.roblet.directory.jini.core.RobletService;

class Finder extends Thread {
/**
 * Gives each finder thread a distinct number in its name; the getter is synchronized, so
 * concurrent constructions never share a number.
 */
private static int ms_iCounter;
private static synchronized int getCounter () {
  int iCounter = ms_iCounter;
  ms_iCounter ++;
  return iCounter;
}
private final Logger mf_rLogger;
private final ServiceRegistrar mf_rServiceRegistrar;
private final ServiceTemplate mf_rServiceTemplate, mf_rServiceTemplate2;
private final NameMap mf_rNameMap;
private final HashSet<Name> mf_rHashSet_Name;
Finder (ThreadGroup rThreadGroup, int iPriority, Logger rLogger, ServiceRegistrar rServiceRegistrar, ServiceTemplate rServiceTemplate, ServiceTemplate rServiceTemplate2, NameMap rNameMap, HashSet<Name> rHashSet_Name) {
  super (rThreadGroup, rThreadGroup.getName()+"-jini-finder"+"#"+getCounter()+"-"+rServiceRegistrar.getServiceID());
  setPriority(iPriority);
  // Daemon, so a lookup in progress never keeps the JVM alive.
  setDaemon(true);
  mf_rLogger = rLogger;
  mf_rServiceRegistrar = rServiceRegistrar;
  mf_rServiceTemplate = rServiceTemplate;
  mf_rServiceTemplate2 = rServiceTemplate2;
  mf_rNameMap = rNameMap;
  mf_rHashSet_Name = rHashSet_Name;
}
public void run () {
  if (mf_rLogger.client) mf_rLogger.client(this, "BEGIN");
  LookupLocator rLookupLocator;
  try {
    rLookupLocator = mf_rServiceRegistrar.getLocator();
    } catch (RemoteException eRemote) {
      if (mf_rLogger.client) mf_rLogger.client(this, "Error getting Lookup locator: "+eRemote);
      return;
  }
  if (mf_rLogger.client) mf_rLogger.client(this, rLookupLocator);
  ServiceMatches rServiceMatches, rServiceMatches2;
  try {
    // Integer.MAX_VALUE asks for as many matching items as the registrar will return. Any
    // RemoteException abandons this run without touching the shared set, so the previous snapshot
    // stays in force.
    rServiceMatches = mf_rServiceRegistrar.lookup(mf_rServiceTemplate, Integer.MAX_VALUE);
    rServiceMatches2 = mf_rServiceRegistrar.lookup(mf_rServiceTemplate2, Integer.MAX_VALUE);
    } catch (RemoteException eRemote) {
      if (mf_rLogger.client) mf_rLogger.client(this, eRemote);
      return;
  }
  ServiceItem [] rServiceItems = rServiceMatches.items;
  ServiceItem [] rServiceItems2 = rServiceMatches2.items;
  int iMatches = rServiceItems.length;
  int iMatches2 = rServiceItems2.length;
  if (mf_rLogger.client) mf_rLogger.client(this, (iMatches+iMatches2)+" matches");
  HashSet<Name> rHashSet_Name_New =
    new HashSet<Name> ();
  for (int i = 0; i < iMatches; i ++) {
    ServiceItem rServiceItem =
      rServiceItems[i];
    if (rServiceItem == null) continue;
      // Only the first attribute entry is read, as a net.jini.lookup.entry.Name; items with no
      // attributes or with a null name are skipped.
      if (rServiceItem.attributeSets.length == 0) continue;
    net.jini.lookup.entry.Name rName =
      (net.jini.lookup.entry.Name) rServiceItem.attributeSets[0];
    if (rName == null) continue;
    String strName = rName.name;
    if (strName == null) continue;
    if (mf_rLogger.client) mf_rLogger.client(this, "Found '"+strName+"'");
    rHashSet_Name_New.add(new Name (strName));
  }
  for (int i = 0; i < iMatches2; i ++) {
    ServiceItem rServiceItem =
      rServiceItems2[i];
    if (rServiceItem == null) continue;
    // For RobletService matches, the name comes from the service proxy itself, not from its
    // attributes.
    RobletService rRobletService =
      (RobletService) rServiceItem.service;
    if (rRobletService == null) continue;
    String strName = rRobletService.mf_strName;
    if (strName == null) continue;
    if (mf_rLogger.client) mf_rLogger.client(this, "Found2 '"+strName+"'");
    rHashSet_Name_New.add(new Name (strName));
  }
  // Holding the shared set's lock makes the read, compare and replace steps atomic against other
  // Finders of the same Registrator. The NameMap calls nest inside it, so NameMap's lock is always
  // taken second here.
  synchronized (mf_rHashSet_Name) {
    if (mf_rLogger.client) mf_rLogger.client(this, "Updating HashSet");
    out("old", mf_rHashSet_Name);
    // Works on a copy of the old snapshot: each new name found in it is removed, so what remains
    // afterwards is the names that disappeared. Example: old {a,b} and new {b,c} give add c; the
    // leftover {a} is removed, and b triggers nothing.
    HashSet<Name> rHashSet_Name_Old = new HashSet<Name> (mf_rHashSet_Name);
    Iterator<Name> rIterator_Name_New =
      rHashSet_Name_New.iterator();
    while (rIterator_Name_New.hasNext()) {
      Name rName = rIterator_Name_New.next();
      if (rHashSet_Name_Old.remove(rName)) continue;
      if (mf_rLogger.client) mf_rLogger.client(this, "Add "+rName);
      mf_rNameMap.add (rName, mf_rServiceRegistrar);
    }
    Iterator<Name> rIterator_Name_Old =
      rHashSet_Name_Old.iterator();
    while (rIterator_Name_Old.hasNext()) {
      Name rName = rIterator_Name_Old.next();
      if (mf_rLogger.client) mf_rLogger.client(this, "Remove "+rName);
      mf_rNameMap.remove (rName, mf_rServiceRegistrar);
    }
    // The shared set becomes the new snapshot, so the next run diffs against it.
    mf_rHashSet_Name.clear();
    mf_rHashSet_Name.addAll(rHashSet_Name_New);
    out("new", mf_rHashSet_Name);
  }
  if (mf_rLogger.client) mf_rLogger.client(this, "END");
}
/**
 * Logs the set's contents under a tag; the StringBuffer is built even when client logging is off.
 */
private void out (String strTag, HashSet<Name> rHashSet_Name) {
  StringBuffer rStringBuffer = new StringBuffer();
  rStringBuffer.append(strTag+":");
  Iterator<Name> rIterator_Name =
    rHashSet_Name.iterator();
  while (rIterator_Name.hasNext()) {
    Name rName =
      rIterator_Name.next();
    rStringBuffer.append(" "+rName);
  }
  if (mf_rLogger.client) mf_rLogger.client(this, rStringBuffer);
}
}
