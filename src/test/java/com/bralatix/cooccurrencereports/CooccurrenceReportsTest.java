package com.bralatix.cooccurrencereports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.search.solr.SolrSearchTest;
import com.bralatix.support.PluginJournal;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import core.traction.sdk.BehindTheLicenceCheck;

import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The co-occurrence reports (plugins/com.bralatix.cooccurrencereports) from the server's start, over the Solr engine
 * (a real Solr, as com.bralatix.search.solr.SolrSearchTest starts it): an entry of Demo, written behind the licence
 * check in a JVM of its own, names a report whose query is "(zeppelin OR kickoff) AND (plan OR project)"; its report
 * page searches each of the four permutations, and the sender mails the report, with its CSV, to the entry's
 * recipients through GreenMail on localhost. The entry is of the class cooccurrencereport, whose reports the daemon
 * mails when the journal's schedule is due.
 */
class CooccurrenceReportsTest {

    private static final String REPORT = "Zeppelin=/traction?type=solrsearch&query=(zeppelin OR kickoff) AND (plan OR project)"
            + "\nResearch=/traction?type=solrsearch&query=(%22R%26D%22 OR zeppelin) AND plan";

    /** A title found by the permutation zeppelin, project, with a double quote and a comma. */
    private static final String QUOTED = "Zeppelin \"Graf\" project, phase 2";

    private static Process solr;
    private static GreenMail greenMail;
    private static TractionServer server;
    private static String entry;

    /** Writes the report entry into the home's journal, behind the licence check, and prints its id. */
    public static void main(String[] args) throws Exception {
        Context ctx = PluginJournal.open(args[0]);
        NewEntry report = PluginJournal.newEntry(ctx, "cooccurrencereport", "Weekly co-occurrence", "<p>The weekly reports.</p>",
                Map.of("cooccurrencereport_urls", REPORT, "cooccurrencereport_recipients", "team@localhost"), null, null);
        PluginJournal.out("entry", BehindTheLicenceCheck.submit(report).getName());
        PluginJournal.post(ctx, null, QUOTED, "<p>The airship.</p>", Map.of(), null, null);
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        int solrPort = SolrSearchTest.freePort();
        solr = SolrSearchTest.startSolr(Files.createTempDirectory("solr"), solrPort);
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        Path home = TractionServer.newJournalHome();
        entry = PluginJournal.write(home, CooccurrenceReportsTest.class, "com.bralatix.cooccurrencereports").get("entry");
        SolrSearchTest.append(home.resolve("settings/solr.properties"), "host=127.0.0.1\nport=" + solrPort);
        // The weekly reports were due an hour ago: the daemon, run at the start, sends them.
        SolrSearchTest.append(home.resolve("journal/db.properties"), "solr_enabled=true\ncooccurrencereports_day_and_time=MON 09:30"
                + "\ncooccurrencereports_reporter_scheduled_time_requested_daytime=MON 09:30"
                + "\ncooccurrencereports_reporter_scheduled_time_next=" + (System.currentTimeMillis() - 3_600_000));
        SolrSearchTest.append(home.resolve("Traction.properties"), "daemon_searchindexer_user=(super)\nsmtpserver=127.0.0.1\nmail_smtp_port="
                + greenMail.getSmtp().getPort() + "\ndigestsender=traction@localhost");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
        SolrSearchTest.operation(server, "CREATE_COLLECTION");
        SolrSearchTest.operation(server, "RESET");
        // The indexer daemon runs every minute.
        long end = System.currentTimeMillis() + 180_000;
        while (!(server.get("/traction?type=solrsearch&query=kickoff").body().contains("Second project kickoff")
                && server.get("/traction?type=solrsearch&query=graf").body().contains("phase 2"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(2000);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
        if (greenMail != null) greenMail.stop();
        if (solr != null) {
            solr.destroy();
            solr.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void reportSearchesEachPermutation() throws Exception {
        String page = server.get("/traction?type=cooccurrencereport&proj=Demo&rec=" + entry.replaceAll("\\D", "")).body();
        assertTrue(page.contains("<h2 class=\"report\">Zeppelin</h2>"), page);
        assertTrue(page.contains("<span class=\"term\">zeppelin</span> <span class=\"term\">plan</span> : "
                + "<span class=\"hit\">Re: Quarterly plan</span> <span class=\"hit\">Quarterly plan</span>")
                || page.contains("<span class=\"term\">zeppelin</span> <span class=\"term\">plan</span> : "
                + "<span class=\"hit\">Quarterly plan</span> <span class=\"hit\">Re: Quarterly plan</span>"), page);
        assertTrue(page.contains("<span class=\"term\">kickoff</span> <span class=\"term\">plan</span> : <span class=\"nohit\">no hits</span>"), page);
        assertTrue(page.contains("<span class=\"term\">kickoff</span> <span class=\"term\">project</span> : "
                + "<span class=\"hit\">Second project kickoff</span>"), page);
    }

    /** An encoded "&" in the report's query stays part of its term. */
    @Test
    void reportKeepsAnEncodedAmpersand() throws Exception {
        String page = server.get("/traction?type=cooccurrencereport&proj=Demo&rec=" + entry.replaceAll("\\D", "")).body();
        assertTrue(page.contains("<h2 class=\"report\">Research</h2>"), page);
        assertTrue(page.contains("<span class=\"term\">\"R&D\"</span> <span class=\"term\">plan</span> : "), page);
    }

    @Test
    void senderMailsTheReportWithItsCsv() throws Exception {
        // The scheduled daemon's mail came first.
        assertTrue(greenMail.waitForIncomingEmail(60_000, 1));
        String page = server.get("/traction?type=cooccurrencereportsend&proj=Demo&rec=" + entry.replaceAll("\\D", "")).body();
        assertTrue(page.contains("Sent message for") && page.contains("team@localhost"), page);
        assertTrue(greenMail.waitForIncomingEmail(10_000, 2));
        MimeMessage mail = greenMail.getReceivedMessages()[1];
        assertEquals("Co-Occurrence Report: Weekly co-occurrence", mail.getSubject());
        String whole = GreenMailUtil.getWholeMessage(mail);
        assertTrue(whole.contains("<li class=\"report\">Zeppelin</li>"), whole);
        // The attachment's part of the raw message (the test JVM has two mail libraries, so the message is not parsed).
        String csv = null;
        for (String part : whole.split("\r?\n--")) {
            String[] headersAndBody = part.split("\r?\n\r?\n", 2);
            if (headersAndBody.length == 2 && headersAndBody[0].contains("report-1.csv")) {
                csv = headersAndBody[0].contains("base64")
                        ? new String(Base64.getMimeDecoder().decode(headersAndBody[1].trim()), StandardCharsets.UTF_8)
                        : headersAndBody[1];
            }
        }
        assertNotNull(csv, whole);
        // A line for each of the four permutations: its terms, then the titles found.
        List<String> lines = csv.lines().filter(line -> !line.isBlank()).toList();
        assertEquals(4, lines.size(), csv);
        assertTrue(lines.getFirst().startsWith("\"zeppelin\",\"plan\",") && lines.getFirst().contains("\"Quarterly plan\",")
                && lines.getLast().startsWith("\"kickoff\",\"project\",\"Second project kickoff\","), csv);
        // A title's double quote is doubled: the field stays one, comma and all.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("\"zeppelin\",\"project\",")
                && line.contains(",\"Zeppelin \"\"Graf\"\" project, phase 2\",")), csv);
    }
}
