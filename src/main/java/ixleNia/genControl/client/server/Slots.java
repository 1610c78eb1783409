package ixleNia.genControl.client.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.roblet.Roblet;

/**
 * A server's slots, as directories publish them: a new slot, and a roblet run in one.
 */
public interface Slots extends Remote
{
  public int getSlot () throws RemoteException;

  public Object run (int iSlot, Roblet rRoblet) throws RemoteException, ExecutionException, OwnerException;
}
