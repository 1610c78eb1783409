/*
 * Thread priorities for server thread groups and threads, all relative to Thread.NORM_PRIORITY,
 * which is 5, so they run from 3 to 10.
 */
package ixleNia.genControl;

public class Priority
{
  public static final int MEMORIZER     = Thread.NORM_PRIORITY + 5;

  public static final int MODULE        = Thread.NORM_PRIORITY + 3;

  public static final int HTTPD         = Thread.NORM_PRIORITY    ;

  public static final int SHELLGROUP    = Thread.NORM_PRIORITY + 2;
  public static final int SHELL         = Thread.NORM_PRIORITY + 1;
  /**
   * One below MODULE, the cap of each module thread group, so Module initializer threads sit under
   * it.
   */
  public static final int SLOT          = Thread.NORM_PRIORITY + 2;
  public static final int PROTOCOLGROUP = Thread.NORM_PRIORITY + 1;
  public static final int LISTENER      = Thread.NORM_PRIORITY + 1;
  public static final int CLIENT        = Thread.NORM_PRIORITY + 1;
  public static final int EXECUTOR      = Thread.NORM_PRIORITY - 2;
}
