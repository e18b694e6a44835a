package com.bralatix.gwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;

import core.traction.sdk.BehindTheLicenceCheck;
import core.traction.sdk.event.EventContext_;

import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;

/**
 * The services behind the GWT client's dialogs, as a signed-in user reaches them in the browser: the watch dialog
 * (subscribe: the watch list the listener notifier's init event makes), the customize dialog (customize: the colour
 * schemes of html/css/proteus/colors, applied through the skin setting color), and the user search of the SOAP method FindUser.
 */
class GwtServicesTest {

    private static Path home;
    private static TractionServer server;
    private static Chromium browser;

    @BeforeAll
    static void start() throws Exception {
        home = TractionServer.newJournalHome();
        // The watch list's table, made by the listener notifier's init event past its licence check (this class's main).
        Process init = new ProcessBuilder(TractionServer.java(), "-cp", TractionServer.testClassPath(),
                GwtServicesTest.class.getName(), home.toString()).inheritIO().start();
        assertTrue(init.waitFor(120, TimeUnit.SECONDS) && init.exitValue() == 0, "the notifier's init event did not run");
        server = TractionServer.start(home);
        browser = new Chromium();
        assertTrue(browser.signIn(server).contains("type=projects"), browser.console.toString());
    }

    @AfterAll
    static void stop() throws Exception {
        if (browser != null) {
            browser.close();
        }
        server.stop();
    }

    /**
     * The server's start sends the init event to the listener notifier, whose licence check stops it here; past the
     * check (the table made before the start), the watch dialog saves the subscription checked and shows it again.
     */
    @Test
    void watchDialogSavesAndListsTheSubscription() throws Exception {
        assertTrue(Files.readString(home.resolve("logs/activity.log"))
                .contains("The notifier event listener requires a valid, non-expired license"));
        String dialog = "document.querySelector('p a').click(); ''";
        String boxes = "Array.from(document.querySelectorAll('.subscribedialog input')).map(i => i.checked).join()";
        browser.open(server.uri("/traction?type=gwt_mexico&proj=Demo"));
        browser.waitFor("document.querySelector('p a') != null", 30);
        browser.eval(dialog);
        browser.waitFor("document.querySelector('.subscribedialog button') != null", 30);
        // The third box (edits) is not checked at first.
        assertEquals("true,true,false,false,false,false", browser.eval(boxes), browser.console.toString());
        browser.eval("document.querySelectorAll('.subscribedialog input')[2].click();"
                + "document.querySelector('.subscribedialog button').click(); ''");
        browser.waitFor("document.querySelector('.subscribedialog') == null", 30);

        browser.open(server.uri("/traction?type=gwt_mexico&proj=Demo"));
        browser.waitFor("document.querySelector('p a') != null", 30);
        browser.eval(dialog);
        assertEquals("true,true,true,false,false,false", browser.waitFor(
                "document.querySelector('.subscribedialog button') != null ? " + boxes + " : ''", 30), browser.console.toString());
    }

    /**
     * The Setup menu's customize dialog lists the colour schemes; a copy is a new scheme in the home; saved with a new
     * colour it is served with its new bytes; applied (the skin setting color), it is the scheme the start page loads.
     */
    @Test
    void customizeDialogCopiesSavesAndAppliesAColourScheme() throws Exception {
        browser.open(server.uri("/traction?type=home"));
        browser.waitFor("document.querySelector('.menu-admin a') != null", 30);
        browser.eval("document.querySelector('.menu-admin a').click(); ''");
        browser.waitFor("document.querySelector('.menuitem-customize') != null", 30);
        browser.eval("document.querySelector('.menuitem-customize').click(); ''");
        String schemes = "Array.from(document.querySelectorAll('#customize .skins option')).map(o => o.value + '=' + o.innerText).join()";
        assertEquals("blue=Blue", browser.waitFor(schemes, 30), browser.console.toString());
        // Customize, then Copy under the name the prompt is answered with.
        browser.eval("window.prompt = () => 'Harbour'; var links = document.querySelectorAll('#customize .skins a');"
                + "links[links.length - 1].click(); links[0].click(); ''");
        assertEquals("proteus001=Harbour,blue=Blue", browser.waitFor(schemes + ".indexOf('Harbour') >= 0 ? " + schemes + " : ''", 30));
        Path sheet = home.resolve("html/css/proteus/colors/proteus001.css");
        assertTrue(Files.isRegularFile(sheet));
        String css = "/html/css/proteus/colors/proteus001.css";
        assertTrue(server.get(css).body().contains("#1f4e79"));
        // The banner colour changed and saved: the file server gives the new sheet, not the one it read before.
        browser.eval("var box = document.querySelector('#customize .colors input.gwt-TextBox'); box.value = '#8b0000';"
                + " box.dispatchEvent(new Event('change')); document.querySelectorAll('#customize .but button')[0].click(); ''");
        for (int i = 0; i < 120 && !Files.readString(sheet).contains("#8b0000"); i++) {
            Thread.sleep(250);
        }
        assertTrue(server.get(css).body().contains("#8b0000"));
        // Apply: the start page then loads the scheme (its banner in the saved colour).
        browser.eval("document.querySelectorAll('#customize .but button')[1].click(); ''");
        browser.waitFor("document.getElementById('customize') == null || document.getElementById('customize').offsetParent == null", 30);
        browser.open(server.uri("/traction?type=home"));
        assertEquals("rgb(139, 0, 0)", browser.waitFor("Array.from(document.querySelectorAll('link')).some(l => l.href.indexOf('colors/proteus001.css') > 0)"
                + " ? getComputedStyle(document.getElementById('hd')).backgroundColor : ''", 30), browser.console.toString());
    }

