/*
 * Checks AuthManager.authenticate against the local servers that LocalSdk.start brings up. A good
 * key gives status 0 and a token that those servers report as issued. A changed SdkConfig.appKey
 * gives a nonzero status and an empty token. A reply that failNext makes non-JSON gives a nonzero
 * status. Each test starts the servers again and uses its own user id.
 */
package com.alberio.wsrtcsdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alberio.wsrtcsdk.LocalSdk;
import com.alberio.wsrtcsdk.config.SdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.LocalServers;

@RunWith(RobolectricTestRunner.class)
public class AuthServerTest {
    @Test
    public void authGivesATokenForTheSiteKey() throws Exception {
        LocalServers servers = LocalSdk.start();
        AuthResponse r = AuthManager.getInstance().authenticate(new AuthCommand("auth-u1"));
        assertEquals(0, r.status);
        assertTrue(servers.tokenGiven(r.token));
    }

    @Test
    public void authRefusesAWrongKey() throws Exception {
        LocalSdk.start();
        SdkConfig.appKey = "not-the-linkey";
        AuthResponse r = AuthManager.getInstance().authenticate(new AuthCommand("auth-u2"));
        assertNotEquals(0, r.status);
        // A refused auth leaves the token as the empty string, not null.
        assertEquals("", r.token);
    }

    @Test
    public void aReplyThatIsNotJsonFailsTheAuth() throws Exception {
        LocalSdk.start().failNext("/sls/room/auth");
        AuthResponse r = AuthManager.getInstance().authenticate(new AuthCommand("auth-u3"));
        assertNotEquals(0, r.status);
    }
}
