/*
 * Callback through which a registrar event asks for a fresh Finder run.
 */
package ixleNia.genMediator.client;

interface FinderDispatcher {
public void spanFinder ();
}
