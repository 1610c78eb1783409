package ixleNia.genControl.client.connect;

/**
 * A server's name as directories list it, such as "ip:port".
 */
public class Name
{
  private final String mf_strName;

  public Name (String strName)
  {
    mf_strName = strName;
  }

  public boolean equals (Object o)
  {
    return (o instanceof Name) && ((Name) o).mf_strName.equals (mf_strName);
  }

  public int hashCode ()
  {
    return mf_strName.hashCode ();
  }

  public String toString ()
  {
    return mf_strName;
  }
}
