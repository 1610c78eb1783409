/*
 * Remote instance offered by DirectoryRoblet; each dontKill call from the client sets the
 * KillThread's liveness flag, which lets the roblet pass the next check.
 */
package ixleNia.genControl.client.gM.far;

import ixleNia.genControl.client.util.jini.far.Far;

public class FarImpl
	implements Far
{

	//#############################################################################################

	FarImpl (
		final KillThread xf_rKillThread
		)
	{
		mf_rKillThread = xf_rKillThread;
	}
	private final KillThread mf_rKillThread;

	//#############################################################################################

	public void dontKill ()
	{
		mf_rKillThread.dontKill ();
	}

}
