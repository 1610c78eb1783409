/*
 * Thread that turns the serialized result bytes of a reply into an object and hands it to the
 * InvokePacket, mirroring InvokeExceptionThread for normal results. The constructor names it after
 * the packet's count within the transport's thread group and sets its context class loader from
 * the packet's class-loader index, so code run in work sees that loader.
 */
package ixleNia.genControl.client.protocol;

import ixleNia.genControl.client.server.Convert;
import ixleNia.genControl.client.util.Logger;

class InvokeResultThread extends Thread
{
private final byte[]           mf_abyteObject;
private final InvokePacket     mf_rInvokePacket;
private final Logger           mf_rLogger;
private final boolean          mf_bProtocol4;


InvokeResultThread (TransportContext    rTransportContext,
                    ClassLoaderMap      rClassLoaderMap, 
                    Tube.InvokeResultData    rInvokeResultData,
                    InvokePacket        rInvokePacket,
                    boolean             bProtocol4)
    {
    super (rTransportContext.mf_rThreadGroup,
           rTransportContext.mf_strPrefix+"-InvokeResult#"+rInvokePacket.mf_iCount);

    mf_rLogger    = rTransportContext.mf_rLogger;

    mf_abyteObject    = rInvokeResultData.mf_abyteObject;
    mf_rInvokePacket  = rInvokePacket;
    mf_bProtocol4     = bProtocol4;

    // Set in the constructor, before the thread starts, so the loader is in place for the whole of
    // run.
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
 * Recreate bytes to object and set result in the invoke packet.
 */
private void work()
    {
    try
        {
        if (mf_rLogger.call)
            mf_rLogger.call (this,"Convert bytes to result");

        Object rResult = Convert.bytes2object_marshalled 
           (mf_abyteObject, mf_bProtocol4, null);

        mf_rInvokePacket.setResult (rResult);
        }
    catch (Exception rException)
        {
        if (mf_rLogger.call)
            mf_rLogger.call (this, rException);

        // If conversion throws, the failure reaches the packet through setException instead of
        // setResult.
        mf_rInvokePacket.setException (rException);
        }
    }
}
