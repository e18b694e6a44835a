package com.bralatix.sdk.sdl.tag.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bralatix.TractionServer;

/**
 * The generated SDL tags, declared by the generator's JSON files in config/sdl/tags (auto.json: the 7.1 tags of
 * 003_com and 077_auto; autobuilt.json: the built tags that auto.json does not declare, 076_auto's among them), and
 * the small SDK samples' tags, field and token (plugins/com.bralatix.metrics, com.bralatix.relationbrowser,
 * tsi.entryjournalrecordtype, com.bralatix.unrepliedemail, com.bralatix.toc), on the tests' journal (Demo1
 * "Quarterly plan" with the comment Demo3, Demo2). They are tried by name through one page of a plug-in that the
 * test puts in the server's home; its own tags name core tags that the page loops with (references, field values,
 * token renderers).
 */
class AutoTagsTest {

    private static final String TEMPLATE = String.join("\n",
        "<p id=\"auto\"><entries type=\"rchron\" proj=\"Demo\">[<entry.tractionid.name/>|<entry.tractionid.project.displayname/>"
            + "|<entry.currentpublishedid.latest.name/>|<entry.currentpublishedid.domid/>"
            + "|<entry.tractionid.published>published<else/>unpublished</entry.tractionid.published>]</entries></p>",
        "<p id=\"entries\"><entries type=\"rchron\" proj=\"Demo\">[<entry.tractionid.name/>|<entry.journalrecordtype/>"
            + "|<entry.journalrecordtype.name/>|<references>(<referenceincoming>in<else/>out</referenceincoming>)</references>"
            + "|<efvalue name=\"hasreferences\"/>]</entries></p>",
        "<p id=\"tokens\"><tokenrenderers>[${tokenrenderer.name}]</tokenrenderers></p>",
        "<p id=\"items\"><entries type=\"rchron\" proj=\"Demo\"><entry.items>[<item.anchors/>]</entry.items></entries></p>",
        "<p id=\"body\"><entries type=\"rchron\" proj=\"Demo\"><entry.items>[<item.title>title</item.title>"
            + "<item.body>body</item.body>]</entry.items></entries></p>",
        "<p id=\"metrics\">[<httprequestheader name=\"X-Test\"/>][<metricsrequest>${metricsrequest.size} ${metricsrequest.max}"
            + " ${metricsrequest.dis}</metricsrequest>][<servertimezone>in the server's zone</servertimezone>]</p>",
        "<p id=\"lt\">1<2<b>3</b></p>",
        "<p id=\"zero\">[<formatduration showZero=\"true\"/>][<formatduration/>]</p>",
        "<p id=\"fieldvalues\"><entries type=\"rchron\" proj=\"Demo\">[<effields names=\"hasreferences\"><efvalue/>|<efvalues><efvalue/></efvalues>"
            + "</effields>]</entries></p>");

