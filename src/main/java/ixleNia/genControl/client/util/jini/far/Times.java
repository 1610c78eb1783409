/*
 * Timings in milliseconds. KILL, 20 000, is the kill thread's round length.
 */
package ixleNia.genControl.client.util.jini.far;

public class Times
{

	public static final int RETRY = 5*1000;
	
	public static final int NET = 10*1000;
	
	public static final int KILL = 20*1000;
	
}
