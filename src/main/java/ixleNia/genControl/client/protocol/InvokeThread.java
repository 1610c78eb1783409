/*
 * Runs one server request to call a method on an object the client offered in a slot, on its own
 * daemon thread so the receiver goes on reading. The call bytes are unmarshalled into an Invoke,
 * and Transport supplies the object by slot and interface name. The method is then chosen by name
 * and parameter type names and called by reflection. The return value is queued as an
 * InvokeResultPacket under the request's count; any exception, including one the method threw, is
 * queued as an InvokeExceptionPacket instead.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.server.Convert;
import ixleNia.genControl.client.server.Invoke;
import ixleNia.genControl.client.util.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Runs a roblet's call on an object the client offered in that slot: the object is found by the
 * interface name, the method by name and parameter type names. The answer is the result or what
 * the call threw.
 */
class InvokeThread extends Thread {
	private final Logger mf_rLogger;
	private final Queues mf_rQueues;
	private final int mf_iCount;
	private final int mf_iSlot;
	private final byte[] mf_abyteInvoke;
	private final Transport mf_rTransport;
	private final boolean mf_bProtocol4;

	InvokeThread(TransportContext rTransportContext, Queues rQueues, Tube.InvokeData rInvokeData, Transport rTransport, boolean bProtocol4) {
		super(rTransportContext.mf_rThreadGroup, rTransportContext.mf_strPrefix + "-Invoke#" + rInvokeData.mf_iCount);
		setDaemon(true);
		mf_rLogger = rTransportContext.mf_rLogger;
		mf_rQueues = rQueues;
		mf_iCount = rInvokeData.mf_iCount;
		mf_iSlot = rInvokeData.mf_iSlot;
		mf_abyteInvoke = rInvokeData.mf_abyteInvoke;
		mf_rTransport = rTransport;
		mf_bProtocol4 = bProtocol4;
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
			// The protocol flag picks the marshalled form for protocol 4 and above, and the same
			// flag is used for the answer so both directions agree.
			Invoke rInvoke = (Invoke) Convert.bytes2object_marshalled(mf_abyteInvoke, mf_bProtocol4, null);
			if (mf_rLogger.call) {
				mf_rLogger.call(this, "Invoke " + rInvoke + " @" + mf_iSlot);
			}
			Object rResult;
			try {
				rResult = invoke(mf_rTransport.getRemote(mf_iSlot, rInvoke.mf_strClass), rInvoke);
			} catch (InvocationTargetException e) {
				Throwable rCause = e.getCause();
				// Reflection wraps what the method threw, so the cause is unwrapped to send the
				// method's own exception; a cause that is not an Exception cannot be rethrown
				// here, so the wrapper goes instead.
				throw (rCause instanceof Exception) ? (Exception) rCause : e;
			}
			mf_rQueues.append(new InvokeResultPacket(mf_rLogger, mf_iCount, Convert.object2bytes_marshalled(rResult, mf_bProtocol4)));
		} catch (Exception e) {
			if (mf_rLogger.call) {
				mf_rLogger.call(this, e);
			}
			try {
				mf_rQueues.append(new InvokeExceptionPacket(mf_rLogger, mf_iCount, Convert.exception2bytes_marshalled(e, mf_bProtocol4)));
			} catch (IOException ioe) {
				if (mf_rLogger.call) {
					mf_rLogger.call(this, ioe);
				}
			}
		}
	}

	static Object invoke(Object rRemote, Invoke rInvoke) throws Exception {
		// Loading the interface through the remote object's own class loader, without initializing
		// it, gives the Class the object actually implements, so its methods can be invoked on the
		// object.
		Class<?> rInterface = Class.forName(rInvoke.mf_strClass, false, rRemote.getClass().getClassLoader());
		for (Method rMethod : rInterface.getMethods()) {
			// The first public method with the same name and the same list of parameter type names
			// is used, so overloads are told apart by their types, e.g. a call naming two
			// parameter types skips an overload of the same name with one.
			if (rMethod.getName().equals(rInvoke.mf_strMethod) && Arrays.equals(Invoke.getTypes(rMethod), rInvoke.mf_astrType)) {
				return rMethod.invoke(rRemote, rInvoke.mf_aoArgument);
			}
		}
		// No match ends in this exception, which work sends back to the server as the answer.
		throw new NoSuchMethodException(rInvoke.mf_strClass + "." + rInvoke.mf_strMethod + Arrays.toString(rInvoke.mf_astrType));
	}
}
