/*
 * Runs a roblet on the server that the wrapped client finds under the given name and returns the
 * slot's result; any exception reaches the caller.
 */
package ixleNia.genControl.base.client;

import ixleNia.genControl.unit.client.Client;

import org.roblet.Roblet;

public class ClientImpl implements Client {

    private final ixleNia.genControl.client.Client mf_rClient;
    
    public ClientImpl(ixleNia.genControl.client.Client rClient) {
        mf_rClient=rClient;
    }

    public Object run(String sName, Roblet rRoblet) throws Exception {
        return mf_rClient.getServer(sName).getSlot().run(rRoblet);
    }

}
