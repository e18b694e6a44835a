package com.bralatix.tom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewEntry;

import core.traction.sdk.BehindTheLicenceCheck;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The risk, process and audit management plug-in (plugins/com.bralatix.tom) from the server's start. Audit profiles
 * (one recurring), events tagged with a profile and a finding tagged with an event are written behind the
 * licence check (BehindTheLicenceCheck): in a JVM of its own on the journal the server then serves (its view
 * auditstatus); in this JVM, standards and risk matrices are refused to a user outside the tom super users.
 */
class RiskAndAuditTest {

    record Data(TractionId profile, TractionId first, TractionId second, TractionId finding, TractionId adhoc) {}

    private static TractionServer server;
    private static Context ctx;
    private static String[] served;

    static TractionId post(Context ctx, String entryClass, String title, Set<TractionId> tags, Map<String, String> props)
            throws Exception {
        NewEntry entry = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("Demo"));
        entry.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(entryClass));
        entry.setTitle(title);
        entry.setEntryLabels(tags);
        props.forEach(entry.getProperties()::putProperty);
        return BehindTheLicenceCheck.submit(entry);
    }

    static Data makeData(Context ctx) throws Exception {
        TractionId profile = post(ctx, "audit_profile", "Supplier audits", Set.of(), Map.of(
                "audit_profile_default_interval_amount", "6", "audit_profile_default_interval_units", "m"));
        TractionId first = post(ctx, "audit_event", "Supplier audit spring", Set.of(profile), Map.of());
        TractionId second = post(ctx, "audit_event", "Supplier audit autumn", Set.of(profile), Map.of());
        TractionId finding = post(ctx, "audit_finding", "Missing calibration records", Set.of(first), Map.of());
        TractionId adhoc = post(ctx, "audit_profile", "Ad-hoc audits", Set.of(), Map.of());
        return new Data(profile, first, second, finding, adhoc);
    }

    public static void main(String[] args) throws Exception {
        BehindTheLicenceCheck.openJournal(new java.io.File(args[0]));
        Data d = makeData(BehindTheLicenceCheck.superUserContext());
        System.out.println("AUDIT " + d.profile().getName() + " " + d.first().getName() + " " + d.second().getName() + " "
                + d.adhoc().getName());
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        Path servedHome = TractionServer.newJournalHome();
        Process writer = new ProcessBuilder(TractionServer.java(), "-cp", TractionServer.testClassPath(),
                RiskAndAuditTest.class.getName(), servedHome.toString()).redirectErrorStream(true).start();
        String ids = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(writer.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = out.readLine()) != null;) {
                if (line.startsWith("AUDIT ")) ids = line;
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
    void auditProfilesAndEventsThroughTheView() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=auditstatus&proj=Demo");
        assertEquals(200, page.statusCode(), page.body());
        // Every six months, with events: the profile recurs and has activity; the ad-hoc profile has neither.
        String profile = block(page.body(), served[1]);
        assertTrue(profile.contains("<p class=\"profileactivity\">yes</p>"), profile);
        assertTrue(profile.contains("<p class=\"recurring\">yes</p>"), profile);
        String adhoc = block(page.body(), served[4]);
        assertTrue(adhoc.contains("<p class=\"profileactivity\">no</p>"), adhoc);
        assertTrue(adhoc.contains("<p class=\"recurring\">no</p>"), adhoc);
        // The first event has a finding, the second none; an event is no profile.
        String first = block(page.body(), served[2]);
        assertTrue(first.contains("<p class=\"eventactivity\">yes</p>"), first);
        assertTrue(first.contains("<p class=\"profileactivity\">no</p>"), first);
        assertTrue(block(page.body(), served[3]).contains("<p class=\"eventactivity\">no</p>"), page.body());
    }

    @Test
    void onlyTomSuperUsersAuthorStandardsAndRiskMatrices() throws Exception {
        // The journal setting tom_super_users_group names no group here: admin may author neither.
        assertFalse(TomUtil.isSuperUser(ctx));
        for (String entryClass : new String[] {"tom_standard", "tom_risk_matrix"}) {
            Exception refused = assertThrows(Exception.class, () -> post(ctx, entryClass, "ISO 9001", Set.of(), Map.of()));
            assertEquals("You are not allowed to create new entries using the " + entryClass + " entry class.",
                    refused.getMessage());
        }
    }

    @Test
    void csvAttachmentDataWaitsForItsListener() throws Exception {
        // The managers of the CSV-attachment data are set up by the listener tomcsvattachmentdatasynchronizer at the
        // start; a listener requires a licence (require_license defaults to true), so without one the dump view says so.
        HttpResponse<String> dump = server.get("/traction?type=dumpcsvattachmentdata&rec=" + served[1]);
        assertTrue(dump.body().contains("No RiskMatrix manager has been initialized."), dump.statusCode() + " " + dump.body());
    }
}
