/*
 * Serves one invoke request from the peer on its own thread. It unmarshals the Invoke with the
 * class loader named by the request, calls it on the slots engine for this transport and slot, and
 * queues the marshalled return value as an InvokeResultPacket carrying the request's count. Any
 * Exception is marshalled and queued as an InvokeExceptionPacket instead, and so is an
 * OutOfMemoryError once it is wrapped in a RuntimeException. The packet reaches the peer when the
 * sender thread drains the Queues.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;
import ixleNia.genControl.client.server.Invoke;
import ixleNia.genControl.server.slots.SlotsEngine;

import java.io.IOException;

// ///////////////////////////////////////////////////////////////////////////
// InvokeThread
// ///////////////////////////////////////////////////////////////////////////

/* default */ class InvokeThread extends Thread
{
	private final Logger mf_rLogger;
	private final SlotsEngine mf_rSlotsEngine;
	/**
	 * Number of this transport, passed to SlotsEngine.invoke together with the slot.
	 */
	private final int mf_iTransport;
	private final Convert mf_rConvert;
	private final Queues mf_rQueues;
	private final int mf_iCount;
	private final int mf_iSlot;
	private final byte [] mf_abyteInvoke;
	/**
	 * True when the tube speaks protocol 4 or later. It is passed to every Convert call, for the
	 * request, the result and the exception alike.
	 */
	private final boolean mf_bProtocol4;
	private final ClassLoader mf_rClassLoader;

// .........................................................................

	/* default */ InvokeThread(TransportContext rTransportContext, Queues rQueues, Tube.InvokeData rInvokeData, ClassLoaderMap rClassLoaderMap, boolean bProtocol4)
	{
		super( 
			rTransportContext.mf_rThreadGroup,
			rTransportContext.mf_strPrefix + "-Invoke#" + rInvokeData.mf_iCount );

		mf_rLogger		= rTransportContext.mf_rLogger;

		mf_rSlotsEngine = rTransportContext.mf_rSlotsEngine;
		mf_iTransport = rTransportContext.mf_iTransport;

		mf_rConvert		= rTransportContext.mf_rConvert;

		mf_rQueues 		= rQueues;
		mf_iCount 		= rInvokeData.mf_iCount;
		mf_iSlot 		= rInvokeData.mf_iSlot;
		mf_abyteInvoke 	= rInvokeData.mf_abyteInvoke;

		mf_bProtocol4	= bProtocol4;

		// Resolved once here from the request's class loader index. It is used both to unmarshal
		// the Invoke and as this thread's context class loader.
		mf_rClassLoader = rClassLoaderMap.getClassLoader( rInvokeData.mf_iClassLoader );

		// Code run by the invoked method on this thread sees the same loader through
		// Thread.getContextClassLoader.
		this.setContextClassLoader( mf_rClassLoader );

		if (mf_rLogger.call)
			mf_rLogger.memorize(this);
	}

// .........................................................................

	public void run()
	{
		if (mf_rLogger.call)
			mf_rLogger.call(this, "START");

		// The END line is still logged when work ends by an Error other than OutOfMemoryError,
		// which work does not catch.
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
		try // Failures are sent back as an exception packet
		{
			if (mf_rLogger.call)
				mf_rLogger.call(this, "Convert bytes to object - begin");

			Invoke rInvoke;

			try
			{
				// Unmarshalled with the request's class loader, so the classes inside the request
				// resolve through it.
				rInvoke = (Invoke)mf_rConvert.bytes2object_marshalled( 
					mf_abyteInvoke, 
					mf_bProtocol4,
					mf_rClassLoader );

				if (mf_rLogger.call)
					mf_rLogger.memorize( rInvoke );
			}
			catch (IOException e)
			{
				if (mf_rLogger.call)
					mf_rLogger.memorize( e );

				// Rethrown after logging, so it reaches the outer catch and is answered as an
				// exception.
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
					mf_rLogger.call(this, "Convert bytes to object - end");
			}

			if (mf_rLogger.call)
				mf_rLogger.call(this, "Invoke method " + rInvoke);

			// Exceptions thrown by the invoked method also land in the outer catch.
			Object rObject = mf_rSlotsEngine.invoke( mf_iTransport, mf_iSlot, rInvoke );

			if (mf_rLogger.call)
				mf_rLogger.memorize( rObject );

			byte [] abyteObject;

			if (mf_rLogger.call)
				mf_rLogger.call(this, "Convert result to bytes");

			try
			{
				abyteObject = Convert.object2bytes_marshalled( 
					rObject, 
					mf_bProtocol4 );

				if (mf_rLogger.call)
					mf_rLogger.memorize( abyteObject );
			}
			catch (IOException e)
			{
				if (mf_rLogger.call)
					mf_rLogger.memorize( e );

				throw e;
			}

			InvokeResultPacket rInvokeResultPacket = new InvokeResultPacket( mf_rLogger, mf_iCount, abyteObject );

			if (mf_rLogger.call)
				mf_rLogger.call(this, "Append " + rInvokeResultPacket);

			// Appended at the tail of unsend, behind everything queued earlier.
			mf_rQueues.append( rInvokeResultPacket );
		} catch (Exception e) {
			if (mf_rLogger.call)
				mf_rLogger.memorize( e );

			if (mf_rLogger.call)
				mf_rLogger.call(this, e);

			try {
				byte [] abyteException;

				if (mf_rLogger.call)
					mf_rLogger.call(this, "Convert exception to bytes");

				try
				{
					// Marshalled with the same protocol flag a result would use.
					abyteException = Convert.exception2bytes_marshalled( 
						e, 
						mf_bProtocol4 );

					if (mf_rLogger.call)
						mf_rLogger.memorize( abyteException );
				}
				catch (IOException ioe)
				{
					if (mf_rLogger.call)
						mf_rLogger.memorize( ioe );

					throw ioe;
				}

				InvokeExceptionPacket rInvokeExceptionPacket = new InvokeExceptionPacket( mf_rLogger, mf_iCount, abyteException );

				if (mf_rLogger.call)
					mf_rLogger.call(this, "Append " + rInvokeExceptionPacket);

				mf_rQueues.append( rInvokeExceptionPacket );
			} catch (IOException ioe) {
				if (mf_rLogger.call)
					mf_rLogger.memorize( ioe );

				if (mf_rLogger.call)
					mf_rLogger.call(this, ioe);
			}
		} 
		catch (OutOfMemoryError oome)
		{
			if (mf_rLogger.call)
				mf_rLogger.memorize( oome );

			if (mf_rLogger.call)
				mf_rLogger.call(this, oome);

			try {
				// The error becomes the cause of a RuntimeException with a null message. From
				// there it is marshalled and queued exactly like any other failure.
				RuntimeException re = new RuntimeException( null, oome );

				if (mf_rLogger.call)
					mf_rLogger.memorize( re );

				byte [] abyteException;

				if (mf_rLogger.call)
					mf_rLogger.call(this, "Convert exception to bytes");

				try
				{
					abyteException = Convert.exception2bytes_marshalled( 
						re, 
						mf_bProtocol4 );

					if (mf_rLogger.call)
						mf_rLogger.memorize( abyteException );
				}
				catch (IOException ioe)
				{
					if (mf_rLogger.call)
						mf_rLogger.memorize( ioe );

					throw ioe;
				}

				InvokeExceptionPacket rInvokeExceptionPacket = new InvokeExceptionPacket( mf_rLogger, mf_iCount, abyteException );

				if (mf_rLogger.call)
					mf_rLogger.call(this, "Append " + rInvokeExceptionPacket);

				mf_rQueues.append( rInvokeExceptionPacket );
			} catch (IOException ioe) {
				if (mf_rLogger.call)
					mf_rLogger.memorize( ioe );

				if (mf_rLogger.call)
					mf_rLogger.call(this, ioe);
			}
		}
	}
}
