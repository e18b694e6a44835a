package com.bralatix.glossary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.support.PluginJournal;

import core.traction.sdk.BehindTheLicenceCheck;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The glossary plug-in (plugins/com.bralatix.glossary) from the server's start: a term tagged with its language
 * (the topic en, a locale), written behind the licence check; the actions that open the glossary editor views, and
 * the glossary with the terms' languages.
 */
class GlossaryTest {

    private static TractionServer server;
    private static String term;
    private static String term2;

    public static void main(String[] args) throws Exception {
        Context ctx = PluginJournal.open(args[0]);
        NewEntry entry = PluginJournal.newEntry(ctx, null, "Zeppelin", "<p>[[/glossarydefinition]]</p><p>A rigid airship.</p>"
                + "<p>[[/glossaryreference]]Airships of the world[[/glossaryreferenceend]]</p>", Map.of(), null, null);
        entry.addLabel(LabelNameUtil.getRapidSelectorFormattedLabelName(null, LabelType.TOPIC, "en", true));
        PluginJournal.out("term", BehindTheLicenceCheck.submit(entry).getName());
        // A term whose second definition follows a reference and a paragraph of no marker.
        NewEntry airship = PluginJournal.newEntry(ctx, null, "Airship", "<p>[[/glossarydefinition]]</p><p>A lighter-than-air craft.</p>"
                + "<p>[[/glossaryreference]]Airships of the world[[/glossaryreferenceend]]</p><p>Of two kinds:</p>"
                + "<p>[[/glossarydefinition]]</p><p>A dirigible.</p>", Map.of(), null, null);
        PluginJournal.out("term2", BehindTheLicenceCheck.submit(airship).getName());
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        Map<String, String> written = PluginJournal.write(home, GlossaryTest.class, "com.bralatix.glossary");
        term = written.get("term");
        term2 = written.get("term2");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    private static String location(String action) throws Exception {
        HttpResponse<String> answer = server.get("/traction?type=single&proj=Demo&rec=1&action=" + action);
        assertEquals(302, answer.statusCode(), answer.body());
        return answer.headers().firstValue("Location").orElseThrow();
    }

    @Test
    void actionsOpenTheGlossaryEditorViews() throws Exception {
        assertTrue(location("NewGlossaryTerm").contains("type=newterm&"));
        assertTrue(location("EditGlossaryTerm&curentry=" + term).contains("type=editterm&"));
        // Without an entry to edit the editor does not open.
        HttpResponse<String> none = server.get("/traction?type=single&proj=Demo&rec=1&action=EditGlossaryTerm");
        assertEquals(400, none.statusCode());
        assertTrue(none.body().contains("There is no entry to update."), none.body());
    }

    @Test
    void editorShowsTheDefinitionAndReferenceOfTheirMarkers() throws Exception {
        // The editor of the term (EditGlossaryTerm's view on the term's page), its markers kept in the edit's items.
        String page = server.get("/traction?type=editterm&proj=Demo&rec=" + term.substring("Demo".length())).body();
        assertTrue(page.contains("<p id=\"definition1\">[[02]]<p>A rigid airship."), page);
        assertTrue(page.contains("<p id=\"reference1\">Airships of the world</p>"), page);
    }

    @Test
    void editorNumbersTheDefinitionsAfterAReferenceOn() throws Exception {
        String page = server.get("/traction?type=editterm&proj=Demo&rec=" + term2.substring("Demo".length())).body();
        assertTrue(page.contains("<p id=\"definition1\">[[02]]<p>A lighter-than-air craft."), page);
        assertTrue(page.contains("<p id=\"definition2\">[[06]]<p>A dirigible."), page);
    }

    /** The new term page (NewGlossaryTerm's view) posts a term of the request's space to the edit form: up to the licence check. */
    @Test
    void newTermPagePostsATerm() throws Exception {
        String page = server.get("/traction?type=newterm&proj=Demo&rec=1").body();
        assertTrue(page.contains("<input type=\"hidden\" name=\"edit_project\" value=\"Demo\">"), page);
        java.util.regex.Matcher browserId = java.util.regex.Pattern.compile("name=\"browserid\" value=\"([0-9a-f]+)\"").matcher(page);
        assertTrue(browserId.find(), page);
        String posted = server.send(java.net.http.HttpRequest.newBuilder(server.uri("/traction"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString("type=newterm&proj=Demo&browserid=" + browserId.group(1)
                        + "&form=edit&edit_project=Demo&edit_format=htmledit&edit_title=Airship&edit_labels=en&edit_content="
                        + java.net.URLEncoder.encode("<p>[[/glossarydefinition]]</p><p>A lighter-than-air craft.</p>",
                                java.nio.charset.StandardCharsets.UTF_8)))).body();
        assertTrue(posted.contains("<p id=\"error\" class=\"error\">com.bralatix.sdk.LicenseException: This journal is restricted to read-only access"),
                posted);
    }

    @Test
    void glossaryListsTheTermsWithTheirLanguage() throws Exception {
        String page = server.get("/traction?type=glossary&proj=Demo").body();
        assertTrue(page.contains(">Zeppelin (en)</li>"), page);
        assertTrue(page.contains(">Meeting notes ()</li>"), page);
    }
}
