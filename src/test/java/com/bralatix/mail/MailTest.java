package com.bralatix.mail;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.text.StringEscapeUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Mail in and out, digests, the core's daemons and listeners, and search, on one server started on the tests' journal
 * with a GreenMail server (SMTP, POP3, IMAP) on 127.0.0.1: the server's SMTP settings point at GreenMail's SMTP port,
 * project Demo's mailbox at the POP3 mailbox demo@localhost, project Second's at the IMAP mailbox second@localhost,
 * project People's at the POP3 mailbox people@localhost; the journal's (the server mailbox) is a local mbox file.
 * Before the start, behind the licence check (core.traction.sdk.mail.input.MailTestData), the mail in Demo's mailbox is
 * posted and admin's digest is sent.
 */
class MailTest {

    private static GreenMail greenMail;
    private static Path home;
    private static TractionServer server;

    private static void deliver(String to, String subject, String text, String... header) throws Exception {
        deliverFrom("admin@localhost", to, subject, text, header);
    }

    private static void deliverFrom(String from, String to, String subject, String text, String... header)
            throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", "127.0.0.1");
        props.put("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, to);
        message.setSubject(subject);
        message.setText(text);
        if (header.length == 2) message.setHeader(header[0], header[1]);
        Transport.send(message);
    }

    @BeforeAll
    static void start() throws Exception {
        greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        greenMail.start();
        greenMail.setUser("demo@localhost", "demo", "demo-pw");
        greenMail.setUser("second@localhost", "second", "second-pw");
        greenMail.setUser("people@localhost", "people", "people-pw");

        home = TractionServer.newJournalHome();
        Files.writeString(home.resolve("Traction.properties"), "\nsmtpserver=127.0.0.1\nmail_smtp_port="
                + greenMail.getSmtp().getPort() + "\ndigestsender=traction@localhost\nemailreceipttovisitor=true"
                + "\nnotifier_sdl=com.bralatix.sdl.notify.email\ninvitation_message_subject=Join us\n",
                StandardOpenOption.APPEND);
        // The journal's mailbox (the server mailbox): a local mbox file of two messages, read with the protocol mbox.
        Path mbox = home.resolve("journal.mbox");
        Files.writeString(mbox, "From ann@localhost Mon Dec 14 10:00:00 2026\nFrom: ann@localhost\nSubject: Storm warning\n\n"
                + "Close the shutters.\n\nFrom bob@localhost Mon Dec 14 11:00:00 2026\nFrom: bob@localhost\nSubject: Flour\n\n"
                + "Rye on Thursday.\n\n");
        Files.writeString(home.resolve("journal/db.properties"), "\nmailprotocol=mbox\nmailhost=localhost\nmailuser=journal"
                + "\nmailfolder=" + mbox + "\n", StandardOpenOption.APPEND);
        // Project People's mailbox after its POP read (MailTestData): the mbox file people.mbox of three messages.
        StringBuilder people = new StringBuilder();
        for (String subject : new String[] {"Frost alarm one", "Ladder count two", "Bee hives three"}) {
            people.append("From admin@localhost Mon Dec 14 12:00:00 2026\nFrom: admin@localhost\nSubject: ").append(subject)
                    .append("\n\n").append(subject).append(" in the orchard.\n\n");
        }
        Files.writeString(home.resolve("people.mbox"), people);
        deliver("demo@localhost", "Harbour report", "The harbour crane is fixed.");
        // An automatic reply, which Demo's mail filter configurableheaderfilter leaves out of the journal.
        deliver("demo@localhost", "Out of office", "I am vacationing.", "Auto-Submitted", "auto-replied");
        // From an address no user has: bounced (the server setting emailreceipttovisitor answers such senders).
        deliverFrom("stranger@localhost", "demo@localhost", "Unasked", "Please post this.");
        deliver("people@localhost", "Tide table", "High tide at noon.");
        Process data = new ProcessBuilder(TractionServer.java(), "-cp",
                TractionServer.testClassPath(), "core.traction.sdk.mail.input.MailTestData",
                home.toString(), String.valueOf(greenMail.getPop3().getPort()),
                String.valueOf(greenMail.getImap().getPort())).inheritIO().start();
        assertTrue(data.waitFor(240, TimeUnit.SECONDS) && data.exitValue() == 0, "the mailbox was not set up and read");

        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
        greenMail.stop();
    }

