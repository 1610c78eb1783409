/*
 * Ties a Tube to a Sender and a Receiver thread that share one sequence number, starting both on
 * construction and stopping them in _Bond. Shutdown closes the tube, interrupts both threads, then
 * joins the sender and then the receiver. I/O errors from either thread funnel into
 * handleIOException, which passes them to the ErrorHandler until one call completes.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

public class Bond {

private final Logger mf_rLogger;
private final ErrorHandler mf_rErrorHandler;
private final Tube mf_rTube;
/**
 * mf_iCount is unique per Bond in this JVM: the static counter is read and incremented under the
 * Bond.class lock, so concurrent constructors get 0, 1, 2 and so on.
 */
final int mf_iCount; private static int ms_iCount;
private final Sender mf_rSender;
private final Receiver mf_rReceiver;

Bond(
		final TransportContext transportContext,
		final Queues queues,
		final ErrorHandler errorHandler,
		final Tube tube,
		final ClassLoaderMap classLoaderMap,
		final InputStreamMap inputStreamMap,
		final OutputStreamMap outputStreamMap,
		final Transport transport
		) {

	// logging
	mf_rLogger=transportContext.mf_rLogger;
	if (mf_rLogger.transport)
		mf_rLogger.transport(this,"Bond("+tube+") begin");

	// save thread args
	mf_rErrorHandler = errorHandler;
	mf_rTube = tube;

	// create
	if (mf_rLogger.transport) mf_rLogger.transport(this,"create threads");
	synchronized (Bond.class) {mf_iCount=ms_iCount++;}
	if (mf_rLogger.transport) mf_rLogger.transport(this,"create sender #"+mf_iCount);
	mf_rSender=new Sender(transportContext,queues,mf_rTube,mf_iCount,this);
	if (mf_rLogger.transport) mf_rLogger.transport(this,"create receiver #"+mf_iCount);
	mf_rReceiver=new Receiver(transportContext,queues,mf_rTube,mf_iCount,this,classLoaderMap,inputStreamMap,outputStreamMap,transport);
	
	// start
	if (mf_rLogger.transport) mf_rLogger.transport(this,"start threads");
	mf_rReceiver.start();
	mf_rSender.start();

	// logging
	if (mf_rLogger.transport)
		mf_rLogger.transport(this,"Bond("+tube+") end");
	if (mf_rLogger.transport) mf_rLogger.memorize(this);

	}

void _Bond() throws InterruptedException {

	// logging
	if (mf_rLogger.transport) mf_rLogger.transport(this,"_Bond() begin");

	// close
	if (mf_rLogger.transport) mf_rLogger.transport(this,"close tube");
	// The tube is closed before the interrupts so that threads blocked in I/O on it are released;
	// a close failure is only logged and shutdown goes on.
	try {mf_rTube.close();} catch (IOException ignored) {
		if (mf_rLogger.transport) mf_rLogger.transport(this,ignored);
		}

	// interrupt
	if (mf_rLogger.transport) mf_rLogger.transport(this,"interrupt threads");
	mf_rSender.interrupt();
	mf_rReceiver.interrupt();

	// join
	if (mf_rLogger.transport) mf_rLogger.transport(this,"join threads");
	try {
		if (mf_rLogger.transport) mf_rLogger.transport(this,"JOIN sender ...");
		mf_rSender.join();
		if (mf_rLogger.transport) mf_rLogger.transport(this,"... joined sender");
		if (mf_rLogger.transport) mf_rLogger.transport(this,"JOIN receiver ...");
		mf_rReceiver.join();
		if (mf_rLogger.transport) mf_rLogger.transport(this,"... joined receiver");
		}
	catch (InterruptedException ie) {
		// Rethrown so the caller sees the interrupt; if it hit the sender join, the receiver has
		// not been joined.
		if (mf_rLogger.transport) mf_rLogger.memorize(ie);
		throw ie;
		}

	// logging
	if (mf_rLogger.transport) mf_rLogger.transport(this,"_Bond() end");

	}

private boolean m_bIOExceptionHandled;
/**
 * The flag makes a second failure, e.g. from the other thread, return at once; if the handler
 * throws, the flag stays false and a later call tries again.
 */
synchronized void handleIOException() {
	if (m_bIOExceptionHandled) return;
	mf_rErrorHandler.handleIOException(this);
	m_bIOExceptionHandled=true;
	}


}
