package com.bralatix.report.badprincipals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;

import java.net.http.HttpRequest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bad-principal report (plugins/com.bralatix.report.badprincipals) from the server's start: its page lists the
 * users, groups and ACL entries with invalid principals (none in the journal the program creates), and its form
 * runs the migration, which takes a POST that carries the browser id.
 */
class BadPrincipalReportTest {

    private static TractionServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TractionServer.start(TractionServer.newJournalHome());
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    private static String post(String body) throws Exception {
        return server.send(HttpRequest.newBuilder(server.uri("/traction?type=badprincipals"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Referer", server.uri("/traction?type=badprincipals").toString())
                .POST(HttpRequest.BodyPublishers.ofString(body))).body();
    }

    @Test
    void reportListsNoInvalidPrincipals() throws Exception {
        String page = server.get("/traction?type=badprincipals").body();
        assertTrue(page.contains("<li class=\"none\">No users with invalid principals</li>"), page);
        assertTrue(page.contains("<li class=\"none\">No groups with invalid principals</li>"), page);
        assertTrue(page.contains("<li class=\"none\">No ACL entries with invalid principals</li>"), page);
        assertFalse(page.contains("id=\"migration\""), page);
    }

    @Test
    void migrationNeedsThePostedBrowserId() throws Exception {
        String refused = post("migrate=1");
        assertTrue(refused.contains("<p id=\"migrationran\">migration ran: no</p>") && refused.contains("<p id=\"error\">"), refused);
        Matcher browserId = Pattern.compile("name=\"browserid\" value=\"([0-9a-f]+)\"").matcher(server.get("/traction?type=badprincipals").body());
        assertTrue(browserId.find());
        String ran = post("migrate=1&browserid=" + browserId.group(1));
        assertTrue(ran.contains("There don't seem to be any invalid user principals to migrate.") && ran.contains("migration ran: no"), ran);
        assertFalse(ran.contains("<p id=\"error\">"), ran);
    }
}
