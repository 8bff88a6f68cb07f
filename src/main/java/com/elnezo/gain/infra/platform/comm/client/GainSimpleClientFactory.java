/*
 * Builds each client session as a REST session that logs in with the listener's credentials and
 * delivers messages to it.
 */
package com.elnezo.gain.infra.platform.comm.client;

import com.elnezo.gain.infra.platform.comm.rest.client.RestClientSession;

public class GainSimpleClientFactory {
    
    public static ClientSession createClientConnection(GainNetworkConnectionListener _serverListener) {
        return new RestClientSession(_serverListener);
    }

}
