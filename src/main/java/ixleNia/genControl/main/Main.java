package ixleNia.genControl.main;

import ixleNia.genControl.Server;

import org.roblet.Version;

/**
 * Starts the server runtime with the modules whose class names are the arguments, in that order,
 * and ends the process when the server has ended (status 1 if it could not start).
 */
public class Main
{
  public static void main (String [] astrArg)
  {
    if (!Boolean.getBoolean ("org.roblet.server.quiet"))
    {
      System.out.println ("\n" + Version.mfs_strProduct +
                          "\n" +
                          "Copyright (C) 2001-2015  project.example, Jane Doe" +
                          "\n" +
                          "http://project.example" +
                          "\n" +
                          "Server\n");
      System.out.flush ();
    }

    Server rServer;
    try
    {
      rServer = new Server (astrArg);
    }
    catch (Exception rException)
    {
      System.err.println ("Server not started: " + rException);
      System.exit (1);
      return;
    }

    try
    {
      rServer.waitForEnd ();
    }
    catch (InterruptedException rException)
    {
    }
    System.exit (0);
  }
}
