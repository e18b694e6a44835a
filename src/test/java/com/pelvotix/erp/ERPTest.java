package com.pelvotix.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.list.StandardListType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.OrderedListUtil;
import com.bralatix.support.PluginJournal;
import com.pelvotix.erp.data.EntryTagReclassifyEntrySource;
import com.valbetia.ServerInProcess;

import core.traction.Engine;
import core.traction.sdk.BehindTheLicenceCheck;

import java.io.StringReader;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

import tsi.config.ConfigurationManager;
import tsi.http.NoHttpServletRequest;
import tsi.sdk.data.FormDefinition_;
import tsi.view.URLspec;

/**
 * The ERP implementation tracking plug-in (plugins/com.pelvotix.erp) from the server's start. Its writer JVM posts an
 * ERP project, a scenario, a requirement tagged with the scenario and a business issue tagged with the requirement
 * (entry tags) behind the licence check, asks the actions whether they are offered, closes the issue (to-do label
 * swapped for done) and runs the due-closed listener of that reclassification past the licence check (the server runs
 * in the writer JVM for it); the server's erp view then shows the form target project, the CSV version's URL and the
 * tagged entries through the plug-in's SDL tags.
 */
class ERPTest {

    private static TractionServer server;
    private static Map<String, String> out;
    private static String activityLog;

    private static int tool(Context ctx, String action, TractionId entry) throws Exception {
        ctx.getCurrentScope().setCurrentEntry(entry == null ? null : ctx.getJournal().getEntry(entry, ctx.createCleanJournalRequest()));
        return ConfigurationManager.getActionFactory().getAction(action).createActionDisplay(ctx).showToolMode();
    }

    private static String tag(Context ctx, TractionId entry) throws Exception {
        return ctx.getJournal().getEntry(entry, ctx.createCleanJournalRequest()).getTractionId().getLabelName().getRapidSelectorFormat();
    }

    private static LabelName label(Context ctx, TractionId entry) throws Exception {
        return ctx.getJournal().getEntry(entry, ctx.createCleanJournalRequest()).getTitleItem().getLabels().getNormal().next().getLabelName();
    }

    public static void main(String[] args) {
        ServerInProcess.run(args[0], ERPTest::write);
    }

