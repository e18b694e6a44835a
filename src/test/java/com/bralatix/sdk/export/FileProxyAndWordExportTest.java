package com.bralatix.sdk.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Exporter;
import com.bralatix.sdk.config.ProxyRegistry;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.support.PluginJournal;
import com.valbetia.ServerInProcess;

import core.traction.Engine;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.config.AbstractConfiguredElementFactory;
import tsi.config.FileTemplate_;
import tsi.http.NoHttpServletRequest;
import tsi.sdk.settings.containers.ExportSetup;
import tsi.view.URLspec;

/**
 * The local-file proxy type (072, plug-in com.bralatix.fileproxy) and the Word-compatible HTML export (073, plug-in
 * com.bralatix.wordhtmlexport), as the server started on the tests' journal loads them from their plug-in folders, in a
 * JVM of its own.
 */
class FileProxyAndWordExportTest {

    private static Map<String, String> out;

    @BeforeAll
    static void run() throws Exception {
        out = PluginJournal.write(TractionServer.newJournalHome(), FileProxyAndWordExportTest.class, "com.bralatix.wordhtmlexport");
    }

    public static void main(String[] args) {
        ServerInProcess.run(args[0], ctx -> {
            ProxyRegistry proxies = ServerConfiguration.getInstance().getProxyRegistry();
            for (String id : new String[] {"/srv/docs/plan.pdf", "\\\\server\\share\\plan.pdf", "docs/plan.pdf"}) {
                PluginJournal.out("proxy" + id.charAt(0), proxies.getProxyTypeForProxyId(ctx, id) + " " + proxies.getUrlForProxyId(ctx, id));
            }
            PluginJournal.out("url", proxies.getProxyTypeForUrl(ctx, "file:/srv/docs/plan.pdf"));
            // The export of an entry, as the export setup page runs it (action exportpreview).
            Map<String, FileTemplate_> exports = new HashMap<>();
            AbstractConfiguredElementFactory.defaultLoader().createConfiguredElements(
                    "plugins/com.bralatix.wordhtmlexport/config/export/plugins", FileTemplate_.class, FileTemplate_.class, exports);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            Context export = NoHttpServletRequest.createInitializedInstance(new URLspec("/traction?curentry=Demo1&rec=Demo1"),
                    Engine.atoms.getUserFromIdOrName("admin"), null, page).ctx;
            Exporter exporter = ExportSetup.getExporter(export, exports.get("wordhtml"), PluginJournal.props(Map.of()));
            exporter.exportForView();
            export.getResponse().flushBuffer();
            PluginJournal.out("type", exporter.getContentType());
            PluginJournal.out("export", page.toString(StandardCharsets.UTF_8).replaceAll("\\s+", " "));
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

    /** 073: the entry exported as XHTML (application/xhtml+xml) with its title. */
    @Test
    void wordCompatibleExport() {
        assertEquals("application/xhtml+xml", out.get("type"), out.get(""));
        assertTrue(out.get("export").contains("<h1>Quarterly plan</h1>"),
                out.get("export"));
    }
}
