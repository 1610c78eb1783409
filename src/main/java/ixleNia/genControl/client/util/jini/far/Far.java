/*
 * Contract offered to the far side; each dontKill call keeps the roblet alive for one more kill
 * round.
 */
package ixleNia.genControl.client.util.jini.far;

public interface Far
{

	public void dontKill();
	
}
