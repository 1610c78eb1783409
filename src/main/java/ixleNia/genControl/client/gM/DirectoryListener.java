package ixleNia.genControl.client.gM;

import ixleNia.genControl.client.connect.Name;

/**
 * Told by NameMap, under its lock, once per name appearing in some directory and once per name
 * gone from all of them.
 */
public interface
DirectoryListener
{
	public void
	addedName
	(
		Name	rName
	);

	public void
	removedName
	(
		Name	rName
	);
}
