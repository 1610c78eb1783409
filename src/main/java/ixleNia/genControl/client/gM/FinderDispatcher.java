package ixleNia.genControl.client.gM;

/**
 * Starts a fresh Finder for one registrar: after registering and on each remote event.
 */
interface FinderDispatcher
{

	void spanFinder ();

}
