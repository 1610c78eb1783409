/*
 * Passes log events to the module's logger, tagged with a category keyword. The four public flags
 * are read once from a system property in the constructor. Callers test a flag before calling the
 * matching method, as Main does, so the methods themselves log unconditionally.
 */
package ixleNia.genMediator;

import java.io.Serializable;

/**
 * Leitet Logging-Ereignisse an den Logger des Moduls weiter.<br>
 * Die Schlüsselwörter in der Eigenschaft {@code org.roblet.directory.log}
 * schalten die einzelnen Bereiche ein.
 *
 * @see ixleNia.genControl.modules.ModuleContext#getLogger() Methode: getLogger()
 * @see ixleNia.genControl.modules.Logger Klasse: Logger
 */

public
  class Logger
{
    /**
     * These flags are set only in the constructor. They stay false when the property is absent.
     */
    public boolean                          client;
    public boolean                          module;
    public boolean                          server;
    public boolean                          updates;


    private final ixleNia.genControl.modules.Logger    mf_rLogger;


    public void log(Object rSource, Serializable rSerializable)
    {
      // Uses a null category, so this output does not depend on any flag.
      mf_rLogger.log(null,rSource,rSerializable);
    }

    public void client(Object rSource, Serializable rSerializable)
    {
      mf_rLogger.log("client",rSource,rSerializable);
    }


    public void module(Object rSource, Serializable rSerializable)
    {
      mf_rLogger.log("module",rSource,rSerializable);
    }

    public void server(Object rSource, Serializable rSerializable)
    {
      mf_rLogger.log("server",rSource,rSerializable);
    }

    public void updates(Object rSource, Serializable rSerializable)
    {
      mf_rLogger.log("updates",rSource,rSerializable);
    }


    Logger(ixleNia.genControl.modules.Logger rLogger)
    {
      String    strLog;

      mf_rLogger= rLogger;
      strLog= System.getProperty("org.roblet.directory.log");
      // This message is logged even when the property is unset, and then reads 'null'.
      log(this,"Module logging with keywords '" + strLog + "'");

      // For example, "client,updates" sets client and updates to true, while module and server
      // stay false.
      if (null != strLog)
      {
        client= contains(strLog,"client");
        module= contains(strLog,"module");
        server= contains(strLog,"server");
        updates= contains(strLog,"updates");
      }
    }

    private
      boolean contains(String strLog, String strMatch)
    {
      // This is a plain substring test, so any text that contains the keyword switches the
      // category on.
      return (-1 != strLog.indexOf(strMatch));
    }

}
