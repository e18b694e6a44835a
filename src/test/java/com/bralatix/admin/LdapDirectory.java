package com.bralatix.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * For the tests of the sign-in plug-ins: an LDAP directory (UnboundID's in-memory server on a free port) holding the
 * Active Directory account svc (password svc-password) and the LDAP user bob (password bob-password), and a journal
 * home whose user directory is the one given, and the login form.
 */
public final class LdapDirectory {

    private LdapDirectory() {}

    public static InMemoryDirectoryServer start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.add(new Entry("dc=example,dc=com", new Attribute("objectClass", "domain"), new Attribute("dc", "example")));
        ldap.add(new Entry("cn=svc,dc=example,dc=com", new Attribute("objectClass", "user"), new Attribute("cn", "svc"),
                new Attribute("sAMAccountName", "svc"), new Attribute("userPassword", "svc-password"),
                new Attribute("objectGUID;binary", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 })));
        ldap.add(new Entry("uid=bob,dc=example,dc=com", new Attribute("objectClass", "person", "inetOrgPerson"), new Attribute("uid", "bob"),
                new Attribute("cn", "Bob Example"), new Attribute("userPassword", "bob-password")));
        ldap.startListening();
        return ldap;
    }

    /** Makes the journal of the home use the user directory "test" of the properties given. */
    public static void use(Path home, String directory) throws Exception {
        Path directories = Files.createDirectories(home.resolve("config/user/directories"));
        Files.writeString(directories.resolve("test.properties"), directory);
        Path db = home.resolve("journal/db.properties");
        Files.writeString(db, Files.readString(db).replace("userdirectory=acl", "userdirectory=test"));
    }

    /** True if the activity log of the home has a request of the user whose URL holds the text. */
    public static boolean requestedBy(Path home, String user, String text) throws Exception {
        return Files.readAllLines(home.resolve("logs/activity.log")).stream()
                .anyMatch(line -> line.contains("(" + user + ") requested ") && line.contains(text));
    }

    /** Signs in through the login form, as TractionServer.login does (a new session), with the header X-Traction-runas-user given (none if null); gives the answer's Location. */
    public static String login(TractionServer server, String user, String password, String runAs) throws Exception {
        // a browser with no session yet
        ((java.net.CookieManager) server.client.cookieHandler().orElseThrow()).getCookieStore().removeAll();
        String loginUrl = server.get("/traction?type=projects").headers().firstValue("Location").orElseThrow();
        Matcher browserId = Pattern.compile("name=\"browserid\" value=\"([0-9a-f]+)\"")
                .matcher(server.send(HttpRequest.newBuilder(URI.create(loginUrl))).body());
        assertTrue(browserId.find());
        HttpRequest.Builder post = HttpRequest.newBuilder(server.uri("/traction")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("form=login&login_username=" + user + "&login_password=" + password + "&browserid=" + browserId.group(1)));
        if (runAs != null) post.header("X-Traction-runas-user", runAs);
        return server.send(post).headers().firstValue("Location").orElseThrow();
    }
}
