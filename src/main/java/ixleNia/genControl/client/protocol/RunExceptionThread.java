/*
 * Decodes the marshalled bytes of a remote exception on its own thread and hands the resulting
 * exception to the run packet. The constructor copies what it needs from the transport context and
 * exception data, then sets the context class loader from the packet's class-loader index before
 * the thread runs.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.server.Convert;
import ixleNia.genControl.client.util.Logger;

/**
* Converte in un thread separato i byte dell'eccezione ricevuta e la consegna al RunPacket.
*/
class RunExceptionThread extends Thread {
	private final Logger mf_rLogger;
	private final byte[] mf_abyteException;
	private final RunPacket mf_rRunPacket;
	private final boolean mf_bProtocol4;

	RunExceptionThread(TransportContext p_rTransportContext, ClassLoaderMap p_rClassLoaderMap, Tube.RunExceptionData p_rRunExceptionData, RunPacket p_rRunPacket, boolean p_bProtocol4) {
		// The thread joins the transport's thread group and is named from its prefix and the
		// packet's count, so a count of 7 gives a name ending in "-RunException#7".
		super(p_rTransportContext.mf_rThreadGroup, p_rTransportContext.mf_strPrefix + "-RunException#" + p_rRunPacket.mf_iCount);
		mf_rLogger = p_rTransportContext.mf_rLogger;
		mf_abyteException = p_rRunExceptionData.mf_abyteException;
		mf_rRunPacket = p_rRunPacket;
		mf_bProtocol4 = p_bProtocol4;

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
				mf_rLogger.call(this, "Convert bytes to exception");
			}
			Exception e = Convert.bytes2exception_marshalled(mf_abyteException, mf_bProtocol4, null);
			mf_rRunPacket.setException(e);
		} catch (Exception e) {
			if (mf_rLogger.call) {
				mf_rLogger.call(this, e);
			}
			// A failed conversion is delivered to the packet as its exception, so the packet gets
			// an exception on both paths.
			mf_rRunPacket.setException(e);
		}
	}
}
