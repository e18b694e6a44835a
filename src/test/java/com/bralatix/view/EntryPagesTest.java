package com.bralatix.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.http.rest.RestWriteUtil;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.support.PluginJournal;
import com.google.gson.JsonParser;

import core.traction.journal.atom.User_;
import core.traction.sdk.BehindTheLicenceCheck;
import core.traction.sdk.util.TempFileUtil;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The entry pages on entries as a user writes them, made behind the licence check in a JVM of its own (main) on the
 * tests' journal: labelled entries, an entry with links, entries with the outline token (088) and the toc token
 * (contrib.toc), an entry with a linked image and two attachments, one whose edit appended an attachment, one whose edit changed its
 * text; the server started once on it.
 */
class EntryPagesTest {

    private static Map<String, String> entries;
    private static Path home;
    private static TractionServer server;

    @BeforeAll
    static void start() throws Exception {
        home = TractionServer.newJournalHome();
        // The journal keeps attachments as files (the repository file), for the entry with an image of its attachment.
        PluginJournal.journalSettings(home, Map.of("attachmentstore", "file"));
        // The SMTP settings that the mbox printer's messages need (the mail code makes them; nothing is sent).
        Files.writeString(home.resolve("Traction.properties"), "\nsmtpserver=127.0.0.1\ndigestsender=traction@demo.test\n",
                StandardOpenOption.APPEND);
        entries = PluginJournal.write(home, EntryPagesTest.class, "com.bralatix.toc");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static String post(Context ctx, String title, String content, String label) throws Exception {
        NewEntry entry = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("Demo"));
        entry.setTitle(title);
        entry.setContent(content);
        if (label != null) entry.addLabel(label);
        return BehindTheLicenceCheck.submit(entry).getName();
    }

    private static FileData file(Context ctx, String name, String type, byte[] content) throws Exception {
        FileData file = FileData.createFromFileNameAndContentType(name, type);
        try (TempFile temp = TempFileUtil.createNewTempFile(new java.io.ByteArrayInputStream(content), file, false, (User_) ctx.getUser())) {
            file.setFileResourcePath(temp.getFileResourcePath());
        }
        return file;
    }

