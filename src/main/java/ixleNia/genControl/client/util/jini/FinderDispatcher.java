package ixleNia.genControl.client.util.jini;

/**
 * Starts a fresh Finder for one registrar: after registering, on each remote event, and after a
 * suspicious pass.
 */
interface FinderDispatcher {

    void spanFinder();

}
