/*
 * Answers one server request for a class or resource on its own daemon thread. The name bytes
 * become a resource name, the class loader is looked up by id in the ClassLoaderMap, and the whole
 * resource is read into memory. The bytes are queued as a ResourceResultPacket under the request's
 * count. Any failure, including a missing resource, is queued as a ResourceExceptionPacket
 * instead.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.server.Convert;
import ixleNia.genControl.client.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Answers the server's request for a class or resource (by resource name, such as
 * "a/b/C.class") from the client's class loader of that id; id 0 and unknown ids ask the system
 * class loader.
 */
class ResourceThread extends Thread {
	private final Logger mf_rLogger;
	private final Queues mf_rQueues;
	private final int mf_iCount;
	private final int mf_iClassLoader;
	private final byte[] mf_abyteName;
	private final ClassLoaderMap mf_rClassLoaderMap;

	ResourceThread(TransportContext rTransportContext, Queues rQueues, Tube.ResourceData rResourceData, ClassLoaderMap rClassLoaderMap) {
		super(rTransportContext.mf_rThreadGroup, rTransportContext.mf_strPrefix + "-Resource#" + rResourceData.mf_iCount);
		setDaemon(true);
		mf_rLogger = rTransportContext.mf_rLogger;
		mf_rQueues = rQueues;
		mf_iCount = rResourceData.mf_iCount;
		mf_iClassLoader = rResourceData.mf_iClassLoader;
		mf_abyteName = rResourceData.mf_abyteName;
		mf_rClassLoaderMap = rClassLoaderMap;
	}

	public void run() {
		if (mf_rLogger.load) {
			mf_rLogger.load(this, "START");
		}
		try {
			work();
		} finally {
			if (mf_rLogger.load) {
				mf_rLogger.load(this, "END");
			}
		}
	}

	private void work() {
		try {
			String strName = Convert.bytes2str(mf_abyteName);
			ClassLoader rClassLoader = mf_rClassLoaderMap.getClassLoader(mf_iClassLoader);
			if (rClassLoader == null) {
				rClassLoader = ClassLoader.getSystemClassLoader();
			}
			if (mf_rLogger.load) {
				mf_rLogger.load(this, "Resource " + strName + " from " + rClassLoader);
			}
			InputStream rInputStream = rClassLoader.getResourceAsStream(strName);
			// getResourceAsStream returns null rather than throwing when nothing is found, so this
			// turns that case into an exception the server receives.
			if (rInputStream == null) {
				throw new IOException("Resource not found: " + strName);
			}
			byte[] abyteResource;
			try {
				// Reads to the end of the stream in one call; the finally closes the stream even
				// when reading fails.
				abyteResource = rInputStream.readAllBytes();
			} finally {
				rInputStream.close();
			}
			mf_rQueues.append(new ResourceResultPacket(mf_rLogger, mf_iCount, abyteResource));
		} catch (Exception e) {
			if (mf_rLogger.load) {
				mf_rLogger.load(this, e);
			}
			try {
				// If the exception cannot be converted either, nothing is queued for this count
				// and only the log shows it.
				mf_rQueues.append(new ResourceExceptionPacket(mf_rLogger, mf_iCount, Convert.exception2bytes(e)));
			} catch (IOException ioe) {
				if (mf_rLogger.load) {
					mf_rLogger.load(this, ioe);
				}
			}
		}
	}
}
