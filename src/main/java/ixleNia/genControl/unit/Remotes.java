/*
 * Declares a roblet unit that accepts implementation objects and later withdraws them.
 */
package ixleNia.genControl.unit;

import org.roblet.Unit;

public interface Remotes
    extends Unit
{
    public void offer  (Object oImpl);
    public void revoke (Object oImpl);
}
