package ixleNia.genControl.client.server;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * One remote call: the interface it was made through, the method by name and parameter type
 * names (Class.getName()), and the arguments.
 */
public class Invoke implements Serializable
{
  private static final long serialVersionUID = 1L;

  public final String   mf_strClass;
  public final String   mf_strMethod;
  public final String[] mf_astrType;
  public final Object[] mf_aoArgument;

  public Invoke (String strClass, String strMethod, String[] astrType, Object[] aoArgument)
  {
    mf_strClass = strClass;
    mf_strMethod = strMethod;
    mf_astrType = astrType;
    mf_aoArgument = aoArgument;
  }

  /**
   * The method's parameter type names as an Invoke carries them.
   */
  public static String[] getTypes (Method rMethod)
  {
    Class<?>[] aClass = rMethod.getParameterTypes ();
    String[] astrType = new String[aClass.length];
    for (int i = 0; i < aClass.length; i++)
      astrType[i] = aClass[i].getName ();
    return astrType;
  }

  public String toString ()
  {
    return mf_strClass + "." + mf_strMethod;
  }
}
