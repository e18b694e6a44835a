package com.bralatix.sdk.sdl.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bralatix.TractionServer;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;

/**
 * The page add-ons of plugins/ (their SDL tags, views and the friendly URLs) on the tests' journal
 * (TractionServer.newJournalHome: Demo1 "Quarterly plan" with the comment Demo3, Demo2, Second1, People1). The tags
 * are tried through one page of a plug-in that the test puts in the server's home ("addontest": its view "addontags"
 * renders config/sdl/addontags.sdl).
 */
class PageAddOnsTest {

    private static final String TEMPLATE = String.join("\n",
        "<p id=\"whatsnew\"><entries type=\"rchron\" proj=\"*\"><document.new>[new <entry.tractionid/>]</document.new><entry.hot>[hot <entry.tractionid/>]</entry.hot></entries></p>",
        "<p id=\"userlast\"><journalrequest.user>[<user.lastactivitydate/>]</journalrequest.user></p>",
        "<p id=\"projlast\"><visibleprojects.read>[<project.name/> <project.lastactivitydate/>]</visibleprojects.read></p>",
        "<p id=\"archive\"><archive.calendar><archive.years>[${archiveyear.current}:<archive.months> ${calendar.month.name.rs}</archive.months>]</archive.years></archive.calendar></p>",
        "<p id=\"crypt\">[<encrypt>secret text</encrypt>][<decrypt><encrypt>secret text</encrypt></decrypt>]</p>",
        "<p id=\"trace\"><sdltrace enable=\"false\">[traced]</sdltrace><sdldoc>[documentation]</sdldoc></p>",
        "<p id=\"controlprint\"><controlprint.superuser>[superuser]<else/>[not superuser]</controlprint.superuser><entries type=\"rchron\" proj=\"Demo\"><entry.controlprint.allowed>[printable <entry.tractionid/>]</entry.controlprint.allowed></entries></p>",
        "<p id=\"tos\"><termsofservice.agreed>[agreed]<else/>[not agreed]</termsofservice.agreed></p>",
        "<p id=\"rows\"><tagchangereport.rows>[${tagchangereport.row.actionname} ${tagchangereport.row.id}]</tagchangereport.rows></p>",
        "<p id=\"friendly\"><friendly.add pretty=\"/nice/projects\" ugly=\"/traction?type=projects\"/>[<friendly.url ugly=\"/traction?type=projects\"/>]"
            + "<friendly.add pretty=\"/nice/plan\" ugly=\"/traction?type=single&proj=Demo&rec=1\"/></p>",
        "<p id=\"highlight\"><highlighter.text.hashits text=\"abc\">[hit]<else/>[no hit]</highlighter.text.hashits></p>",
        "<p id=\"selectuser\"><addonselectuser blank=\"true\" selected=\"admin\" textstyle=\"DisplayNameWithUserId\"/></p>",
        "<p id=\"post\"><post edit_title=\"Posted\" edit_content=\"by the post tag\" edit_project=\"Demo\">[posted ${newEntryId}]<else/>[error ${error}]</post></p>");

