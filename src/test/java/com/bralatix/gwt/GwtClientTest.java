package com.bralatix.gwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.NewEntry;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import core.traction.sdk.BehindTheLicenceCheck;

import java.io.File;
import java.net.http.HttpRequest;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The GWT client: each module, compiled by the build into html/gwt, runs in a headless Chromium on the GWT skin's
 * page that loads it (config/views/proteus, config/gwt/widgets), puts its widgets on the page and makes its first
 * GWT-RPC call to its service (/traction/gwt/NAME).
 */
class GwtClientTest {

    /** The GWT-RPC calls the page has made (the paths of its requests to /traction/gwt/). */
    private static final String RPC_CALLS = "performance.getEntriesByType('resource').map(e => new URL(e.name).pathname)"
            + ".filter(p => p.startsWith('/traction/gwt/')).join(' ')";

    /** The header's Setup menu is shown. */
    private static final String SETUP_SHOWN = "document.querySelector('.menu-admin .menu-opener') != null"
            + " && getComputedStyle(document.querySelector('.menu-admin .menu-opener')).display != 'none'";

    private static Path home;
    private static TractionServer server;
    private static Chromium browser;

    @BeforeAll
    static void start() throws Exception {
        home = TractionServer.newJournalHome();
        server = TractionServer.start(home);
        browser = new Chromium();
        // The browser signs in through the login page as a user does.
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

    /** Opens the page and waits until the expression is true; gives the RPC calls made until then. */
    private static String open(String query, String loaded) throws Exception {
        browser.console.setLength(0);
        browser.open(server.uri("/traction?" + query));
        assertTrue(Boolean.parseBoolean(browser.waitFor(loaded, 30)), query + "\n" + browser.eval("document.body.innerHTML")
                + "\n" + browser.console);
        return browser.eval(RPC_CALLS);
    }

    /** Waits for the page's first call to the GWT-RPC service. */
    private static void assertRpc(String service) throws Exception {
        String calls = browser.waitFor(RPC_CALLS + ".indexOf('/traction/gwt/" + service + "') >= 0", 30);
        assertTrue(Boolean.parseBoolean(calls), browser.eval(RPC_CALLS) + "\n" + browser.console);
    }

    /**
     * The GWT skin's start page: the client builds its header and shows its start view (docs/documents) from the view
     * service, the entries of the user's projects.
     */
    @Test
    void view() throws Exception {
        open("type=home", "document.getElementById('hd').innerText.indexOf('Help') >= 0"
                + " && document.getElementById('bd').innerText.indexOf('Second project kickoff') >= 0");
    }

    /** A project's Documents view lists the files of the project's share folder. */
    @Test
    void documents() throws Exception {
        // The start makes the share folders in the background; a folder is made in Demo's through WebDAV.
        for (int i = 0; i < 600 && server.send(HttpRequest.newBuilder(server.uri("/db/share/demo/minutes/"))
                .method("MKCOL", HttpRequest.BodyPublishers.noBody())).statusCode() != 201; i++) {
            Thread.sleep(100);
        }
        open("type=home#/docs/documents&proj=Demo", "document.getElementById('bd').innerText.indexOf('minutes') >= 0");
    }

    /** A view type no view matches gets the view service's error view, which names the type. */
    @Test
    void viewError() throws Exception {
        open("type=home#/nosuchview", "document.getElementById('bd').innerText.indexOf('view=nosuchview') >= 0");
    }

    /** The discussion shows the comments of the page's entry, read through the view service (widget/discussion). */
    @Test
    void discussion() throws Exception {
        open("type=gwt_discussion&proj=Demo&rec=1", "document.getElementById('main').innerText.indexOf('Agreed, zeppelin first.') >= 0");
    }

    /**
     * The discussion page defines the resize_widget its widget calls after each render: a frame holding the page is
     * fitted to the page's content, and the widget's handling is set up with no script error.
     */
    @Test
    void discussionFitsItsFrame() throws Exception {
        open("type=projects", "document.body != null");
        browser.eval("var f = document.createElement('iframe'); f.id = 'widget'; f.style.height = '20px';"
                + " f.src = '/traction?type=gwt_discussion&proj=Demo&rec=1'; document.body.appendChild(f); ''");
        String frame = "document.getElementById('widget')";
        assertTrue(Boolean.parseBoolean(browser.waitFor(frame + ".contentDocument.getElementById('main').innerText.indexOf('Agreed') >= 0 && "
                + frame + ".style.height == " + frame + ".contentDocument.documentElement.offsetHeight + 'px'", 30)), browser.console.toString());
        assertTrue(!browser.console.toString().contains("exceptionDetails"), browser.console.toString());
    }

    /** The children editor reads the children of its URL through the sdk service. */
    @Test
    void edit() throws Exception {
        open("type=gwt_edit&proj=Demo&children=Demo:1", "document.querySelector('#editor select') != null");
        assertRpc("sdk");
    }

    /** The email reply form's address field becomes a pill box holding the address. */
    @Test
    void emailPillBox() throws Exception {
        open("type=emailreply&to=someone%40example.com", "document.getElementById('email_to').innerText.indexOf('someone@example.com') >= 0");
    }

    /** A quoted name holding a '<' stays the name of its address: the pill shows the name without its quotes. */
    @Test
    void emailPillBoxQuotedName() throws Exception {
        String to = "document.getElementById('email_to').innerText";
        open("type=emailreply&to=%22Ann%20%3CSales%3E%22%20%3Cann%40example.com%3E", to + ".indexOf('Sales>') >= 0");
        String shown = browser.eval(to);
        assertTrue(shown.contains("Ann <Sales>") && !shown.contains("\"Ann"), shown);
    }

    /** The live blog's post box; the module makes no GWT-RPC call. */
    @Test
    void liveBlog() throws Exception {
        String calls = open("type=gwt_liveblog", "document.querySelector('#content textarea[name=content]') != null");
        assertTrue(calls.isEmpty(), calls);
    }

    /**
     * The live blog lists the project's entries as posts (view liveblog: the tags liveblog.results and
     * gwt.rpc.liveblog.result); an entry made while the page is open is a post after the page's next refresh.
     */
    @Test
    void liveBlog2() throws Exception {
        String posts = "document.getElementById('content').innerText";
        open("type=gwt_liveblog2&proj=Demo", posts + ".indexOf('Quarterly plan') >= 0 && " + posts + ".indexOf('Meeting notes') >= 0");
        // Without a licence the running server's journal is read-only: the entry is made with the server stopped (main).
        server.stop();
        Process entry = new ProcessBuilder(TractionServer.java(), "-cp", TractionServer.testClassPath(),
                GwtClientTest.class.getName(), home.toString(), "Demo", "Lantern inspection").inheritIO().start();
        assertTrue(entry.waitFor(120, TimeUnit.SECONDS) && entry.exitValue() == 0, "the entry was not made");
        server = TractionServer.start(home);
        server.login("admin", "admin-password");
        assertTrue(Boolean.parseBoolean(browser.waitFor(posts + ".indexOf('Lantern inspection') >= 0", 60)),
                browser.eval(posts) + "\n" + browser.console);
    }

    /** The watch link of the page's project reads the user's subscriptions through the subscribe service. */
    @Test
    void mexico() throws Exception {
        open("type=gwt_mexico&proj=Second", "typeof $SUB == 'function' && document.body.innerText.indexOf('Project Second') >= 0");
        assertRpc("subscribe");
    }

    /** The watch link and the permissions editor's lookup name the request's project. */
    @Test
    void pagesOfTheRequestsProject() throws Exception {
        String mexico = server.get("/traction?type=gwt_mexico&proj=Second").body();
        assertTrue(mexico.contains("&quot;projname&quot;: &quot;Second&quot;"), mexico);
        String aclEditor = server.get("/traction?type=gwt_acleditor&proj=Second").body();
        assertTrue(aclEditor.contains("data-proj=\"Second\""), aclEditor);
    }

    /**
     * The new entry form with an attachments field gets the file drop target; its Submit posts the title to the edit
     * form, which without a licence refuses it.
     */
    @Test
    void newEntry() throws Exception {
        open("type=newentry&proj=Demo", "typeof hasAttachmentFormElement == 'function' && document.body.children[0].tagName != 'FORM'");
        browser.eval("document.querySelector('[name=edit_title]').value = 'Buoy'; document.querySelector('[type=submit]').click(); ''");
        String refused = browser.waitFor("document.getElementById('error') && document.getElementById('error').innerText"
                + " && document.getElementById('error').innerText + ' ' + document.querySelector('[name=edit_title]').value", 30);
        assertTrue(refused.contains("restricted to read-only access") && refused.endsWith(" Buoy"), refused + "\n" + browser.console);
    }

    /** The permissions editor's user lookup asks the admin service; the user found is added to the page's ACL table. */
    @Test
    void aclEditor() throws Exception {
        open("type=gwt_acleditor", "document.querySelector('#acl_lookup .addprincipal') != null");
        browser.eval("document.getElementById('acl-add-user').click(); var box = document.querySelector('#acl_lookup .searchbox');"
                + "box.value = 'dmi'; box.parentNode.querySelector('button').click(); ''");
        assertRpc("admin");
        assertTrue(browser.waitFor("document.getElementById('acl').innerText", 30).contains("admin (traction:u:1)"), browser.console.toString());
    }

    /**
     * The page's mp_lookup_ looks the name up through the admin service: the one user a part of the name finds goes into
     * the field of the namespace; an unknown name is listed as no match.
     */
    @Test
    void modifyPrincipal() throws Exception {
        open("type=gwt_modifyprincipal", "typeof mp_lookup_ == 'function'");
        browser.eval("mp_lookup_('dmi', 'principal', '', 'p', ''); ''");
        assertRpc("admin");
        assertEquals("traction:u:1", browser.waitFor("document.getElementById('principal').value", 30), browser.console.toString());
        browser.eval("mp_lookup_('zzqx', 'principal', '', 'p', ''); ''");
        String noMatch = browser.waitFor("document.getElementById('principal_results').innerText", 30);
        assertTrue(!noMatch.isEmpty() && !noMatch.contains("admin"), noMatch);
    }

    /** The sign-up form checks a changed e-mail address through the newprofile service. */
    @Test
    void newProfile() throws Exception {
        // The module wraps the Apply button (a widget's element has its __listener).
        open("type=newprofile", "document.getElementById('apply').__listener != null");
        browser.eval("document.getElementById('id-newuser_email').value = 'someone@example.com';"
                + "document.getElementById('apply').click(); ''");
        assertRpc("newprofile");
    }

    /** The setup page gets the settings search box. */
    @Test
    void setup() throws Exception {
        open("type=gwt_setup", "document.getElementById('gwt-setup-search').children.length > 0");
    }

    /** Enter in the header search box (form=search: SearchFormParser's rapid selector) goes to the search's hits. */
    @Test
    void searchEnterShowsTheHits() throws Exception {
        open("type=home", "document.querySelector('#search input') != null");
        browser.eval("document.querySelector('#search input').focus(); document.querySelector('#search input').value = 'zeppelin'; ''");
        for (String event : new String[] {"rawKeyDown", "char", "keyUp"}) {
            JsonObject key = new JsonObject();
            key.addProperty("type", event);
            key.addProperty("key", "Enter");
            key.addProperty("windowsVirtualKeyCode", 13);
            if (event.equals("char")) key.addProperty("text", "\r");
            browser.call("Input.dispatchKeyEvent", key);
        }
        assertTrue(Boolean.parseBoolean(browser.waitFor("location.href.indexOf('find=') >= 0"
                + " && document.body.innerText.indexOf('zeppelin first') >= 0", 30)), browser.eval("location.href") + "\n" + browser.console);
    }

    /** Profile > Workinprogress, Notifications > open and > Settings: the user's drafts, notifications and watch list. */
    @Test
    void userprofileViews() throws Exception {
        open("type=home#/userprofile/workinprogress&rec=1", "document.querySelector('#bd .draft-list') != null");
        open("type=home#/userprofile/notifications&rec=1", "document.querySelector('#bd ul.notifications') != null");
        open("type=home#/userprofile/watchlist&rec=1", "document.querySelector('#bd ul.watchlist') != null");
    }

    /**
     * The client's page hooks: $p.deleteDraft asks before it deletes the draft of the id and title it is given, and
     * _get_loading_status gives the loading indicator's state.
     */
    @Test
    void pageHooks() throws Exception {
        open("type=home#/userprofile/workinprogress&rec=1", "document.querySelector('#bd .draft-list') != null");
        assertEquals("Are you sure you want to delete the draft \"Lantern notes\"?", browser.eval("var asked = '';"
                + " window.confirm = m => { asked = m; return false; }; $p.deleteDraft('1', 'Lantern notes'); asked"), browser.console.toString());
        assertEquals("true number", browser.eval("var s = _get_loading_status(); s.enabled + ' ' + typeof s.loading"), browser.console.toString());
    }

    /** Profile > Account Settings (the rapid selector /prefs) opens the Preferences of the user's personal setup. */
    @Test
    void accountSettingsOpensPreferences() throws Exception {
        open("type=home", "document.querySelector('.menu-user .menu-opener a') != null");
        browser.waitFor("getComputedStyle(document.querySelector('.menu-user')).display != 'none'", 30);
        menu("menu-user", "document.querySelector('.profile-menu .menuitem-user-setup')");
        assertTrue(Boolean.parseBoolean(browser.waitFor("document.title.indexOf('Personal Setup | Preferences') >= 0", 30)),
                browser.eval("location.href") + "\n" + browser.console);
    }

    /** Clicks the element of the expression as a user's click does (a user gesture: the page may open a window). */
    private static void click(String element) throws Exception {
        JsonObject params = new JsonObject();
        params.addProperty("expression", element + ".click()");
        params.addProperty("userGesture", true);
        browser.call("Runtime.evaluate", params);
    }

    /** Opens the header menu of the class (menu-admin, menu-help, ...) and clicks its item of the expression. */
    private static void menu(String menu, String item) throws Exception {
        click("document.querySelector('." + menu + " .menu-opener a')");
        click(item);
    }

    /** Waits for a window the page opened at the address, with the title; closes it. */
    private static void assertWindow(String address, String title) throws Exception {
        String seen = "";
        for (int i = 0; i < 120; i++) {
            for (JsonElement target : browser.call("Target.getTargets", new JsonObject()).getAsJsonArray("targetInfos")) {
                JsonObject info = target.getAsJsonObject();
                if (info.get("url").getAsString().contains(address)) {
                    seen = info.get("title").getAsString();
                    if (seen.equals(title)) {
                        JsonObject close = new JsonObject();
                        close.add("targetId", info.get("targetId"));
                        browser.call("Target.closeTarget", close);
                        return;
                    }
                }
            }
            Thread.sleep(250);
        }
        throw new AssertionError("no window " + address + " titled " + title + " (" + seen + ")\n" + browser.console);
    }

    /**
     * The view answers bring the root data: the header shows the signed-in user's Profile menu (the user's name),
     * Notifications and, for the server administrator, Setup.
     */
    @Test
    void headerShowsTheUsersMenus() throws Exception {
        String shown = "li => getComputedStyle(li).display != 'none' && getComputedStyle(li.querySelector('.menu-opener')).display != 'none'";
        open("type=home", "['.menu-user', '.menu-notifications', '.menu-admin'].every(m => (" + shown + ")(document.querySelector(m)))");
        assertTrue(browser.eval("document.querySelector('.menu-user').innerText").contains("admin"), browser.eval("document.getElementById('hd').innerHTML"));
    }

    /** The Profile menu opens with its status form (view status_: the user's status project and its latest posts). */
    @Test
    void profileMenu() throws Exception {
        open("type=home", "document.querySelector('.menu-user .menu-opener a') != null");
        browser.waitFor("getComputedStyle(document.querySelector('.menu-user')).display != 'none'", 30);
        click("document.querySelector('.menu-user .menu-opener a')");
        assertTrue(Boolean.parseBoolean(browser.waitFor("document.querySelector('.profile-menu ul.status') != null"
                + " && getComputedStyle(document.querySelector('.profile-menu .n')).display != 'none'", 30)), browser.console.toString());
    }

    /** The Notifications menu opens with the user's notifications (view notifications_). */
    @Test
    void notificationsMenu() throws Exception {
        open("type=home", "document.querySelector('.menu-notifications .menu-opener a') != null");
        click("document.querySelector('.menu-notifications .menu-opener a')");
        assertTrue(browser.waitFor("document.querySelector('.notifications-body') ? document.querySelector('.notifications-body').innerText : ''", 30)
                .contains("No notifications"), browser.console.toString());
    }

    /** On a project's page, Setup's project section is the page's project: its Permissions open the project's ACL editor. */
    @Test
    void setupActsOnThePagesProject() throws Exception {
        open("type=home#/docs/documents&proj=Demo", SETUP_SHOWN + " && document.getElementById('bd').innerText.indexOf('Demo') >= 0");
        click("document.querySelector('.menu-admin .menu-opener a')");
        assertTrue(Boolean.parseBoolean(browser.waitFor("document.querySelector('.admin-menu').innerText.indexOf('Demo') >= 0", 30)),
                browser.eval("document.querySelector('.admin-menu').innerText"));
        click("document.querySelectorAll('.admin-menu .menuitem-acl-editor')[0]");
        assertWindow("type=acleditor&proj=Demo", "Demo Access Control List (ACL)");
    }

    /**
     * The page script opens the dialogs the client names: the permissions editor's "Edit groups" (showGroupEditor), and
     * Setup's server groups editor and logo manager (modern.widget.openDialog).
     */
    @Test
    void dialogsOpen() throws Exception {
        open("type=gwt_acleditor&proj=Second", "document.querySelector('#acl_lookup .edit-groups') != null");
        click("document.getElementById('acl-add-group')");
        click("document.querySelector('#acl_lookup .edit-groups')");
        assertWindow("type=groupeditor&proj=Second", "Second Groups");
        open("type=home", SETUP_SHOWN);
        menu("menu-admin", "document.querySelectorAll('.admin-menu .menuitem-group-editor')[1]");
        assertWindow("type=groupeditor&server=true", "Server Groups");
        menu("menu-admin", "document.querySelector('.admin-menu .menuitem-logo-manager')");
        assertWindow("type=logomanager", "Logo Manager");
    }

    /** Help > About shows the server's name and version; Help > Keyboard shortcuts the keys of the lists (views about_, keyboardshortcuts_). */
    @Test
    void helpDialogs() throws Exception {
        open("type=home", "document.querySelector('.menu-help .menu-opener a') != null");
        menu("menu-help", "document.querySelector('.help-menu .menuitem-about')");
        assertTrue(browser.waitFor("document.querySelector('.about-dialog') ? document.querySelector('.about-dialog').innerText : ''", 30)
                .contains("Version 7.1"), browser.console.toString());
        menu("menu-help", "document.querySelector('.help-menu .menuitem-kbd')");
        assertTrue(browser.waitFor("document.querySelector('.keyboardshortcuts-dialog') ? document.querySelector('.keyboardshortcuts-dialog').innerText : ''", 30)
                .contains("Next item"), browser.console.toString());
    }

    /** The Invite dialog's warning (invitedialog#warning): the journal here is read-only, for want of a licence. */
    @Test
    void inviteDialog() throws Exception {
        open("type=home", "document.querySelector('.menu-invite a') != null");
        click("document.querySelector('.menu-invite a')");
        assertTrue(browser.waitFor("document.querySelector('.invite-warning-row') ? document.querySelector('.invite-warning-row').innerText : ''", 30)
                .contains("license"), browser.console.toString());
    }

    /**
     * Setup > (the page's user) > Profile opens the profile editor (view userprofile/settings/profile): the user's
     * profile form, which Save posts through the forms service into the user's settings.
     */
    @Test
    void setupProfileEditsTheUsersProfile() throws Exception {
        open("type=home#/userprofile&rec=1", SETUP_SHOWN);
        click("document.querySelector('.menu-admin .menu-opener a')");
        browser.waitFor("document.querySelector('.admin-menu .menuitem-profile') != null", 30);
        click("document.querySelector('.admin-menu .menuitem-profile')");
        String phone = "document.querySelector('#bd input[name=profile_phone]')";
        assertTrue(Boolean.parseBoolean(browser.waitFor(phone + " != null", 30)), browser.eval("location.hash") + browser.console);
        browser.eval(phone + ".value = '+44 1632 960 789'; " + phone + ".dispatchEvent(new Event('change', {bubbles: true})); ''");
        click("Array.from(document.querySelectorAll('#bd a')).find(a => a.innerText.trim() == 'Save')");
        String read = "";
        for (int i = 0; i < 60 && !read.contains("+44 1632 960 789"); i++, Thread.sleep(500)) {
            read = server.formsRpc(false, java.util.Map.of("form", "profile", "userid", "1"), java.util.Map.of());
        }
        assertTrue(read.contains("+44 1632 960 789"), read + browser.console);
    }

    /**
     * A classic view in the client (the root view's HTML, RootRenderer) runs its scripts: the entry page's header
     * rollovers are defined. Its "top" arrow (#top) is an anchor of the page, not a view.
     */
    @Test
    void classicPageRunsItsScripts() throws Exception {
        open("type=home#/single&proj=Demo&rec=1", "typeof MM_swapImage == 'function'");
        click("document.querySelector('#bd a[href=\"#top\"]')");
        browser.waitFor("location.hash == '#top'", 30);
        Thread.sleep(2000);
        String body = browser.eval("document.getElementById('bd').innerText");
        assertTrue(body.contains("Quarterly plan") && !body.contains("view=top"), body + "\n" + browser.console);
    }

    /**
     * A classic home's section tab (href="#") switches its layer at the first click: the empty fragment is the page's
     * top, not a view, so the view is not loaded again. Back returns to the home as it was, then to the entry page.
     */
    @Test
    void classicHomeTabSwitchesAtTheFirstClick() throws Exception {
        String layers = "getComputedStyle(document.getElementById('topiclist')).visibility + ' '"
                + " + getComputedStyle(document.getElementById('ticker')).visibility";
        open("type=home#/single&proj=Demo&rec=1", "typeof MM_swapImage == 'function'");
        browser.eval("location.hash = '#/home'; ''");
        browser.waitFor("typeof MM_showHideLayers == 'function' && document.getElementById('topiclist') != null", 30);
        browser.eval("document.getElementById('topiclist').dataset.shown = 'before the click'; ''");
        click("[...document.querySelectorAll('#bd a[href=\"#\"]')].find(a => (a.getAttribute('onClick') || '')"
                + ".startsWith(\"MM_showHideLayers('topiclist','document.all[\\\\'topiclist\\\\']','show'\"))");
        browser.waitFor("location.href.endsWith('#')", 30);
        Thread.sleep(2000);
        assertEquals("visible hidden before the click", browser.eval(layers + " + ' ' + document.getElementById('topiclist').dataset.shown"),
                browser.console.toString());
        browser.eval("history.back(); ''");
        assertTrue(Boolean.parseBoolean(browser.waitFor("location.hash == '#/home' && document.getElementById('topiclist') != null"
                + " && document.getElementById('topiclist').dataset.shown == null && " + layers + " == 'hidden visible'", 30)), browser.console.toString());
        browser.eval("history.back(); ''");
        assertTrue(Boolean.parseBoolean(browser.waitFor("document.getElementById('bd').innerText.indexOf('Quarterly plan') >= 0", 30)),
                browser.eval("location.href") + "\n" + browser.console);
    }

    /**
     * Back from another view onto the entry a page's own link made (a classic home's tab, "#"; an entry page's top
     * arrow, "#top") shows that page again in one step.
     */
    @Test
    void backOntoATabsEntryShowsItsPage() throws Exception {
        for (String[] page : new String[][] {{"/home", "#bd a[href=\"#\"][onclick^=MM_showHideLayers]", "#topiclist"},
                {"/single&proj=Demo&rec=1", "#bd a[href=\"#top\"]", "#bd a[href=\"#top\"]"}}) {
            String shown = "document.querySelector('" + page[2] + "') != null";
            open("type=home#" + page[0], shown);
            click("document.querySelector('" + page[1] + "')");
            browser.waitFor("!location.hash.startsWith('#/')", 30);
            browser.eval("location.hash = '#/docs/documents&proj=Demo'; ''");
            browser.waitFor("!(" + shown + ")", 30);
            browser.eval("history.back(); ''");
            assertTrue(Boolean.parseBoolean(browser.waitFor("!location.hash.startsWith('#/') && " + shown, 30)),
                    browser.eval("location.href + document.getElementById('bd').innerText") + "\n" + browser.console);
        }
    }

    /** A click in the Profile menu's project picker (a pill region) hands the region event's state to the page. */
    @Test
    void regionEventReachesThePage() throws Exception {
        open("type=home", "document.querySelector('.menu-user') != null && getComputedStyle(document.querySelector('.menu-user')).display != 'none'");
        browser.eval("window.regionEvents = []; Traction.addListener('region-event', s => regionEvents.push(s)); ''");
        click("document.querySelector('.menu-user .menu-opener a')");
        browser.waitFor("document.querySelector('.profile-menu [rg^=p]') != null", 30);
        click("document.querySelector('.profile-menu [rg^=p]')");
        assertTrue(Boolean.parseBoolean(browser.waitFor("regionEvents.some(s => s.PillGUI)", 30)), browser.console.toString());
    }

    /** Adds an entry (project, title) to the home's journal, the server stopped, as TestJournalData makes its entries. */
    public static void main(String[] args) throws Exception {
        BehindTheLicenceCheck.openJournal(new File(args[0]));
        Context ctx = BehindTheLicenceCheck.superUserContext();
        NewEntry entry = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject(args[1]));
        entry.setTitle(args[2]);
        entry.setContent("<p>" + args[2] + "</p>");
        BehindTheLicenceCheck.submit(entry);
        System.exit(0);
    }
}
