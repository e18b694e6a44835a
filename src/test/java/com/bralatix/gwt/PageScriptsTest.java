package com.bralatix.gwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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

    @Test
    void modernHeaderGoAndSearch() throws Exception {
        // The selectors' GO shows the chosen project's chronology (header.js).
        open("skin=modern&type=np&proj=Demo", "typeof showView == 'function'");
        browser.eval("document.header.hproj.value = 'Second'; document.header.htype.value = 'chronology';"
                + "document.querySelector('a[href=\"javascript:showView()\"]').click(); ''");
        assertEquals("true", browser.waitFor("location.search.indexOf('fb_submit=Show+View') >= 0"
                + " && document.body.innerText.indexOf('Second project kickoff') >= 0", 30), browser.console.toString());
        assertEquals("Second", browser.eval("document.title"));

        // The search's GO finds the box's text in the current project.
        open("skin=modern&type=np&proj=Demo", "typeof gosearch == 'function'");
        browser.eval("document.header.searchfor.value = 'notes';"
                + "document.querySelector('a[href=\"javascript:gosearch()\"]').click(); ''");
        assertEquals("true", browser.waitFor("location.search.indexOf('rsin=notes') >= 0"
                + " && document.body.innerText.indexOf('Meeting notes') >= 0", 30), browser.console.toString());
    }

    @Test
    void classicHomeTabsSwitch() throws Exception {
        open("skin=classic&type=home", "typeof MM_showHideLayers == 'function'");
        browser.eval("[...document.querySelectorAll('a')].find(a => (a.getAttribute('onClick') || '')"
                + ".startsWith(\"MM_showHideLayers('topiclist','document.all[\\\\'topiclist\\\\']','show'\")).click(); ''");
        assertEquals("visible hidden", browser.eval("getComputedStyle(document.getElementById('topiclist')).visibility"
                + " + ' ' + getComputedStyle(document.getElementById('ticker')).visibility"), browser.console.toString());
    }

    @Test
    void generatedScriptsServed() throws Exception {
        open("skin=modern&type=np&proj=Demo", "typeof ua == 'function' && typeof i18n == 'function'");
        assertEquals("defaultagent 500", browser.eval("userAgentName + ' ' + ua('modern_collector_window_width')"));
        // The dialogs name the localized strings without the version prefix.
        assertEquals(200, server.get("/config/i18n/resources/Core.js").statusCode());
    }

    // The item context menu (prototype.js, traction.js, type=ajaxcontextmenu).
}
