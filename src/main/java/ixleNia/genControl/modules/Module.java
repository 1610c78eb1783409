package ixleNia.genControl.modules;

import org.roblet.Unit;

/**
 * The older kind of module: it gets a Supervisor and the server's Use at init, hands units out by
 * class, and per slot through getUnit4Slot.
 */
public interface Module
{
  public void moduleInit (Supervisor supervisor, Use use);

  public void moduleDone ();

  public Unit getUnit (Class clazz);

  public Unit getUnit4Slot (Class clazz, Use use, Slot slot);

  public boolean resetUnit4Slot (Unit unit);
}
