package com.bralatix.emailreplyallowmode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.support.PluginJournal;

import core.traction.sdk.BehindTheLicenceCheck;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The e-mail reply allow mode plug-in (plugins/com.bralatix.emailreplyallowmode) from the server's start: the
 * emailreplyallowed tag and the EmailReply action follow the server setting emailreply_allowmode.
 */
class EmailReplyAllowModeTest {

    private static TractionServer server;
    private static Map<String, String> modes;

    /** Each mode for the user admin (the server administrator) and for the server's super user. */
    public static void main(String[] args) throws Exception {
        Context admin = PluginJournal.open(args[0]);
        Context superUser = BehindTheLicenceCheck.superUserContext();
        for (EmailReplyAllowMode mode : EmailReplyAllowMode.values()) {
            PluginJournal.out(mode.name(), mode.allowed(admin) + " " + mode.allowed(superUser));
        }
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        modes = PluginJournal.write(home, EmailReplyAllowModeTest.class, "com.bralatix.emailreplyallowmode");
        PluginJournal.serverSettings(home, Map.of("emailreply_allowmode", "Never"));
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    @Test
    void modesAllowByPermission() {
        assertEquals("true true", modes.get("Always"), modes.get(""));
        assertEquals("true true", modes.get("RequirePermissionServerAdmin"));
        assertEquals("false false", modes.get("Never"));
    }

    @Test
    void serverSettingNeverHidesEmailReply() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=emailreplyallowed");
        assertTrue(page.body().contains("<p id=\"emailreply\">not allowed</p>"), page.body());
        // The action itself leads to the e-mail reply page of the entry.
        HttpResponse<String> action = server.get("/traction?type=single&proj=Demo&rec=1&action=EmailReply");
        String location = action.headers().firstValue("Location").orElse("");
        assertTrue(location.contains("type=emailreply&"), action.headers().toString());
        // That page: the reply form with its recipients' field.
        HttpResponse<String> reply = server.get(location.replaceFirst("^http://[^/]+", ""));
        assertTrue(reply.statusCode() == 200 && reply.body().contains("<div id=\"email_to\">"), reply.body());
    }
}
