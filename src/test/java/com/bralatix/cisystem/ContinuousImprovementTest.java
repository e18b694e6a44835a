package com.bralatix.cisystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.sdk.BehindTheLicenceCheck;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The continuous-improvement plug-in (plugins/com.bralatix.cisystem, with com.bralatix.cisystem.trainingsetup) from the
 * server's start. An IO and the IP that
 * implements it are written behind the licence check (BehindTheLicenceCheck): in a JVM of its own on the journal the
 * server then serves (its view cistatus), and in this JVM for the jobs read through the classes.
 */
class ContinuousImprovementTest {

    record Data(TractionId io, TractionId ip, TractionId waiting) {}

    private static TractionServer server;
    private static Context ctx;
    private static Data data;
    private static String[] served;

    static Entry entry(Context ctx, TractionId id) throws Exception {
        return ctx.getJournal().getEntry(id, ctx.createCleanJournalRequest());
    }

    static TractionId post(Context ctx, String entryClass, String title, String verb, TractionId target,
            Map<String, String> props) throws Exception {
        NewEntry entry = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject(PROJECT));
        entry.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(entryClass));
        entry.setTitle(title);
        props.forEach(entry.getProperties()::putProperty);
        if (target != null) {
            ((NewContentEntry) entry).setRelationships(List.of(
                    ctx.getSdkFactory().createNewRelationship("+:response:" + verb, target.getName())));
        }
        return BehindTheLicenceCheck.submit(entry);
    }

    /** The project of the entries: its settings apply the entry filter overallmeritcalculator. */
    static final String PROJECT = "Improvement";

    static Data makeData(Context ctx) throws Exception {
        BehindTheLicenceCheck.submit((core.traction.sdk.AbstractJournalOperation<?, ?>) ctx.getSdkFactory().createNewProject(
                PROJECT, null, null, false, false, true,
                SimpleProperties.asGetProperty(Map.of("entryfilters", "overallmeritcalculator"))));
        TractionId io = post(ctx, "io", "Shorter set-up times", null, null, Map.of("priority_1", "2", "priority_2", "3",
                "priority_3", "1", "priority_4", "1", "priority_5", "2", "priority_6", "1", "priority_7", "1"));
        TractionId ip = post(ctx, "ip", "Quick-change tooling", "implements", io,
                Map.of("total_savings", "$5,000", "cost_to_implement", "$1,200", "ci_ip_terminology", "coaching_kata"));
        TractionId waiting = post(ctx, "io", "Label the shelves", null, null, Map.of("priority_1", "4"));
        return new Data(io, ip, waiting);
    }

    public static void main(String[] args) throws Exception {
        BehindTheLicenceCheck.openJournal(new java.io.File(args[0]));
        Data d = makeData(BehindTheLicenceCheck.superUserContext());
        System.out.println("CI " + d.io().getName() + " " + d.ip().getName() + " " + d.waiting().getName());
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        Path servedHome = TractionServer.newJournalHome();
        Process writer = new ProcessBuilder(TractionServer.java(), "-cp", TractionServer.testClassPath(),
                ContinuousImprovementTest.class.getName(), servedHome.toString()).redirectErrorStream(true).start();
        String ids = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(writer.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = out.readLine()) != null;) {
                if (line.startsWith("CI ")) ids = line;
            }
        }
        assertTrue(writer.waitFor(120, TimeUnit.SECONDS) && writer.exitValue() == 0 && ids != null, "the served entries were not made");
        served = ids.split(" ");
        Path plugin = servedHome.resolve("plugins/citest/config");
        Files.createDirectories(plugin.resolve("views/all"));
        Files.createDirectories(plugin.resolve("sdl"));
        Files.writeString(plugin.resolve("../plugin.properties"), "name=citest\n");
        Files.writeString(plugin.resolve("views/all/cireport.properties"), "sdl=config.sdl.cireport\n");
        Files.writeString(plugin.resolve("sdl/cireport.sdl"), "<html><body><p id=\"report\"><ci.cumulativecontainedipsessiondurationreportsetup"
                + " generator_proj=\"" + PROJECT + "\"><report.title/><else/><report.errormessage/></ci.cumulativecontainedipsessiondurationreportsetup></p></body></html>\n");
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
    void ioAndItsImplementingIpThroughTheView() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=cistatus&proj=" + PROJECT + "");
        assertEquals(200, page.statusCode(), page.body());
        String io = block(page.body(), served[1]);
        String ip = block(page.body(), served[2]);
        String waiting = block(page.body(), served[3]);
        assertTrue(io.contains("<p class=\"implementor\">" + served[2] + "</p>"), io);
        assertTrue(io.contains("<p class=\"savings\">none</p>"), io);
        assertTrue(ip.contains("<p class=\"io\">" + served[1] + "</p>"), ip);
        assertTrue(ip.contains("<p class=\"savings\">$3,800</p>"), ip);
        assertTrue(ip.contains("<p class=\"terminology\">coaching_kata</p>"), ip);
        assertTrue(waiting.contains("<p class=\"implementor\"></p>"), waiting);
    }

    /** The cumulative session duration report of a space is titled by its generator, for that space. */
    @Test
    void sessionDurationReportTitle() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=cireport");
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("<p id=\"report\">Cumulative session duration of all IPs for " + PROJECT + "</p>"), page.body());
    }

    @Test
    void overallMeritAndStatusTokens() throws Exception {
        // The entry filter stored the product of the IO's seven priorities; an IO with one priority set has none.
        assertEquals("12", entry(ctx, data.io()).getProperties().getProperty("overallmerit"));
        assertEquals("0", entry(ctx, data.waiting()).getProperties().getProperty("overallmerit"));
        assertEquals(null, entry(ctx, data.ip()).getProperties().getProperty("overallmerit"));
        var fields = ServerConfiguration.getInstance().getEntryFieldFactory();
        assertEquals("HAS_IP", fields.getEntryField("io_status").getValues(entry(ctx, data.io())).getFullRawValue());
        assertEquals("WAITING", fields.getEntryField("io_status").getValues(entry(ctx, data.waiting())).getFullRawValue());
        assertEquals("NOT_IO", fields.getEntryField("io_status").getValues(entry(ctx, data.ip())).getFullRawValue());
        assertEquals("$3,800", fields.getEntryField("ip_net_annual_savings").getValues(entry(ctx, data.ip())).getFullRawValue());
    }

    /** The training setup (plugins/com.bralatix.cisystem.trainingsetup): a new Coachee workspace names its coachee. */
    @Test
    void coacheeOfANewWorkspace() throws Exception {
        for (String name : new String[] {"CoacheeAnna", "PlainSpace"}) {
            BehindTheLicenceCheck.submit((core.traction.sdk.AbstractJournalOperation<?, ?>) ctx.getSdkFactory().createNewProject(
                    name, null, null, false, false, true, SimpleProperties.asGetProperty(
                            name.startsWith("Coachee") ? Map.of("associated_user_ci_coachee", "1") : Map.of())));
        }
        assertEquals("admin", com.bralatix.cisystem.trainingsetup.IOIPTrainingSetupUtil.getCoacheeUser(ctx,
                ctx.getSdkFactory().createProject("CoacheeAnna")).getName());
        assertEquals(null, com.bralatix.cisystem.trainingsetup.IOIPTrainingSetupUtil.getCoacheeUser(ctx,
                ctx.getSdkFactory().createProject("PlainSpace")));
    }

    /**
     * The IP's reference buckets (config/data/referencebuckets, named by the entry class ip): an entry may trigger an IP
     * or be its target, and the token ci_innovation_trigger lists an IP's triggers.
     */
    @Test
    void ipTriggersAndTargetsThroughTheirBuckets() throws Exception {
        Entry waiting = entry(ctx, data.waiting());
        assertTrue(IOIPUtil.canBeIPTrigger(IOIPUtil.getIPEntryClass(), waiting));
        assertTrue(IOIPUtil.canBeIPTarget(IOIPUtil.getIPEntryClass(), waiting));
        TractionId ip = post(ctx, "ip", "Shelf labels", "ci_innovation_triggers", data.waiting(), Map.of());
        assertEquals(String.valueOf(data.waiting().getFqid()), ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField("ci_innovation_trigger")
                .getValues(entry(ctx, ip)).getFullRawValue());
    }
}
