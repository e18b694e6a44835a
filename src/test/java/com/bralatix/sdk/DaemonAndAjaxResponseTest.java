package com.bralatix.sdk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.support.PluginJournal;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A daemon's enabled state, in this JVM on the tests' journal, opened as the server's start opens it: the server
 * setting disabled_daemons names one daemon.
 */
class DaemonAndAjaxResponseTest {

    @BeforeAll
    static void open() throws Exception {
        Path home = TractionServer.newJournalHome();
        PluginJournal.serverSettings(home, Map.of("disabled_daemons", "notificationscleanup"));
        PluginJournal.open(home.toString());
    }

    /** A daemon named in disabled_daemons is disabled; the others stay enabled. */
    @Test
    void daemonEnabledFollowsTheDaemonSetting() {
        assertFalse(ServerConfiguration.getInstance().getDaemonFactory().getDaemon("notificationscleanup").isEnabled());
        assertTrue(ServerConfiguration.getInstance().getDaemonFactory().getDaemon("searchindexer").isEnabled());
    }
}