    private static TractionServer server;
    private static String tags;

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        Path plugin = home.resolve("plugins/addontest/config");
        Files.createDirectories(plugin.resolve("views/all"));
        Files.createDirectories(plugin.resolve("sdl"));
        Files.writeString(plugin.resolve("../plugin.properties"), "name=addontest\n");
        Files.writeString(plugin.resolve("views/all/addontags.properties"), "sdl=config.sdl.addontags\n");
        Files.writeString(plugin.resolve("sdl/addontags.sdl"), "<html><body>\n" + TEMPLATE + "\n</body></html>\n");
        Files.createDirectories(plugin.resolve("sdl/tags"));
        Files.writeString(plugin.resolve("sdl/tags/addonselectuser.properties"), "class=com.bralatix.sdk.sdl.tag.auto.Select_UserSet_All\n");
        Files.writeString(plugin.resolve("views/all/addonarchive.properties"), "sdl=config.sdl.addonarchive\n");
        Files.writeString(plugin.resolve("sdl/addonarchive.sdl"), "<html><body><p id=\"slice\"><archive.calendar><archive.years>"
                + "<archive.months setslice=\"true\">[${calendar.month.number} ${calendar.month.selected}]</archive.months>"
                + "</archive.years></archive.calendar></p></body></html>\n");
        // A form with a field of the region type (039) on a label name bucket of two labels.
        Files.createDirectories(plugin.resolve("data/forms"));
        Files.createDirectories(plugin.resolve("data/labelnamebuckets"));
        Files.writeString(plugin.resolve("data/labelnamebuckets/addonregions.properties"), "type=list\nlist=Demo1,Demo:Demo2\n");
        Files.writeString(plugin.resolve("data/forms/addonregion.properties"), "class=com.bralatix.sdk.data.FormFactory\n"
                + "sources=copyarticleandtasks\nschema_elements=project,region\nfield_project_type=text\n"
                + "field_region_type=region\nfield_region_label_name_bucket=addonregions\n");
        // The server setting of the encryption password (a 3DES key needs 24 bytes), stored as the program stores it.
        Map<String, String> setting = new HashMap<>();
        SimpleProperties.saveLicenseEncrypted(SimpleProperties.asPutProperty(setting), "sdlencrypt_password",
                "a password of twenty-four bytes or more");
        // The terms of service are accepted again after a day.
        Files.writeString(home.resolve("Traction.properties"), "sdlencrypt_password=" + setting.get("sdlencrypt_password")
                + "\ntermsofservice_agreement_duration=1\n", java.nio.file.StandardOpenOption.APPEND);
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
        tags = page("/traction?type=addontags");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static String page(String pathAndQuery) throws Exception {
        HttpResponse<String> page = server.get(pathAndQuery);
        assertEquals(200, page.statusCode(), pathAndQuery + "\n" + page.body());
        return page.body();
    }

    private static String paragraph(String id) {
        Matcher m = Pattern.compile("<p id=\"" + id + "\">(.*?)</p>").matcher(tags);
        assertTrue(m.find(), tags);
        return m.group(1);
    }

    /** 094: the entries made today are new; the entry with a comment is hot, the others are not. */
    @Test
    void whatsNew() {
        String whatsnew = paragraph("whatsnew");
        assertTrue(whatsnew.contains("[new Demo1]") && whatsnew.contains("[new People1]"), whatsnew);
        assertTrue(whatsnew.contains("[hot Demo1]") && !whatsnew.contains("[hot Demo2]"), whatsnew);
    }

    /** 054, 055: the last activity of the signed-in user and of each space is a date. */
    @Test
    void lastActivityDates() {
        String date = "[A-Z][a-z]+ \\d{1,2}, \\d{4}";
        assertTrue(paragraph("userlast").matches("\\[" + date + "\\]"), tags);
        assertTrue(paragraph("projlast").matches("(\\[\\w+ " + date + "\\])+") && paragraph("projlast").contains("[Demo "), tags);
    }

