/*
 * Remote proxy for a RemoteEventListener: a holder calling notify has the call forwarded through
 * the RemoteRef to the exported object. The notify Method is resolved once, when the class loads,
 * and every call reuses it.
 */
package ixleNia.genMediator.client;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import net.jini.core.event.RemoteEvent;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.event.UnknownEventException;

public final class RemoteEventListenerEngine_Stub
  extends RemoteStub
  implements RemoteEventListener {
  private static final long serialVersionUID = 2L;

  /**
   * Resolved in the static initializer; if the method is missing, class loading fails with
   * NoSuchMethodError.
   */
  private static Method $method_notify_0;

  /**
   * Cached Class objects, filled on first use through class$.
   */
  static Class class$net$jini$core$event$RemoteEventListener;
  static Class class$net$jini$core$event$RemoteEvent;

  static {
    try {
      $method_notify_0 =
        (class$net$jini$core$event$RemoteEventListener != null 
        ? class$net$jini$core$event$RemoteEventListener 
        : (class$net$jini$core$event$RemoteEventListener = 
        class$("net.jini.core.event.RemoteEventListener")))
          .getMethod("notify", 
          (class$net$jini$core$event$RemoteEvent != null ? 
           class$net$jini$core$event$RemoteEvent :
           (class$net$jini$core$event$RemoteEvent = 
            (class$net$jini$core$event$RemoteEvent = 
             class$("net.jini.core.event.RemoteEvent")))));
    } catch (NoSuchMethodException e) {
      throw new NoSuchMethodError("stub class initialization failed");
    }
  }

  public RemoteEventListenerEngine_Stub (RemoteRef ref) {
    super (ref);
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, so the failure can leave the static
   * initializer unchecked.
   */
  static Class class$ (String name) {
    try {
      return Class.forName (name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError (e.getMessage());
    }
  }

  /**
   * Runtime exceptions and the declared exceptions pass through unchanged. Any other checked
   * exception is wrapped in UnexpectedException, because notify cannot declare it.
   */
  public void notify (RemoteEvent arg0)
    throws
      RemoteException,
      UnknownEventException {
    try {
      ref.invoke (this, $method_notify_0, new Object[] {arg0}, 
        1042791172444620860L);
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (UnknownEventException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException ("undeclared checked exception", e);
    }
  }

}