    private static TractionServer server;
    private static String page;

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        Path plugin = home.resolve("plugins/autotagstest/config");
        Files.createDirectories(plugin.resolve("views/all"));
        Files.createDirectories(plugin.resolve("sdl/tags"));
        Files.writeString(plugin.resolve("../plugin.properties"), "name=autotagstest\n");
        Files.writeString(plugin.resolve("views/all/autotags.properties"), "sdl=config.sdl.autotags\n");
        Files.writeString(plugin.resolve("sdl/autotags.sdl"), "<html><body>\n" + TEMPLATE + "\n</body></html>\n");
        Files.writeString(plugin.resolve("views/all/autotagsdue.properties"), "sdl=config.sdl.autotagsdue\n");
        Files.writeString(plugin.resolve("sdl/autotagsdue.sdl"), "<html><body>\n<p id=\"duestatus\"><entries type=\"rchron\""
                + " proj=\"Demo\">[<efvalue name=\"taskduestatus\"/>]</entries></p>\n</body></html>\n");
        Files.writeString(plugin.resolve("views/all/autotagssuggest.properties"), "sdl=config.sdl.autotagssuggest\n");
        Files.writeString(plugin.resolve("sdl/autotagssuggest.sdl"), "<html><body>\n<p id=\"suggest\">[<staticsuggestions"
                + " file=\"config/misc/autotagswords.txt\" query=\"quar\" max=\"-1\">${suggestion}|</staticsuggestions>]</p>\n</body></html>\n");
        Files.createDirectories(plugin.resolve("misc"));
        Files.writeString(plugin.resolve("misc/autotagswords.txt"), "quarterly\nquestion\nplan\n");
        Files.writeString(plugin.resolve("sdl/tags/staticsuggestions.properties"), "class=com.bralatix.search.shared.tag.StaticPhraseSuggestionsTag\n");
        Files.writeString(plugin.resolve("sdl/tags/references.properties"), "class=com.bralatix.sdk.sdl.tag.content.References\n");
        Files.writeString(plugin.resolve("sdl/tags/efvalue.properties"), "class=com.bralatix.sdk.sdl.tag.content.EntryFieldValue\n");
        Files.writeString(plugin.resolve("sdl/tags/tokenrenderers.properties"), "class=com.bralatix.sdk.config.tag.TokenRenderersTag\n");
        Files.writeString(plugin.resolve("sdl/tags/formatduration.properties"), "class=com.bralatix.sdk.sdl.tag.common.FormatDuration\n");
        Files.writeString(plugin.resolve("sdl/tags/effields.properties"), "class=com.bralatix.sdk.sdl.tag.content.EntryFieldsTag\n");
        Files.writeString(plugin.resolve("sdl/tags/efvalues.properties"), "class=com.bralatix.sdk.sdl.tag.content.EntryFieldValues\n");
        Files.createDirectories(plugin.resolve("entry/fields/html"));
        Files.writeString(plugin.resolve("entry/fields/html/hasreferences.properties"), "sdl=config.sdl.autotagsfield\n");
        Files.writeString(plugin.resolve("sdl/autotagsfield.sdl"), "<efvalue/>\n");
        Files.writeString(plugin.resolve("views/all/autotagslabels.properties"), "sdl=config.sdl.autotagslabels\n");
        Files.writeString(plugin.resolve("sdl/autotagslabels.sdl"), "<html><body>\n<p id=\"labels\">[<nolabels>(<labelname.displayname/>)"
                + "<loop.none>none</loop.none></nolabels>]</p>\n</body></html>\n");
        Files.writeString(plugin.resolve("sdl/tags/nolabels.properties"), "class=com.bralatix.sdk.tag.LabelNamesVariableTag\n");
        Files.writeString(plugin.resolve("views/all/autotagstagged.properties"), "sdl=config.sdl.autotagstagged\n");
        Files.writeString(plugin.resolve("sdl/autotagstagged.sdl"), "<html><body>\n<p id=\"tagged\">[<taggedentries>"
                + "(<entry.tractionid.name/>)</taggedentries>]</p>\n</body></html>\n");
        Files.writeString(plugin.resolve("sdl/tags/taggedentries.properties"), "class=com.bralatix.sdk.sdl.tag.content.SimpleCustomEntryTaggedEntries\n");
        long now = System.currentTimeMillis();
        Files.writeString(plugin.resolve("views/all/autotagscalendar.properties"), "sdl=config.sdl.autotagscalendar\n");
        Files.writeString(plugin.resolve("sdl/autotagscalendar.sdl"), "<html><body>\n<entries type=\"rchron\" proj=\"Demo\"><calinsert starttime=\""
                + now + "\" endtime=\"" + now + "\" allday=\"nosuch\"/></entries><callayout date=\"" + now + "\"/>\n<p id=\"cal\"><calentries date=\""
                + now + "\">[<entry.tractionid/>]</calentries></p>\n</body></html>\n");
        Files.writeString(plugin.resolve("sdl/tags/calinsert.properties"), "class=com.bralatix.sdk.view.tag.calendar.CalendarViewInsert\n");
        Files.writeString(plugin.resolve("sdl/tags/callayout.properties"), "class=com.bralatix.sdk.view.tag.calendar.CalendarViewLayout\n");
        Files.writeString(plugin.resolve("sdl/tags/calentries.properties"), "class=com.bralatix.sdk.view.tag.calendar.CalendarViewEntries\n");
        Files.createDirectories(plugin.resolve("entry/fields/props"));
        Files.writeString(plugin.resolve("entry/fields/props/taskduestatus.properties"),
                "class=com.bralatix.sdk.token.EntryCompletionStatusEntryField\nrequired_custom_entry_type=task\n");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
        HttpResponse<String> response = server.send(HttpRequest.newBuilder(server.uri("/traction?type=autotags"))
                .header("X-Test", "<b>&").header("Cookie", "size=20; dis=bars"));
        assertEquals(200, response.statusCode(), response.body());
        page = response.body();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static String paragraph(String id) {
        Matcher m = Pattern.compile("<p id=\"" + id + "\">(.*?)</p>").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    /** Tags of auto.json (003_com) and of autobuilt.json (076_auto) answer by name with the entry's values. */
    @Test
    void generatedTags() {
        assertEquals("[Demo3|Demo|Demo3|demo3|published][Demo2|Demo|Demo2|demo2|published][Demo1|Demo|Demo1|demo1|published]",
                paragraph("auto"));
    }

    /**
     * 122: the record type code and name; 067: the comment's reference is incoming to Demo1 and outgoing from Demo3;
     * 089: the entries with a related entry have references, Demo2 has none.
     */
    @Test
    void entryTagsAndField() {
        assertEquals("[Demo3|0|content|(out)|true][Demo2|0|content||false][Demo1|0|content|(in)|true]", paragraph("entries"));
    }

    /** 088: the outline token is one of the html set's token renderers. */
    @Test
    void outlineToken() {
        assertTrue(paragraph("tokens").contains("[outline]"), page);
    }

    /** The anchors of an item: its item number's name and DOM id, then its item id's. */
    @Test
    void itemAnchors() {
        assertTrue(paragraph("items").contains("[<A name=\"Demo1.1\"></A><A name=\"demo1.1\"></A>"
                + "<A name=\"Demo1.01\"></A><A name=\"demo1.01\"></A>]"), paragraph("items"));
    }

    /** An entry's title item is title and not body; its body item is body. */
    @Test
    void itemBody() {
        assertEquals("[title][body][title][body][title][body]", paragraph("body"));
    }

    /** 060: the request header, HTML-encoded; the metrics settings from the cookies and a default; the body in the server's zone. */
    @Test
    void metricsTags() {
        assertEquals("[&lt;b&gt;&amp;][20 10 bars][in the server's zone]", paragraph("metrics"));
    }

    /** A due status field that requires another entry type gives the Demo entries no value, and no error. */
    @Test
    void dueStatusOfOtherType() throws Exception {
        HttpResponse<String> response = server.get("/traction?type=autotagsdue");
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("<p id=\"duestatus\">[][][]</p>"), response.body());
    }

