package ixleNia.genMediator.tool;

import ixleNia.genMediator.Logger;

import java.io.IOException;
import java.net.InetAddress;

/**
 * HTTP-Daemon des Verzeichnisses: River's {@code com.sun.jini.tool.ClassServer} serves the files
 * below the given directory; each download is told to the module's Logger.
 */

public
  class ClassServer
  extends com.sun.jini.tool.ClassServer
{
    private final Logger                    mf_rLogger;


    /**
     * @param  iPort    the port to listen on (0 takes a free one)
     * @param  strDir   the directories to serve, separated by the path separator
     * @param  bTrees   also serve the contents of the JAR files found there
     * @param  bVerbose log each request
     */
    public
      ClassServer(Logger rLogger, int iPort, String strDir, boolean bTrees, boolean bVerbose)
      throws IOException
    {
      super(iPort,strDir,bTrees,bVerbose);
      mf_rLogger= rLogger;
    }


    /**
     * Closes the server socket; the daemon's thread ends.
     */
    public
      void close()
    {
      if (mf_rLogger.server)
        mf_rLogger.server(this,"close()");
      terminate();
    }


    protected
      void fileDownloaded(String strFile, InetAddress rInetAddress)
    {
      if (mf_rLogger.server)
        mf_rLogger.server(this,"Downloaded " + strFile + " by " + rInetAddress);
    }
}
