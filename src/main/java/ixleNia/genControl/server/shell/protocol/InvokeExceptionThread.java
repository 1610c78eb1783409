/*
 * Turns the serialized exception bytes of a remote invocation's reply into an Exception on a
 * separate thread and hands it to the waiting InvokePacket. The constructor resolves the packet's
 * class loader id through the ClassLoaderMap and installs that loader as the thread's context
 * loader, so unmarshalling and any loading done by the decoded classes use it. run wraps work in
 * START and END logging. work answers the packet through setException whether decoding succeeds or
 * throws an Exception, so the caller blocked in getResult is released in both cases.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

// ///////////////////////////////////////////////////////////////////////////
// InvokeExceptionThread
// ///////////////////////////////////////////////////////////////////////////

/* default */ class InvokeExceptionThread extends Thread
{
	private final Logger mf_rLogger;
	private final Convert mf_rConvert;
	private final byte [] mf_abyteException;
	private final InvokePacket mf_rInvokePacket;
	private final boolean mf_bProtocol4;
	private final ClassLoader mf_rClassLoader;

// .........................................................................

	/* default */ InvokeExceptionThread(TransportContext rTransportContext, ClassLoaderMap rClassLoaderMap, Tube.InvokeExceptionData rInvokeExceptionData, InvokePacket rInvokePacket, boolean bProtocol4) throws IOException
	{
		// The thread name joins the transport prefix and the packet count; prefix P and count 7
		// give "P-InvokeException#7", which ties log lines to one invocation.
		super( 
			rTransportContext.mf_rThreadGroup,
			rTransportContext.mf_strPrefix + "-InvokeException#" + rInvokePacket.mf_iCount );

		mf_rLogger		= rTransportContext.mf_rLogger;

		mf_rConvert		= rTransportContext.mf_rConvert;

		mf_abyteException = rInvokeExceptionData.mf_abyteException;
		mf_rInvokePacket 	= rInvokePacket;

		mf_bProtocol4	= bProtocol4;

		// Resolved from the id the invocation was sent with, so the exception's classes resolve in
		// the same loader as the call that produced them.
		mf_rClassLoader = rClassLoaderMap.getClassLoader( rInvokePacket.mf_iClassLoader );

		this.setContextClassLoader( mf_rClassLoader );

		if (mf_rLogger.call)
			mf_rLogger.memorize(this);
	}

// .........................................................................

	public void run()
	{
		if (mf_rLogger.call)
			mf_rLogger.call(this, "START");

		try		{ work(); }
				finally
				{
					if (mf_rLogger.call)
						mf_rLogger.call(this, "END");
				}
	}

// .........................................................................

	private void work()
	{
		try // Local catch for setException( Exception )
		{
			if (mf_rLogger.call)
				mf_rLogger.call(this, "Convert bytes to exception - begin");

			Exception rException;

			try
			{
				rException = mf_rConvert.bytes2exception_marshalled( 
					mf_abyteException, 
					mf_bProtocol4, 
					mf_rClassLoader );

				if (mf_rLogger.call)
					mf_rLogger.memorize( rException );
			}
			catch (IOException e)
			{
				// Both checked exceptions are only logged and rethrown here; the outer catch turns
				// them into the packet's answer.
				if (mf_rLogger.call)
					mf_rLogger.memorize( e );

				throw e;
			}
			catch (ClassNotFoundException e)
			{
				if (mf_rLogger.call)
					mf_rLogger.memorize( e );

				throw e;
			}
			finally {
				if (mf_rLogger.call)
					mf_rLogger.call(this, "Convert bytes to exception - end");
			}

			// The decoded remote exception becomes the answer, and getResult will throw it to the
			// caller.
			mf_rInvokePacket.setException( rException );
		} catch (Exception e) {
			if (mf_rLogger.call)
				mf_rLogger.memorize( e );

			if (mf_rLogger.call)
				mf_rLogger.call(this, e);

			// A decoding failure answers the packet too, so the caller waiting in getResult gets
			// this exception instead of staying blocked.
			mf_rInvokePacket.setException( e );
		} 
	}
}