    /** Static phrase suggestions with a negative max, which means no limit, complete the query's last word from the dictionary. */
    @Test
    void staticSuggestionsWithoutLimit() throws Exception {
        HttpResponse<String> response = server.get("/traction?type=autotagssuggest");
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("<p id=\"suggest\">[quarterly|]</p>"), response.body());
    }

    /** A zero duration at the default millisecond resolution shows a zero with showZero, and nothing without. */
    @Test
    void zeroDuration() {
        assertEquals("[0ms][]", paragraph("zero"));
    }

    /** The value and the values of each field of an entry fields loop, with no field name given to the value tag or the values loop. */
    @Test
    void valuesOfEachField() {
        assertEquals("[true|true][false|false][true|true]", paragraph("fieldvalues"));
    }

    /** A '<' that opens no tag stays text once, also when another '<' follows before a space or '>'. */
    @Test
    void lessThanInText() {
        assertEquals("1<2<b>3</b>", paragraph("lt"));
    }

    /** A label name loop over a variable that is not set is empty: it shows its none content. */
    @Test
    void labelNamesOfAMissingVariable() throws Exception {
        HttpResponse<String> response = server.get("/traction?type=autotagslabels");
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("<p id=\"labels\">[none]</p>"), response.body());
    }

    /** Tagged entries outside an entry list nothing, and the page still renders. */
    @Test
    void taggedEntriesWithoutCurrentEntry() throws Exception {
        HttpResponse<String> response = server.get("/traction?type=autotagstagged");
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("<p id=\"tagged\">[]</p>"), response.body());
    }

    /** A start time alone puts each entry on the calendar at that time. */
    @Test
    void calendarStartTimeAlone() throws Exception {
        HttpResponse<String> response = server.get("/traction?type=autotagscalendar");
        assertEquals(200, response.statusCode(), response.body());
        String cal = response.body().replaceAll("(?s).*<p id=\"cal\">(.*?)</p>.*", "$1");
        assertTrue(cal.contains("[Demo1]") && cal.contains("[Demo2]") && cal.contains("[Demo3]"), response.body());
    }
}
