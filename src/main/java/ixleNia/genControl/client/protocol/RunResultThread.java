/*
 * Decodes the marshalled bytes of a remote call's result on its own thread and delivers the object
 * to the run packet. The context class loader is chosen from the packet's class-loader index in
 * the constructor, before the thread starts.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.server.Convert;
import ixleNia.genControl.client.util.Logger;

/**
* Converte in un thread separato i byte del risultato ricevuto e lo consegna al RunPacket.
*/
class RunResultThread extends Thread {
	private final Logger mf_rLogger;
	private final byte[] mf_abyteObject;
	private final RunPacket mf_rRunPacket;
	private final boolean mf_bProtocol4;

	RunResultThread(TransportContext p_rTransportContext, ClassLoaderMap p_rClassLoaderMap, Tube.RunResultData p_rRunResultData, RunPacket p_rRunPacket, boolean p_bProtocol4) {
		super(p_rTransportContext.mf_rThreadGroup, p_rTransportContext.mf_strPrefix + "-RunResult#" + p_rRunPacket.mf_iCount);
		mf_rLogger = p_rTransportContext.mf_rLogger;
		mf_abyteObject = p_rRunResultData.mf_abyteObject;
		mf_rRunPacket = p_rRunPacket;
		mf_bProtocol4 = p_bProtocol4;

		// The loader is set here in the constructor, so it is already in place when run begins.
		setContextClassLoader(p_rClassLoaderMap.getClassLoader(p_rRunPacket.mf_iClassLoader));
	}

	public void run() {
		if (mf_rLogger.call) {
			mf_rLogger.call(this, "START");
		}
		try {
			work();
		} finally {
			if (mf_rLogger.call) {
				mf_rLogger.call(this, "END");
			}
		}
	}

	private void work() {
		try {
			if (mf_rLogger.call) {
				mf_rLogger.call(this, "Convert bytes to result");
			}
			// The protocol flag from the constructor selects the decoding variant. The last
			// argument is passed as null.
			Object o = Convert.bytes2object_marshalled(mf_abyteObject, mf_bProtocol4, null);
			mf_rRunPacket.setResult(o);
		} catch (Exception e) {
			if (mf_rLogger.call) {
				mf_rLogger.call(this, e);
			}
			// A decoding failure reaches the packet as an exception instead of a result, so the
			// packet receives exactly one of the two.
			mf_rRunPacket.setException(e);
		}
	}
}
