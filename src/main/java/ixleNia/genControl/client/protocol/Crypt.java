/*
 * Wraps a Link's data streams so both directions pass through an inverting filter: dis decodes
 * what arrives on the Link's input, and dos encodes what is written before it reaches the Link's
 * output. Because XOR with 0xFF undoes itself, the same operation serves to encode and decode.
 * close and getSocketAddress forward to the wrapped Link.
 */
package ixleNia.genControl.client.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

// Wraps a Link and XORs every transferred byte with 0xFF.

public class Crypt
{
/** Reference to wrapped link. */
private final Link mf_rLink;

final DataInputStream dis;
final DataOutputStream dos;

public Crypt (Link rLink)
    {
    this.mf_rLink = rLink;

    IStream rIStream = new IStream (mf_rLink.dis); // decrypt
    dis = new DataInputStream (rIStream);

    OStream rOStream = new OStream (mf_rLink.dos); // encrypt
    dos = new DataOutputStream (rOStream);
    }


/**
 * Delegates the close to the wrapped Link.
 */
void close() throws IOException
    {
    this.mf_rLink.close();
    }

SocketAddress getSocketAddress()
    {
    return this.mf_rLink.getSocketAddress();
    }

private class IStream
    extends FilterInputStream
    {
    IStream (InputStream rIStream)
        {
        super (rIStream);
        }


    public int read()
        throws IOException
        {
        int iValue = this.in.read();

        // End of stream passes through unchanged; inverting -1 would give -256, which is not a
        // valid byte value.
        if (iValue == -1)
            return -1;
        else
            return iValue ^ 0xFF;
        }

    /**
     * FilterInputStream.read(byte[]) calls this method, so bulk reads through dis are decoded too;
     * only the iLen bytes actually read, starting at off, are inverted.
     */
    public int read (byte[] aByte, int off, int len)
        throws IOException
        {
        int iLen = this.in.read (aByte, off, len);

        if (iLen == -1)
            return -1;
        else
            {
            // decrypt
            for (int i = 0; i < iLen; i++)
                aByte[off+i] = (byte)(aByte[off+i] ^ 0xFF);

            return iLen;
            }
        }
    } // end class IStream

private class OStream
    extends FilterOutputStream
    {
    OStream (OutputStream rOStream)
        {
        super (rOStream);
        }

    public void write (int iByte)
        throws IOException
        {
        // Only the low 8 bits reach the stream, so e.g. 0x41 goes out as 0xBE.
        // FilterOutputStream's byte-array write calls this method byte by byte, so bulk writes
        // through dos are encoded here as well.
        this.out.write (iByte ^ 0xFF);
        }

    /**
     * Takes int values rather than bytes, encoding iNumberOfBytes entries from iOffset into a
     * fresh array and writing them in one call.
     */
    public void write (int[] aiData, int iOffset, int iNumberOfBytes)
        throws IOException
        {
        byte[] aByte = new byte[iNumberOfBytes];

        for (int i = 0; i < iNumberOfBytes; i++)
            {
            aByte[i] = (byte)(aiData[iOffset+i] ^ 0xFF);
            }

        this.out.write (aByte,0,iNumberOfBytes);
        }
    } // end class OStream


} // end class Crypt
