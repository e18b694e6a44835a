package com.bralatix.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bralatix.TractionServer;

import de.nava.informa.core.ChannelIF;
import de.nava.informa.core.ItemIF;
import de.nava.informa.impl.basic.ChannelBuilder;
import de.nava.informa.parsers.FeedParser;

/**
 * The printer views of the classic plug-in (plugins/com.bralatix.classic: tsi.config.ClassicViewConfig with header,
 * entry and footer printers) on the tests' journal (TractionServer.newJournalHome): project Demo holds "Quarterly plan"
 * (Demo1, with a comment) and "Meeting notes" (Demo2), project People its welcome entry (by admin). The home has the
 * SMTP settings that the mbox printer's messages need (the mail code makes them; nothing is sent).
 */
class PrinterViewsTest {

    private static final String ENTRY_TEXT = "ship the zeppelin release";
    private static TractionServer server;

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        Files.writeString(home.resolve("Traction.properties"), "\nsmtpserver=127.0.0.1\ndigestsender=traction@demo.test\n",
                StandardOpenOption.APPEND);
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static String page(String pathAndQuery) throws Exception {
        HttpResponse<String> page = server.get(pathAndQuery);
        assertEquals(200, page.statusCode(), pathAndQuery + "\n" + page.body());
        assertTrue(!page.body().contains("Error (HTTP response code"), pathAndQuery + "\n" + page.body());
        return page.body();
    }

    /**
     * In the classic skin (ocean; a user who chose none has the GWT skin's start page), a signed-in user's start page
     * (type home) and a project's news page (type np) show the journal's entry.
     */
    @Test
    void homeAndNewsPage() throws Exception {
        String home = page("/traction?skin=ocean");
        assertTrue(home.contains("Second project kickoff") && home.contains("lcome to People"), home);
        String newsPage = page("/traction?skin=ocean&proj=Demo");
        assertTrue(newsPage.contains("eeting notes") && !newsPage.contains("lcome to People"), newsPage);
    }

    /** The entry list views print the entry through the classic printers, with the view actions in the footer. */
    @Test
    void entryViews() throws Exception {
        for (String query : new String[] {"type=single&rec=1", "type=rchron", "type=history&rec=1", "type=multi&rec=1,2"}) {
            String body = page("/traction?proj=Demo&" + query);
            assertTrue(body.contains("uarterly plan") && body.contains("<option value=\"Erase\">"), query + "\n" + body);
        }
        assertTrue(page("/traction?proj=Demo&type=single&rec=1").contains(ENTRY_TEXT));
        assertTrue(page("/traction?proj=Demo&type=multi&rec=1,2").contains("eeting notes"));
        // No entry has the label of the topic view.
        assertTrue(!page("/traction?type=cat&proj=Demo&cat=Demo:topic").contains(ENTRY_TEXT));
    }

    /** The skins of the plug-in give their own printers: modern and news (SDL templates of the plug-in), print. */
    @Test
    void skins() throws Exception {
        assertTrue(page("/traction?skin=modern").contains("class=\"mainsection\""));
        String modern = page("/traction?skin=modern&type=single&proj=Demo&rec=1");
        assertTrue(modern.contains("class=\"entrydetails\"") && modern.contains(ENTRY_TEXT), modern);
        assertTrue(page("/traction?skin=news&proj=Demo").contains("Quarterly plan"));
        String print = page("/traction?skin=print&type=single&proj=Demo&rec=1");
        assertTrue(print.contains(ENTRY_TEXT) && !print.contains("<option value=\"Erase\">"), print);
    }

