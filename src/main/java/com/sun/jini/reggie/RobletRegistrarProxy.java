/*
 * Part of the directory server (ixleNia.genMediator), not of River: River's lookup service proxy
 * (com.sun.jini.reggie.RegistrarProxy, package-private) that also tells the name of the roblet
 * server that runs the lookup service. It lives in River's package because RegistrarProxy can only
 * be extended from there; ixleNia.genMediator.reggie.RegistrarImpl puts it in place of River's.
 */
package com.sun.jini.reggie;

import net.jini.core.lookup.ServiceRegistrar;

import org.roblet.directory.jini.core.RobletRegistrar;

public class RobletRegistrarProxy extends RegistrarProxy implements RobletRegistrar
{
  private static final long serialVersionUID = 1L;

  private final String mf_strServerName;

  /**
   * @param rServiceRegistrar River's proxy of the lookup service (RegistrarImpl.getProxy())
   * @param strServerName     the name ("ip:port") of the roblet server that runs it
   */
  public RobletRegistrarProxy (ServiceRegistrar rServiceRegistrar, String strServerName)
  {
    super (((RegistrarProxy)rServiceRegistrar).server, rServiceRegistrar.getServiceID ());
    mf_strServerName = strServerName;
  }

  public String getServerName ()
  {
    return mf_strServerName;
  }
}
