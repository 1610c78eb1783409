/*
 * Holds a log message from a module: the module name, a part, an ObjectInfo naming the object, and
 * the message. It prints as "module: [module:part] objectinfo -> message". A null field leaves its
 * slot empty, so module "m" with only the message "hi" prints "module: [m:]  -> hi" with two
 * spaces. Equality and the hash cover all four fields.
 */
package ixleNia.genControl.unit.log;

import java.io.Serializable;

//  Log message from a part of a module

public class ModuleWrapper
    implements Serializable
{
    public final String       module;
    public final Serializable part;
    public final ObjectInfo   objectinfo;
    public final Serializable message;

    public ModuleWrapper (String        module,
                          Serializable part,
                          ObjectInfo    objectinfo,
                          Serializable  message)
    {
        this.module     = module;
        this.part       = part;
        this.objectinfo = objectinfo;
        this.message    = message;
    }

    // --------------------------------------------------

    public String toString ()
    {
        StringBuffer oStringBuffer = new StringBuffer ();

        oStringBuffer.append ("module: ");
        oStringBuffer.append ('[');
        // Module and part are each written only when present, but the ':' between them is always
        // written.
        if (module != null)
        {
            oStringBuffer.append (module);
        }
        oStringBuffer.append (':');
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
        if (!(o instanceof ModuleWrapper))
        {
            return false;
        }

        ModuleWrapper o1 = (ModuleWrapper)o;

        // module

        if (!module.equals (o1.module))
        {
            return false;
        }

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
        // The hash sums the field hashes, and each null optional field adds 0.
        return (module.hashCode ()
                + (part       == null ? 0 : part.hashCode ())
                + (objectinfo == null ? 0 : objectinfo.hashCode ())
                + (message    == null ? 0 : message.hashCode ()));
    }
}
