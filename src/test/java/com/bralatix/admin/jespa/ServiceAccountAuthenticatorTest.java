package com.bralatix.admin.jespa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.admin.LdapDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The service-account substituting Jespa authenticator (plugins/com.bralatix.admin.serviceaccount) from the server's
 * start: the journal's user directory is a copy of the plug-in's "jespaserviceaccount" directory whose Active
 * Directory and domain controller (the Jespa stand-in of stubs/jespa checks passwords on it) are an in-memory LDAP
 * directory on localhost. The service account svc signs in through the login form.
 */
class ServiceAccountAuthenticatorTest {

    private static InMemoryDirectoryServer ad;
    private static TractionServer server;
    private static Path home;

    @BeforeAll
    static void start() throws Exception {
        ad = LdapDirectory.start();
        home = TractionServer.newJournalHome();
        LdapDirectory.use(home, "__inherits=jespaserviceaccount\nldap_url=ldap://127.0.0.1:" + ad.getListenPort()
                + "/dc=example,dc=com\njespa_jespa.bindstr=127.0.0.1:" + ad.getListenPort() + "\n");
        server = TractionServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
        if (ad != null) ad.shutDown(true);
    }

    private static String login(String password, String runAs) throws Exception {
        return LdapDirectory.login(server, "svc", password, runAs);
    }

    @Test
    void serviceAccountSignsInAsTheRunAsUser() throws Exception {
        assertEquals(server.uri("/").toString(), login("svc-password", "admin"));
        assertEquals(200, server.get("/traction?type=projects&probe=runas").statusCode());
        assertTrue(LdapDirectory.requestedBy(home, "admin", "probe=runas"));
    }

    @Test
    void serviceAccountWithoutOrWithAnUnknownRunAsUserIsTheVisitor() throws Exception {
        for (String runAs : new String[] { null, "nobody" }) {
            assertTrue(login("svc-password", runAs).contains("login_error=3"));
            assertTrue(server.get("/traction?type=projects").headers().firstValue("Location").orElseThrow().contains("username=Visitor"));
        }
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        assertTrue(login("wrong", "admin").contains("login_error=2"));
    }
}