    /** 074: the archive lists the year of the focus range with its months up to the current one, newest first. */
    @Test
    void archive() {
        Calendar now = Calendar.getInstance();
        String month = now.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US);
        String archive = paragraph("archive");
        assertTrue(archive.contains("[" + now.get(Calendar.YEAR) + ": " + month + " "), archive);
        assertTrue(archive.endsWith(" January]"), archive);
    }

    /** 074: with setslice, every month of a focus range of the current year is selected, not only the first one. */
    @Test
    void archiveMonthsWithSetslice() throws Exception {
        Matcher m = Pattern.compile("<p id=\"slice\">(.*?)</p>").matcher(page("/traction?type=addonarchive&edate=year"));
        assertTrue(m.find());
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        assertTrue(m.group(1).startsWith("[" + month + " true]") && m.group(1).matches("(\\[\\d+ true\\])+"), m.group(1));
    }

    /** 006 Encrypt/Decrypt: the encrypted text is Base64 and differs from the text; decrypting gives the text back. */
    @Test
    void encryptDecrypt() {
        Matcher m = Pattern.compile("\\[(.*?)\\]\\[(.*?)\\]").matcher(paragraph("crypt"));
        assertTrue(m.matches(), tags);
        assertTrue(!m.group(1).equals("secret text") && m.group(1).matches("[A-Za-z0-9+/=\\s]+"), m.group(1));
        assertEquals("secret text", m.group(2));
    }

    /** 006 SdlTraceTag always shows its content, SdlDocTag never. */
    @Test
    void traceAndDocumentationTags() {
        assertEquals("[traced]", paragraph("trace"));
    }

    /** 026: without control in the space, every entry may be printed; the administrator is in no super-user group. */
    @Test
    void controlPrint() {
        String controlprint = paragraph("controlprint");
        assertTrue(controlprint.startsWith("[not superuser]") && controlprint.contains("[printable Demo1]")
                && controlprint.contains("[printable Demo2]"), controlprint);
    }

    /** 015: the administrator has not accepted the terms: the tag says so, and a page asked for in the skin "tos" gives
     * the terms page (the skin's internal redirect to the view termsofservice); once the browser's preferences (their
     * cookie, as the program writes it, with two preferences) hold the acceptance of the current version (0) and its
     * date, within the server's re-acceptance period of a day, the page in that skin is served and the terms count as
     * accepted. */
    @Test
    void termsOfService() throws Exception {
        assertEquals("[not agreed]", paragraph("tos"));
        String terms = page("/traction?type=projects&skin=tos");
        assertTrue(terms.contains("You have not accepted the current terms of service.")
                && !terms.contains("<h1>Projects</h1>"), terms);
        HttpCookie preferences = new HttpCookie("BrowserPrefs0", NativeTypeConversion.map2string(Map.of(
                "termsofservice_accepted_version", "0",
                "termsofservice_accepted_date", String.valueOf(System.currentTimeMillis())), true));
        preferences.setPath("/");
        preferences.setVersion(0);
        CookieStore cookies = ((CookieManager) server.client.cookieHandler().orElseThrow()).getCookieStore();
        cookies.add(server.uri("/"), preferences);
        try {
            assertTrue(page("/traction?type=projects&skin=tos").contains("<h1>Projects</h1>"));
            assertTrue(page("/traction?type=termsofservice").contains("You have accepted the current terms of service."));
        } finally {
            cookies.remove(server.uri("/"), preferences);
        }
    }

    /** 099: browser preferences whose value ends with a backslash come back whole from their string form (as in the
     * preferences cookie). */
    @Test
    void preferencesWithTrailingBackslash() {
        Map<String, String> prefs = Map.of("folder", "C:\\temp\\", "termsofservice_accepted_version", "0");
        Map<String, String> back = new HashMap<>();
        assertTrue(NativeTypeConversion.string2map(NativeTypeConversion.map2string(prefs, true), back));
        assertEquals(prefs, back);
    }

    /** 078: with a user selected, the blank option is not selected too, and the display-name-with-id style gives each
     * user's option its display name and id. */
    @Test
    void selectUserWithBlankAndDisplayNameWithUserId() {
        Matcher p = Pattern.compile("<p id=\"selectuser\">(.*?)</p>", Pattern.DOTALL).matcher(tags);
        assertTrue(p.find(), tags);
        String select = p.group(1);
        Matcher blank = Pattern.compile("<option[^>]*value=\"\"[^>]*>").matcher(select);
        assertTrue(blank.find() && !blank.group().contains("selected"), select);
        Matcher admin = Pattern.compile("<option[^>]*value=\"admin\"[^>]*>([^<]*)</option>").matcher(select);
        assertTrue(admin.find() && admin.group().contains("selected") && admin.group(1).matches(".+ \\(\\d+\\)"), select);
    }

    /** 085: the report has a row for each article and comment. */
    @Test
    void tagChangeReport() {
        String rows = paragraph("rows");
        assertTrue(rows.contains("[ARTICLE Demo1]") && rows.contains("[COMMENT Demo3]") && rows.contains("[ARTICLE Second1]"), rows);
    }

    /** 042: a pretty path added by the tag is printed for its URL, and the file servlet serves the URL at that path (also
     * one that names an entry). */
    @Test
    void friendlyUrls() throws Exception {
        assertEquals("[/nice/projects]", paragraph("friendly"));
        assertTrue(page("/nice/projects").contains("<h1>Projects</h1>"));
        // A URL with its space and record, as the URL tags write it: the internal redirect carries its parameters.
        assertTrue(page("/nice/plan").contains("The plan for the quarter"));
        assertEquals(404, server.get("/nice/other").statusCode());
    }

    /** 045: without the user's expressions nothing is highlighted; with the expression "plan" in the browser's
     * preferences (its cookie, as the program writes it), the text of entry titles, written by the plug-in's text token
     * renderer, is highlighted. */
    @Test
    void highlighter() throws Exception {
        assertEquals("[no hit]", paragraph("highlight"));
        HttpCookie preferences = new HttpCookie("BrowserPrefs0",
                NativeTypeConversion.map2string(Map.of("highlighter_regexes", "plan"), true));
        preferences.setPath("/");
        CookieStore cookies = ((CookieManager) server.client.cookieHandler().orElseThrow()).getCookieStore();
        cookies.add(server.uri("/"), preferences);
        try {
            String projects = page("/traction?type=projects");
            assertTrue(projects.contains("Demo: Quarterly <span style=\"background-color: #ff0;\">plan</span>"), projects);
        } finally {
            cookies.remove(server.uri("/"), preferences);
        }
    }

    /** 075: the post tag stops at the licence check of the read-only journal and gives its message. */
    @Test
    void postStopsAtTheLicenceCheck() {
        String post = paragraph("post");
        assertTrue(post.startsWith("[error ") && post.contains("read-only"), post);
    }

    /** 039: the form dialog's data (the forms service over GWT-RPC) offers the labels of the region field's bucket. */
    @Test
    void regionFieldType() throws Exception {
        String data = server.formsRpc(false, Map.of("form", "addonregion"), Map.of("project", "Demo"));
        assertTrue(data.startsWith("//OK") && data.contains("\"Demo1\",\"+:Demo1\",\"Demo:Demo2\",\"+:Demo:Demo2\""), data);
    }

    /** 006 tagfilter and 121: their forms submitted as the form dialog submits them. The tag filter reaches its own check
     * of the view's tag (the served journal has no tags); the article copy stops at the licence check. */
    @Test
    void tagFilterAndCopyArticleForms() throws Exception {
        assertTrue(server.formsRpc(true, Map.of("form", "tagfilter", "url", "/traction?type=cat&proj=Demo&cat=Demo1"),
                Map.of("tags", "Demo1")).contains("Failed to resolve main tag for this tag filter form."));
        String copy = server.formsRpc(true, Map.of("form", "copyarticleandtasks", "proj", "Demo"), Map.of("project", "Demo", "title", "Copy"));
        assertTrue(copy.contains("error_copyarticleandtasks") && copy.contains("restricted to read-only access"), copy);
    }

    /** 006 test: the sort timing view lists the spaces; the user creation view asks for its number. */
    @Test
    void testViews() throws Exception {
        assertTrue(page("/traction?type=testprojectsorts").matches("(?s).*FastProjectSort.*Demo.*People.*Second.*"));
        assertTrue(server.get("/traction?type=createtestuserandproject").body().contains("No testUserNumber"));
        // The tests' journal has no space ReadOwn: the dummy entry's failed post fails its request.
        assertEquals(500, server.get("/traction?type=createdummyentry").statusCode());
    }

    /** 019: the ratings RPC answers JSON for the entries asked for; 124: the dump view asks for a file name. */
    @Test
    void ratingsAndDumpViews() throws Exception {
        String ratings = page("/traction?type=ratingsrpc&method=get&fqid=12&fqid=x");
        assertTrue(ratings.startsWith("[{") && ratings.contains("\"fqid\":12") && !ratings.contains("},{"), ratings);
        assertTrue(page("/traction?type=dumpallusers").contains("Use the filename= URL parameter"));
    }
}
