package com.bralatix.gwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.admin.LabelNameManagement;
import com.bralatix.support.PluginJournal;
import com.google.gson.JsonObject;

import core.traction.sdk.AbstractJournalOperation;
import core.traction.sdk.BehindTheLicenceCheck;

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
        PluginJournal.write(home, PageScriptsTest.class, "com.bralatix.classic");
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

    /** Runs the script on the page (a control's click) and waits for the page it leads to; gives the list's ids. */
    private static String act(String script) throws Exception {
        browser.eval("window.stale = true; " + script + "; ''");
        return browser.waitFor("!window.stale && document.readyState == 'complete' && document.fm ? "
                + "Array.from(document.fm.tractionids.options, o => o.value).join() + ';' : ''", 30);
    }

    /** The click on the page's link that calls the function (e.g. "upArrow()"). */
    private static String link(String call) {
        return "document.querySelector('a[href=\"javascript:" + call + "\"]').click()";
    }

    /**
     * A collection made in the collector: entries added, one dropped on the list, sorted, moved, one removed, saved
     * under a title; New, and the saved collection opened again.
     */
    @Test
    void collector() throws Exception {
        open("type=collector", "typeof newCollection == 'function'");
        assertEquals(";", act(link("newCollection()")), browser.console.toString());
        open("type=collector&form=collector&fb_submit=Add+Ids&curentry=Demo1", "document.fm.tractionids.length == 1");
        open("type=collector&form=collector&fb_submit=Add+Ids&curentry=Demo2", "document.fm.tractionids.length == 2");
        assertEquals("Demo1,Demo2,Second1;", act("var data = new DataTransfer(); data.setData('text/uri-list', "
                + "location.origin + '/traction/permalink/Second1'); document.fm.tractionids.dispatchEvent("
                + "new DragEvent('drop', {dataTransfer: data, bubbles: true}))"), browser.console.toString());
        browser.eval("toggleSortOptionsVisibility(); document.fm.sortdirection.value = 'descending'; ''");
        assertEquals("Second1,Demo1,Demo2;", act("document.querySelector('#sort_options input[value=Sort]').click()"));
        browser.eval("document.fm.tractionids.options[2].selected = true; " + link("upArrow()") + "; ''");
        assertEquals("true", browser.waitFor("document.fm.tractionids.options[1].value == 'Demo2'", 30));
        browser.eval("document.fm.tractionids.value = 'Second1'; " + link("removeSelected()") + "; ''");
        assertEquals("true", browser.waitFor("document.fm.tractionids.length == 2 && !document.fm.savelist.disabled", 30));
        browser.eval("document.fm.collectiontitle.value = 'Reading'; ''");
        assertEquals("Demo2,Demo1;", act("document.fm.savelist.click()"), browser.console.toString());
        String saved = server.get("/traction?type=collector").body();
        assertTrue(saved.contains("value=\"Reading\" selected") && saved.indexOf(">2. Demo1") > saved.indexOf(">1. Demo2"), saved);
        assertEquals(";", act(link("newCollection()")));
        assertEquals("Demo2,Demo1;", act("document.fm.saved.value = 'Reading'; document.fm.saved.onchange()"));
    }

    /**
     * Add to Collector posted by an entry page's action form (as its context menu posts it) shows the entry in the
     * collector, in a list of set rows and width; Go runs the chosen action (Erase) on the collection in its window, and
     * Export in a window of its size, whose Preview shows the entries as a page (XHTML).
     */
    @Test
    void collectorAddActionAndGo() throws Exception {
        open("type=collector", "typeof newCollection == 'function'");
        assertEquals(";", act(link("newCollection()")));
        open("type=single&proj=Demo&rec=2&skin=modern", "typeof cm.run == 'function'");
        assertEquals("Demo2;", act("cm.run({name: 'CollectAdd'}, 'Demo2')"), browser.console.toString());
        assertEquals("15 450px", browser.eval("document.fm.tractionids.size + ' ' + document.fm.tractionids.getAttribute('width')"));
        assertEquals("Erase,Export", browser.eval("Array.from(document.fm.elements.action.options, o => o.value).join()"));
        JsonObject go = new JsonObject();
        go.addProperty("expression", "var windowOpen = window.open.bind(window); window.open = function (url, name, features) {"
                + " return window.opened = windowOpen(url, name, features); }; document.fm.elements.action.value = 'Erase';"
                + " document.fm.gobutton.click(); ''");
        go.addProperty("userGesture", true);
        browser.call("Runtime.evaluate", go);
        assertEquals("Demo2", browser.waitFor("window.opened && opened.location.search.indexOf('type=erase') > 0"
                + " && opened.document.readyState == 'complete' && opened.document.fm ? opened.document.fm.row0_id.value : ''", 30),
                browser.eval("window.opened ? opened.location.href : ''") + "\n" + browser.console);
        // The collector stays in its window.
        assertEquals("1", browser.eval("opened.close(); String(document.fm.tractionids.length)"));
        go.addProperty("expression", "document.fm.elements.action.value = 'Export'; document.fm.gobutton.click(); ''");
        browser.call("Runtime.evaluate", go);
        assertEquals("600", browser.waitFor("!opened.closed && opened.document.readyState == 'complete' && opened.document.forms[0]"
                + " ? String(opened.innerWidth) : ''", 30), browser.console.toString());
        browser.eval("opened.document.querySelector('button[value=exportpreview]').click(); ''");
        assertEquals("Meeting notes", browser.waitFor("opened.document.contentType == 'application/xhtml+xml' && opened.document.body"
                + " ? opened.document.body.innerText.split('\\n')[0] : ''", 30), browser.eval("opened.document.body.innerText"));
    }

    /** The erase dialog loads without a script error, and an entry's link dropped on its ID field gives the entry's id. */
    @Test
    void eraseDialogTakesADroppedEntry() throws Exception {
        open("type=erase&proj=Demo&rec=1&entryid=Demo1", "!!document.fm && document.readyState == 'complete'");
        assertTrue(!browser.console.toString().contains("exceptionDetails") && !browser.eval("document.body.style.paddingBottom").isEmpty(),
                browser.console.toString());
        assertEquals("Demo2", browser.eval("var data = new DataTransfer(); data.setData('text/plain', location.origin"
                + " + '/traction?type=single&proj=Demo&rec=2'); document.fm.newrow_id.dispatchEvent(new DragEvent('drop',"
                + " {dataTransfer: data, bubbles: true, cancelable: true})); document.fm.newrow_id.value"));
    }

    /** The portlet editor: the user chosen shows the user's collections, the portlet's index and column kept. */
    @Test
    void portletEditor() throws Exception {
        server.send(java.net.http.HttpRequest.newBuilder(server.uri("/traction")).header("Content-Type",
                "application/x-www-form-urlencoded").POST(java.net.http.HttpRequest.BodyPublishers.ofString(
                "type=collector&form=collector&fb_submit=Save+Collection&collectiontitle=Portlet+picks&entryid=Demo1")));
        open("type=modifycollectionportlet&index=2&column=1&collection=x", "typeof user_changed == 'function'");
        browser.eval("document.fm.username.value = 'admin'; document.fm.username.onchange(); ''");
        String reloaded = browser.waitFor("location.search.indexOf('username=admin') > 0 && document.readyState == 'complete'"
                + " ? location.search + ' ' + document.fm.collection.innerText : ''", 30);
        assertTrue(reloaded.contains("index=2&column=1") && reloaded.contains("Portlet picks")
                && !reloaded.contains("collection=x"), reloaded + browser.console);
    }

    // Insert Labels, Edit Relationships and the date picker (labelselect.js, insertlabel.js, waitforload2.js,
    // editrelationships.js, shared.js, calendar.js).

    /** The journal's data for the dialogs, written behind the licence check before the server starts: a label of Second. */
    public static void main(String[] args) throws Exception {
        Context ctx = PluginJournal.open(args[0]);
        LabelNameManagement labels = ctx.getSdkFactory().createLabelNameManagement(ctx.getSdkFactory().createProject("Second"));
        labels.addCreationRequest(LabelType.TOPIC, "balloon");
        BehindTheLicenceCheck.submit((AbstractJournalOperation<?, ?>) labels);
        System.exit(0);
    }

    /** Opens a dialog from a page that has the field(s) the dialog fills, as a click there opens it; the dialog is "dialog". */
    private static void openDialog(String fields, String query) throws Exception {
        open("type=projects", "document.readyState == 'complete'");
        JsonObject click = new JsonObject();
        click.addProperty("expression", "document.body.insertAdjacentHTML('beforeend', '" + fields + "');"
                + "window.dialog = window.open('/traction?" + query + "'); ''");
        click.addProperty("userGesture", true);
        browser.call("Runtime.evaluate", click);
        assertTrue(Boolean.parseBoolean(browser.waitFor("dialog.document.readyState == 'complete' && !!dialog.document.fm", 30)),
                browser.console.toString());
    }

    /** Insert Labels: another project's labels, Add, Remove, a new label; Done puts the labels into the opener's field. */
    @Test
    void insertLabels() throws Exception {
        openDialog("<input name=labelnames>", "type=insertlabel&proj=Demo&rec=1&showcreate=true&preselected=::Demo:old");
        browser.eval("var f = dialog.document.fm; f.selectproj.value = 'Second'; f.selectproj.dispatchEvent(new Event('change'));"
                + "f.selectvalue.options[0].selected = true; f.add.click();"
                + "f.selected.options[0].selected = true; f.remove.click();"
                + "dialog.prompt = function () { return 'kite'; }; dialog.document.getElementById('createlabellink').click(); ''");
        assertEquals("true", browser.waitFor("dialog.document.fm.selected.options.length == 2", 10));
        browser.eval("Array.from(dialog.document.fm.elements).find(b => b.value == 'Done').click(); ''");
        assertEquals("::Second:balloon, +::Second:kite", browser.waitFor("dialog.closed && document.getElementsByName('labelnames')[0].value", 10),
                browser.console.toString());
    }

    /** Edit Relationships: a verb and its entry, More Relationships, a new verb; OK posts them and hands them back. */
    @Test
    void editRelationships() throws Exception {
        openDialog("<input name=verbs><input name=targets>", "type=editrelationships&proj=Demo&rec=1");
        browser.eval("var f = dialog.document.fm; f.verbs0.value = ':response:references'; f.targets0.value = 'Demo2';"
                + "f.elements['More Relationships'].click(); ''");
        assertTrue(Boolean.parseBoolean(browser.waitFor("!!dialog.document.fm && !!dialog.document.fm.verbs1", 30)), browser.console.toString());
        browser.eval("var f = dialog.document.fm; dialog.prompt = function () { return 'inspires'; };"
                + "dialog.document.querySelector(\"a[href='javascript:createNewLabel()']\").click(); f.targets1.value = 'Second1'; ''");
        assertEquals("+:inspires", browser.waitFor("dialog.document.fm.verbs1.value", 10));
        browser.eval("Array.from(dialog.document.fm.elements).find(b => b.value == 'OK').click(); ''");
        assertEquals(":response:references, +:inspires|Demo2, Second1", browser.waitFor("dialog.closed && document.getElementsByName('verbs')[0].value"
                + " + '|' + document.getElementsByName('targets')[0].value", 30), browser.console.toString());
    }

    /** The date picker: the next and previous month, a month of the Goto list; a day goes into the opener's field. */
    @Test
    void datePicker() throws Exception {
        openDialog("<input name=duedate>", "type=moderncalendar&dialogname=duedate&mon=2&year=2025");
        String caption = "dialog.document.readyState == 'complete' && dialog.document.fm && dialog.document.querySelector('b.sansblacknoline').textContent";
        browser.eval("dialog.document.querySelector(\"a[href='javascript:nextMonth()']\").click(); ''");
        assertEquals("April 2025", browser.waitFor(caption + " != 'March 2025' && " + caption, 30), browser.console.toString());
        browser.eval("dialog.document.querySelector(\"a[href='javascript:prevMonth()']\").click(); ''");
        assertEquals("March 2025", browser.waitFor(caption + " != 'April 2025' && " + caption, 30));
        // The Goto lists: January of the year the year list offers.
        String year = browser.eval("dialog.document.fm.yearsel.value");
        browser.eval("dialog.document.fm.monsel.value = '0'; dialog.document.fm.monsel.dispatchEvent(new Event('change')); ''");
        assertEquals("January " + year, browser.waitFor(caption + " != 'March 2025' && " + caption, 30));
        browser.eval("dialog.document.querySelector(\"a[href='javascript:clickday(7)']\").click(); ''");
        assertEquals("01/07/" + year, browser.waitFor("dialog.closed && document.getElementsByName('duedate')[0].value", 10));
    }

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

    /** A news page loads with no script error; its Collect Article adds the page's entries to a new collection. */
    @Test
    void newsPageCollectArticle() throws Exception {
        assertEquals("Demo1;", collected("skin=news&type=single&proj=Demo&rec=1"));
    }

    /** The news search page's Collect All Articles opens the collector without a script error; the page lists no entries. */
    @Test
    void newsSearchPageCollectAllArticles() throws Exception {
        assertEquals(";", collected("skin=news&type=search&proj=Demo&rec="));
    }

    /** Clicks the news page's Collect link after a new collection; gives the collector's list (ids and ';'). */
    private static String collected(String query) throws Exception {
        server.send(java.net.http.HttpRequest.newBuilder(server.uri("/traction")).header("Content-Type",
                "application/x-www-form-urlencoded").POST(java.net.http.HttpRequest.BodyPublishers.ofString(
                "type=collector&form=collector&fb_submit=New+Collection")));
        open(query, "typeof collectPage == 'function' && typeof nav == 'function'");
        assertTrue(!browser.console.toString().contains("exceptionDetails"), browser.console.toString());
        // The click opens the collector's window; the page keeps it to read its list (this tab, named so by an earlier
        // collector page, unnamed first).
        JsonObject click = new JsonObject();
        click.addProperty("expression", "window.name = ''; (function (open) { window.open = function (url, name, features) {"
                + " return window.collector = open.call(window, url, name, features); }; })(window.open);"
                + "document.querySelector('a[href=\"javascript:collectPage()\"]').click(); ''");
        click.addProperty("userGesture", true);
        browser.call("Runtime.evaluate", click);
        String ids = browser.waitFor("window.collector && collector.document.readyState == 'complete' && collector.document.fm"
                + " ? collector.Array.from(collector.document.fm.tractionids.options, o => o.value).join() + ';' : ''", 30);
        browser.eval("window.collector && collector.close(); ''");
        return ids;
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

    /**
     * The menu's Comment on a news page's entry opens the comment view of that entry, from a single page and a
     * chronology; without a licence that view answers the licence refusal.
     */
    @Test
    void newsItemContextMenuCommentsOnTheEntry() throws Exception {
        for (String[] page : new String[][] {{"type=single&proj=Demo&rec=1", "Demo1"}, {"type=rchron&proj=Demo", "Demo2"}}) {
            open(page[0] + "&skin=news", "typeof cm.run == 'function'");
            browser.eval("cm.run({name: 'Comment'}, '" + page[1] + "'); ''");
            String at = browser.waitFor("location.search.indexOf('type=comment') > 0 && document.readyState == 'complete'"
                    + " && location.search + ' ' + document.body.textContent", 30);
            assertTrue(at.contains("&curentry=" + page[1] + "&")
                    && at.contains("This journal is restricted to read-only access"), at + "\n" + browser.console);
        }
    }

    /** The menu's Erase names an entry of the default class by its class's display name. */
    @Test
    void itemContextMenuNamesTheEntryToErase() throws Exception {
        String menu = server.get("/traction?type=ajaxcontextmenu&proj=Demo&rec=1&curentry=Demo1&curitem=Demo1.00&skin=modern").body();
        assertTrue(menu.contains("{\"name\":\"Erase\",\"text\":\"Erase Entry\""), menu);
    }
}
