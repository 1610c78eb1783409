/*
 * Callback told when a name first appears in, or last vanishes from, NameMap.
 */
package ixleNia.genMediator.client;

import ixleNia.genControl.client.connect.Name;

public interface DirectoryListener {
public void addedName (Name name);
public void removedName (Name name);
}
