package com.garrenia.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.support.PluginJournal;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.config.ConfigurationManager;

/**
 * The HMEC job projects plug-in (plugins/com.garrenia.project) from the server's start: a job and its child job are
 * written behind the licence check in a JVM of their own, which also asks the action NewHMECChildProject whether it
 * is offered for the job and which number the next child job gets; the server's hmec view then shows the goal projects, customers and jobs through the
 * plug-in's SDL tags.
 */
class HMECProjectTest {

    private static TractionServer server;
    private static Map<String, String> out;

    /** Writes a job and a child job, and prints what the action NewHMECChildProject offers for the job. */
    public static void main(String[] args) throws Exception {
        Context ctx = PluginJournal.open(args[0]);
        TractionId job = PluginJournal.post(ctx, "hmec_project", "Job 4711", null, Map.of("hmec_project_number", "4711"), null, null);
        PluginJournal.post(ctx, "hmec_project", "Job 4711 part", null, Map.of("hmec_project_number", "4711-01"), "ischildjobof", job);
        Entry entry = ctx.getJournal().getEntry(job, ctx.createCleanJournalRequest());
        ctx.getCurrentScope().setCurrentEntry(entry);
        PluginJournal.out("tool", ConfigurationManager.getActionFactory().getAction("NewHMECChildProject").createActionDisplay(ctx).showToolMode());
        PluginJournal.out("next", HMECProjectUtil.getNextAvailableChildJobNumber(ctx, entry));
        PluginJournal.out("demo", ctx.getSdkFactory().createProject("Demo").getId());
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        out = PluginJournal.write(home, HMECProjectTest.class, "com.garrenia.project");
        PluginJournal.journalSettings(home, Map.of("hmec_goal_projects", out.get("demo"), "hmec_goal_customers", "BETA - Beta Ltd\n\nACME - Acme Corp\nSolo\n"));
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    private static String page(String query) throws Exception {
        HttpResponse<String> page = server.get("/traction?type=hmec" + query);
        assertEquals(200, page.statusCode(), page.body());
        return page.body();
    }

    @Test
    void viewShowsGoalProjectsCustomersAndJobs() throws Exception {
        String body = page("");
        assertTrue(body.contains("<p id=\"showgoals\">goals shown</p>"), body);
        assertTrue(body.contains("<ul id=\"goalprojects\"><li>Demo</li></ul>"), body);
        // One customer a non-blank line, sorted, the code before the first dash.
        assertTrue(body.contains("<ul id=\"customers\"><li>ACME: ACME - Acme Corp</li><li>BETA: BETA - Beta Ltd</li><li>Solo: Solo</li></ul>"), body);
        // A job takes child jobs, a child job none, nor does an entry of another class.
        assertTrue(body.contains("<li>Job 4711 part: takes no child jobs</li><li>Job 4711: takes child jobs</li>"), body);
        assertTrue(body.contains("<li>Meeting notes: takes no child jobs</li>"), body);
    }

    @Test
    void goalsShownOnlyInHMECProjects() throws Exception {
        String demo = page("&proj=Demo"), second = page("&proj=Second");
        assertTrue(demo.contains("<p id=\"showgoals\">goals shown</p>") && demo.contains("<p id=\"projecthmec\">HMEC project</p>"), demo);
        assertTrue(second.contains("<p id=\"showgoals\">goals hidden</p>") && second.contains("<p id=\"projecthmec\">no HMEC project</p>"), second);
    }

    @Test
    void childJobActionNumbersTheNextChildJob() throws Exception {
        assertEquals("-1", out.get("tool"), out.get(""));
        assertEquals("4711-02", out.get("next"));
        HttpResponse<String> action = server.get("/traction?type=single&proj=Demo&rec=1&action=NewHMECChildProject");
        assertEquals(302, action.statusCode(), action.body());
        assertTrue(action.headers().firstValue("Location").orElseThrow().contains("type=newentry"), action.headers().toString());
    }
}
