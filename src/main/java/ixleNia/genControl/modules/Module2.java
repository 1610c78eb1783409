package ixleNia.genControl.modules;

import org.roblet.Unit;

/**
 * A module that is told of each roblet's start and end and hands out units per roblet. Its units
 * reach the roblet through a proxy.
 */
public interface Module2
{
  public void moduleInit (ModuleContext moduleContext) throws Exception;

  public void moduleDone ();

  public void robletInit (RobletHandle robletHandle);

  public void robletDone (RobletHandle robletHandle);

  public Unit getUnit (Class clazz, RobletHandle robletHandle);
}