    /** A page, following the server's redirects as a browser does. */
    private static String page(String pathAndQuery) throws Exception {
        HttpResponse<String> response = server.get(pathAndQuery);
        for (int i = 0; i < 5 && response.statusCode() == 302; i++) {
            URI next = server.uri("/").resolve(response.headers().firstValue("Location").orElseThrow());
            response = server.send(HttpRequest.newBuilder(next));
        }
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /** The first mail to the address with the subject that GreenMail received, as its raw text, waiting up to 10 s. */
    private static String received(String to, String subject) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (jakarta.mail.internet.MimeMessage message : greenMail.getReceivedMessagesForDomain(to)) {
                if (subject.equals(message.getSubject())) {
                    return GreenMailUtil.getWholeMessage(message);
                }
            }
        }
        throw new AssertionError("no mail to " + to + " with the subject " + subject);
    }

    @Test
    void smtpTestPageSendsItsMessageToTheAdmin() throws Exception {
        String page = page("/traction?type=testmail");
        assertTrue(page.contains("The SMTP test succeeded"), page);
        String mail = received("admin@localhost", "Test message from the Traction server");
        assertTrue(mail.contains("From: traction@localhost"), mail);
    }

    @Test
    void digestMailListsTheEntriesOfTheDigestProjects() throws Exception {
        // Sent by MailTestData through Server.sendDigest before the start: the views digest_text and digest_html of
        // the default digest skin, rendered for admin.
        String mail = received("admin@localhost", "Journal Digest");
        assertTrue(mail.contains("Demo1: Quarterly plan") && mail.contains("Second1: Second project kickoff"), mail);
    }

    @Test
    void notifierSendsTheNotificationOfAPostThroughThePreferredEmailTransport() throws Exception {
        // Run by MailTestData past the listener's licence check for the post of Demo4 by admin, with admin's profile
        // preferred-email (transport preferredemail) and the body template named by the server setting notifier_sdl.
        String mail = received("admin@localhost", "Harbour report");
        assertTrue(mail.contains("X-Traction-Notification-Event: post Demo4"), mail);
        assertTrue(mail.contains("<p>Harbour report (Demo4, admin): post</p>"), mail);
    }

    @Test
    void userSubscribedToAProjectIsNotifiedOfAPostThere() throws Exception {
        // Run by MailTestData: admin subscribed to the posts of project Second, then "Ferry timetable" was posted there
        // (by the super user, past the licence check); the notifier's notify-users found admin's subscription and its
        // profile (src/com/bralatix/sdl/watchlist, in the journal's auxiliary database).
        String mail = received("admin@localhost", "Ferry timetable");
        assertTrue(mail.contains("X-Traction-Notification-Event: post Second2"), mail);
        assertTrue(mail.contains("<p>Ferry timetable (Second2, Superuser): post</p>"), mail);
    }

    @Test
    void mailboxMessageBecameAnEntryAndTheMailboxTestReadsTheMailbox() throws Exception {
        String entry = page("/traction?type=single&proj=Demo&rec=4");
        assertTrue(entry.contains("The harbour crane is fixed."), entry);
        // The automatic reply, which Demo's mail filter ignored, is no entry.
        assertEquals(Set.of(), search("vacationing"));

        String bounce = received("stranger@localhost", "Your message could not be posted");
        assertTrue(bounce.contains("Please post this."), bounce);

        deliver("demo@localhost", "Second report", "Not read yet.");
        String test = page("/traction?type=testmailbox&proj=Demo");
        assertTrue(test.contains("Demo Mailbox Test") && test.contains("The mailbox holds 1 messages.")
                && test.contains("All mailbox tests succeeded."), test);
        // Project Second's mailbox, read over IMAP.
        deliver("second@localhost", "To Second", "One.");
        deliver("second@localhost", "To Second again", "Two.");
        String second = page("/traction?type=testmailbox&proj=Second");
        assertTrue(second.contains("Second Mailbox Test") && second.contains("imap")
                && second.contains("The mailbox holds 2 messages."), second);
    }

    @Test
    void mailboxTestReadsTheLocalMboxFileOfTheServerMailbox() throws Exception {
        String test = page("/traction?type=testmailbox&servermailbox=true");
        assertTrue(test.contains("Server Mailbox Test") && test.contains("mbox") && test.contains("The mailbox holds 2 messages.")
                && test.contains("All mailbox tests succeeded."), test);
    }

    @Test
    void mboxMailboxPostsEachMessageOnce() throws Exception {
        // Run by MailTestData: two cycles of the mail thread's reader on People's mbox file, each message posted past the
        // licence check. mstor numbers the messages 1..3; each is posted in the first cycle and removed from the file.
        String people = page("/traction?type=rchron&proj=People");
        for (String subject : new String[] {"Frost alarm one", "Ladder count two", "Bee hives three"}) {
            assertEquals(1, people.split(subject + " in the orchard").length - 1, people);
        }
        assertEquals("", Files.readString(home.resolve("people.mbox")).trim());
    }

    @Test
    void mailThreadFetchesAMailboxAndItsPostStopsAtTheLicenceCheck() throws Exception {
        // Run by MailTestData: the mail thread's reader of project People's POP mailbox, started past its poster's
        // licence check, fetched "Tide table"; posted after the mailbox was closed, the entry's submission stopped at
        // the journal's licence check, and the message went back to its sender with the reason.
        String bounce = received("admin@localhost", "Your message could not be posted");
        assertTrue(bounce.contains("Tide table") && bounce.contains("restricted to read-only access"), bounce);
        assertEquals(0, greenMail.getReceivedMessagesForDomain("people@localhost").length);
    }

    @Test
    void invitationMailCarriesItsMessageAndTheLinkToTheSpace() throws Exception {
        // Sent by MailTestData (SdkFactory.inviteUsers, as the invitation service asks for it): admin invited to Demo,
        // the subject from the server setting invitation_message_subject.
        String mail = received("admin@localhost", "Join us");
        assertTrue(mail.contains("An invitation to Demo: Join the harbour planning.")
                && mail.contains("/traction?type=np&proj=Demo"), mail);
    }

    @Test
    void entriesSentByMailArriveBelowTheSendersMessage() throws Exception {
        // Sent by MailTestData (NewMailOutEntry_, past the licence check): Demo1 and Demo2 with admin's message, the mail
        // around them (emailout/emailarticles_*_container.sdl) and each entry (emailout/emailarticles_html.sdl, _text.sdl).
        String mail = received("crew@localhost", "Plans by mail");
        assertTrue(mail.contains("Have a look at these plans.") && mail.contains("Quarterly plan")
                && mail.contains("ship the zeppelin release") && mail.contains("Notes of the weekly meeting."), mail);
    }

    @Test
    void entriesSentWithLabelsAndRelatedCarryTheirLabelsAndComments() throws Exception {
        // Sent by MailTestData with setIncludeLabels and setIncludeRelated: the entry's label and its comment.
        String mail = received("crew@localhost", "Berth plan by mail");
        assertTrue(mail.contains("Berths for the autumn.") && mail.contains("harbour") && mail.contains("Berth four is free."),
                mail);
    }

    @Test
    void entrySentInBothFormatsHasItsCharactersAsWrittenInTheTextPart() throws Exception {
        // Sent by MailTestData in both formats: the text part (emailout/emailarticles_text.sdl) holds the body's plain
        // text, the HTML part its HTML.
        String mail = received("crew@localhost", "Berth plan in both formats");
        assertTrue(mail.contains("Boats in at 9 o'clock & \"quiet\" <please>.") && !mail.contains("o&#39;clock")
                && mail.contains("<p>Boats in at 9 o'clock &amp; \"quiet\" &lt;please&gt;.</p>"), mail);
    }

    @Test
    void textPartKeepsTheLineBreaksOfTheBody() throws Exception {
        // The text part renders the body's markup with the text set's markup renderer (MarkupForText): a new line for
        // <br>, a paragraph, a list item (of a nested list too) and a table row, a tab between cells.
        String mail = received("crew@localhost", "Berth plan in both formats").replace("\r\n", "\n");
        assertTrue(mail.contains("Moor at\nthe buoys") && mail.contains("ropes\nnets\nfloats") && mail.contains("Mon\tTue\t\nWed"),
                mail);
    }

    @Test
    void emailArticlesPageOffersTheEntrysOptionsAndItsPostMailsTheEntry() throws Exception {
        // The news footers' "Email Article" (URLgen.email): the page of the entry (edit/emailarticles.sdl, the tag
        // emailarticles), its options shown by admin's emailarticles_* settings.
        String page = page("/traction?type=emailarticles&entryid=Demo2");
        assertTrue(page.contains("<h1>Email Demo2</h1>") && page.contains("name=\"edit_email_entries\" value=\"Demo2\"")
                && page.contains("name=\"edit_title\" value=\"Meeting notes\"") && page.contains("name=\"edit_email_format\"")
                && page.contains("name=\"edit_email_include_labels\"") && page.contains("name=\"edit_email_include_related\"")
                && page.contains("name=\"edit_email_include_links\"") && page.contains("name=\"edit_email_include_metadata_volume\""),
                page);
        // Posted to the edit form, the send stops at the licence check and the page comes back with its fields.
        StringBuilder body = new StringBuilder("edit_email_to=deck%40localhost&edit_title=Notes+by+mail&edit_project=Demo");
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(page);
        while (hidden.find()) body.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), UTF_8));
        String refused = server.send(HttpRequest.newBuilder(server.uri("/traction")).header("Content-Type",
                "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString()))).body();
        assertTrue(refused.contains("restricted to read-only access") && refused.contains("value=\"deck@localhost\""), refused);
        // The same fields posted past the licence check by MailTestData: the entry arrives below the message.
        String mail = received("deck@localhost", "Notes by mail");
        assertTrue(mail.contains("Read before Monday.") && mail.contains("Notes of the weekly meeting."), mail);
    }

    @Test
    void emailArticlesPageOffersTheSubjectAsTheTitleReads() throws Exception {
        // The berth plan of MailTestData, titled "Berth <b>plan</b> & Tom's "notes"": the Subject box holds the title's
        // text, at first display and when the post, with no recipient, comes back refused.
        String title = "Berth plan & Tom's \"notes\"";
        Pattern subject = Pattern.compile("name=\"edit_title\" value=\"([^\"]*)\"");
        String page = page("/traction?type=emailarticles&entryid=Demo6");
        Matcher offered = subject.matcher(page);
        assertTrue(offered.find() && StringEscapeUtils.unescapeXml(offered.group(1)).equals(title), page);
        StringBuilder body = new StringBuilder("edit_project=Demo&edit_title=" + URLEncoder.encode(title, UTF_8));
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(page);
        while (hidden.find()) body.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), UTF_8));
        String refused = server.send(HttpRequest.newBuilder(server.uri("/traction")).header("Content-Type",
                "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString()))).body();
        Matcher again = subject.matcher(refused);
        assertTrue(refused.contains("Add at least one recipient.") && again.find()
                && StringEscapeUtils.unescapeXml(again.group(1)).equals(title), refused);
    }

    @Test
    void refusalOfAnErasureTellsWhy() throws Exception {
        // nora (MailTestData's new account) may not erase admin's entry: XML-RPC mt.deletePost answers with the text of
        // its SecurityViolationType code (config/misc/security_messages.properties).
        org.apache.xmlrpc.XmlRpcException refused = org.junit.jupiter.api.Assertions.assertThrows(
                org.apache.xmlrpc.XmlRpcException.class, () -> new org.apache.xmlrpc.XmlRpcClient("http://127.0.0.1:"
                + server.port + "/xmlrpc").execute("mt.deletePost", new java.util.Vector<>(java.util.List.of("Demo1", "nora",
                "Nora-pw-7", true))));
        assertTrue(refused.getMessage().contains("You are not permitted to erase the entry Demo1, which another author wrote."),
                refused.getMessage());
    }

    @Test
    void mailReplyArrivesWithItsBody() throws Exception {
        // Sent by MailTestData (MailReply_, past the licence check) to the mailed entry Demo4: its HTML body in
        // emailout/emailreply_html_container.sdl.
        String mail = received("ann@localhost", "Re: Harbour report");
        assertTrue(mail.contains("<html><body>") && mail.contains("Thanks, the fix is on the list."), mail);
    }

    @Test
    void newAccountMailTellsItsUserNameAndPassword() throws Exception {
        // Sent by MailTestData for the new account nora (AdminServiceUtil.notifyAccountCreation, misc/newaccountmail.sdl).
        String mail = received("nora@localhost", "Welcome to TeamPage!");
        assertTrue(mail.contains("Hello Nora Quay, admin has made an account for you. Your user name is nora and your"
                + " password Nora-pw-7."), mail);
    }

    /**
     * The page's form posted as a browser posts it: its hidden fields, the fields given (which the form must hold) and
     * the button pressed.
     */
    private static HttpResponse<String> submit(java.net.http.HttpClient client, String page, String button,
            String... fields) throws Exception {
        StringBuilder body = new StringBuilder(button + ".=" + button);
        assertTrue(page.contains("name=\"" + button + ".\""), page);
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(page);
        while (hidden.find()) body.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), UTF_8));
        for (int i = 0; i < fields.length; i += 2) {
            assertTrue(page.contains("name=\"" + fields[i] + "\""), page);
            body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], UTF_8));
        }
        return client.send(HttpRequest.newBuilder(server.uri("/traction")).header("Content-Type",
                "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void passwordResetAskedForByAVisitorMailsTheLinkThatSetsTheNewPassword() throws Exception {
        // The reset page's form, sent by a visitor (a client of its own) with admin's address.
        java.net.http.HttpClient visitor = java.net.http.HttpClient.newBuilder()
                .cookieHandler(new java.net.CookieManager()).build();
        String form = visitor.send(HttpRequest.newBuilder(server.uri("/traction?type=resetpassword")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        String answer = submit(visitor, form, "OK", "email", "admin@localhost").body();
        assertTrue(answer.contains("a message has been sent to its email address"), answer);
        String mail = received("admin@localhost", "Traction Login Assistance");
        assertTrue(mail.contains("Hello admin, to set a new password for your account"), mail);
        // The mail's link opens the page that asks for the new password; its form sets it.
        Matcher link = Pattern.compile("/traction\\?type=resetpassword&proj=&rec=&key=[^\\s\"<]+").matcher(mail);
        assertTrue(link.find(), mail);
        String page = visitor.send(HttpRequest.newBuilder(server.uri(link.group().replace("&amp;", "&"))).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        HttpResponse<String> set = submit(visitor, page, "Apply", "newpassword", "Harbour-7x", "verifypassword", "Harbour-7x");
        assertEquals(302, set.statusCode(), set.body());
        // The link serves once.
        String again = submit(visitor, page, "Apply", "newpassword", "Harbour-8x", "verifypassword", "Harbour-8x").body();
        assertTrue(again.contains("its link was already used"), again);
        // admin signs in with the new password (the tests' own client too).
        server.login("admin", "Harbour-7x");
        assertEquals(200, server.get("/traction?type=projects").statusCode());
    }

    /** The entries of the search's result page, by the anchors of their first items ("Demo1", ...). */
    private static Set<String> search(String words) throws Exception {
        String page = page("/traction?searchform=1&type=search&proj=*&normaledate=all&normalproj=*&Search.=Search"
                + "&chkCO=1&anyallphrase=all&searchfor=" + words);
        Set<String> entries = new TreeSet<>();
        Matcher anchor = Pattern.compile("<a name=\"(\\w+?\\d+)\\.00\">").matcher(page);
        while (anchor.find()) entries.add(anchor.group(1));
        return entries;
    }

    @Test
    void searchFindsTheEntriesHoldingAWordAndNoneForAWordNoEntryHolds() throws Exception {
        // Demo1 "Quarterly plan" and its comment Demo3 hold the word; Demo2 "Meeting notes" does not.
        assertEquals(Set.of("Demo1", "Demo3"), search("zeppelin"));
        assertEquals(Set.of("Demo4"), search("crane"));
        assertEquals(Set.of(), search("quixotically"));
    }

    @Test
    void correctSubjectEncodingDecodesTwoEncodedWordsOneDirectlyAfterTheOther() {
        assertEquals("Re:caf\u00e9 ok",
                com.bralatix.mail.filter.CorrectSubjectEncoding.findAndDecodeWords("Re:=?UTF-8?Q?caf=C3=A9?==?UTF-8?Q?_ok?="));
    }

    @Test
    void daemonsStartAndLicensedListenersAreSkippedWithoutALicence() throws Exception {
        String log = Files.readString(home.resolve("logs").resolve("activity.log"));
        for (String daemon : new String[] {"accountactivityflush", "cleanuptempprofiles", "deactivateunusedaccounts",
            "url2filedaemon", "notificationscleanup", "searchindexer"}) {
            assertTrue(log.contains("Starting daemon " + daemon + ":"), daemon);
        }
        assertTrue(log.contains("The notifier event listener requires a valid, non-expired license."), log);
        // The configuration of this part loads (in a test run every plug-in's configuration is read too).
        assertFalse(Pattern.compile(
                "Error while processing configuration \\S+ \\(config/(events|daemons|mail|digests|views/digest)/")
                .matcher(log).find(), log);
    }
}
