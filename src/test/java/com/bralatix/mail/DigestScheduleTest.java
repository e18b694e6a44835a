package com.bralatix.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * A user's digest schedule, the user setting digestinfos (tsi.sdk.settings.DigestList) of the personal setup page
 * "subscriptions", and the digest thread, which sends the digests due at each of its cycles (the first at the start)
 * through the server's SMTP settings, here a GreenMail server on 127.0.0.1.
 */
class DigestScheduleTest {

    private static final Pattern INPUT = Pattern.compile("<input type=\"(?:hidden|text)\"[^>]*? name=\"([^\"]*)\" value=\"([^\"]*)\">");

    @Test
    void theDigestThreadSendsTheDigestScheduledOnTheSubscriptionsPage() throws Exception {
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        try {
            Path home = TractionServer.newJournalHome();
            Files.writeString(home.resolve("Traction.properties"), "\nsmtpserver=127.0.0.1\nmail_smtp_port="
                    + greenMail.getSmtp().getPort() + "\ndigestsender=traction@localhost\n", StandardOpenOption.APPEND);
            // A digest scheduled for today's last minutes would be due only after midnight's restart: wait for the day.
            while (LocalTime.now().isAfter(LocalTime.of(23, 55))) Thread.sleep(10_000);
            LocalTime now = LocalTime.now();
            String schedule = "0_digestEmails=digest@localhost,0_digestFreq=7,0_digestHtmls=0,0_enabled=true,0_hours="
                    + now.getHour() + ",0_minutes=" + now.getMinute();

            TractionServer server = TractionServer.start(home);
            try {
                assertEquals(302, server.login("admin", "admin-password").statusCode());
                // The page's form as a browser submits it: every day at this minute (admin's time zone is the server's).
                String query = "/traction?handler=personalsetup&page=subscriptions&userid=1";
                Map<String, String> form = new LinkedHashMap<>();
                Matcher m = INPUT.matcher(server.get(query).body());
                while (m.find()) form.put(m.group(1), m.group(2).replace("&amp;", "&"));
                assertEquals("", form.get("user_digestinfos"));
                form.put("user_digestinfos", schedule);
                form.put("Apply Changes.", "Apply Changes");
                StringBuilder body = new StringBuilder();
                form.forEach((k, v) -> body.append(body.isEmpty() ? "" : "&").append(URLEncoder.encode(k, StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
                assertEquals(200, server.send(HttpRequest.newBuilder(server.uri("/traction"))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))).statusCode());
                assertTrue(server.get(query).body().contains("value=\"" + schedule + "\""));
            } finally {
                server.stop();
            }

            server = TractionServer.start(home);
            try {
                for (long end = System.currentTimeMillis() + 60_000; greenMail.getReceivedMessages().length == 0
                        && System.currentTimeMillis() < end; Thread.sleep(200)) {
                    // the thread's first cycle
                }
                assertEquals(1, greenMail.getReceivedMessagesForDomain("digest@localhost").length, server.output());
                String mail = GreenMailUtil.getWholeMessage(greenMail.getReceivedMessagesForDomain("digest@localhost")[0]);
                assertTrue(mail.contains("Subject: Journal Digest") && mail.contains("Demo1: Quarterly plan"), mail);
            } finally {
                server.stop();
            }
        } finally {
            greenMail.stop();
        }
    }

    @Test
    void aWeeklyDigestScheduledInTheUsersTimeZoneIsSentOnItsDay() throws Exception {
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        try {
            Path home = TractionServer.newJournalHome();
            Files.writeString(home.resolve("Traction.properties"), "\nsmtpserver=127.0.0.1\nmail_smtp_port="
                    + greenMail.getSmtp().getPort() + "\ndigestsender=traction@localhost\n", StandardOpenOption.APPEND);
            while (LocalTime.now(ZoneOffset.UTC).isAfter(LocalTime.of(23, 55))) Thread.sleep(10_000);
            // The server's zone is UTC; the user's is a day behind or ahead of it now, so the weekly digest set for
            // the user's weekday at this minute is due on the server's weekday.
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            String zone = now.getHour() < 12 ? "Etc/GMT+12" : "Etc/GMT-14";
            ZonedDateTime local = now.withZoneSameInstant(ZoneId.of(zone));
            String schedule = "0_digestEmails=digest@localhost,0_digestFreq=" + local.getDayOfWeek().getValue() % 7
                    + ",0_digestHtmls=0,0_enabled=true,0_hours=" + local.getHour() + ",0_minutes=" + local.getMinute();

            TractionServer server = TractionServer.start(home);
            try {
                assertEquals(302, server.login("admin", "admin-password").statusCode());
                apply(server, "prefs", "user_timezone", zone);
                apply(server, "subscriptions", "user_digestinfos", schedule);
            } finally {
                server.stop();
            }

            server = TractionServer.start(home);
            try {
                for (long end = System.currentTimeMillis() + 60_000; greenMail.getReceivedMessages().length == 0
                        && System.currentTimeMillis() < end; Thread.sleep(200)) {
                    // the thread's first cycle
                }
                assertEquals(1, greenMail.getReceivedMessagesForDomain("digest@localhost").length, server.output());
            } finally {
                server.stop();
            }
        } finally {
            greenMail.stop();
        }
    }

    /** Submits the personal setup page's form as a browser does, with the setting given. */
    private static void apply(TractionServer server, String page, String name, String value) throws Exception {
        String query = "/traction?handler=personalsetup&page=" + page + "&userid=1";
        Map<String, String> form = new LinkedHashMap<>();
        Matcher m = INPUT.matcher(server.get(query).body());
        while (m.find()) form.put(m.group(1), m.group(2).replace("&amp;", "&"));
        form.put(name, value);
        form.put("Apply Changes.", "Apply Changes");
        StringBuilder body = new StringBuilder();
        form.forEach((k, v) -> body.append(body.isEmpty() ? "" : "&").append(URLEncoder.encode(k, StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        assertEquals(200, server.send(HttpRequest.newBuilder(server.uri("/traction"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))).statusCode());
        assertTrue(server.get(query).body().contains("value=\"" + value + "\""), page);
    }
}
