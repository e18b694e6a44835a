package com.bralatix.sigreq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;

import core.traction.sdk.BehindTheLicenceCheck;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.sdk.admin.principal.TractionUser;

/**
 * The signature requirements plug-in (plugins/com.bralatix.sigreq) from the server's start. A document is written behind the licence check (BehindTheLicenceCheck): in a JVM of its own on
 * the journal the server then serves (its view sigstatus); in this JVM a requirement is refused to a user outside the
 * creators group.
 */
class SignatureRequirementsTest {

    private static TractionServer server;
    private static Context ctx;
    private static String[] served;

    static TractionId post(Context ctx, String entryClass, String title, String verb, TractionId target,
            Map<String, String> props) throws Exception {
        NewEntry entry = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("Demo"));
        if (entryClass != null) {
            entry.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(entryClass));
        }
        entry.setTitle(title);
        props.forEach(entry.getProperties()::putProperty);
        if (target != null) {
            ((NewContentEntry) entry).setRelationships(List.of(
                    ctx.getSdkFactory().createNewRelationship("+:response:" + verb, target.getName())));
        }
        return BehindTheLicenceCheck.submit(entry);
    }

    /** A requirement that admin (user 1) signs the target, due today: it collects signatures from a week before. */
    static TractionId require(Context ctx, String title, TractionId target) throws Exception {
        String admin = TractionUser.getEncodingForId(1);
        return post(ctx, "sigreq", title, "sigreq", target, Map.of("sigreq_signby", admin, "sigreq_supervisors", admin,
                "due", String.valueOf(ctx.getTodaysDate().getTime())));
    }

    public static void main(String[] args) throws Exception {
        BehindTheLicenceCheck.openJournal(new java.io.File(args[0]));
        TractionId document = post(BehindTheLicenceCheck.superUserContext(), null, "Work instruction", null, null, Map.of());
        System.out.println("SIG " + document.getName());
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        Path servedHome = TractionServer.newJournalHome();
        Process writer = new ProcessBuilder(TractionServer.java(), "-cp", TractionServer.testClassPath(),
                SignatureRequirementsTest.class.getName(), servedHome.toString()).redirectErrorStream(true).start();
        String ids = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(writer.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = out.readLine()) != null;) {
                if (line.startsWith("SIG ")) ids = line;
            }
        }
        assertTrue(writer.waitFor(120, TimeUnit.SECONDS) && writer.exitValue() == 0 && ids != null, "the served entries were not made");
        served = ids.split(" ");
        server = TractionServer.start(servedHome);
        assertEquals(302, server.login("admin", "admin-password").statusCode());

        BehindTheLicenceCheck.openJournal(TractionServer.newJournalHome().toFile());
        ctx = BehindTheLicenceCheck.superUserContext();
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    private static String block(String page, String id) {
        int start = page.indexOf("<div class=\"entry\" id=\"entry-" + id + "\">");
        assertTrue(start >= 0, page);
        return page.substring(start, page.indexOf("</div>", start));
    }

    @Test
    void anEntryWithoutRequirementsThroughTheView() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=sigstatus&proj=Demo");
        assertEquals(200, page.statusCode(), page.body());
        String document = block(page.body(), served[1]);
        assertTrue(document.contains("<p class=\"hassignatures\">no</p>"), document);
        assertTrue(document.contains("<p class=\"collecting\">no</p>"), document);
        assertTrue(document.contains("<p class=\"signers\"></p>"), document);
        // The sync view re-imports nothing here (no principal or group changed since the start) and answers.
        assertEquals(200, server.get("/traction?type=signaturerequirementssync").statusCode());
    }

    @Test
    void onlyTheCreatorsGroupMayRequireSignatures() throws Exception {
        // The journal setting sigreq_creators_group names no group here: admin may not author requirements.
        TractionId document = post(ctx, null, "Safety rules", null, null, Map.of());
        Exception refused = assertThrows(Exception.class, () -> require(ctx, "Sign the safety rules", document));
        assertEquals("You are not allowed to create new entries using the sigreq entry class.", refused.getMessage());
        assertFalse(SignatureRequirementUtil.isAllowedToCreateSignatureRequirements(ctx));
        assertFalse(SignatureRequirementUtil.hasSignedSignatureRequirements(ctx,
                ctx.getJournal().getEntry(document, ctx.createCleanJournalRequest())));
    }
}
