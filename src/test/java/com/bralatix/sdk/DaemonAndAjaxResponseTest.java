package com.bralatix.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.ajax.CustomAjaxRPC;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.support.PluginJournal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A daemon's enabled state and the response data of a CustomAjaxRPC operation delegate, in this JVM on the tests'
 * journal, opened as the server's start opens it: the server setting disabled_daemons names one daemon, and a plug-in
 * in the home holds the delegate's response template.
 */
class DaemonAndAjaxResponseTest {

    private static Context ctx;

    @BeforeAll
    static void open() throws Exception {
        Path home = TractionServer.newJournalHome();
        PluginJournal.serverSettings(home, Map.of("disabled_daemons", "notificationscleanup"));
        Path plugin = Files.createDirectories(home.resolve("plugins/ajax.response/ajax"));
        Files.writeString(plugin.resolveSibling("plugin.properties"), "name=ajax.response\ndisplay_name=Response\nversion=7.1\n");
        Files.writeString(plugin.resolve("response.sdl"), "<var.set name=\"response\" index=\"title\" value=\"${title}\"/>");
        ctx = PluginJournal.open(home.toString());
    }

    /** A daemon named in disabled_daemons is disabled; the others stay enabled. */
    @Test
    void daemonEnabledFollowsTheDaemonSetting() {
        assertFalse(ServerConfiguration.getInstance().getDaemonFactory().getDaemon("notificationscleanup").isEnabled());
        assertTrue(ServerConfiguration.getInstance().getDaemonFactory().getDaemon("searchindexer").isEnabled());
    }

    /** The response template runs with the result's data, so the map holds what it writes. */
    @Test
    void responseDataFromTheTemplate() {
        CustomAjaxRPC.AbstractOperationDelegate.OperationResult result = new CustomAjaxRPC.AbstractOperationDelegate.OperationResult() {
            @Override public boolean wasSuccessful() { return true; }
            @Override public Exception getFatalError() { return null; }
            @Override public Map<String, ?> getData() { return Map.of("title", "Quarterly plan"); }
        };
        var delegate = new CustomAjaxRPC.AbstractOperationDelegate() {
            @Override protected Map<String, ?> getResponseData(Context context, OperationResult r) {
                return getResultResponseFromSdl(context, r, "ajax.response");
            }
            @Override protected OperationResult doOperation(Context context) { return result; }
            @Override public void close() {}
        };
        assertEquals(Map.of("title", "Quarterly plan"), delegate.getResponseData(ctx, result));
    }
}
