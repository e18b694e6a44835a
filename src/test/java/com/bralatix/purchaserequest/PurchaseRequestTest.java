package com.bralatix.purchaserequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.support.PluginJournal;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.config.ConfigurationManager;

/**
 * The purchase requests plug-in (plugins/com.bralatix.purchaserequest) from the server's start: the action
 * NewPurchaseRequest, offered once the journal setting purchaserequest_project names a project its user may post in,
 * and its page.
 */
class PurchaseRequestTest {

    private static TractionServer server;
    private static Map<String, String> before, after;

    /** The action as the program creates it for the user admin: its tool mode. */
    public static void main(String[] args) throws Exception {
        Context ctx = PluginJournal.open(args[0]);
        ViewActionDisplay display = ConfigurationManager.getActionFactory().getAction("NewPurchaseRequest").createActionDisplay(ctx);
        PluginJournal.out("tool", display.showToolMode());
        PluginJournal.out("second", ctx.getSdkFactory().createProject("Second").getId());
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        before = PluginJournal.write(home, PurchaseRequestTest.class, "com.bralatix.purchaserequest");
        PluginJournal.journalSettings(home, Map.of("purchaserequest_project", before.get("second")));
        after = PluginJournal.write(home, PurchaseRequestTest.class, "com.bralatix.purchaserequest");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    @Test
    void offeredForThePurchaseRequestProject() {
        // No project set: the tool is hidden; the project Second set: shown to its authors.
        assertEquals("0", before.get("tool"), before.get(""));
        assertEquals("-1", after.get("tool"), after.get(""));
    }

    @Test
    void actionLeadsToTheNewEntryPage() throws Exception {
        HttpResponse<String> action = server.get("/traction?type=single&proj=Demo&rec=1&action=NewPurchaseRequest");
        assertEquals(302, action.statusCode(), action.body());
        assertTrue(action.headers().firstValue("Location").orElseThrow().contains("type=newentry"), action.headers().toString());
    }
}
