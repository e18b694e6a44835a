package com.valbetia.grsprfctracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.support.PluginJournal;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.config.ConfigurationManager;
import tsi.sdk.data.FormDefinition_;

/**
 * The RFC tracker plug-in (plugins/com.valbetia.grsprfctracker) from the server's start, Demo an RFC project (journal
 * setting rfc_projects). Its writer JVM posts an RFC task with subject and country labels and a task related to it
 * behind the licence check, and prints what the program's classes give: the task's assignees, the response action
 * and form (the task's values carried), the country set of the plug-in's etc/countries.csv, the label-name buckets
 * and the search URL that the task search filters form's source makes; the server's rfctracker view then shows the
 * RFC projects, the add menu order and the related tasks through the plug-in's SDL tags.
 */
class RFCTrackerTest {

    private static TractionServer server;
    private static Map<String, String> out;

    private static int tool(Context ctx, String action, TractionId entry) throws Exception {
        ctx.getCurrentScope().setCurrentEntry(ctx.getJournal().getEntry(entry, ctx.createCleanJournalRequest()));
        return ConfigurationManager.getActionFactory().getAction(action).createActionDisplay(ctx).showToolMode();
    }

    public static void main(String[] args) throws Exception {
        Context ctx = PluginJournal.open(args[0]);
        String admin = String.valueOf(ctx.getUser().getId());
        com.bralatix.sdk.edit.NewEntry newTask = PluginJournal.newEntry(ctx, "rfc_task", "RFC on budgets", null, Map.of("rfc_grsp_lead", admin), null, null);
        newTask.setLabels(java.util.List.of("+:subject:budget", "+:country:France"));
        TractionId task = core.traction.sdk.BehindTheLicenceCheck.submit(newTask);
        TractionId related = PluginJournal.post(ctx, "rfc_task", "RFC on budget forms", null, Map.of(), "rfc_relates", task);
        TractionId plain = PluginJournal.post(ctx, null, "Plain entry", null, Map.of(), null, null);
        PluginJournal.out("ids", task.getName() + " " + related.getName());
        PluginJournal.out("admin", admin);
        PluginJournal.out("assigned", ctx.getJournal().getEntry(task, ctx.createCleanJournalRequest()).getEntryClass()
                .getUsersAssigned(ctx.getJournal().getEntry(task, ctx.createCleanJournalRequest())));
        PluginJournal.out("response", tool(ctx, "NewRFCResponse", task) + " " + tool(ctx, "NewRFCResponse", plain));
        // The response form of the task: its values carried from the task.
        HashMap<String, String> responseForm = new HashMap<>(Map.of("form", "rfc_response",
                "rfc_task", String.valueOf(task.getOriginal().getFqid())));
        FormDefinition_ response = FormDefinition_.createForTesting(PluginJournal.props(responseForm), null);
        for (String field : new String[] {"title", "property_rfc_grsp_lead", "rfc_subject", "rfc_country", "rfc_region"}) {
            response.addField(ctx, field, Map.of("type", "text"));
        }
        HashMap<String, String> responseValues = new HashMap<>();
        ConfigurationManager.getDataFactory().getFormFactory("rfc_response").createForm(ctx, response).onBeforeCreateSources(PluginJournal.props(responseValues));
        PluginJournal.out("responseform", new java.util.TreeMap<>(responseValues));
        PluginJournal.out("countries", CountrySet.getInstance().getAll());
        PluginJournal.out("buckets", ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket("rfc_country").getDisplayName() + " "
                + ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket("rfc_region").getDisplayName());
        for (String[] values : new String[][] {{"rfc_subject", "::Demo:subject:budget"}, {}}) {
            HashMap<String, String> form = new HashMap<>(Map.of("form", "rfc_task_search_filters", "url", "#/rfctracker&proj=Demo"));
            HashMap<String, String> errors = new HashMap<>();
            ServerConfiguration.getInstance().getDataFactory().getDataSourceFactory("rfc_task_search_filters")
                    .createSource(ctx, SimpleProperties.emptyGetProperty(), FormDefinition_.createForTesting(PluginJournal.props(form), null))
                    .setValues(PluginJournal.props(values.length == 0 ? Map.of() : Map.of(values[0], values[1])).toReadOnly(), PluginJournal.props(errors));
            PluginJournal.out("search" + values.length, form.get("new_url") + " " + errors);
        }
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        PluginJournal.journalSettings(home, Map.of("rfc_projects", "1"));
        out = PluginJournal.write(home, RFCTrackerTest.class, "com.valbetia.grsprfctracker");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    private static String page(String query) throws Exception {
        HttpResponse<String> page = server.get("/traction?type=rfctracker" + query);
        assertEquals(200, page.statusCode(), page.body());
        return page.body();
    }

    @Test
    void tasksGoToRfcProjectsAndShowTheirRelatedTasks() throws Exception {
        String task = page("&proj=Demo&rec=" + out.get("ids").split(" ")[0].replaceAll("\\D", ""));
        assertTrue(task.contains("<ul id=\"projects\"><li>Demo: RFC project</li><li>People: no RFC project</li><li>Second: no RFC project</li></ul>"), task);
        assertTrue(task.contains("<p id=\"first\">RFC task first</p>"), task);
        assertTrue(task.contains("<h1 id=\"task\">RFC on budgets</h1>\n<ul id=\"related\"><li>RFC on budget forms</li></ul>"), task);
        assertTrue(page("&proj=Second").contains("<p id=\"first\">normal add menu</p>"));
    }

    @Test
    void taskIsAssignedToItsLeadsAndAnsweredByResponses() {
        assertEquals("[admin]", out.get("assigned"), out.get(""));
        assertEquals("-1 0", out.get("response"));
    }

    @Test
    void responseFormCarriesTheTasksValues() {
        String values = out.get("responseform");
        // Title, lead and labels of the task; the region of its country; the response's own category.
        assertTrue(values.startsWith("{property_rfc_grsp_lead=" + out.get("admin") + ", rfc_country=:country:France, rfc_region=+:region:Europe, "
                + "rfc_response_target="), values);
        assertTrue(values.endsWith(", rfc_subject=::Demo:subject:budget, rfc_submitted_category=+:Submitted, title=Response for RFC RFC on budgets}"), values);
    }

    @Test
    void countrySetGivesCountriesRegionsAndTheirBuckets() {
        assertEquals("[France (Europe), Germany (Europe), Japan (Asia), Kenya (Africa)]", out.get("countries"));
        assertEquals("Country Region", out.get("buckets"));
    }

    @Test
    void searchFiltersFormTurnsFiltersIntoASearchUrl() {
        assertEquals("/traction?type=rfctracker&proj=Demo&rec=&find=%28f%20rfc_subject%3Abudget%29 {}", out.get("search2"));
        // No filter chosen: the URL itself.
        assertEquals("/traction?type=rfctracker&proj=Demo&rec= {}", out.get("search0"));
    }
}
