/*
 * Holds a log message from a roblet: an ObjectInfo identifying the roblet, and the message. It
 * prints as "roblet: [info] -> message", and the message is left out when it is null. Equality and
 * the hash cover both fields.
 */
package ixleNia.genControl.unit.log;

import java.io.Serializable;

//  Log message from a roblet

public class RobletWrapper
    implements Serializable
{
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the value stays the
     * same, even after the class is recompiled.
     */
    static final long       serialVersionUID = 3403935216668392077L;

    public final ObjectInfo   roblet;
    public final Serializable message;

    public RobletWrapper (ObjectInfo   roblet,
                          Serializable   message)
    {
        this.roblet  = roblet;
        this.message    = message;
    }

    // --------------------------------------------------

    public String toString ()
    {
        StringBuffer oStringBuffer = new StringBuffer ();

        oStringBuffer.append ("roblet: ");
        oStringBuffer.append ('[');
            // The roblet is appended without a null check; StringBuffer writes "null" for a null
            // reference.
            oStringBuffer.append (roblet);
        oStringBuffer.append ("] -> ");
        if (message != null)
        {
            oStringBuffer.append (message);
        }

        return oStringBuffer.toString ();
    }

    // --------------------------------------------------

    public boolean equals (Object o)
    {
        if (!(o instanceof RobletWrapper))
        {
            return false;
        }

        RobletWrapper o1 = (RobletWrapper)o;

        // roblet

        if (!roblet.equals (o1.roblet))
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
        // The message adds 0 to the hash when it is null.
        return (roblet.hashCode ()
                + (message    == null ? 0 : message.hashCode ()));
    }
}