    private static void write(Context ctx) throws Exception {
        TractionId project = PluginJournal.post(ctx, "erpproject", "ERP rollout", null, Map.of(), null, null);
        TractionId scenario = PluginJournal.post(ctx, "scenario", "Month-end close", null, Map.of(), null, null);
        NewEntry requirement = PluginJournal.newEntry(ctx, "requirement", "Ledger export", null, Map.of(), null, null);
        requirement.setLabels(List.of(tag(ctx, scenario)));
        TractionId req = BehindTheLicenceCheck.submit(requirement);
        NewEntry issue = PluginJournal.newEntry(ctx, "businessissue", "Export fails", null, Map.of(), null, null);
        issue.setLabels(List.of(tag(ctx, req), tag(ctx, scenario)));
        TractionId issueId = BehindTheLicenceCheck.submit(issue);
        TractionId plain = PluginJournal.post(ctx, null, "Plain entry", null, Map.of(), null, null);
        Context demo = NoHttpServletRequest.createInitializedInstance(new URLspec(Map.of("proj", "Demo")), Engine.atoms.getUserFromIdOrName("admin")).ctx;
        PluginJournal.out("erpproject", tool(demo, "NewERPProject", null));
        PluginJournal.out("requirement", tool(ctx, "NewRequirement", project) + " " + tool(ctx, "NewRequirement", plain));
        // The issue closed: its to-do label swapped for done; the listener of the reclassification, past the licence
        // check, stamps its due-closed date by an edit, which the licence check of the journal's writes refuses.
        NewEntry todo = PluginJournal.newEntry(ctx, null, "To do", null, Map.of(), null, null);
        todo.setLabels(List.of("+:todo"));
        NewEntry done = PluginJournal.newEntry(ctx, null, "Done", null, Map.of(), null, null);
        done.setLabels(List.of("+:done"));
        LabelName todoLabel = label(ctx, BehindTheLicenceCheck.submit(todo)), doneLabel = label(ctx, BehindTheLicenceCheck.submit(done));
        NewSingleReclassify open = ctx.getJournal().getEntry(issueId, ctx.createCleanJournalRequest()).createNewSingleReclassify();
        open.add(0, todoLabel);
        BehindTheLicenceCheck.submit(open);
        NewSingleReclassify close = ctx.getJournal().getEntry(issueId, ctx.createCleanJournalRequest()).createNewSingleReclassify();
        close.change(0, todoLabel, doneLabel);
        TractionId closing = BehindTheLicenceCheck.submit(close);
        PluginJournal.out("issue", issueId.getName() + " " + closing.getName());
        ServerInProcess.runListener("businessissuesetdueclosed", "admin", "reclassify", "Demo", closing.getName().replaceAll("\\D", ""));
        // The scenario form's source: its field requirement given the form's default requirements; a submission naming
        // the requirement re-tags it with the new scenario after the scenario's own submission (passed behind the
        // licence check), a reclassification that reaches the licence check of the journal's writes.
        DataFactory data = ServerConfiguration.getInstance().getDataFactory();
        FormFactory form = data.getFormFactory("erp_scenario");
        GetPutProperty formProps = PluginJournal.props(new HashMap<>(Map.of("form", "erp_scenario", "default_requirement", String.valueOf(req.getFqid()))));
        DataSource source = data.getDataSourceFactory("erp_entrytag").createSource(ctx, SimpleProperties.emptyGetProperty(),
                FormDefinition_.createInstance(ctx, form, formProps, data.getSchema(ctx, form, formProps.toReadOnly(), ctx.getUser())));
        Map<String, String> values = new HashMap<>(), errors = new HashMap<>();
        source.getValues(new HashMap<>(), PluginJournal.props(values));
        GetProperty submitted = PluginJournal.props(Map.of("project", "Demo", "title", "Quarter close", "requirement",
                String.valueOf(req.getFqid()))).toReadOnly();
        source.setValues(submitted, PluginJournal.props(new HashMap<>()));
        NewEntry quarter = PluginJournal.newEntry(ctx, "scenario", "Quarter close", null, Map.of(), null, null);
        BehindTheLicenceCheck.submit(quarter);
        java.lang.reflect.Method submittedHook = EntryTagReclassifyEntrySource.class.getDeclaredMethod("onSuccessfulSubmission",
                GetProperty.class, NewContentEntry.class, GetPutProperty.class);
        submittedHook.setAccessible(true);
        submittedHook.invoke(source, submitted, quarter, PluginJournal.props(errors));
        PluginJournal.out("scenarioform", req.getFqid() + " " + values.get("requirement") + " | " + errors.get("_entry"));
        // The lists of the template com.bralatix.sdl.tasks.tasks: the space's goals (the ERP project) and the goal's tasks (a
        // meeting task tagged with the project).
        NewEntry task = PluginJournal.newEntry(ctx, "sm_task", "Cut over", null, Map.of(), null, null);
        task.setLabels(List.of(tag(ctx, project)));
        TractionId taskId = BehindTheLicenceCheck.submit(task);
        PluginJournal.out("goals", StandardListType.GOALS.getOrderedMembers(ctx, OrderedListUtil.createListContextForGoals(ctx,
                ctx.getSdkFactory().createProject("Demo"))) + " " + StandardListType.GOAL.getOrderedMembers(ctx,
                OrderedListUtil.getListContextForEntry(StandardListType.GOAL, ctx, project)) + " " + project.getFqid() + " " + taskId.getFqid());
        // A requirement whose title holds a comma and a double quote.
        NewEntry quoted = PluginJournal.newEntry(ctx, "requirement", "Label printer, 4\" rolls", null, Map.of(), null, null);
        quoted.setLabels(List.of(tag(ctx, scenario)));
        PluginJournal.out("quoted", BehindTheLicenceCheck.submit(quoted).getName());
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        ServerInProcess.freeWebdavPort(home);
        out = PluginJournal.write(home, ERPTest.class, "com.pelvotix.erp");
        activityLog = Files.readString(home.resolve("logs/activity.log"));
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    @Test
    void pageShowsTargetProjectCsvUrlAndEntryTags() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=erp&proj=Demo");
        assertEquals(200, page.statusCode(), page.body());
        String body = page.body();
        assertTrue(body.contains("<p id=\"project\">Project: Demo</p>"), body);
        assertTrue(body.contains("<p id=\"csv\">/traction?type=erpcsv&proj=Demo&rec=&skin=erpcsv</p>"), body);
        // The business issue's requirement and scenario, the requirement's scenario; no tags on the other entries.
        assertTrue(body.contains("<li>Export fails: Ledger export;  (Month-end close)</li>"), body);
        assertTrue(body.contains("<li>Ledger export:  Month-end close;</li><li>Month-end close:  </li>"), body);
    }

