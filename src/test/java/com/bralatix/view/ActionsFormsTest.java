package com.bralatix.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bralatix.TractionServer;

/** The view actions (config/actions, action=) and the form parsers (config/forms, form=) of the pages. */
class ActionsFormsTest {

    private static TractionServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TractionServer.start(TractionServer.newJournalHome());
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static URI action(String name) throws Exception {
        HttpResponse<String> answer = server.get("/traction?type=single&proj=People&rec=1&action=" + name);
        assertEquals(302, answer.statusCode(), name + "\n" + answer.body());
        return URI.create(answer.headers().firstValue("Location").orElseThrow());
    }

    /** An entry page's footer actions open their dialogs on the entry. */
    @Test
    void actionsOpenTheirViews() throws Exception {
        assertTrue(action("Erase").getQuery().contains("type=erase"));
        assertTrue(action("Visibility").getQuery().contains("type=visibility"));
        assertTrue(action("ReclassifyPopup").getQuery().contains("type=reclassifydialog"));
        assertTrue(action("PrintVersion").getQuery().contains("skin=print"));
        URI collector = action("CollectAdd");
        assertTrue(collector.getQuery().contains("type=collector") && collector.getQuery().contains("collector_action=addids"),
                collector.toString());
    }

    /** The footer's form posts the chosen action for the page's entries. */
    @Test
    void footerFormRunsTheAction() throws Exception {
        HttpResponse<String> answer = server.send(HttpRequest.newBuilder(server.uri("/traction"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("type=single&proj=People&rec=1&action=Erase")));
        assertEquals(302, answer.statusCode(), answer.body());
        assertTrue(answer.headers().firstValue("Location").orElseThrow().contains("type=erase"));
    }

    /** A posted urloverride of scheme and host without a path is answered as the override "/", not as the absolute URL. */
    @Test
    void urlOverrideWithoutPath() throws Exception {
        HttpResponse<String> root = postOverride("/");
        HttpResponse<String> hostOnly = postOverride("http://localhost:" + server.port);
        assertEquals(root.statusCode(), hostOnly.statusCode(), hostOnly.body());
        assertEquals(root.headers().firstValue("Location"), hostOnly.headers().firstValue("Location"));
    }

    private static HttpResponse<String> postOverride(String url) throws Exception {
        return server.send(HttpRequest.newBuilder(server.uri("/traction"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("urloverride=" + java.net.URLEncoder.encode(url, "UTF-8"))));
    }

    /** The collector opened by the action reads its form (collector_new) and lists the current collection. */
    @Test
    void collectorForm() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=collector&proj=People&rec=1&form=collector_new&collector_action=addids");
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("name=\"form\" value=\"collector\""), page.body());
    }

    /** Saving the current collection again (collector_action=save) without a new title keeps the title it was saved under. */
    @Test
    void collectorSaveKeepsTitle() throws Exception {
        String save = "/traction?type=collector&proj=People&rec=1&form=collector_new&collector_action=save";
        assertEquals(200, server.get(save + "&newtitle=Reading").statusCode());
        String page = server.get(save).body();
        assertTrue(page.contains("<input type=\"hidden\" name=\"collection\" value=\"Reading\">"), page);
    }
}
