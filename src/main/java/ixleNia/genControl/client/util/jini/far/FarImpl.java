/*
 * Relays each remote dontKill call to the kill thread it was built with, which sets that thread's
 * alive flag again.
 */
package ixleNia.genControl.client.util.jini.far;

public class FarImpl
implements Far
{

	FarImpl(KillThread rKillThread) {
		this.mf_rKillThread = rKillThread;
	}
	private final KillThread mf_rKillThread;

	@Override
	public void dontKill() {
		mf_rKillThread.dontKill();
	}

}
