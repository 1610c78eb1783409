/*
 * Thread that turns the serialized exception bytes of a reply into an Exception and hands it to
 * the InvokePacket. The constructor captures the bytes, names the thread after the packet's count
 * inside the transport's thread group, and sets the context class loader to the loader registered
 * under the packet's index; run logs start and end around work.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.server.Convert;
import ixleNia.genControl.client.util.Logger;

class InvokeExceptionThread extends Thread
{
private final byte[]           mf_abyteException;
private final InvokePacket     mf_rInvokePacket;
private final Logger           mf_rLogger;
private final boolean          mf_bProtocol4;


InvokeExceptionThread (TransportContext    rTransportContext,
                       ClassLoaderMap      rClassLoaderMap, 
                       Tube.InvokeExceptionData rInvokeExceptionData,
                       InvokePacket        rInvokePacket,
                       boolean             bProtocol4)
    {
    // Name example: prefix "T" and count 7 give "T-InvokeException#7".
    super (rTransportContext.mf_rThreadGroup,
           rTransportContext.mf_strPrefix+"-InvokeException#"+rInvokePacket.mf_iCount);

    mf_rLogger    = rTransportContext.mf_rLogger;

    mf_abyteException = rInvokeExceptionData.mf_abyteException;
    mf_rInvokePacket  = rInvokePacket;
    mf_bProtocol4     = bProtocol4;

    // An index not registered in the ClassLoaderMap yields null, which then becomes the thread's
    // context class loader.
    ClassLoader rClassLoader = rClassLoaderMap.getClassLoader (rInvokePacket.mf_iClassLoader);
    this.setContextClassLoader (rClassLoader);
    }

public void run()
    {
    if (mf_rLogger.call)
        mf_rLogger.call (this,"START");

    try
        {
        work();
        }
    finally
        {
        if (mf_rLogger.call)
            mf_rLogger.call (this,"END");
        }
    }

/**
 * Recreate the exception from bytes and set it in the invoke packet.
 */
private void work()
    {
    try
        {
        if (mf_rLogger.call)
            mf_rLogger.call (this,"Convert bytes to exception");

        Exception rException = Convert.bytes2exception_marshalled 
           (mf_abyteException, mf_bProtocol4, null);

        mf_rInvokePacket.setException (rException);
        }
    catch (Exception rException)
        {
        if (mf_rLogger.call)
            mf_rLogger.call (this, rException);

        // A conversion failure is stored as the packet's exception, so the packet receives an
        // exception on both paths.
        mf_rInvokePacket.setException (rException);
        }
    }
}
