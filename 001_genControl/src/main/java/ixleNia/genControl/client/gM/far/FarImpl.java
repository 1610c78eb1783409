package ixleNia.genControl.client.gM.far;

/**
 * Remote face of the kill thread. Each dontKill call covers one more kill period.
 */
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
