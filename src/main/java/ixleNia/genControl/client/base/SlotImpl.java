/*
 * Binds one slot number to the transport its server shares with its other slots. Each operation
 * passes that number so the transport can route it. The two streams are created once in the
 * constructor, and the getters return those same objects every time. Running roblets, proxy calls
 * and offering or revoking remotes are all forwarded to the transport with the slot number.
 */
package ixleNia.genControl.client.base;

import ixleNia.genControl.client.ClientException;
import ixleNia.genControl.client.Server;
import ixleNia.genControl.client.Slot;
import ixleNia.genControl.client.protocol.Transport;
import ixleNia.genControl.client.server.Invoke;
import ixleNia.genControl.client.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.roblet.Roblet;

/**
 * One slot on a server: runs roblets in it, carries the streams between the client and its
 * roblet, and the remote calls both ways.
 */
class SlotImpl implements Slot {
	private final Logger mf_rLogger;
	private final ServerImpl mf_rServerImpl;
	private final Transport mf_rTransport;
	private final int mf_iSlot;
	private final InputStream mf_rInputStream;
	private final OutputStream mf_rOutputStream;

	SlotImpl(Logger rLogger, ServerImpl rServerImpl, Transport rTransport, int iSlot) {
		mf_rLogger = rLogger;
		mf_rServerImpl = rServerImpl;
		mf_rTransport = rTransport;
		mf_iSlot = iSlot;
		mf_rInputStream = mf_rTransport.createInputStream(mf_iSlot);
		mf_rOutputStream = mf_rTransport.createOutputStream(mf_iSlot);
	}

	public Server getServer() {
		return mf_rServerImpl;
	}

	public Object run(Roblet roblet) throws InterruptedException, ClientException, Exception {
		if (mf_rLogger.base) {
			mf_rLogger.base(this, "run (" + roblet + ")");
		}
		return mf_rTransport.run(mf_iSlot, roblet);
	}

	public InputStream getInputStream() {
		return mf_rInputStream;
	}

	public OutputStream getOutputStream() {
		return mf_rOutputStream;
	}

	/**
	 * A proxy whose calls run on the object the roblet offered for that interface; the methods of
	 * Object stay local.
	 */
	public Object obtainProxy(final Class<?> interfaceClass) {
		if (mf_rLogger.base) {
			mf_rLogger.base(this, "obtainProxy (" + interfaceClass + ")");
		}
		// The proxy class is defined in the interface's own class loader and implements only that
		// interface.
		return Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[] {interfaceClass}, new InvocationHandler() {
			public Object invoke(Object rProxy, Method rMethod, Object[] aoArgument) throws Throwable {
				// Java proxies send only equals, hashCode and toString from Object to the handler,
				// and all three are answered here without the transport. Equals and hashCode go by
				// the proxy's identity. Anything else is toString, giving for instance "Proxy
				// java.lang.Runnable @3" for slot 3.
				if (rMethod.getDeclaringClass() == Object.class) {
					if (rMethod.getName().equals("equals")) {
						// aoArgument[0] is the sole argument of equals.
						return rProxy == aoArgument[0];
					}
					if (rMethod.getName().equals("hashCode")) {
						return System.identityHashCode(rProxy);
					}
					return "Proxy " + interfaceClass.getName() + " @" + mf_iSlot;
				}
				// Every other call travels as an Invoke with the interface name, method name,
				// parameter types and arguments. Whatever the transport returns is the call's
				// result.
				return mf_rTransport.invoke(mf_iSlot, interfaceClass, new Invoke(interfaceClass.getName(), rMethod.getName(), Invoke.getTypes(rMethod), aoArgument));
			}
		});
	}

	public void offerRemote(Object remote) {
		if (mf_rLogger.base) {
			mf_rLogger.base(this, "offerRemote (" + remote + ")");
		}
		mf_rTransport.offerRemote(mf_iSlot, remote);
	}

	public void revokeRemote(Object remote) {
		if (mf_rLogger.base) {
			mf_rLogger.base(this, "revokeRemote (" + remote + ")");
		}
		mf_rTransport.revokeRemote(mf_iSlot, remote);
	}

	public String toString() {
		return "Slot @" + mf_iSlot + " on " + mf_rServerImpl;
	}
}
