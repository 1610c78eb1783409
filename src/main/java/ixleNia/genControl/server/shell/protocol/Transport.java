/*
 * Runs one logical connection that can outlive its Tubes. It owns the Queues, the class-loader map
 * and the stream maps, and connect binds them to the current Tube by building a Bond.
 * getResourceBytes, write and invoke each build a numbered packet, append it to the shared Queues
 * and block in getResult, so callers never touch a Tube. reconnect tears down the Bond, trades
 * received counts over the new Tube, resumes the queues and connects again. close sets the closed
 * flag and disconnects, after which connect and reconnect both refuse. I/O errors reported for a
 * Bond are handed to a DisconnectThread.
 */
package ixleNia.genControl.server.shell.protocol;

import ixleNia.genControl.Logger;
import ixleNia.genControl.client.server.Invoke;
import ixleNia.genControl.security.Security;
import ixleNia.genControl.server.shell.connect.DisconnectThread;

import java.io.IOException;

public class Transport implements ErrorHandler
  {
    //
    // Attribute
    //
    private final TransportContext mf_rTransportContext;
    private final Logger           mf_rLogger;
    private final Queues           mf_rQueues;
    private final ClassLoaderMap   mf_rClassLoaderMap;
    private final InputStreamMap   mf_rInputStreamMap;
    private final OutputStreamMap  mf_rOutputStreamMap;

    //@constructor
    public Transport (Security p_rLocalSecurity, FilterClassLoader p_rClassLoader, TransportContext p_rTransportContext)
      {
        mf_rTransportContext    = p_rTransportContext;
        // The logger comes from the context and must be set before the maps, which each take it,
        // are built.
        mf_rLogger              = mf_rTransportContext.mf_rLogger;
        mf_rQueues              = new Queues(mf_rLogger);
        mf_rClassLoaderMap      = new ClassLoaderMap(mf_rLogger, p_rLocalSecurity, p_rClassLoader, this);
        mf_rInputStreamMap      = new InputStreamMap(mf_rLogger);
        mf_rOutputStreamMap     = new OutputStreamMap(mf_rLogger, this);

        if (mf_rLogger.transport) mf_rLogger.memorize(this);
      }

    //@destructor
    public void _Transport ()
      {
        try
          {
            close(null);
          }
        catch (InterruptedException e)
          {
            // An interrupt during destruction is only logged and not rethrown.
            if (mf_rLogger.transport) mf_rLogger.transport(this, e);
          }
      }

    //
    // Fields
    //
    private boolean m_bClosed
    ;

    /**
     * Copied from the Tube on each connect; invoke checks it when choosing how to marshal.
     */
    private byte m_byteProtocol
    ;

    /**
     * null while no Tube is connected; connect requires it to be null and disconnect resets it to
     * null.
     */
    private Bond m_rBond
    ;

    /**
     * The three per-kind counters number packets independently from 0. They are incremented under
     * mf_rQueues, not under this monitor, so a caller blocked in getResult does not hold the lock
     * that connect and disconnect need.
     */
    private int m_iCount_getResource
    ;

    private int m_iCount_write
    ;

    private int m_iCount_invoke
    ;

    //@+connect (?Tube)
    //@!throws RuntimeException
    public synchronized void connect (Tube p_rTube)
      {
        if (mf_rLogger.transport) mf_rLogger.transport(this, "connect ("+p_rTube+") begin");

        try
          {
            // Once close has run, no new Bond can be made.
            if (m_bClosed)
              {
                String s = "Already closed";
                if (mf_rLogger.transport) mf_rLogger.memorize(s);

                RuntimeException e = new RuntimeException(s);
                if (mf_rLogger.transport) mf_rLogger.memorize(e);
                  
                throw e;
              }

            // A second connect without a disconnect in between is refused, so there is at most one
            // Bond at a time.
            if (m_rBond != null)
              {
                String s = "Already bonded";
                if (mf_rLogger.transport) mf_rLogger.memorize(s);
                
                RuntimeException e = new RuntimeException(s);
                if (mf_rLogger.transport) mf_rLogger.memorize(e);
                  
                throw e;
              }
    
            m_rBond = new Bond(mf_rTransportContext, mf_rQueues, this, p_rTube, mf_rClassLoaderMap, mf_rInputStreamMap, mf_rOutputStreamMap, this);
    
            m_byteProtocol = p_rTube.mf_byteProtocol;
          }
        finally
          {
            if (mf_rLogger.transport) mf_rLogger.transport(this, "connect ("+p_rTube+") end");
          }
      }

    //@+disconnect ()
    public synchronized void disconnect (Bond p_rSomeBond) throws InterruptedException
      {
        if (mf_rLogger.transport) mf_rLogger.transport(this, "disconnect () begin");

        try
          {
            // A missing Bond is tolerated, so close works when nothing is connected.
            if (m_rBond == null)
              {
                if (mf_rLogger.transport) mf_rLogger.transport(this, "no bond");
                  
                return;
              }
    
            // Ignores a stale Bond. Example: a DisconnectThread for bond 1 that calls
            // disconnect(bond1) after reconnect has installed bond 2 finds a different Bond and
            // does nothing.
            if (p_rSomeBond != m_rBond)
              {
                if (mf_rLogger.transport) mf_rLogger.transport(this, "different bond");
                  
                return;
              }

            // The Bond is destroyed before the reference is dropped, so it cannot outlive its
            // removal.
            m_rBond._Bond();
            m_rBond = null;
          }
        finally
          {
            if (mf_rLogger.transport) mf_rLogger.transport(this, "disconnect () end");
          }
      }

    //@+reconnect (?Tube)
    //@!throws IOException
    //@!throws InterruptedException
    //@!throws ClosedException()
    public static class ClosedException extends Exception {};
    /**
     * Synchronized, so connect, disconnect and close cannot interleave with the steps of a
     * reconnect.
     */
    public synchronized void reconnect (Tube p_rTube) throws IOException, InterruptedException, ClosedException
      {
        if (mf_rLogger.transport) mf_rLogger.transport(this, "reconnect ("+p_rTube+") begin");

        try
          {
            if (m_bClosed)
              {
                ClosedException e = new ClosedException();
                if (mf_rLogger.transport) mf_rLogger.memorize(e);

                throw e;
              }
    
            if (mf_rLogger.transport) mf_rLogger.transport(this, "Disconnect present tube");
    
            // Clears m_rBond, so the connect at the end passes its "Already bonded" check.
            disconnect(m_rBond);
    
            if (mf_rLogger.transport) mf_rLogger.transport(this, "Negotiate confirmations");
    
            // Our own received count is written to the new Tube first; the count read back from
            // the peer is then passed to mf_rQueues.reconnect.
            p_rTube.writeReceived(mf_rQueues.getReceived());
            int iReceived = p_rTube.readReceived();
    
            if (mf_rLogger.transport) mf_rLogger.transport(this, "Reconnect queues");
    
            mf_rQueues.reconnect(iReceived);
    
            if (mf_rLogger.transport) mf_rLogger.transport(this, "Connect tube");
    
            // connect checks m_bClosed again and takes its protocol byte from the new Tube.
            connect(p_rTube);
          }
        finally
          {
            if (mf_rLogger.transport) mf_rLogger.transport(this, "reconnect ("+p_rTube+") end");
          }
      }

    //@+close (?)
    //@!throws InterruptedException
    public synchronized void close (Exception p_rE) throws InterruptedException
      {
        if (mf_rLogger.transport) mf_rLogger.transport(this, "close () begin");

        try
          {
            // The flag is set before disconnecting, so once the monitor is released any later
            // connect or reconnect fails.
            m_bClosed = true;
            disconnect(m_rBond);
          }
        finally
          {
            if (mf_rLogger.transport) mf_rLogger.transport(this, "close () end");
          }
      }

    //@+ handleIOException (?Bond)
    public void handleIOException (Bond p_rBond)
      {
        if (mf_rLogger.transport) mf_rLogger.transport(this, "handleIOException ("+p_rBond+") begin");

        if (mf_rLogger.transport) mf_rLogger.transport(this, "start disconnect thread for "+p_rBond);

        // disconnect is synchronized and may block, so it runs on a new thread rather than the
        // reporting one. The Bond and its count are passed along, and the stale-bond check in
        // disconnect makes a late run harmless.
        new DisconnectThread(mf_rTransportContext, p_rBond.mf_iCount, this, p_rBond).start();

        if (mf_rLogger.transport) mf_rLogger.transport(this, "handleIOException ("+p_rBond+") end");
      }

    //@+getResourceBytes (int,?String)
    //@!throws InterruptedException
    //@!throws IOException
    //@!throws Exception
    public byte[] getResourceBytes (int p_iClassLoader, String p_sResourceName) throws InterruptedException, IOException, Exception
      {
        int iCount;
    
        synchronized (mf_rQueues)
          {
            // Taken under mf_rQueues so that concurrent callers get distinct numbers.
            iCount = m_iCount_getResource++;
          }
    
        if (mf_rLogger.call) mf_rLogger.call(this, "getResourceBytes (?"+p_iClassLoader+","+p_sResourceName+") - #"+iCount+" begin");
    
        byte[] by;

        try
          {
            by = Convert.str2bytes(p_sResourceName);
            if (mf_rLogger.call) mf_rLogger.memorize(by);
          }
        catch (IOException e)
          {
            if (mf_rLogger.call) mf_rLogger.memorize(e);
              
            throw e;
          }
    
        // The name goes in both as text and in its converted byte form.
        ResourcePacket rp = new ResourcePacket(mf_rLogger, iCount, p_iClassLoader, p_sResourceName, by);
        mf_rQueues.append(rp);
    
        // Blocks until the queued packet is answered.
        byte[] result = rp.getResult();

        if (mf_rLogger.call) mf_rLogger.call(this, "getResourceBytes (?"+p_iClassLoader+","+p_sResourceName+") - #"+iCount+" end");

        return result;
      }

    //@+write (int,?byte[],int,int)
    //@!throws InterruptedException
    //@!throws IOException
    //@!throws Exception
    public void write (int p_iSlot, byte[] p_rby, int p_iOff, int p_iLen) throws InterruptedException, IOException, Exception
      {
        int iCount;

        synchronized (mf_rQueues)
          {
            iCount = m_iCount_write++;
          }

        if (mf_rLogger.call) mf_rLogger.call(this, "write (@"+p_iSlot+","+p_iOff+","+p_iLen+") - #"+iCount);

        WritePacket wp = new WritePacket(mf_rLogger, iCount, p_iSlot, p_rby, p_iOff, p_iLen);
        mf_rQueues.append(wp);

        // Called only to wait for delivery; its value is discarded, and anything it throws passes
        // up to the caller.
        wp.getResult();

        if (mf_rLogger.call) mf_rLogger.call(this, "run (@"+p_iSlot+","+p_iOff+","+p_iLen+") - #"+iCount+": OK");
      }

    //@+getClassLoaderId (?ClassLoader)
    public int getClassLoaderId (ClassLoader p_rClassLoader)
      {
        return mf_rClassLoaderMap.getClassLoaderId(p_rClassLoader);
      }

    //@+invoke (int,int,?Invoke)
    //@!throws InterruptedException
    //@!throws IOException
    //@!throws Exception
    public Object invoke (int p_iClassLoader, int p_iSlot, Invoke p_rInvoke) throws InterruptedException, IOException, Exception
      {
        int iCount;

        synchronized (mf_rQueues)
          {
            iCount = m_iCount_invoke++;
          }

        if (mf_rLogger.call) mf_rLogger.call(this, "ENTER invoke (@"+p_iSlot+","+p_rInvoke+") - #"+iCount);

        try
          {
            byte[] by;
            // The marshalling flag is true when the protocol byte of the last connected Tube is 4
            // or more.
            try
              {
                by = Convert.object2bytes_marshalled(p_rInvoke, m_byteProtocol >= 4);
                if (mf_rLogger.call) mf_rLogger.memorize(by);
              }
            catch (IOException e)
              {
                if (mf_rLogger.call) mf_rLogger.memorize(e);
                  
                throw e;
              }
    
            InvokePacket ip = new InvokePacket(mf_rLogger, iCount, p_iSlot, p_iClassLoader, by);
            mf_rQueues.append(ip);
    
            // Blocks until the remote result arrives; the finally block logs the exit whether it
            // returns or throws.
            return ip.getResult();
          }
        finally
          {
            if (mf_rLogger.call) mf_rLogger.call(this, "LEAVE invoke (@"+p_iSlot+","+p_rInvoke+") - #"+iCount);
          }
      }
  }
