/*
 * Millisecond intervals for the roblet side; KILL, 20 seconds, spaces KillThread's liveness
 * checks.
 */
package ixleNia.genControl.client.gM.far;

public class Times
{

	//#############################################################################################

	public static final int RETRY = 5000;

	public static final int NET = 10000;

	public static final int KILL = 20000;

}
