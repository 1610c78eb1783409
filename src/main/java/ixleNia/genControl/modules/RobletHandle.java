package ixleNia.genControl.modules;

/**
 * Stands for one roblet between robletInit and robletDone. Modules keep their per-roblet objects
 * in it under keys of their own.
 */
public interface RobletHandle
{
  public Object get (Object key);

  public Object put (Object key, Object value);

  public Object remove (Object key);
}
