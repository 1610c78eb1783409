/*
 * Holds a log message from a part of the server: a part, an ObjectInfo and the message, any of
 * which may be null. It prints as "server: [part] objectinfo -> message". For example, part "net",
 * an ObjectInfo of type "Conn" with hash 16, and message "up" print "server: [net] Conn@10 -> up".
 * Equality treats two nulls as equal and otherwise uses each field's equals.
 */
package ixleNia.genControl.unit.log;

import java.io.Serializable;

//  Log message from a part of the server

public class ServerWrapper
    implements Serializable
{
    public final Serializable part;
    public final ObjectInfo   objectinfo;
    public final Serializable message;

    public ServerWrapper (Serializable part,
                          ObjectInfo    objectinfo,
                          Serializable  message)
    {
        this.part       = part;
        this.objectinfo = objectinfo;
        this.message    = message;
    }

    // --------------------------------------------------

    public String toString ()
    {
        StringBuffer oStringBuffer = new StringBuffer ();

        oStringBuffer.append ("server: ");
        oStringBuffer.append ('[');
        // A null field is simply skipped, but the brackets and arrow are always written, so the
        // layout stays the same.
        if (part != null)
        {
            oStringBuffer.append (part);
        }
        oStringBuffer.append ("] ");
        if (objectinfo != null)
        {
            oStringBuffer.append (objectinfo);
        }
        oStringBuffer.append (" -> ");
        if (message != null)
        {
            oStringBuffer.append (message);
        }

        return oStringBuffer.toString ();
    }

    // --------------------------------------------------

    public boolean equals (Object o)
    {
        if (!(o instanceof ServerWrapper))
        {
            return false;
        }

        ServerWrapper o1 = (ServerWrapper)o;

        // part

        if (part == null && o1.part != null)
        {
            return false;
        }
        if (part != null && !part.equals (o1.part))
        {
            return false;
        }

        // objectinfo
        if (objectinfo == null && o1.objectinfo != null)
        {
            return false;
        }
        if (objectinfo != null && !objectinfo.equals (o1.objectinfo))
        {
            return false;
        }

        // message

        if (message == null && o1.message != null)
        {
            return false;
        }
        if (message != null && !message.equals (o1.message))
        {
            return false;
        }
 
        return true;
    }

    // --------------------------------------------------
    
    public int hashCode ()
    {
        // The hash sums the field hashes, and a null field counts as 0, which keeps it consistent
        // with equals.
        return (   (part       == null ? 0 : part.hashCode ())
                + (objectinfo == null ? 0 : objectinfo.hashCode ())
                + (message    == null ? 0 : message.hashCode ()));
    }
}
