package com.bralatix.gwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;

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

    private static TractionServer server;
    private static Chromium browser;

    @BeforeAll
    static void start() throws Exception {
        server = TractionServer.start(TractionServer.newJournalHome());
        browser = new Chromium();
        // The browser signs in through the login page as a user does.
        browser.open(server.uri("/traction?type=projects"));
        browser.eval("document.getElementById('login_username').value = 'admin';"
                + "document.getElementById('login_password').value = 'admin-password'; document.forms[0].submit(); ''");
        assertTrue(browser.waitFor("location.search.indexOf('page=login') < 0 && document.readyState == 'complete'"
                + " ? location.href : ''", 30).contains("type=projects"), browser.console.toString());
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

    /** The GWT skin's start page: the client builds its header and loads the start view through the view service. */
    @Test
    void view() throws Exception {
        open("type=home", "document.getElementById('hd').innerText.indexOf('Help') >= 0");
        assertRpc("view");
    }

    @Test
    void discussion() throws Exception {
        open("type=gwt_discussion&proj=Demo", "document.getElementById('main').children.length > 0");
        assertRpc("view");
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

    /** The live blog's post box; the module makes no GWT-RPC call. */
    @Test
    void liveBlog() throws Exception {
        String calls = open("type=gwt_liveblog", "document.querySelector('#content textarea[name=content]') != null");
        assertTrue(calls.isEmpty(), calls);
    }

    /** The live blog shows its tabs; the page's refresh reads the posts through the view service. */
    @Test
    void liveBlog2() throws Exception {
        open("type=gwt_liveblog2&proj=Demo", "document.querySelector('#ctrl ul') != null && typeof refreshLiveBlogOnNewExternalPost == 'function'");
        browser.eval("refreshLiveBlogOnNewExternalPost(); ''");
        assertRpc("view");
    }

    /** The watch link of a project reads the user's subscriptions through the subscribe service. */
    @Test
    void mexico() throws Exception {
        open("type=gwt_mexico", "typeof $SUB == 'function'");
        assertRpc("subscribe");
    }

    /** The new entry form with an attachments field gets the file drop target. */
    @Test
    void newEntry() throws Exception {
        open("type=newentry&proj=Demo", "typeof hasAttachmentFormElement == 'function' && document.body.children[0].tagName != 'FORM'");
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
}
