/*
 * Represents one outgoing remote invocation and serves as a one-shot meeting point between the
 * thread that sends it and the thread that delivers its answer. send writes the count, slot, class
 * loader id and invoke bytes to a Tube. Later, a result or exception thread calls setResult or
 * setException, which store the answer, set m_bAnswered and notify, all under the packet's
 * monitor. getResult waits on the same monitor until the packet is answered, then throws the
 * stored exception or returns the object. isLike lets an incoming reply be matched to its packet
 * by class and count.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;

import java.io.IOException;

// ///////////////////////////////////////////////////////////////////////////
// InvokePacket
// ///////////////////////////////////////////////////////////////////////////

/* default */ class InvokePacket extends Packet
{
	private final Logger mf_rLogger;

	/* default */ final int mf_iCount;
	private final int mf_iSlot;
	/* default */ final int mf_iClassLoader;
	private final byte [] mf_abyteInvoke;

	/**
	 * Once set, this lets getResult leave its wait loop; because it is checked before waiting, a
	 * notify that arrives before the wait is not lost.
	 */
	private boolean m_bAnswered;
	private Object m_rObject;
	/**
	 * A non-null value means the invocation failed; getResult checks it before the result, so a
	 * stored exception wins even if a result was also set.
	 */
	private Exception m_rException;

// .........................................................................

	/* default */ InvokePacket(Logger rLogger, int iCount, int iSlot, int iClassLoader, byte [] abyteInvoke)
	{
		mf_rLogger = rLogger;

		mf_iCount = iCount;
		mf_iSlot = iSlot;
		mf_iClassLoader = iClassLoader;
		mf_abyteInvoke = abyteInvoke;

		if (mf_rLogger.transport)
			mf_rLogger.memorize( this );
	}

// .........................................................................

	/* default */ void setResult(Object rObject)
	{
		synchronized (this)
		{
			if (mf_rLogger.transport)
				mf_rLogger.transport( this, "Set result to InvokePacket #" + mf_iCount + " @" + mf_iSlot + " ?" + mf_iClassLoader );

			m_rObject 		= rObject;
			m_bAnswered 	= true;

			if (mf_rLogger.transport)
				mf_rLogger.transport( this, "NOTIFY waiter to InvokePacket #" + mf_iCount + " @" + mf_iSlot + " ?" + mf_iClassLoader );

			// Wakes a thread waiting in getResult; the flag set above is what lets that thread
			// leave its loop.
			this.notify();
		}
	}

// .........................................................................

	/* default */ void setException(Exception rException)
	{
		synchronized (this)
		{
			if (mf_rLogger.transport)
				mf_rLogger.transport( this, "Set exception to InvokePacket #" + mf_iCount + " @" + mf_iSlot + " ?" + mf_iClassLoader + " to " + rException );

			m_rException 	= rException;
			m_bAnswered 	= true;

			if (mf_rLogger.transport)
				mf_rLogger.transport( this, "NOTIFY waiter to InvokePacket #" + mf_iCount + " @" + mf_iSlot + " ?" + mf_iClassLoader );

			this.notify();
		}
	}

// .........................................................................

	/* default */ Object getResult() throws InterruptedException,Exception
	{
		synchronized (this)
		{
			// A loop rather than a single wait: a spurious wakeup re-checks the flag, and an
			// answer set before this call skips waiting entirely.
			while (!m_bAnswered)
			{
				if (mf_rLogger.transport)
					mf_rLogger.transport( this, "WAIT for result or exception to InvokePacket #" + mf_iCount + " @" + mf_iSlot + " ?" + mf_iClassLoader + " ..." );

				try 		{ this.wait(); }
					catch (InterruptedException e)
					{
						if (mf_rLogger.transport)
							mf_rLogger.memorize( e );

						// Interruption is passed on without an answer; the packet stays unanswered
						// and can be waited on again.
						throw e;
					}

				if (mf_rLogger.transport)
					mf_rLogger.transport( this, "... finished waiting result or exception to InvokePacket #" + mf_iCount + " @" + mf_iSlot + " ?" + mf_iClassLoader );
			}
		}

		if (mf_rLogger.transport)			
			mf_rLogger.transport( this, "Result or exception to InvokePacket #" + mf_iCount + " @" + mf_iSlot + " ?" + mf_iClassLoader + " is " + ( (m_rException != null)? m_rException.toString(): "OK" ) );

		// The stored exception is thrown as it is, so the caller sees the remote or decoding
		// exception type directly.
		if (m_rException != null)
			throw m_rException;

		return m_rObject;
	}

// .........................................................................

	/* default */ void send(Tube rTube) throws IOException
	{
		if (mf_rLogger.transport)						
			mf_rLogger.transport( this, "WRITE InvokePacket #" + mf_iCount + " @" + mf_iSlot + " ?" + mf_iClassLoader + " to tube ..." );

		rTube.writePacketInvoke( mf_iCount, mf_iSlot, mf_iClassLoader, mf_abyteInvoke );

		if (mf_rLogger.transport)			
			mf_rLogger.transport( this, "... wrote InvokePacket #" + mf_iCount + " @" + mf_iSlot + " ?" + mf_iClassLoader + " to tube" );
	}

// .........................................................................

	/* default */ boolean isLike(Class rClass, int iCount)
	{
		// The class comparison is exact, so an instance of a subclass with the same count does not
		// match.
		return 	this.getClass() == rClass 	&&
				mf_iCount == iCount;    
	}

// .........................................................................

	public String toString()
	{
		// After an exception answer this prints null, since only the result field is shown.
		return "InvokePacket #" + mf_iCount + " @" + mf_iSlot + " ?" + mf_iClassLoader + ": " + (m_bAnswered? m_rObject: "unanswered");
	}
}