    /** The page's CSV version (its link, in the skin erpcsv): a row per entry of the space. */
    @Test
    void csvVersionListsTheEntriesWithTheirTags() throws Exception {
        HttpResponse<String> csv = server.get("/traction?type=erpcsv&proj=Demo&rec=&skin=erpcsv");
        assertEquals(200, csv.statusCode(), csv.body());
        assertEquals("text/csv;charset=utf-8", csv.headers().firstValue("Content-Type").orElse(""));
        assertTrue(csv.body().startsWith("Entry,Title,Requirements,Scenarios\n"), csv.body());
        assertTrue(csv.body().matches("(?s).*\nDemo\\d+,\"Export fails\",\"Ledger export;\",\"Month-end close;\"\n.*"), csv.body());
    }

    /** Each row of the CSV parses to its four fields: a title with a comma and a double quote stays one field. */
    @Test
    void csvFieldsDoubleTheirQuotes() throws Exception {
        String csv = server.get("/traction?type=erpcsv&proj=Demo&rec=&skin=erpcsv").body();
        List<String> quoted = null;
        try (CsvListReader rows = new CsvListReader(new StringReader(csv), CsvPreference.STANDARD_PREFERENCE)) {
            for (List<String> row; (row = rows.read()) != null;) {
                assertEquals(4, row.size(), csv);
                if (row.getFirst().equals(out.get("quoted"))) quoted = row;
            }
        }
        assertEquals(List.of("Label printer, 4\" rolls", "Month-end close;"), List.of(quoted.get(1), quoted.get(3)), csv);
    }

    @Test
    void closingAnIssueStampsItsDueClosedDateBehindTheLicenceCheck() {
        // The to-do -> done swap is a closing: the listener's edit of the issue reaches the journal's licence check.
        String issue = out.get("issue").split(" ")[0];
        assertTrue(activityLog.matches("(?s).*Unable to set up an edit for " + issue + "\\b.*This journal is restricted to read-only access.*"),
                activityLog);
    }

    @Test
    void actionsNeedAnErpProjectOrItsSpace() {
        assertEquals("-1", out.get("erpproject"), out.get(""));
        // A requirement of the ERP project in view; none for an entry outside ERP projects.
        assertEquals("-1 0", out.get("requirement"));
    }

    @Test
    void goalListsHoldTheErpProjectAndItsTask() {
        String[] goals = out.get("goals").split(" ");
        assertEquals("[" + goals[2] + "] [" + goals[3] + "]", goals[0] + " " + goals[1], out.get(""));
    }

    @Test
    void scenarioFormReTagsItsRequirementsBehindTheLicenceCheck() {
        String[] form = out.get("scenarioform").split(" \\| ");
        assertEquals(form[0].split(" ")[0], form[0].split(" ")[1], out.get(""));
        assertTrue(form[1].contains("restricted to read-only access"), out.get(""));
    }
}
