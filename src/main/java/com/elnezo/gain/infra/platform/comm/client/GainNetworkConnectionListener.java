/*
 * Joins credential supply and message receipt into the one listener a session uses.
 */
package com.elnezo.gain.infra.platform.comm.client;

import com.elnezo.gain.infra.platform.comm.CommListener;

public interface GainNetworkConnectionListener extends AuthenticationClient, CommListener { ; }
