package com.bralatix.tom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.audit.AuditUtil;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.JournalSettingsChange;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.support.PluginJournal;
import com.bralatix.tom.csvattachmentdata.RiskMatrixCell;
import com.bralatix.tom.csvattachmentdata.Standard;
import com.bralatix.tom.csvattachmentdata.StandardClause;

import core.traction.journal.atom.User_;
import core.traction.sdk.BehindTheLicenceCheck;
import core.traction.sdk.util.TempFileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.sdk.data.EntryForm;
import tsi.sdk.data.FormDefinition_;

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
    private static Context admin;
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

        // This JVM's journal keeps attachments as files (the repository file, no WebDAV).
        Path home = TractionServer.newJournalHome();
        PluginJournal.journalSettings(home, Map.of("attachmentstore", "file"));
        admin = PluginJournal.open(home.toString());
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
    void eventsFindTheirProfileAndFindingsTheirEvent() throws Exception {
        // The label name buckets audit_profile and audit_event find the entry tags of the profile and of the event.
        Data d = makeData(ctx);
        Entry first = ctx.getJournal().getEntry(d.first(), ctx.createCleanJournalRequest());
        assertEquals(d.profile(), AuditUtil.getProfile(first).getTractionId());
        assertEquals(d.first(), AuditUtil.getEvent(ctx.getJournal().getEntry(d.finding(), ctx.createCleanJournalRequest())).getTractionId());
    }

    /** Posts an entry of the entry class in Demo with a CSV attachment of the text, as admin. */
    static Entry postCsv(String entryClass, String fileName, String csv) throws Exception {
        NewEntry entry = PluginJournal.newEntry(admin, entryClass, fileName, null, Map.of(), null, null);
        FileData file = FileData.createFromFileNameAndContentType(fileName, "text/csv");
        try (TempFile temp = TempFileUtil.createNewTempFile(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), file,
                false, (User_) admin.getUser())) {
            file.setFileResourcePath(temp.getFileResourcePath());
        }
        ((NewContentEntry) entry).setAttachments(List.of(file));
        return admin.getJournal().getEntry(BehindTheLicenceCheck.submit(entry), admin.createCleanJournalRequest());
    }

    @Test
    void riskMatrixAndStandardDataFromTheirCsvAttachments() throws Exception {
        // The tom super users group (journal setting tom_super_users_group): the administrators, which hold admin.
        JournalSettingsChange settings = admin.getSdkFactory().createJournalSettingsChange();
        settings.getPropStore().putProperty("tom_super_users_group", ServerAdmin.getJournalInfo().getJournalDataInterpreter()
                .getGroupsProperty().getGroups().getFirst().getId());
        settings.submit();
        Entry matrix = postCsv("tom_risk_matrix", "matrix.csv", "code,classification,description,sort,color\n"
                + "A1,Low,Minor harm,10,green\nB2,High,Severe harm,250,red\n");
        Entry standard = postCsv("tom_standard", "clauses.csv", "group,id,heading\ntrue,4,Context\nfalse,4.1,Understanding the organization\n");
        // The managers, as the listener tomcsvattachmentdatasynchronizer creates them at its first init.
        TomUtil.createCsvAttachmentDataManagers();
        RiskMatrixCell high = TomUtil.getRiskMatrixManager().getData(matrix).getCell("B2");
        assertEquals("High Severe harm red 100", high.getClassification() + " " + high.getDescription() + " " + high.getColor()
                + " " + high.getSortValue());
        // A risk that uses the matrix, its raw outcome edited from A1 to B2: read in one context, the entry and its first
        // version (same id, exact) each describe their own cell.
        NewEntry risk = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("Demo"));
        risk.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass("tom_risk"));
        risk.setTitle("Late deliveries");
        risk.getProperties().putProperty("tom_risk_outcome_raw", "A1");
        ((NewContentEntry) risk).setRelationships(List.of(ctx.getSdkFactory().createNewRelationship("+:uses", matrix.getTractionId().getName())));
        TractionId riskId = BehindTheLicenceCheck.submit(risk);
        NewEdit edit = ctx.getSdkFactory().createNewEntryEdit(riskId);
        edit.getProperties().putProperty("tom_risk_outcome_raw", "B2");
        BehindTheLicenceCheck.submit(edit);
        EntryField outcome = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField("tom_risk_outcome_raw_description");
        assertEquals("Severe harm", outcome.getValues(ctx.getJournal().getEntry(riskId, ctx.createCleanJournalRequest())).getFullRawValue());
        assertEquals("Minor harm", outcome.getValues(ctx.getJournal().getExactEntry(riskId, ctx.createCleanJournalRequest())).getFullRawValue());
        StandardClause clause = TomUtil.getStandardManager().getData(standard).getClause("4.1");
        assertEquals("Understanding the organization in 4 Context", clause.getHeadingText() + " in " + clause.getGroup().getId()
                + " " + clause.getGroup().getHeadingText());
        // A clause CSV with its header only gives a standard without clauses.
        Standard headerOnly = TomUtil.getStandardManager().getData(postCsv("tom_standard", "clauses.csv", "group,id,heading\n"));
        assertNotNull(headerOnly);
        assertFalse(headerOnly.getAllClauseGroups().iterator().hasNext());
    }

    /** A new NC without a follow-up target (form qm_nc) keeps the title typed in its form as it is. */
    @Test
    void aFollowUpWithoutTargetKeepsItsTypedTitle() throws Exception {
        FormDefinition definition = FormDefinition_.createForTesting(SimpleProperties.asGetPutProperty(new HashMap<>(Map.of("form", "qm_nc"))), null);
        Map<String, String> values = new HashMap<>(Map.of("title", "Supplier's late delivery"));
        ((EntryForm) ConfigurationManager.getDataFactory().getFormFactory("qm_nc").createForm(ctx, definition))
                .onBeforeCreateSources(SimpleProperties.asGetPutProperty(values));
        assertEquals("Supplier's late delivery", values.get("title"));
    }

    @Test
    void onlyTomSuperUsersAuthorStandardsAndRiskMatrices() throws Exception {
        // The server's super user is in no tom super users group (journal setting tom_super_users_group): it may author neither.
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

    /**
     * The plug-in's buckets (config/data): a risk's process is the process it is tagged with (label name bucket
     * tom_process); the token tom_innovation_trigger names the kind of what an innovation targets (reference bucket
     * tom_innovation_target).
     */
    @Test
    void processTagAndInnovationTargetThroughTheirBuckets() throws Exception {
        TractionId process = post(ctx, "tom_process", "Purchasing", Set.of(), Map.of());
        TractionId risk = post(ctx, "tom_risk", "Late deliveries", Set.of(process), Map.of());
        assertEquals(process, TomUtil.getProcessId(ctx.getJournal().getEntry(risk, ctx.createCleanJournalRequest())));
        NewEntry innovation = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("Demo"));
        innovation.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass("ci_innovation"));
        innovation.setTitle("Second supplier");
        ((NewContentEntry) innovation).setRelationships(List.of(ctx.getSdkFactory().createNewRelationship("+:response:targets", risk.getName())));
        Entry posted = ctx.getJournal().getEntry(BehindTheLicenceCheck.submit(innovation), ctx.createCleanJournalRequest());
        assertEquals("Risk Assessment", ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField("tom_innovation_trigger")
                .getValues(posted).getFullRawValue());
    }
}
