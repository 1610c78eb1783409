package ixleNia.genControl.client.util.jini;

/**
 * Told when a registrar reports that a matching service went away.
 */
public interface DeletionListener {

    public void notifyDeletion();

}
