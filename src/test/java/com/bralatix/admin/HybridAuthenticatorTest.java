package com.bralatix.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The hybrid authenticator from the server's start: the journal's user directory has the journal authenticator as its
 * one sub-authenticator, with no principal types mapped to it, so every login goes to the default (first) one.
 */
class HybridAuthenticatorTest {

    private static TractionServer server;

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        LdapDirectory.use(home, "authenticator=com.bralatix.admin.HybridAuthenticator\n"
                + "login_manager=com.bralatix.admin.CookieLoginManager\n"
                + "hybrid_authenticators=journal\nhybrid_journal=com.bralatix.admin.JournalAuthenticator\n");
        server = TractionServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    @Test
    void unmappedPrincipalTypeSignsInThroughTheDefaultAuthenticator() throws Exception {
        assertEquals(server.uri("/").toString(), LdapDirectory.login(server, "admin", "admin-password", null));
        assertEquals(200, server.get("/traction?type=projects").statusCode());
    }

    @Test
    void wrongPasswordIsAFailedLogin() throws Exception {
        assertTrue(LdapDirectory.login(server, "admin", "wrong", null).contains("login_error="));
    }
}
