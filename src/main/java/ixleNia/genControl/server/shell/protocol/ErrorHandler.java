package ixleNia.genControl.server.shell.protocol;

/** Told by a Bond when its tube fails. */
interface ErrorHandler {

void handleIOException(Bond bond);

}
