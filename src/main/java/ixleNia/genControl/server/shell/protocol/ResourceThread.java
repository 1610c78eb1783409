/*
 * Serves one resource request from the peer on its own thread. The name is decoded from bytes and
 * read through the class loader picked by the request's index. The whole content is then queued as
 * a ResourceResultPacket carrying the request's count. Any failure, including a missing resource,
 * is queued as a ResourceExceptionPacket instead.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Answers the peer's request for a resource of one of this side's class loaders. */
class ResourceThread extends Thread {

private final Logger mf_rLogger;
private final Queues mf_rQueues;
private final int mf_iCount;
private final byte[] mf_abyteName;
private final ClassLoader mf_rClassLoader;

ResourceThread(
		final TransportContext transportContext,
		final Queues queues,
		final Tube.ResourceData data,
		final ClassLoaderMap classLoaderMap
		) {
	super(transportContext.mf_rThreadGroup,transportContext.mf_strPrefix+"-Resource#"+data.mf_iCount);
	mf_rLogger=transportContext.mf_rLogger;
	mf_rQueues=queues;
	mf_iCount=data.mf_iCount;
	mf_abyteName=data.mf_abyteName;
	mf_rClassLoader=classLoaderMap.getClassLoader(data.mf_iClassLoader);
	if (mf_rLogger.call) mf_rLogger.memorize(this);
	}

public void run() {
	if (mf_rLogger.call) mf_rLogger.call(this,"START");
	try {
		work();
		}
	finally {
		if (mf_rLogger.call) mf_rLogger.call(this,"END");
		}
	}

private void work() {
	try {
		String strName=Convert.bytes2str(mf_abyteName);
		if (mf_rLogger.call) mf_rLogger.call(this,"Read resource "+strName);
		InputStream is=mf_rClassLoader.getResourceAsStream(strName);
		// getResourceAsStream signals a missing resource with null; turning that into an exception
		// gives the peer an exception answer.
		if (is==null) throw new IOException("Resource not found: "+strName);
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		try {
			is.transferTo(baos);
			}
		finally {
			// Closed even when the copy fails.
			is.close();
			}
		mf_rQueues.append(new ResourceResultPacket(mf_rLogger,mf_iCount,baos.toByteArray()));
		}
	catch (Exception e) {
		if (mf_rLogger.call) mf_rLogger.call(this,e);
		try {
			// Uses the plain exception2bytes rather than a marshalled form. If that fails, the
			// error is only logged and the request gets no answer.
			mf_rQueues.append(new ResourceExceptionPacket(mf_rLogger,mf_iCount,Convert.exception2bytes(e)));
			}
		catch (IOException ioe) {
			if (mf_rLogger.call) mf_rLogger.call(this,ioe);
			}
		}
	}

}
