package com.bralatix.admin.ntlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.admin.LdapDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Map;

import ntlm.DomainController;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The service-account substituting NTLM authenticator (plugins/com.bralatix.admin.serviceaccount) from the server's
 * start: the journal's user directory is a copy of the plug-in's "ntlmserviceaccount" directory; its domain
 * controller is the SMB stand-in of stubs/ntlm on localhost (port 445, the JCIFS client's), holding the account svc,
 * and its Active Directory the in-memory LDAP directory.
 */
class SubstitutingNtlmAuthenticatorTest {

    private static InMemoryDirectoryServer ad;
    private static DomainController dc;
    private static TractionServer server;
    private static Path home;

    @BeforeAll
    static void start() throws Exception {
        ad = LdapDirectory.start();
        dc = new DomainController("EXAMPLE", Map.of("svc", "svc-password"));
        try {
            dc.start(InetAddress.getLoopbackAddress());
        } catch (java.net.BindException privileged) {
            // port 445 is a privileged port: a machine that does not give it to the tests can't run the domain controller
            org.junit.jupiter.api.Assumptions.abort("port 445 can't be bound here: " + privileged.getMessage());
        }
        home = TractionServer.newJournalHome();
        LdapDirectory.use(home, "__inherits=ntlmserviceaccount\nldap_url=ldap://127.0.0.1:" + ad.getListenPort()
                + "/dc=example,dc=com\nntlm_domain_controller=127.0.0.1\n");
        server = TractionServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
        if (dc != null) dc.stop();
        if (ad != null) ad.shutDown(true);
    }

    @Test
    void serviceAccountSignsInAsTheRunAsUser() throws Exception {
        assertEquals(server.uri("/").toString(), LdapDirectory.login(server, "svc", "svc-password", "admin"));
        assertEquals(200, server.get("/traction?type=projects&probe=ntlm").statusCode());
        assertTrue(LdapDirectory.requestedBy(home, "admin", "probe=ntlm"));
    }

    @Test
    void passwordTheDomainControllerRejectsIsAFailedLogin() throws Exception {
        assertTrue(LdapDirectory.login(server, "svc", "wrong", "admin").contains("login_error=2"));
    }
}
