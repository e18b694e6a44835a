package com.bralatix.gwt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * The scripts that the classic and modern pages load (images/modern/js, html/js, the generated user agent and
 * localized-strings scripts): each page runs in a headless Chromium, and its controls call what the scripts define.
 */
class PageScriptsTest {

    private static Path home;
    private static TractionServer server;
    private static Chromium browser;

    @BeforeAll
    static void start() throws Exception {
        home = TractionServer.newJournalHome();
        server = TractionServer.start(home);
        browser = new Chromium();
        assertTrue(browser.signIn(server).contains("type=projects"), browser.console.toString());
        server.login("admin", "admin-password");
    }

    @AfterAll
    static void stop() throws Exception {
        if (browser != null) {
            browser.close();
        }
        server.stop();
    }

    /** Opens the page and waits until the expression is true. */
    private static void open(String query, String loaded) throws Exception {
        browser.console.setLength(0);
        browser.open(server.uri("/traction?" + query));
        assertTrue(Boolean.parseBoolean(browser.waitFor(loaded, 30)), query + "\n" + browser.eval("document.body.innerHTML")
                + "\n" + browser.console);
    }

    // The collector and the portlet editor (collector.js, resize.js, dialogs.js, mcp.js).

    // Insert Labels, Edit Relationships and the date picker (labelselect.js, insertlabel.js, waitforload2.js,
    // editrelationships.js, shared.js, calendar.js).

    // The modern header and the scripts every modern page loads; the generated scripts; the classic home's tabs.

    // The item context menu (prototype.js, traction.js, type=ajaxcontextmenu).
}
