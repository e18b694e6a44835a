package com.bralatix.gwt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.google.gson.JsonObject;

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

    // The item context menu (prototype.js, traction.js, type=ajaxcontextmenu).

    /** A right-click on a modern page's item shows the menu with the entry's actions; a click on one runs it. */
    @Test
    void itemContextMenuShowsTheEntrysActions() throws Exception {
        open("type=single&proj=Demo&rec=1&skin=modern", "typeof Prototype == 'object' && typeof cm.event == 'function'");
        String[] at = browser.eval("var r = document.querySelector(\"[oncontextmenu*='Demo1.00']\").getBoundingClientRect();"
                + " (r.left + 20) + ',' + (r.top + r.height / 2)").split(",");
        for (String type : new String[] {"mouseMoved", "mousePressed", "mouseReleased"}) {
            JsonObject mouse = new JsonObject();
            mouse.addProperty("type", type);
            mouse.addProperty("x", Double.parseDouble(at[0]));
            mouse.addProperty("y", Double.parseDouble(at[1]));
            mouse.addProperty("button", type.equals("mouseMoved") ? "none" : "right");
            mouse.addProperty("clickCount", 1);
            browser.call("Input.dispatchMouseEvent", mouse);
        }
        String menu = browser.waitFor("var m = document.querySelector('div.contextmenu');"
                + " m ? $A(m.select('a')).pluck('textContent').join(',') : ''", 30);
        assertTrue(menu.contains("Comment") && menu.contains("Add to Collector") && menu.contains("Visibility"),
                menu + "\n" + browser.console);
        browser.eval("$A(document.querySelectorAll('div.contextmenu a')).find(function (a) {"
                + " return a.textContent == 'Visibility'; }).click(); ''");
        assertTrue(browser.waitFor("location.href.indexOf('type=visibility') > 0 && location.href.indexOf('curentry=Demo1') > 0", 30)
                .equals("true"), browser.eval("location.href") + "\n" + browser.console);
    }
}
