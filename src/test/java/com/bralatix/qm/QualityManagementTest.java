package com.bralatix.qm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.JournalSettingsChange;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.support.PluginJournal;

import core.traction.sdk.BehindTheLicenceCheck;

import tsi.config.ConfigurationManager;
import tsi.sdk.data.EntryForm;
import tsi.sdk.data.FormDefinition_;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The quality management plug-in (plugins/com.bralatix.qm) from the server's start. Feedback, an NC following up on it
 * and a CA following up on the NC are written behind the licence check (BehindTheLicenceCheck): in a JVM of its own on
 * the journal that the server then serves (its view qmstatus), and in this JVM for the jobs read through the classes.
 */
class QualityManagementTest {

    /** The NC's investigation phase: due on 2026-12-31 (UTC), assigned to admin (user id 1). */
    static final long INVESTIGATION_DUE = 1798675200000L;

    record Data(TractionId feedback, TractionId nc, TractionId ca, TractionId waiting) {}

    private static TractionServer server;
    private static Context ctx;
    private static Data data;
    private static String[] served;

    static Entry entry(Context ctx, TractionId id) throws Exception {
        return ctx.getJournal().getEntry(id, ctx.createCleanJournalRequest());
    }

    /** Posts an entry of the entry class in Demo, with the properties and a followsupon reference to the target. */
    static TractionId post(Context ctx, String entryClass, String title, TractionId followsUpOn, Map<String, String> props)
            throws Exception {
        Project demo = ctx.getSdkFactory().createProject("Demo");
        NewEntry entry = ctx.getSdkFactory().createNewEntry(demo);
        entry.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(entryClass));
        entry.setTitle(title);
        props.forEach(entry.getProperties()::putProperty);
        if (followsUpOn != null) {
            ((NewContentEntry) entry).setRelationships(List.of(
                    ctx.getSdkFactory().createNewRelationship("+:response:followsupon", followsUpOn.getName())));
        }
        return BehindTheLicenceCheck.submit(entry);
    }

    static Data makeData(Context ctx) throws Exception {
        TractionId feedback = post(ctx, "qm_feedback", "Late delivery", null, Map.of());
        TractionId nc = post(ctx, "qm_nc", "Supplier NC", feedback, Map.of(
                "qm_nc_investigation_due", String.valueOf(INVESTIGATION_DUE), "qm_nc_investigation_assigned", "1"));
        TractionId ca = post(ctx, "qm_ca", "Change supplier", nc, Map.of());
        TractionId waiting = post(ctx, "qm_feedback", "Noisy fan", null, Map.of());
        return new Data(feedback, nc, ca, waiting);
    }

    private static final long DAY = 86_400_000L;

    /** NCs with their due dates (entry property due), each closed now: its label todo changed for done, as a reclassify does. */
    static void closedNcs(Context ctx, long... dues) throws Exception {
        NewEntry done = PluginJournal.newEntry(ctx, null, "Done", null, Map.of(), null, null);
        done.setLabels(List.of("+:done"));
        LabelName doneLabel = label(entry(ctx, BehindTheLicenceCheck.submit(done)));
        for (long due : dues) {
            NewEntry nc = PluginJournal.newEntry(ctx, "qm_nc", "Closed NC", null, Map.of("due", String.valueOf(due)), null, null);
            nc.setLabels(List.of("+:todo"));
            Entry open = entry(ctx, BehindTheLicenceCheck.submit(nc));
            NewSingleReclassify close = open.createNewSingleReclassify();
            close.change(0, label(open), doneLabel);
            BehindTheLicenceCheck.submit(close);
        }
    }

    private static LabelName label(Entry entry) {
        return entry.getTitleItem().getLabels().getNormal().next().getLabelName();
    }

    /** Makes the served entries in a JVM of its own and prints their ids. */
    public static void main(String[] args) throws Exception {
        BehindTheLicenceCheck.openJournal(new java.io.File(args[0]));
        Data d = makeData(BehindTheLicenceCheck.superUserContext());
        // Two NCs closed now: one due in 30 days (on time), one due 30 days ago (late).
        closedNcs(BehindTheLicenceCheck.superUserContext(), System.currentTimeMillis() + 30 * DAY, System.currentTimeMillis() - 30 * DAY);
        System.out.println("QM " + d.feedback().getName() + " " + d.nc().getName() + " " + d.ca().getName() + " "
                + d.waiting().getName());
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        Path servedHome = TractionServer.newJournalHome();
        Process writer = new ProcessBuilder(TractionServer.java(), "-cp", TractionServer.testClassPath(),
                QualityManagementTest.class.getName(), servedHome.toString()).redirectErrorStream(true).start();
        String ids = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(writer.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = out.readLine()) != null;) {
                if (line.startsWith("QM ")) ids = line;
            }
        }
        assertTrue(writer.waitFor(120, TimeUnit.SECONDS) && writer.exitValue() == 0 && ids != null, "the served entries were not made");
        served = ids.split(" ");
        server = TractionServer.start(servedHome);
        assertEquals(302, server.login("admin", "admin-password").statusCode());

        BehindTheLicenceCheck.openJournal(TractionServer.newJournalHome().toFile());
        ctx = BehindTheLicenceCheck.superUserContext();
        data = makeData(ctx);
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
    void statusTagsOfTheFollowUpChain() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=qmstatus&proj=Demo");
        assertEquals(200, page.statusCode(), page.body());
        String feedback = block(page.body(), served[1]);
        String nc = block(page.body(), served[2]);
        String ca = block(page.body(), served[3]);
        String waiting = block(page.body(), served[4]);
        assertTrue(feedback.contains("<p class=\"feedbackstatus\">HAS_NC</p>"), feedback);
        assertTrue(feedback.contains("<ul class=\"followups\"><li>" + served[2] + "</li></ul>"), feedback);
        // The NC: followed up by the CA, its next action (the investigation) assigned to admin.
        assertTrue(nc.contains("<p class=\"feedbackstatus\">NOT_FEEDBACK</p>"), nc);
        assertTrue(nc.contains("<p class=\"ncstatus\">HAS_CA</p>"), nc);
        assertTrue(nc.contains("<p class=\"nextactionassignees\">admin </p>"), nc);
        assertTrue(nc.contains("<ul class=\"followups\"><li>" + served[1] + "</li><li>" + served[3] + "</li></ul>"), nc);
        assertTrue(ca.contains("<p class=\"ncstatus\">NOT_NC</p>"), ca);
        assertTrue(ca.contains("<p class=\"nextactionassignees\"></p>"), ca);
        // Feedback that nothing follows up on, and with no open status label.
        assertTrue(waiting.contains("<p class=\"feedbackstatus\">NO_FOLLOW_UP</p>"), waiting);
    }

    /** The on-time completion report of the space's NCs (the journal's tasks of the index type qm_nc): an NC closed before
     * its due date is on time; a range keeps the NCs due within it. */
    @Test
    void onTimeReportFollowsTheNcsDueDates() throws Exception {
        String report = "<p id=\"ontimereport\">On-Time Task Completion Report for Demo: ";
        String page = server.get("/traction?type=qmstatus&proj=Demo").body();
        assertTrue(page.contains(report + "2 of 3 NCs completed, 1 on time</p>"), page);
        DateTimeFormatter url = DateTimeFormatter.BASIC_ISO_DATE;
        page = server.get("/traction?type=qmstatus&proj=Demo&sdate=" + LocalDate.now().format(url) + "&edate="
                + LocalDate.now().plusDays(60).format(url)).body();
        assertTrue(page.contains(report + "1 of 1 NCs completed, 1 on time</p>"), page);
    }

    /** The report action hands its form to the form dialog, which the forms service opens. */
    @Test
    void onTimeReportActionOpensItsForm() throws Exception {
        com.bralatix.sdk.props.GetProperty action = ConfigurationManager.getActionFactory()
                .getAction("showontimecontainedncompletionreport").createActionDisplay(ctx).getGwtActionProperties();
        assertEquals("qm_ontime_nc_completion_report", action.getProperty("form"), action.toString());
        assertEquals("Contained NCs", action.getProperty("html"), action.toString());
        String form = server.formsRpc(false, Map.of("form", action.getProperty("form"), "proj", "Demo"), Map.of());
        assertTrue(form.startsWith("//OK"), form);
    }

    @Test
    void tokensAndTheNextActionDueDate() throws Exception {
        EntryField ncStatus = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField("qm_nc_status");
        EntryField feedbackStatus = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField("qm_feedback_status");
        Entry nc = entry(ctx, data.nc());
        assertEquals("HAS_CA", ncStatus.getValues(nc).getFullRawValue());
        assertEquals("HAS_NC", feedbackStatus.getValues(entry(ctx, data.feedback())).getFullRawValue());
        assertEquals("admin", QMUtil.getNextActionAssignees(nc).getAll().next().getName());
        // The phased entry class's custom date: the due date of the first open phase; none for the CA, which has no phase dates.
        assertEquals(INVESTIGATION_DUE, nc.getStandardDate(nc.getEntryClass().getCustomDateType("qm_next_action_due")).getDate().getTime());
        Entry ca = entry(ctx, data.ca());
        assertNull(ca.getStandardDate(ca.getEntryClass().getCustomDateType("qm_next_action_due")));
        // A completed investigation closes the phase: no next action is left.
        assertNull(QMUtil.getNextAction(entry(ctx, post(ctx, "qm_nc", "Closed NC", null, Map.of(
                "qm_nc_investigation_due", String.valueOf(INVESTIGATION_DUE),
                "qm_nc_investigation_completed", String.valueOf(INVESTIGATION_DUE))))));
    }

    @Test
    void futureActionsFollowTheNextActionPastAPhaseWithoutDueDate() throws Exception {
        // No investigation due date (the phase does not apply): the control phase is the next action, not a future one.
        Entry nc = entry(ctx, post(ctx, "qm_nc", "NC without investigation", null, Map.of(
                "qm_nc_control_due", String.valueOf(INVESTIGATION_DUE), "qm_nc_control_assigned", "1")));
        assertEquals("admin", QMUtil.getNextActionAssignees(nc).getAll().next().getName());
        assertFalse(QMUtil.getFutureActionAssignees(nc).getAll().hasNext());
    }

    /** The values with which the form of the data factory opens, for the form properties given. */
    static Map<String, String> openForm(String form, Map<String, String> formProperties, Map<String, String> initial)
            throws Exception {
        Map<String, String> props = new HashMap<>(formProperties);
        props.put("form", form);
        FormDefinition definition = FormDefinition_.createForTesting(SimpleProperties.asGetPutProperty(props), null);
        Map<String, String> values = new HashMap<>(initial);
        ((EntryForm) ConfigurationManager.getDataFactory().getFormFactory(form).createForm(ctx, definition))
                .onBeforeCreateSources(SimpleProperties.asGetPutProperty(values));
        return values;
    }

    @Test
    void followUpFormsStartFromTheirTarget() throws Exception {
        // A CA for the NC: the NC is its follow-up target, and the title names it.
        Map<String, String> ca = openForm("qm_ca", Map.of("nc_fqid", String.valueOf(data.nc().getFqid())),
                Map.of("title", "Corrective action for {0}"));
        assertEquals(String.valueOf(data.nc().getFqid()), ca.get("qm_nc_followup"), ca.toString());
        assertEquals("Corrective action for Supplier NC", ca.get("title"), ca.toString());
        // A CA for the feedback, when no NC is named.
        Map<String, String> forFeedback = openForm("qm_ca", Map.of("feedback_fqid", String.valueOf(data.feedback().getFqid())),
                Map.of());
        assertEquals(String.valueOf(data.feedback().getFqid()), forFeedback.get("qm_feedback_followup"), forFeedback.toString());
        // A CA template's title is formatted with the target's title too.
        JournalSettingsChange template = ctx.getSdkFactory().createJournalSettingsChange();
        template.getPropStore().putProperty("qm_ca_template_fqid", String.valueOf(post(ctx, "qm_ca", "Follow-up of {0}", null, Map.of()).getFqid()));
        template.submit();
        FormFactory caForm = ConfigurationManager.getDataFactory().getFormFactory("qm_ca");
        GetPutProperty caProps = SimpleProperties.asGetPutProperty(new HashMap<>(Map.of("form", "qm_ca",
                "nc_fqid", String.valueOf(data.nc().getFqid()))));
        Map<String, String> fromTemplate = new HashMap<>();
        ((EntryForm) caForm.createForm(ctx, FormDefinition_.createInstance(ctx, caForm, caProps,
                ConfigurationManager.getDataFactory().getSchema(ctx, caForm, caProps.toReadOnly(), ctx.getUser()))))
                .onBeforeCreateSources(SimpleProperties.asGetPutProperty(fromTemplate));
        assertEquals("Follow-up of Supplier NC", fromTemplate.get("title"), fromTemplate.toString());
        // New feedback is a to-do, with the form's default tags.
        Map<String, String> feedback = openForm("qm_feedback", Map.of("default_tags", "quality"), Map.of());
        assertTrue(feedback.get("tags").contains("to do"), feedback.toString());
    }
}
