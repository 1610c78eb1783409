package ixleNia.genControl.client.util.jini.far;

/**
 * Forwards dontKill to the kill thread and holds no other state.
 */
public class FarImpl
implements Far
{

	FarImpl(KillThread mf_rKillThread) {
		this.mf_rKillThread = mf_rKillThread;
	}
	private final KillThread mf_rKillThread;

	@Override
	public void dontKill() {
		mf_rKillThread.dontKill();
	}

}
