/*
 * Supplies the user name and password a session logs in with.
 */
package com.elnezo.gain.infra.platform.comm.client;

import java.net.PasswordAuthentication;

public interface AuthenticationClient {
    PasswordAuthentication getPasswordAuthentication();
}