    /** Writes the entries (their names as OUT lines). */
    public static void main(String[] args) throws Exception {
        Context ctx = PluginJournal.open(args[0]);
        PluginJournal.out("labelled", post(ctx, "Lighthouse beacon repair", "<p>The beacon needs a new quartzite lens.</p>", "+:maintenance"));
        PluginJournal.out("links", post(ctx, "Reading list", "<p>Read <a href=\"/traction?type=single&proj=Demo&rec=1\">Demo1</a>, "
                + "[[Harbor guide]] and http://example.test/guide first.</p>", null));
        PluginJournal.out("outline", post(ctx, "Airship manual", "<p>[[/token outline title='Contents of the manual']]</p>"
                + "<h1>Envelope</h1><p>Fabric.</p><h2>Gas cells</h2><p>Cells.</p>", null));
        PluginJournal.out("toc", post(ctx, "Handbook", "<p>[[ /token toc title=Contents ]]</p><h1>Mooring</h1><p>Ropes.</p>", null));
        PluginJournal.out("erase", post(ctx, "Obsolete buoy", "<p>The buoy was removed.</p>", "+:maintenance"));
        PluginJournal.out("finches", post(ctx, "Finch census", "<p>Counted 42 finches near the pond.</p>", null));
        PluginJournal.out("mention", post(ctx, "Quarry gate", "<p>Ask @admin about the quarry gate.</p>", null));
        PluginJournal.out("menu", post(ctx, "Menu board", "<p>Menu: <img src=\"data:text/plain,caf\u00e9\"> today.</p>", null));
        // A title typed as plain text, stored as its HTML as the new-entry form and mail-in store one (HtmlUtil.getLiteralText).
        PluginJournal.out("plaintitle", post(ctx, HtmlUtil.getLiteralText("Ropes & hooks < 30 \"new\""), "<p>Rope stock.</p>", null));
        NewEntry image = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("Demo"));
        image.setTitle("Cutting plan");
        image.setContent("<p>Sketch: [[image @1 'Cutting sketch']] done.</p>");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        ((NewContentEntry) image).setAttachments(java.util.List.of(file(ctx, "sketch.png", "image/png", png.toByteArray())));
        PluginJournal.out("image", BehindTheLicenceCheck.submit(image).getName());
        NewEntry kiln = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("Demo"));
        kiln.setTitle("Kiln door");
        kiln.setContent("<p>Door: [[image @1 link http://example.test/kiln]] end.</p>");
        ((NewContentEntry) kiln).setAttachments(java.util.List.of(file(ctx, "door.png", "image/png", png.toByteArray()),
                file(ctx, "door-seal.txt", "text/plain", "seal".getBytes())));
        PluginJournal.out("kiln", BehindTheLicenceCheck.submit(kiln).getName());
        // An entry with an attachment, then an edit appending one as REST's AppendAttachmentsOperation does.
        NewEntry rota = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("Demo"));
        rota.setTitle("Dock rota");
        rota.setContent("<p>Rota of the docks.</p>");
        ((NewContentEntry) rota).setAttachments(java.util.List.of(file(ctx, "rota.txt", "text/plain", "pier 4".getBytes())));
        String rotaId = BehindTheLicenceCheck.submit(rota).getName();
        NewEdit append = ctx.getSdkFactory().createNewEntryEdit(ctx.getRapidSelector().parseTractionId(rotaId));
        RestWriteUtil.applyAttachments(ctx, append, JsonParser.parseString("{\"attachments\":[{\"filename\":\"rota-2.txt\",\"contentBase64\":\"cGllciA1\"}]}").getAsJsonObject());
        BehindTheLicenceCheck.submit(append);
        PluginJournal.out("rota", rotaId);
        String crane = post(ctx, "Harbor crane", "<p>The crane lifts two tons.</p>", null);
        PluginJournal.out("crane", crane);
        NewSingleReclassify labels = ctx.getSdkFactory().createNewSingleReclassify(ctx.getRapidSelector().parseTractionId(crane).getItemId(0));
        labels.add(0, ctx.getRapidSelector().parseLabelName(":maintenance", ctx.getSdkFactory().createProject("Demo")));
        PluginJournal.out("reclassify", BehindTheLicenceCheck.submit(labels).getName());
        // admin's profile fields (user settings) and profile entry in People, as the profile form makes it (tsi.sdk.data.ProfileForm).
        com.bralatix.sdk.admin.UserSettingsChange admin = ctx.getSdkFactory().createUserSettingsChange(ctx.getUser());
        admin.getPropStore().putProperty("profile_org_name", "Harbour Board");
        admin.getPropStore().putProperty("profile_phone", "+44 1632 960 321");
        admin.submit();
        NewEntry profile = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("People"));
        profile.setEntryClass(com.bralatix.sdk.config.ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass("profile"));
        profile.setTitle("[[/token profiletitle]]");
        profile.setContent("[[01]][[/token profilebody]]");
        profile.getProperties().putProperty("userid", String.valueOf(ctx.getUser().getId()));
        PluginJournal.out("profile", BehindTheLicenceCheck.submit(profile).getName());
        // An entry with an HTML title, and one referring to it (its label is the title as text).
        String glaze = post(ctx, "Glaze <b>bucket</b> & sieve", "<p>Stir the glaze.</p>", null);
        PluginJournal.out("glaze", glaze);
        PluginJournal.out("glazeref", post(ctx, "Glaze references", "<p>see " + glaze + " first</p>", null));
        // An entry of two paragraphs and an edit of its text: two versions.
        String gauge = post(ctx, "Tide gauge", "<p>The gauge reads three metres.</p><p>Rising since May.</p>", null);
        NewEdit reading = ctx.getSdkFactory().createNewEntryEdit(ctx.getRapidSelector().parseTractionId(gauge));
        reading.setContent("<p>The gauge reads four metres.</p>");
        BehindTheLicenceCheck.submit(reading);
        PluginJournal.out("gauge", gauge);
        // An attachment whose description has Windows line endings.
        NewEntry tide = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("Demo"));
        tide.setTitle("Tide table");
        tide.setContent("<p>Tides of the week.</p>");
        FileData tides = file(ctx, "tides.txt", "text/plain", "high 6".getBytes());
        tides.setDescription("High tides\r\nLow tides");
        ((NewContentEntry) tide).setAttachments(java.util.List.of(tides));
        PluginJournal.out("tide", BehindTheLicenceCheck.submit(tide).getName());
        System.exit(0);
    }

    private static String rec(String entry) {
        return entry.substring("Demo".length());
    }

    /** The answer to a GET after following its redirects within the server. */
    private static HttpResponse<String> followed(String pathAndQuery) throws Exception {
        HttpResponse<String> answer = server.get(pathAndQuery);
        while (answer.statusCode() == 302) {
            String location = answer.headers().firstValue("Location").orElseThrow();
            answer = server.get(location.substring(location.indexOf("/traction")));
        }
        return answer;
    }

    private static String page(String pathAndQuery) throws Exception {
        HttpResponse<String> page = server.get(pathAndQuery);
        assertEquals(200, page.statusCode(), pathAndQuery + "\n" + page.body());
        assertTrue(!page.body().contains("Error (HTTP response code"), pathAndQuery + "\n" + page.body());
        return page.body();
    }

    /** A labelled entry's single page (classic and modern printers) lists its reclassification by itself. */
    @Test
    void labelledEntrysPage() throws Exception {
        String labelled = entries.get("labelled");
        for (String skin : new String[] {"simple", "modern"}) {
            String body = page("/traction?skin=" + skin + "&type=single&proj=Demo&rec=" + rec(labelled));
            assertTrue(body.contains("quartzite lens") && body.contains("reclassifies") && body.contains("&rs=" + labelled + "\""), body);
        }
    }

    /** The modern single page shows the entry's title (linked to its page) with its author and date. */
    @Test
    void modernEntryTitle() throws Exception {
        String rec = rec(entries.get("finches"));
        String body = page("/traction?skin=modern&type=single&proj=Demo&rec=" + rec);
        assertTrue(body.contains("<div class=\"entrydetails\"><span class=\"entrytitle\"><a href=\"/traction?type=single&proj=Demo&rec="
                + rec + "\">Finch census</a></span><br><span class=\"author\">admin</span>"), body);
    }

    /** A search result's excerpt is cut from the item's text (cleanhtml2text), the hit highlighted there, not in a link's attribute. */
    @Test
    void searchExcerpt() throws Exception {
        HttpResponse<String> answer = followed("/traction?searchform=1&type=search&proj=Demo&searchfor=admin&anyallphrase=all&Search.=Search");
        assertTrue(answer.body().contains("class=\"entrybody\">Ask @<b><i>admin</i></b> about the quarry gate."), answer.body());
    }

    /** A term with a leading wildcard is highlighted also where its word starts the item's text. */
    @Test
    void searchExcerptLeadingWildcard() throws Exception {
        HttpResponse<String> answer = followed("/traction?searchform=1&type=search&proj=Demo&searchfor=*sk&anyallphrase=all&Search.=Search");
        assertTrue(answer.body().contains("class=\"entrybody\"><b><i>Ask</i></b> @admin about the quarry gate."), answer.body());
    }

    /** A term with a middle star (split into "an", "*" and "na") leaves the excerpt's words whole: a wildcard match is highlighted to the word's end. */
    @Test
    void searchExcerptMiddleWildcard() throws Exception {
        HttpResponse<String> answer = followed("/traction?searchform=1&type=search&proj=Demo&searchfor=quarry+an*na&anyallphrase=any&Search.=Search");
        assertTrue(answer.body().replace("<b><i>", "").replace("</i></b>", "").contains("class=\"entrybody\">Ask @admin about the quarry gate."), answer.body());
    }

    /** An author spec's text beside its wildcard is matched as it is: "adm+*" finds no author, while "adm*" finds admin's entry. */
    @Test
    void searchAuthorWildcardKeepsAPlusAsText() throws Exception {
        for (String authors : new String[] { "adm*", "adm%2B*" }) {
            HttpResponse<String> answer = followed("/traction?searchform=1&type=search&proj=Demo&searchfor=quarry&authors=" + authors + "&anyallphrase=all&Search.=Search");
            assertEquals(authors.equals("adm*"), answer.body().contains("class=\"entrybody\">Ask @"), authors + "\n" + answer.body());
        }
    }

    /** A data: URI in an entry's text holding a non-ASCII character as it is becomes an attachment of that character's UTF-8 bytes. */
    @Test
    void dataUriAttachmentKeepsNonAsciiText() throws Exception {
        String menu = entries.get("menu");
        String location = server.get("/traction?type=single&proj=Demo&rec=" + rec(menu) + "&rs=" + menu + "%401").headers()
                .firstValue("Location").orElseThrow();
        byte[] data = server.client.send(HttpRequest.newBuilder(URI.create(location)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        assertArrayEquals("caf\u00e9".getBytes(StandardCharsets.UTF_8), data, location);
    }

    /** A title typed as plain text (stored as its HTML) shows whole on its page, escaped once: the text token writes its HTML as it is. */
    @Test
    void plainTextTitle() throws Exception {
        String body = page("/traction?skin=modern&type=single&proj=Demo&rec=" + rec(entries.get("plaintitle")));
        assertTrue(body.contains("\">Ropes &amp; hooks &lt; 30 &quot;new&quot;</a></span>"), body);
    }

    /** The feeds give a title stored as HTML as its text (entry.titletext: cleanhtml2text), escaped once for XML. */
    @Test
    void feedTitleIsText() throws Exception {
        for (String skin : new String[] {"rss", "atom"}) {
            String feed = page("/traction?type=rchron&proj=Demo&skin=" + skin);
            NodeList titles = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(feed))).getElementsByTagName("title");
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < titles.getLength(); i++) texts.add(titles.item(i).getTextContent());
            assertTrue(texts.contains("Ropes & hooks < 30 \"new\""), feed);
        }
    }

    /** The mbox chronology's text/plain part of a message is the entry's text (textonly_email_xf), no markup. */
    @Test
    void mboxTextPart() throws Exception {
        String mbox = page("/traction?skin=mbox&type=rchron&proj=Demo");
        String message = mbox.substring(mbox.indexOf("X-Traction-ID: " + entries.get("mention") + "\r\n"));
        String text = message.substring(message.indexOf("Content-Type: text/plain"), message.indexOf("Content-Type: text/html"));
        assertTrue(text.contains("Ask @admin about the quarry gate.") && !text.contains("<"), text);
    }

    /** The chronology in its default brief (feed) volume shows each entry's summary, its text. */
    @Test
    void briefChronology() throws Exception {
        String body = page("/traction?skin=simple&type=rchron&proj=Demo");
        assertTrue(body.contains("The plan for the quarter: ship the zeppelin release.") && !body.contains(">untitled"), body);
    }

    /** Links in an entry keep their text: an entry id (a reference), a wiki link, a web address. */
    @Test
    void linksInAnEntry() throws Exception {
        String body = page("/traction?skin=simple&type=single&proj=Demo&rec=" + rec(entries.get("links")));
        assertTrue(body.contains("<a href=\"/traction?type=single&amp;proj=Demo&amp;rec=1\">Demo1: Quarterly plan</a>")
                && body.contains(">Harbor guide</a>") && body.contains("<a href=\"http://example.test/guide\">example."), body);
    }

    /** The outline token lists the entry's headings; the toc token links each heading's text to the heading's anchor. */
    @Test
    void outlineAndTocTokens() throws Exception {
        String outline = page("/traction?skin=simple&type=single&proj=Demo&rec=" + rec(entries.get("outline")));
        assertTrue(outline.contains("<div class=\"toc-title\">Contents of the manual</div>") && outline.contains("<a name=\""
                + entries.get("outline") + ".02\">") && outline.contains("#" + entries.get("outline") + ".02\">Envelope</a></li><li class=\"toc-level-2\">"), outline);
        String toc = page("/traction?skin=simple&type=single&proj=Demo&rec=" + rec(entries.get("toc")));
        assertTrue(toc.contains("<li><a href=\"/traction?type=single&proj=Demo&rec=" + rec(entries.get("toc")) + "#" + entries.get("toc") + ".02\">Mooring</a>")
                && toc.contains("<a name=\"" + entries.get("toc") + ".02\">"), toc);
    }

    /** A wiki link to a page not yet written leads to the page's "not found" view. */
    @Test
    void missingWikiPage() throws Exception {
        assertTrue(page("/traction/page/Demo/Harbor%20guide").contains("<p id=\"pagenotfound\">The page \"Harbor guide\" does not exist.</p>"));
    }

    /** An image token of an entry's attachment shows the attachment's image (config/entry/tokens/html/image). */
    @Test
    void imageTokenShowsItsAttachment() throws Exception {
        String image = entries.get("image");
        String src = "/traction?type=single&proj=Demo&rec=" + rec(image) + "&rs=" + image + "%401";
        String body = page("/traction?skin=simple&type=single&proj=Demo&rec=" + rec(image));
        String html = src.replace("&", "&amp;");
        assertTrue(body.contains("Sketch: <a href=\"" + html + "\"><img src=\"" + html + "\" alt=\"Cutting sketch\" width=\"4\" height=\"3\""), body);
        assertTrue(server.get(src).headers().firstValue("Location").orElse("").endsWith("/sketch.png"));
    }

    /** An image linked to an address ([[image @1 link URL]], an imagelink token) shows its attachment's image inside its link. */
    @Test
    void imageLinkShowsItsAttachment() throws Exception {
        String kiln = entries.get("kiln");
        String body = page("/traction?skin=simple&type=single&proj=Demo&rec=" + rec(kiln));
        assertTrue(body.contains("Door: <a class=\"defaultlink\" href=\"http://example.test/kiln\"><img src=\"/traction?type=single&amp;proj=Demo&amp;rec="
                + rec(kiln) + "&amp;rs=" + kiln + "%401\" width=\"4\" height=\"3\"></a> end."), body);
    }

    /** An edit of an entry with a linked image keeps the image: REST's edit content names its attachment (@1). */
    @Test
    void imageLinkKeepsItsAttachmentInTheEdit() throws Exception {
        String body = page("/traction/rest/entry/" + entries.get("kiln") + "/edit");
        assertTrue(body.contains("Door: [[ /link http://example.test/kiln ") && body.contains(" image @1 4x3x0 ]] end."), body);
    }

    /** An edit keeps the entry's other tokens too: links, a wiki link, a web address, a mention and an image. */
    @Test
    void editKeepsTheEntrysTokens() throws Exception {
        String edits = "";
        for (String name : List.of("links", "mention", "image")) edits += page("/traction/rest/entry/" + entries.get(name) + "/edit");
        for (String token : List.of("[[ Demo1 ]]", "[[ Harbor guide ]]", "[[ http://example.test/guide ]]", "[[ /link userid 1 ", "[[ /image @1 "))
            assertTrue(edits.contains(token), token + "\n" + edits);
    }

    /** The modern entry page lists the entry's attachments by name, each linked, and the project's shared files. */
    @Test
    void modernEntryListsAttachmentsAndSharedFiles() throws Exception {
        String kiln = entries.get("kiln");
        String body = page("/traction?skin=modern&type=single&proj=Demo&rec=" + rec(kiln));
        String link = "<a href=\"/traction?type=single&proj=Demo&rec=" + rec(kiln) + "&rs=" + kiln;
        assertTrue(body.contains(link + "%401\">door.png</a>") && body.contains(link + "%402\">door-seal.txt</a>")
                && body.contains("<a href=\"/db/share/demo/\">demo</a>"), body);
    }

    /**
     * REST's entry for editing gives each attachment its own number and the next free one: the entry's attachment and the
     * one an edit appended (which kept the first).
     */
    @Test
    void restAttachmentNumbers() throws Exception {
        String body = page("/traction/rest/entry/" + entries.get("rota") + "/edit");
        assertTrue(body.contains("{\"number\":1,\"filename\":\"rota.txt\"") && body.contains("{\"number\":2,\"filename\":\"rota-2.txt\"")
                && body.contains("\"nextAttachmentNumber\":3"), body);
    }

    /** An attachment's description with Windows line endings comes back from the file store as it was written. */
    @Test
    void attachmentDescriptionKeepsCarriageReturns() throws Exception {
        String body = page("/traction/rest/entry/" + entries.get("tide") + "/edit");
        assertTrue(body.contains("\"description\":\"High tides\\r\\nLow tides\""), body);
    }

    /**
     * A single entry's and a label page's feed link (the modern header's alternate link, skin rss) answer a feed of the
     * page's entries, and a feed logs no error (its template com.bralatix.sdl.modern.plain#setancestordepth is there).
     */
    @Test
    void feedsOfSingleEntryAndLabelPages() throws Exception {
        for (String query : new String[] {"type=single&proj=Demo&rec=" + rec(entries.get("labelled")), "type=cat&proj=Demo&cat=Demo:maintenance"}) {
            String link = page("/traction?skin=modern&" + query)
                    .replaceAll("(?s).*<link rel=\"alternate\" type=\"application/rss\\+xml\" title=\"RSS\" href=\"([^\"]*)\".*", "$1");
            HttpResponse<String> rss = server.get(link);
            assertTrue(rss.headers().firstValue("Content-Type").orElse("").startsWith("application/rss+xml")
                    && rss.body().contains("<title>Lighthouse beacon repair</title>"), link + "\n" + rss.body());
        }
        assertTrue(!Files.readString(home.resolve("logs/activity.log")).contains("ancestor depth"));
    }

    /** An entry with a mention is readable: its page shows the mention, the project's pages answer. */
    @Test
    void mentionEntryIsReadable() throws Exception {
        String mention = "Ask <a href=\"/traction/profile/1\" title=\"@admin\">@admin</a> about the quarry gate.";
        assertTrue(page("/traction?skin=simple&type=single&proj=Demo&rec=" + rec(entries.get("mention"))).contains(mention));
        assertTrue(page("/traction?skin=simple&type=rchron&proj=Demo").contains("Ask @admin about the quarry gate."));
        page("/traction?type=projects");
    }

    /** A reclassification's page names the entry it reclassified and the label it added. */
    @Test
    void reclassificationNamesItsEntry() throws Exception {
        String body = page("/traction?skin=simple&type=single&proj=Demo&rec=" + rec(entries.get("reclassify")));
        String crane = entries.get("crane");
        assertTrue(body.contains("eclassification of " + crane + ": Harbor crane</span>") && body.contains("<a href=\"/traction?type=single&proj=Demo&rec="
                + rec(crane) + "\">" + crane + ": Harbor crane</a>; labels added: maintenance"), body);
    }

    /** An edited entry's history page (in every skin) links its first version's title to the entry as that whole version. */
    @Test
    void historyLinksTheExactVersion() throws Exception {
        String rec = rec(entries.get("gauge"));
        for (String skin : new String[] {"simple", "modern", "news", "print"}) {
            String exact = "/traction?type=exactentry&proj=Demo&rec=" + rec;
            assertTrue(page("/traction?skin=" + skin + "&type=history&proj=Demo&rec=" + rec).contains("href=\"" + exact + "\""), skin);
            String body = page(exact + "&skin=" + skin);
            assertTrue(body.contains("<div class=\"entrybody\"><p>The gauge reads three metres.</p>\n<p>Rising since May.</p></div>"), skin + "\n" + body);
        }
        assertTrue(page("/traction?skin=simple&type=single&proj=Demo&rec=" + rec).contains("The gauge reads four metres."));
    }

    /** The exact version of an entry that does not exist gives the message of a page without entries. */
    @Test
    void exactEntryOfNoEntrySaysThereIsNone() throws Exception {
        String body = page("/traction?type=exactentry&proj=Demo&rec=999");
        assertTrue(body.contains("<p class=\"empty\">There are no entries to show.</p>") && !body.contains("<h1>"), body);
    }

    private static HttpResponse<String> postForm(String form) throws Exception {
        return server.send(HttpRequest.newBuilder(server.uri("/traction")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    /**
     * The erase dialog's script answers; the dialog posted as the script posts it (trigger, row count) erases the
     * entry; a post without the row count (the script's own "Add") lists the rows it names.
     */
    @Test
    void eraseDialog() throws Exception {
        String erase = entries.get("erase");
        String dialog = page("/traction?type=erase&proj=Demo&curentry=" + erase);
        Matcher script = Pattern.compile("src=\"(/j/[^\"]*/erase\\.js)\"").matcher(dialog);
        Matcher browserId = Pattern.compile("name=\"browserid\" value=\"(\\w+)\"").matcher(dialog);
        assertTrue(script.find() && browserId.find() && dialog.contains("var sz = 1;"), dialog);
        HttpResponse<String> js = server.get(script.group(1));
        assertEquals(200, js.statusCode());
        assertTrue(js.headers().firstValue("Content-Type").orElse("").startsWith("text/javascript") && js.body().contains("function onEraseClick"));
        String rows = "type=erase&browserid=" + browserId.group(1) + "&row0_id=" + erase + "&row0_erase=true&row0_edits=true&eraserec_proj=Demo";
        HttpResponse<String> added = postForm(rows + "&fb_submit=Erase.Add");
        assertTrue(added.statusCode() == 200 && added.body().contains("var sz = 1;"), added.body());
        HttpResponse<String> erased = postForm(rows + "&count=1&desc=Removed+buoy&fb_submit=Erase.Erase");
        assertTrue(erased.statusCode() == 200 && erased.body().contains("Erased"), erased.body());
        Matcher record = Pattern.compile("recorded as <a href=\"[^\"]*\">(Demo\\d+)").matcher(erased.body());
        assertTrue(record.find(), erased.body());
        assertTrue(page("/traction?skin=simple&type=single&proj=Demo&rec=" + rec(record.group(1))).contains("rased Entries"));
        // The erasure's removal of the entry's labels names the entry.
        Matcher labels = Pattern.compile("rs=%20(Demo\\d+)\"><!--TsiIgnoreEnd-->(&nbsp;)*reclassifies").matcher(page("/traction?skin=simple&type=single&proj=Demo&rec=" + rec(erase)));
        assertTrue(labels.find() && page("/traction?skin=simple&type=single&proj=Demo&rec=" + rec(labels.group(1)))
                .contains("eclassification of " + erase + ": (erased)</span>"));
    }

    /** The classic menu's attachments page lists each attachment of the request's entries, linked, with its entry. */
    @Test
    void attachmentsPage() throws Exception {
        String image = entries.get("image");
        String body = page("/traction?skin=simple&type=attach&proj=Demo");
        assertTrue(body.contains("&rs=" + image + "%401\">sketch.png</a>") && body.contains("&rec=" + rec(image) + "\">Cutting plan</a>"), body);
    }

    /** A user's profile entry in People has the entry class profile and shows the user's name and profile fields. */
    @Test
    void profileEntryShowsTheUsersProfile() throws Exception {
        String profile = entries.get("profile");
        assertTrue(page("/traction/rest/entry/" + profile + "/properties").contains("\"entryClass\":\"profile\""));
        String body = page("/traction?skin=modern&type=single&proj=People&rec=" + profile.substring("People".length()));
        assertTrue(body.contains("\">admin</a></span>") && body.contains("<dt>Organization</dt><dd>Harbour Board</dd>")
                && body.contains("<dt>Phone</dt><dd>+44 1632 960 321</dd>"), body);
    }

    // A referenced entry's title as text, attachment types, the mbox's full volume, the share folder link.

    /** A reference's label gives the entry's HTML title as text (the text renderer set), escaped once on the page, in the feed and the mbox. */
    @Test
    void referenceLabelIsTheTitleAsText() throws Exception {
        String glaze = entries.get("glaze"), ref = "/traction?type=single&proj=Demo&rec=" + rec(entries.get("glazeref"));
        assertTrue(page(ref + "&skin=simple").contains(">" + glaze + ": Glaze bucket &amp; sieve</a> first"));
        assertTrue(page(ref + "&skin=rss").contains("see " + glaze + ": Glaze bucket &amp;amp; sieve first"));
        String mbox = page("/traction?skin=mbox&type=rchron&proj=Demo");
        assertTrue(mbox.contains("\nsee " + glaze + ": Glaze bucket & sieve first"), mbox);
    }

    /** A text attachment in the file store is served as text/plain (its extension's type, config/misc/mime.types). */
    @Test
    void textAttachmentType() throws Exception {
        String kiln = entries.get("kiln");
        String file = server.get("/traction?type=single&proj=Demo&rec=" + rec(kiln) + "&rs=" + kiln + "%402").headers().firstValue("Location").orElseThrow();
        assertTrue(server.get(file.substring(file.indexOf("/db/"))).headers().firstValue("Content-Type").orElse("").startsWith("text/plain"), file);
    }

    /** The mbox's full volume (brief=n) writes each & of a link's address escaped once. */
    @Test
    void mboxFullVolumeLinks() throws Exception {
        String mbox = page("/traction?skin=mbox&type=rchron&proj=Demo&brief=n");
        assertTrue(mbox.contains("href=\"/traction?type=single&amp;proj=Demo&amp;rec=1\"") && !mbox.contains("&amp;amp;"), mbox);
    }

    /** The modern skin's Shared Files link lists the project's share folder with its files. */
    @Test
    void sharedFilesLinkListsTheFolder() throws Exception {
        assertEquals(201, server.send(HttpRequest.newBuilder(server.uri("/db/share/demo/tide-table.txt")).header("Content-Type", "text/plain").PUT(HttpRequest.BodyPublishers.ofString("tides"))).statusCode());
        assertTrue(page("/traction?skin=modern&proj=Demo").contains("<a href=\"/db/share/demo/\">demo</a>"));
        assertTrue(page("/db/share/demo/").contains("<a href=\"/db/share/demo/tide-table.txt\">"));
    }

    /** The rapid selector "edit this" opens the edit page of the page's entry ("this" adds no entry of its own). */
    @Test
    void rapidSelectorEditThis() throws Exception {
        String location = server.get("/traction?type=single&proj=Demo&rec=1&rs=edit%20this").headers().firstValue("Location").orElse("");
        assertTrue(location.contains("type=editentry") && location.contains("rec=1"), location);
    }

    /** A rapid selector term of a number and a colon ("12:") is no time of day: it is searched for as other text is. */
    @Test
    void rapidSelectorNumberAndColon() throws Exception {
        String location = server.get("/traction?type=single&proj=Demo&rec=1&rs=12%3A").headers().firstValue("Location").orElse("");
        assertTrue(location.contains("find=%28f%2012%3A%29"), location);
    }
}
