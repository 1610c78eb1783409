/*
 * Describes a thread by its name, type, priority and group name. It prints as
 * "name(type,priority,group)", for example "main(java.lang.Thread,5,main)". Equality requires all
 * four fields to match.
 */
package ixleNia.genControl.unit.log;

import java.io.Serializable;

public class ThreadInfo2
    implements Serializable
{
    public final String name;
    public final String type;
    public final int    priority;
    public final String group;

    public ThreadInfo2 (String name,
                        String type,
                        int    priority,
                        String group)
    {
        this.name     = name;
        this.type     = type;
        this.priority = priority;
        this.group    = group;
    }

    // --------------------------------------------------

    public String toString ()
    {
        return name + "(" + type + "," + priority + "," + group + ")";
    }

    public boolean equals (Object o)
    {
        if (!(o instanceof ThreadInfo2))
        {
            return false;
        }

        ThreadInfo2 o1 = (ThreadInfo2)o;

        // name

        if (!name.equals (o1.name))
        {
            return false;
        }

        // type

        if (!type.equals (o1.type))
        {
            return false;
        }

        // priority

        if (priority != o1.priority)
        {
            return false;
        }

        // group

        if (!group.equals (o1.group))
        {
            return false;
        }

        return true;
    }

    public int hashCode ()
    {
        // The hash is the sum of the three string hashes plus the priority, so instances that
        // compare equal hash alike.
        return (name     .hashCode ()
                + type   .hashCode ()
                + priority
                + group  .hashCode ());
    }
}
