package com.bralatix.siteminder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.admin.LdapDirectory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.support.PluginJournal;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import core.traction.sdk.AbstractJournalOperation;
import core.traction.sdk.BehindTheLicenceCheck;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.sdk.admin.principal.Principal_;

/**
 * SiteMinder single sign-on (plugins/com.bralatix.siteminder) from the server's start: the journal's user directory
 * is a copy of the plug-in's "siteminder" directory whose LDAP server is an UnboundID in-memory directory on
 * localhost; the request header tractionuser is what the SiteMinder agent in front of the server sets. The LDAP user
 * bob has an account of the journal (made behind the licence check, as the first sign-in would make it).
 */
class SiteMinderTest {

    private static InMemoryDirectoryServer ldap;
    private static TractionServer server;
    private static Path home;

    @BeforeAll
    static void start() throws Exception {
        ldap = LdapDirectory.start();
        home = TractionServer.newJournalHome();
        LdapDirectory.use(home, "__inherits=siteminder\nldap_url=ldap://127.0.0.1:"
                + ldap.getListenPort() + "/dc=example,dc=com\n");
        PluginJournal.write(home, SiteMinderTest.class, "com.bralatix.siteminder");
        // A view of the test's own that shows the tag's rewrite of a WebDAV URL, for the server name of the setting.
        Path plugin = Files.createDirectories(home.resolve("plugins/smtest/config/sdl"));
        Files.createDirectories(plugin.resolve("../views/all"));
        Files.writeString(plugin.resolve("../../plugin.properties"), "name=smtest\n");
        Files.writeString(plugin.resolve("../views/all/smtags.properties"), "sdl=config.sdl.smtags\n");
        Files.writeString(plugin.resolve("smtags.sdl"), "<html><body><var.set name=\"dav\" value=\"http://host:8080/webdav/Demo/a.txt\"/>"
                + "<siteminderfixwebdavurl name=\"dav\"/>[<var.get name=\"dav\"/>]</body></html>\n");
        Files.writeString(home.resolve("Traction.properties"), "\nservername_for_webdav=https://dav.example.com/\n", StandardOpenOption.APPEND);
        server = TractionServer.start(home);
    }

    /** Makes the account of the LDAP user bob, tied to its principal. */
    public static void main(String[] args) throws Exception {
        PluginJournal.open(args[0]);
        BehindTheLicenceCheck.submit((AbstractJournalOperation<?, ?>) BehindTheLicenceCheck.superUserContext().getSdkFactory()
                .createNewUser("bob", "bob-account-password", true, false, Principal_.create("ldap:u:bob"), null, SimpleProperties.emptyGetProperty()));
        System.exit(0);
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
        if (ldap != null) ldap.shutDown(true);
    }

    private static HttpResponse<String> get(String path, String header, String value) throws Exception {
        return server.send(HttpRequest.newBuilder(server.uri(path)).header(header, value));
    }

    @Test
    void headerSignsInItsUser() throws Exception {
        HttpResponse<String> page = get("/traction?type=smtags&probe=header", "tractionuser", "bob");
        assertEquals(200, page.statusCode(), page.body());
        // The tag: the URL without its server, behind the server name of the setting.
        assertTrue(page.body().contains("[https://dav.example.com/webdav/Demo/a.txt]"), page.body());
        assertTrue(LdapDirectory.requestedBy(home, "bob", "probe=header"));
    }

    @Test
    void guestIsSentToTheSiteMinderLogin() throws Exception {
        HttpResponse<String> page = get("/traction?type=projects", "tractionuser", "guest");
        assertEquals(302, page.statusCode());
        String location = page.headers().firstValue("Location").orElseThrow();
        // The login URL of the directory, with the page asked for (URL-encoded) as its target.
        assertEquals("http://localhost/siteminder/login?TARGET=$SM$http%3A//localhost%3A" + server.port + "/traction%3Ftype%3Dprojects", location);
    }

    @Test
    void realmLoginWithoutHeaderChecksTheLdapPassword() throws Exception {
        assertEquals(401, realm("bob:wrong", "probe=wrong"));
        realm("bob:bob-password", "probe=realm");
        assertTrue(LdapDirectory.requestedBy(home, "bob", "probe=realm"));
    }

    /** A request to the realm path /db with HTTP Basic credentials, from a browser of its own (no session yet). */
    private static int realm(String credentials, String probe) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(server.uri("/db/?" + probe)).header("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes())).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
