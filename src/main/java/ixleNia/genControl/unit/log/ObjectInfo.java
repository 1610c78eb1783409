/*
 * Records a type name and an int hash for an object. The text is the type name, followed by '@'
 * and the hash in hexadecimal unless the hash is 0. For example, "Foo" with hash 255 prints
 * "Foo@ff", and with hash 0 it prints just "Foo". Two instances are equal when both the type and
 * the hash match.
 */
package ixleNia.genControl.unit.log;

import java.io.Serializable;

//  Type and hash of an object

public class ObjectInfo
    implements Serializable
{
    public final    String   type;
    public final    int      hash;
    
    public ObjectInfo (String type,
                       int    hash)
    {
        this.type      = type;
        this.hash      = hash;
    }

    // --------------------------------------------------

    public String toString ()
    {
        return type + (hash == 0 ? "" : ('@' + Integer.toHexString (hash)));
    }

    // --------------------------------------------------

    public boolean equals (Object o)
    {
        if (!(o instanceof ObjectInfo))
        {
            return false;
        }

        ObjectInfo o1 = (ObjectInfo)o;

        // type

        if (!type.equals (o1.type))
        {
            return false;
        }

        // hash

        if (hash != o1.hash)
        {
            return false;
        }

        return true;
    }

    public int hashCode ()
    {
        // Adds the type's hash to the stored hash, so instances that compare equal hash alike.
        return type.hashCode () + hash;
    }
}