    private static String findUser(String filter) throws Exception {
        return findUser(filter, false);
    }

    private static String findUser(String filter, boolean includeInactive) throws Exception {
        String envelope = "<?xml version='1.0' encoding='UTF-8'?><e:Envelope xmlns:e='http://schemas.xmlsoap.org/soap/envelope/'"
                + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'><e:Body>"
                + "<t:FindUser xmlns:t='urn:Traction' e:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>"
                + "<userpw xsi:type='xsd:string'>admin:admin-password</userpw><filter xsi:type='xsd:string'>" + filter + "</filter>"
                + "<includeInactive xsi:type='xsd:boolean'>" + includeInactive + "</includeInactive><maxresults xsi:type='xsd:int'>10</maxresults>"
                + "</t:FindUser></e:Body></e:Envelope>";
        return server.send(HttpRequest.newBuilder(server.uri("/soap/rpcrouter")).header("Content-Type", "text/xml; charset=utf-8")
                .header("SOAPAction", "\"\"").POST(HttpRequest.BodyPublishers.ofString(envelope))).body();
    }

    /** SOAP FindUser finds a user by a part of the name, through the unified search source "users". */
    @Test
    void soapFindUserFindsAUserByPartOfTheName() throws Exception {
        String found = findUser("dmi");
        assertTrue(found.contains("User[1]") && found.contains("<name xsi:type=\"xsd:string\">admin</name>"), found);
        String none = findUser("zzqx");
        assertTrue(none.contains("User[0]"), none);
    }

    /** SOAP FindUser reads "@[" and one character with no closing bracket as that character, as longer "@[x" queries are read. */
    @Test
    void soapFindUserReadsAtBracketAndOneCharacterAsThatCharacter() throws Exception {
        String found = findUser("@[a");
        assertTrue(found.contains("<name xsi:type=\"xsd:string\">admin</name>"), found);
    }

    /** SOAP FindUser leaves out an inactive user (dormant, made by main) unless includeInactive is true. */
    @Test
    void soapFindUserLeavesOutInactiveUsersUnlessAsked() throws Exception {
        String active = findUser("dormant", false);
        assertTrue(active.contains("User[0]"), active);
        String all = findUser("dormant", true);
        assertTrue(all.contains("User[1]") && all.contains("<name xsi:type=\"xsd:string\">dormant</name>"), all);
    }

    /**
     * The listener notifier's init event on the home's journal (the server stopped), from the point past the licence
     * check of tsi.config.ViewFactory_.getListenerViewConfig: the listener's view generated for the event. Also makes the
     * inactive user dormant.
     */
    public static void main(String[] args) throws Exception {
        BehindTheLicenceCheck.openJournal(new java.io.File(args[0]));
        Context_ ctx = (Context_) BehindTheLicenceCheck.superUserContext();
        ctx.req.setEventContext(EventContext_.forSystemEvent("init", new Date()));
        ctx.initWithViewAssembly(ConfigurationManager.getEventListenerFactory().getListenerConfig("notifier")
                .createViewAssembly(ctx, ctx.getViewAssembly().getSkin()));
        ctx.getTractionView().generate();
        BehindTheLicenceCheck.submit((core.traction.sdk.AbstractJournalOperation<?, ?>) ctx.getSdkFactory().createNewUser(
                "dormant", "dormant-password", false, false, null, null, com.bralatix.sdk.props.SimpleProperties.emptyGetProperty()));
        System.exit(0);
    }

