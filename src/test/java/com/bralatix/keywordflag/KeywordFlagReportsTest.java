package com.bralatix.keywordflag;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The keyword flag reports (plugins/com.bralatix.keywordflag) from the server's start: the keywords file that the
 * journal setting names holds "zeppelin" and "budget"; projects Demo and Second ask for a report (project settings),
 * the journal for a master report. The daemon, run at the start, mails them through the server's SMTP settings to
 * GreenMail on localhost: Demo's lists its two entries that mention "zeppelin", Second's would be empty and is not sent.
 */
class KeywordFlagReportsTest {

    private static GreenMail greenMail;
    private static TractionServer server;

    private static void append(Path file, String text) throws Exception {
        Files.writeString(file, "\n" + text + "\n", StandardCharsets.ISO_8859_1, StandardOpenOption.APPEND);
    }

    /** The body of the mail to the address, waiting for the daemon up to 60 s; null if none came. */
    private static String mailTo(String address) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        do {
            for (MimeMessage message : greenMail.getReceivedMessages()) {
                if (message.getRecipients(Message.RecipientType.TO)[0].toString().equals(address)) {
                    return GreenMailUtil.getWholeMessage(message);
                }
            }
            Thread.sleep(500);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @BeforeAll
    static void start() throws Exception {
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        Path home = TractionServer.newJournalHome();
        Path keywords = home.resolve("keywords.txt");
        Files.writeString(keywords, "zeppelin\n\nbudget\n");
        append(home.resolve("Traction.properties"), "smtpserver=127.0.0.1\nmail_smtp_port=" + greenMail.getSmtp().getPort()
                + "\ndigestsender=traction@localhost");
        append(home.resolve("journal/db.properties"), "keywordflag_keywords_file_path=" + keywords
                + "\nkeywordflag_master_report_mailto=master@localhost\nkeywordflag_master_report_subject=Keywords in {2}");
        append(home.resolve("journal/Demo.prop"), "keywordflag_report_enabled=true\nkeywordflag_report_mailto=demo@localhost"
                + "\nkeywordflag_report_subject=Keywords in {1}");
        append(home.resolve("journal/Second.prop"), "keywordflag_report_enabled=true\nkeywordflag_report_mailto=second@localhost");
        server = TractionServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
        if (greenMail != null) greenMail.stop();
    }

    @Test
    void projectReportListsTheEntriesMentioningAKeyword() throws Exception {
        String mail = mailTo("demo@localhost");
        assertNotNull(mail, server.output());
        assertTrue(mail.contains("<title>Keywords in Demo</title>"), mail);
        assertTrue(mail.contains("<li class=\"entry\">Demo: Quarterly plan</li>") && mail.contains("<li class=\"entry\">Demo: Re: Quarterly plan</li>"), mail);
        assertFalse(mail.contains("Meeting notes"), mail);
    }

    @Test
    void masterReportCoversTheReportingProjects() throws Exception {
        String mail = mailTo("master@localhost");
        assertNotNull(mail, server.output());
        assertTrue(mail.contains("Demo: Quarterly plan") && !mail.contains("Second project kickoff"), mail);
    }

    @Test
    void emptyReportIsNotSent() throws Exception {
        assertNotNull(mailTo("demo@localhost"));
        // Second's entries mention no keyword: its report is empty, and an empty report is not mailed.
        assertTrue(mailTo("master@localhost") != null && java.util.Arrays.stream(greenMail.getReceivedMessages())
                .noneMatch(m -> GreenMailUtil.getWholeMessage(m).contains("To: second@localhost")));
    }
}
