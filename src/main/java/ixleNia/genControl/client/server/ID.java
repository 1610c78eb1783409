package ixleNia.genControl.client.server;

import java.io.Serializable;
import java.util.UUID;

/**
 * Names one server process for all time: a client that reaches it under two addresses, or again
 * after a dropped connection, knows it by this.
 */
public final class ID implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String mf_strID;

  public ID ()
  {
    this (UUID.randomUUID ().toString ());
  }

  public ID (String strID)
  {
    mf_strID = strID;
  }

  public boolean equals (Object o)
  {
    return (o instanceof ID) && ((ID) o).mf_strID.equals (mf_strID);
  }

  public int hashCode ()
  {
    return mf_strID.hashCode ();
  }

  public String toString ()
  {
    return mf_strID;
  }
}
