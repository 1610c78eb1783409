package ixleNia.genControl.unit;

import java.io.InputStream;
import java.io.OutputStream;

import org.roblet.Unit;

/**
 * Unit that gives a roblet the streams to and from the client that sent it.
 */
public interface Streams
    extends Unit
{
    public InputStream  getInputStream  ();
    public OutputStream getOutputStream ();
}