    /** Types the text into the page's focused field key by key, as a user does (the suggest boxes ask on each key). */
    private static void type(String text) throws Exception {
        for (char c : text.toCharArray()) {
            for (String event : new String[] {"keyDown", "char", "keyUp"}) {
                com.google.gson.JsonObject key = new com.google.gson.JsonObject();
                key.addProperty("type", event);
                key.addProperty("key", String.valueOf(c));
                key.addProperty("windowsVirtualKeyCode", (int) Character.toUpperCase(c));
                if (event.equals("char")) key.addProperty("text", String.valueOf(c));
                browser.call("Input.dispatchKeyEvent", key);
            }
        }
    }

    /** Types the text into the field and gives the suggestions of the popup once they hold the expected text. */
    private static String suggest(String field, String text, String popup, String expected) throws Exception {
        browser.eval("document.querySelector('" + field + "').focus(); ''");
        type(text);
        String suggestions = "(document.querySelector('" + popup + "') || {textContent: ''}).textContent";
        browser.waitFor(suggestions + ".indexOf('" + expected + "') >= 0", 30);
        return browser.eval(suggestions);
    }

    /** The header search box suggests what matches (gwtrpc.shared#search-rpc: the unified search's projects). */
    @Test
    void headerSearchBoxSuggestsWhatMatches() throws Exception {
        browser.open(server.uri("/traction?type=home"));
        browser.waitFor("document.querySelector('#search input') != null", 30);
        String found = suggest("#search input", "Dem", ".gwt-search-suggestions", "Demo");
        assertTrue(found.contains("Demo"), found + browser.console);
    }

    /** The setup pages' search suggests what matches (all.unifiedsearch_#rpc). */
    @Test
    void setupSearchSuggestsWhatMatches() throws Exception {
        browser.open(server.uri("/traction?type=gwt_setup"));
        browser.waitFor("document.querySelector('#gwt-setup-search input') != null", 30);
        String found = suggest("#gwt-setup-search input", "Seco", ".gwt-search-suggestions", "Second");
        assertTrue(found.contains("Second project kickoff"), found + browser.console);
    }

    /** Opens the Invite dialog of the start page's header. */
    private static void openInviteDialog() throws Exception {
        browser.open(server.uri("/traction?type=home"));
        browser.waitFor("document.querySelector('.menu-invite a') != null", 30);
        browser.eval("document.querySelector('.menu-invite a').click(); ''");
        browser.waitFor("document.querySelector('.invite-projects-row input') != null", 30);
    }

    /** The Invite dialog's spaces field suggests a project by a part of its name (SdkService.findProjects). */
    @Test
    void projectPickerFindsAProjectByPartOfItsName() throws Exception {
        openInviteDialog();
        String found = suggest(".invite-projects-row input", "emo", ".search-popup-projects", "Demo");
        assertTrue(found.contains("Demo"), found + browser.console);
    }

    /** The Invite dialog's people field shows a user's suggestion (SdkService.findUsers, gwtrpc.data.search#user-html). */
    @Test
    void userPickerShowsTheUsersSuggestion() throws Exception {
        openInviteDialog();
        String found = suggest(".invite-members-row input", "adm", ".search-popup-users", "admin (admin)");
        assertTrue(found.contains("admin (admin)"), found + browser.console);
    }

    /** The children editor's entry search finds an entry by its title (SdkService.findEntries, gwtrpc.data.search#entry-basic). */
    @Test
    void childrenEditorFindsAnEntryByItsTitle() throws Exception {
        browser.open(server.uri("/traction?type=gwt_edit&proj=Demo&children=Demo:1"));
        browser.waitFor("document.querySelector('#editor input[type=text]') != null", 30);
        String found = suggest("#editor input[type=text]", "Meet", ".search-popup-entries", "Meeting notes");
        assertTrue(found.contains("Meeting notes"), found + browser.console);
    }

    /**
     * The profile form (form profile: the user's own fields, source user, and the profile entry, source entry) through
     * the forms service: a save keeps the fields in the user's settings, its profile entry (a journal write) is refused
     * without a licence; the form then opens with the fields saved.
     */
    @Test
    void profileFormSavesAndReadsTheUsersProfile() throws Exception {
        server.login("admin", "admin-password");
        java.util.Map<String, String> form = java.util.Map.of("form", "profile", "userid", "1");
        String saved = server.formsRpc(true, form, java.util.Map.of("profile_org_name", "Harbour Board", "profile_phone", "+44 1632 960 456"));
        assertTrue(saved.startsWith("//OK") && saved.contains("\"error_entry\"") && saved.contains("read-only access"), saved);
        String read = server.formsRpc(false, form, java.util.Map.of());
        assertTrue(read.startsWith("//OK") && read.contains("\"profile_phone\"") && read.contains("\"Harbour Board\"")
                && read.contains("\"+44 1632 960 456\""), read);
    }
}
