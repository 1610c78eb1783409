/*
 * Declares a roblet unit that returns an object for a requested type.
 */
package ixleNia.genControl.unit;

import org.roblet.Unit;

public interface Proxies
    extends Unit
{
    public Object obtain (Class iType);
}