    /** A skin cookie of fewer than four fields keeps the request's new_ choice: the answer's skin cookie holds it. */
    @Test
    void shortSkinCookieKeepsTheNewChoice() throws Exception {
        java.util.Base64.Encoder base64 = java.util.Base64.getEncoder();
        HttpResponse<String> answer = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest
                .newBuilder(server.uri("/traction?new_style=zeppelin"))
                .header("Cookie", "Skin={64}" + base64.encodeToString(":classic/".getBytes())).build(),
                HttpResponse.BodyHandlers.ofString());
        String skin = "Skin={64}" + base64.encodeToString(":classic///zeppelin/".getBytes()) + ";";
        assertTrue(answer.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith(skin)), answer.headers().toString());
    }

    /** The news single page and the modern one in the comments volume show the entry's comment (Demo3), not a count. */
    @Test
    void commentBox() throws Exception {
        for (String query : new String[] {"skin=news", "skin=modern&brief=c"}) {
            String body = page("/traction?type=single&proj=Demo&rec=1&" + query);
            assertTrue(body.contains("Agreed, zeppelin first.") && body.contains("/permalink/Demo3")
                    && body.contains("Re: Quarterly plan: Superuser") && !body.contains(" comments</div>"), query + "\n" + body);
        }
    }

    /** The search form posts its trigger back to the search view, which sends the browser to the matching entries. */
    @Test
    void search() throws Exception {
        HttpResponse<String> form = server.get("/traction?searchform=1&type=search&proj=*&searchfor=Welcome&anyallphrase=all&Search.=Search");
        assertEquals(302, form.statusCode());
        String location = form.headers().firstValue("Location").orElseThrow();
        assertTrue(location.contains("form=searchheader"), location);
        HttpResponse<String> results = server.get(location.substring(location.indexOf("/traction")));
        assertEquals(302, results.statusCode());
        String list = results.headers().firstValue("Location").orElseThrow();
        String body = page(list.substring(list.indexOf("/traction")));
        assertTrue(body.contains("This project holds the people of the journal.") && body.contains("1 entry."), body);
    }

    /** "any" finds the entries holding any of the words: a word no entry holds does not hide the others. */
    @Test
    void searchAny() throws Exception {
        String location = server.get("/traction?searchform=1&type=search&proj=*&searchfor=Welcome+zqxjv&anyallphrase=any&Search.=Search")
                .headers().firstValue("Location").orElseThrow();
        String list = server.get(location.substring(location.indexOf("/traction"))).headers().firstValue("Location").orElseThrow();
        String body = page(list.substring(list.indexOf("/traction")));
        assertTrue(body.contains("1 entry."), body);
    }

    /** The modern header's search cookie keeps a scope: the site, where the request and the cookie name none. */
    @Test
    void searchCookieScope() throws Exception {
        String cookie = server.get("/traction?skin=modern&type=rchron&proj=Demo").headers().allValues("Set-Cookie").stream()
                .filter(c -> c.startsWith("TractionModernSearch=")).findFirst().orElseThrow();
        String value = new String(java.util.Base64.getDecoder().decode(cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';')).replace("{64}", "")));
        assertTrue(value.endsWith(".0"), value);
    }

    /**
     * The messages these pages read from the core bundle are there (a missing key shows "I18N ERROR: @core#key"): the
     * licence countdown of the classic pages, the cross references pane, a setup page; the Help action leads to a page
     * of this server (the "@helplinks" bundle).
     */
    @Test
    void messages() throws Exception {
        for (String query : new String[] {"type=home&skin=ocean", "type=single&skin=ocean&proj=Demo&rec=1",
                "type=xrefs&proj=Demo&rec=1&side=2", "handler=serversetup&page=email"}) {
            String body = page("/traction?" + query);
            assertTrue(!body.contains("I18N ERROR"), query + "\n" + body);
        }
        assertTrue(page("/traction?type=home&skin=ocean").contains("The licence expires today."));
        HttpResponse<String> help = server.get("/traction?skin=simple&type=single&proj=Demo&rec=1&action=Help");
        assertEquals(302, help.statusCode());
        assertTrue(help.headers().firstValue("Location").orElseThrow().endsWith("/traction?type=feedbackdetails"));
    }

    /** The XML chronology lists the projects of the request with their entry counts. */
    @Test
    void xmlChronology() throws Exception {
        assertTrue(page("/traction?type=xmlchronologyview&proj=*").contains("<projectactivity project=\"Demo\" numentries=\"3\""));
    }

    /**
     * The XML chronology's entries mark the search's hits in the HTML snippet with the skin's markup, whatever the URL
     * says; the URL still sets the plain snippet's markers.
     */
    @Test
    void xmlChronologyHighlights() throws Exception {
        String body = page("/traction?type=xmlchronologyview&subtype=entries&proj=Demo&find=%28c%20plan%29"
                + "&searchresults_html_before_hit=%3Cu%3E&searchresults_text_before_hit=%5B");
        assertTrue(body.contains("<content type=\"text/html\">Re: Quarterly &lt;i&gt;&lt;b&gt;plan&lt;/b&gt;&lt;/i&gt;")
                && body.contains("<content type=\"text/plain\">Re: Quarterly [plan)"), body);
    }

    /**
     * A project's feed link (skin rss, the news header's alternate link) answers its entries as RSS that a feed reader
     * (Informa, the feed library of the program's feed input) reads; skin atom gives them as an Atom feed.
     */
    @Test
    void feeds() throws Exception {
        String newsPage = page("/traction?skin=news&proj=Demo");
        String link = newsPage.replaceAll("(?s).*<link rel=\"alternate\" type=\"application/rss\\+xml\" title=\"RSS\" href=\"([^\"]*)\".*", "$1");
        HttpResponse<String> rss = server.get(link);
        assertTrue(rss.headers().firstValue("Content-Type").orElse("").startsWith("application/rss+xml"), link + " " + rss.headers());
        ChannelIF channel = FeedParser.parse(new ChannelBuilder(), new StringReader(rss.body()));
        assertEquals("Demo", channel.getTitle());
        java.util.List<String> items = new java.util.ArrayList<>();
        for (Object item : channel.getItems()) items.add(((ItemIF) item).getTitle() + " " + ((ItemIF) item).getLink());
        assertEquals(3, items.size(), rss.body());
        assertTrue(items.contains("Quarterly plan http://127.0.0.1:" + server.port + "/traction?type=single&proj=Demo&rec=1"), items.toString());
        String atom = page("/traction?type=rchron&proj=Demo&skin=atom");
        org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new StringReader(atom)));
        assertEquals(3, doc.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "entry").getLength(), atom);
    }

    /** The chronology in the skins mbox (each entry a mail message) and biff (the title and the entry count). */
    @Test
    void mboxAndBiffChronology() throws Exception {
        String mbox = page("/traction?skin=mbox&type=rchron&proj=People");
        assertTrue(mbox.startsWith("From ") && mbox.contains("\nSubject: Welcome to People\r\n") && mbox.contains("X-Traction-ID: People1"), mbox);
        assertEquals("Demo\n3\n", page("/traction?skin=biff&type=rchron&proj=Demo"));
    }

    /**
     * A chronology filtered with two index types that no entry can have at once (comment and task): ORed with comments
     * it counts Demo's comment, ANDed with comments it counts nothing (the biff skin prints the title and the count).
     */
    @Test
    void chronologyFilterWithImpossibleIndexTypes() throws Exception {
        String chronology = "/traction?skin=biff&type=rchron&proj=Demo&find=";
        assertEquals("Demo\n1\n", page(chronology + "%28OR%20%28AND%20%28x%20comment%29%20%28x%20task%29%29%20%28x%20comment%29%29"));
        assertEquals("Demo\n0\n", page(chronology + "%28AND%20%28AND%20%28x%20comment%29%20%28x%20task%29%29%20%28x%20comment%29%29"));
    }

    /** The classic header (skin ocean) links the project's logo to the start page, its help to feedbackdetails, and titles the view. */
    @Test
    void classicHeader() throws Exception {
        String body = page("/traction?skin=ocean&proj=Demo");
        assertTrue(body.matches("(?s).*<a href=\"/traction\"><img src=\"[^\"]*/logo\\.png\" border=\"0\" alt=\"Home\".*")
                && body.contains("<a target=\"TractionHelp\" href=\"/traction?type=feedbackdetails\">")
                && body.contains("<td valign=\"top\"><span class=\"topicheader\">News Page</span></td>") && !body.contains("\"null\"") && !body.contains(">null<"), body);
    }

    /** The classic menu's contents of a project lists its entries and the usage of its labels. */
    @Test
    void contentsPage() throws Exception {
        String body = page("/traction?skin=ocean&type=contents&proj=Demo");
        assertTrue(body.contains("class=contentstitles>Quarterly plan</a>") && body.contains("<span class=\"topicheader\">Contents</span>"), body);
    }

    /** The classic menu's new entry form posts to the edit form; without the licence the post is refused and the text kept. */
    @Test
    void newEntryForm() throws Exception {
        String form = page("/traction?skin=ocean&type=newentry&proj=Demo");
        java.util.regex.Matcher browserId = java.util.regex.Pattern.compile("name=\"browserid\" value=\"(\\w+)\"").matcher(form);
        assertTrue(form.contains("<option selected>Demo</option>") && browserId.find(), form);
        HttpResponse<String> posted = server.send(java.net.http.HttpRequest.newBuilder(server.uri("/traction"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(java.net.http.HttpRequest.BodyPublishers.ofString(
                        "skin=ocean&type=newentry&proj=Demo&form=edit&edit_format=htmledit&edit_project=Demo&edit_title=Buoy&edit_content=Red&browserid="
                                + browserId.group(1))));
        assertTrue(posted.body().contains("restricted to read-only access") && posted.body().contains("value=\"Buoy\""), posted.body());
    }

    /** An author's page (/traction/profile/<id>, the "by" link) names the user and lists the entries they wrote. */
    @Test
    void authorsPage() throws Exception {
        String body = page("/traction/profile/1?skin=ocean");
        assertTrue(body.contains("<h1>admin</h1>") && body.contains("People1: Welcome to People") && !body.contains("Quarterly plan"), body);
    }

    /** The news skin's "Headlines" link answers the headlines section of the projects the user reads. */
    @Test
    void newsHeadlines() throws Exception {
        String link = page("/traction?skin=news&proj=Demo").replaceAll("(?s).*<a class=\"sansblacknoline\" href=\"([^\"]*type=headlines[^\"]*)\">Headlines</a>.*", "$1");
        String body = page(link + "&skin=news");
        assertTrue(body.contains("<TITLE>Headlines</TITLE>") && body.contains("Quarterly plan"), body);
    }

    // The headlines page's feed, the news portal pages' empty message.

    /** The headlines page's feed link (skin rss; atom too) answers a feed of the entries the page lists. */
    @Test
    void headlinesFeed() throws Exception {
        String headlines = page("/traction?type=headlines&proj=Demo&rec=&edate=all&skin=news");
        String link = headlines.replaceAll("(?s).*<link rel=\"alternate\" type=\"application/rss\\+xml\" title=\"RSS\" href=\"([^\"]*)\".*", "$1");
        int listed = headlines.split("<li class=\"entry\"", -1).length - 1;
        assertTrue(listed > 0 && listed == FeedParser.parse(new ChannelBuilder(), new StringReader(page(link))).getItems().size(), link);
        assertEquals(listed, page(link.replace("skin=rss", "skin=atom")).split("<entry>", -1).length - 1);
    }

    /** The news portal pages print "There are no entries to show." only when they show no entry. */
    @Test
    void newsPagesEmptyMessage() throws Exception {
        for (String query : new String[] {"skin=news&proj=Demo", "type=headlines&proj=Demo&skin=news"})
            assertTrue(!page("/traction?" + query).contains("There are no entries to show."), query);
        assertTrue(page("/traction?type=np&skin=news&proj=Demo&sdate=20000101&edate=20010101").contains("There are no entries to show."));
    }

    /** A news page's time slice: a quarter range reaching one quarter back ends with the focus quarter, a month range reaching past two Decembers ends in its month. */
    @Test
    void newsPageTimeSlice() throws Exception {
        assertTrue(page("/traction?type=np&skin=news&proj=Demo&sdate=20260515&edate=quarter*2-1").contains("January 1, 2026 - June 30, 2026"));
        assertTrue(page("/traction?type=np&skin=news&proj=Demo&sdate=20261115&edate=month*1-15").contains("November 1, 2026 - January 31, 2028"));
    }
}
