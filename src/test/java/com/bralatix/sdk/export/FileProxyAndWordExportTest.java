package com.bralatix.sdk.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.config.ProxyRegistry;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.support.PluginJournal;
import com.valbetia.ServerInProcess;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The local-file proxy type (072, plug-in com.bralatix.fileproxy) and the Word-compatible HTML export (073, plug-in
 * com.bralatix.wordhtmlexport), as the server started on the tests' journal loads them from their plug-in folders: the
 * proxy registry in a JVM of its own, the export through the Export action and the export setup page.
 */
class FileProxyAndWordExportTest {

    private static Map<String, String> out;
    private static TractionServer server;

    @BeforeAll
    static void run() throws Exception {
        Path home = TractionServer.newJournalHome();
        out = PluginJournal.write(home, FileProxyAndWordExportTest.class, "com.bralatix.wordhtmlexport");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) {
        ServerInProcess.run(args[0], ctx -> {
            ProxyRegistry proxies = ServerConfiguration.getInstance().getProxyRegistry();
            for (String id : new String[] {"/srv/docs/plan.pdf", "\\\\server\\share\\plan.pdf", "docs/plan.pdf"}) {
                PluginJournal.out("proxy" + id.charAt(0), proxies.getProxyTypeForProxyId(ctx, id) + " " + proxies.getUrlForProxyId(ctx, id));
            }
            PluginJournal.out("url", proxies.getProxyTypeForUrl(ctx, "file:/srv/docs/plan.pdf"));
        });
    }

    /** 072: a path is a local file's proxy id, its URL the file: URL; other ids are not the type's. */
    @Test
    void fileProxyType() {
        assertTrue(out.get("proxy/").matches(".*FileProxyType.* file:/srv/docs/plan.pdf"), out.get(""));
        assertTrue(out.get("proxy\\").contains("FileProxyType"), out.get("proxy\\"));
        assertTrue(out.get("proxyd").startsWith("null "), out.get("proxyd"));
        assertTrue(out.get("url").contains("FileProxyType"), out.get("url"));
    }

    /**
     * 073: the Export action of the entry Demo2 on the page of Demo1 opens the export setup page, which offers the plug-in's
     * export; its form, posted with its own fields as a browser does (Preview), answers the entry Demo2 exported as XHTML
     * (application/xhtml+xml) with its title and text.
     */
    @Test
    void wordCompatibleExport() throws Exception {
        String setup = server.get("/traction?type=single&proj=Demo&rec=1&curentry=Demo2&action=Export").headers().firstValue("Location").orElse("");
        String page = server.send(HttpRequest.newBuilder(URI.create(setup))).body();
        assertTrue(setup.contains("type=exportsetup") && page.contains("<option value=\"wordhtml.template\">Word-compatible HTML</option>"), setup + page);
        StringBuilder form = new StringBuilder("name=wordhtml.template&operation=exportpreview");
        for (Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(page); hidden.find();) {
            form.append('&').append(hidden.group(1)).append('=').append(hidden.group(2));
        }
        HttpResponse<String> export = server.send(HttpRequest.newBuilder(server.uri("/traction")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
        assertEquals("application/xhtml+xml;charset=utf-8", export.headers().firstValue("Content-Type").orElse(""), form + "\n" + export.body());
        assertTrue(export.body().contains("<h1>Meeting notes</h1><div><p>Notes of the weekly meeting.</p>")
                && !export.body().contains("Quarterly plan"), export.body());
    }
}
