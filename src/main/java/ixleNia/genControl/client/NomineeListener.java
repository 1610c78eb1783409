package ixleNia.genControl.client;

/**
 * Hears of server names as the client learns and loses them.
 */
public interface NomineeListener {
	public void addedNominee(Nominee nominee);
	public void removedNominee(Nominee nominee);
}
