package com.bralatix.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.NewEntry;

import core.traction.sdk.BehindTheLicenceCheck;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.soap.Constants;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * The remote interfaces answer their clients over HTTP with the journal's data: SOAP (the project's own client main),
 * XML-RPC, REST, WebDAV and GWT-RPC, on one server started on the tests' journal (projects People, Demo, Second) with an
 * entry of its own in Second (main).
 */
class RemoteInterfacesTest {

    private static TractionServer server;

    /** Adds to the journal of the home given, behind the licence check: Second2, a body with an apostrophe, &, quotes, < and >, a second paragraph, a nested list and a table. */
    public static void main(String[] args) throws Exception {
        BehindTheLicenceCheck.openJournal(new File(args[0]));
        Context ctx = BehindTheLicenceCheck.superUserContext();
        NewEntry entry = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("Second"));
        entry.setTitle("Tide times");
        entry.setContent("<p>Boats in at 9 o'clock &amp; \"quiet\" &lt;please&gt;.</p><p>Ferry at noon.</p>"
                + "<ul><li>nets<ul><li>floats</li></ul></li></ul><table><tr><td>Mon</td><td>Tue</td></tr></table>");
        BehindTheLicenceCheck.submit(entry);
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        Process data = new ProcessBuilder(TractionServer.java(), "-cp", TractionServer.testClassPath(),
                RemoteInterfacesTest.class.getName(), home.toString()).inheritIO().start();
        assertTrue(data.waitFor(120, TimeUnit.SECONDS) && data.exitValue() == 0, "the entry was not made");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        assertFalse(server.output().contains("NoSuchMethodError"), server.output());
    }

    private static String soapUrl() {
        return "http://127.0.0.1:" + server.port + "/soap/rpcrouter";
    }

    @Test
    void soapClientMainListsTheProjectsToPostTo() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            com.bralatix.soap.test.TractionTest.main(new String[] {"-url", soapUrl(), "-auth", "admin:admin-password",
                "-method", "GetPostProjects"});
        } finally {
            System.setOut(stdout);
        }
        String printed = out.toString("UTF-8");
        assertTrue(printed.contains("Eligible Projects for a New Article:"), printed);
        assertTrue(printed.contains("Demo (Demo)") && printed.contains("Second (Second)"), printed);
    }

    private static Response listSoapServices(String userpw) throws Exception {
        Call call = new Call();
        call.setTargetObjectURI("urn:xml-soap-service-management-service");
        call.setMethodName("list");
        call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);
        if (userpw != null) {
            call.setParams(new Vector<>(List.of(new Parameter("userpw", String.class, userpw, null))));
        }
        return call.invoke(URI.create(soapUrl()).toURL(), "");
    }

    @Test
    void soapServicesAreListedToTheServerAdministratorOnly() throws Exception {
        Response admin = listSoapServices("admin:admin-password");
        assertFalse(admin.generatedFault(), () -> admin.getFault().getFaultString());
        List<Object> services = Arrays.asList((Object[]) admin.getReturnValue().getValue());
        assertTrue(services.containsAll(List.of("urn:Traction", "urn:StandardTractionServices")), services.toString());

        Response anonymous = listSoapServices(null);
        assertTrue(anonymous.generatedFault());
        assertTrue(anonymous.getFault().getFaultString().contains("list without authentication not permitted"),
                anonymous.getFault().getFaultString());
        Response wrong = listSoapServices("admin:wrong");
        assertTrue(wrong.generatedFault());
        assertEquals("username or password invalid", wrong.getFault().getFaultString());
    }

    /** A SOAP 1.1 call of urn:Traction as the Office add-in makes it, as admin; gives the answer's text. */
    private static String soap(String method, String params) throws Exception {
        return post("/soap/rpcrouter", "text/xml; charset=utf-8", "<?xml version='1.0' encoding='UTF-8'?><SOAP-ENV:Envelope"
                + " xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xmlns:xsd='http://www.w3.org/2001/XMLSchema'><SOAP-ENV:Body><ns1:" + method + " xmlns:ns1='urn:Traction'"
                + " SOAP-ENV:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'><userpw xsi:type='xsd:string'>"
                + "admin:admin-password</userpw>" + params + "</ns1:" + method + "></SOAP-ENV:Body></SOAP-ENV:Envelope>").body();
    }

    @Test
    void soapCallsOfTheOfficeAddInAnswerTheUsersJournal() throws Exception {
        // The projects admin can post to, each with its milestones (none here); the entry classes; admin's own profile
        // entry (none); the shares of a page (none) (src/com/bralatix/sdl/tip, widget/toolbar.sdl).
        assertTrue(soap("GetProjectsAndMilestones", "").contains(">Demo\nPeople\nSecond\n"), soap("GetProjectsAndMilestones", ""));
        String types = soap("GetCustomEntryTypes", "");
        assertTrue(types.contains("\ntask\ttask\ttask\n") && types.contains("\nerpproject\tERP Project\tgoal\n"), types);
        assertTrue(soap("GetOwnTractionId", "").contains("<return xsi:type=\"xsd:string\"></return>"));
        assertTrue(soap("GetShareCount", "<url xsi:type='xsd:string'>https://example.org/</url>").contains(">0</return>"));
        // The mail of two entries that the add-in opens (emailout/email_using_outlook.sdl), with their links.
        String mail = soap("GetContentForEmail", "<entries xsi:type='xsd:string'>Demo1,Demo2</entries><options"
                + " xsi:type='ns1:EmailOptions'><options xsi:type='xsd:string'>includeLinks=true</options></options>");
        assertTrue(mail.contains("<subject xsi:type=\"xsd:string\">Several entries</subject>")
                && mail.contains("&lt;h2&gt;Quarterly plan&lt;/h2&gt;") && mail.contains("Notes of the weekly meeting.")
                && mail.contains("http://127.0.0.1:" + server.port + "/traction/permalink/Demo2"), mail);
    }

    @Test
    void soapMailOfAnEntryWithItsCommentsAndLabels() throws Exception {
        // The options includeComments and includeLabels: Demo1's comment, under the entry (it has no label).
        String mail = soap("GetContentForEmail", "<entries xsi:type='xsd:string'>Demo1</entries><options xsi:type="
                + "'ns1:EmailOptions'><options xsi:type='xsd:string'>includeLabels=true,includeComments=true</options></options>");
        assertTrue(mail.contains("&lt;h3&gt;Re: Quarterly plan&lt;/h3&gt;") && mail.contains("Agreed, zeppelin first."), mail);
    }

    @Test
    void soapTextMailHoldsTheEntrysCharactersAsWritten() throws Exception {
        // The option textOnly: Second2's whole body as plain text (item.contenttext, cleanhtml2text), no HTML entity in it;
        // as in the mail's text part, a new line at a list's start and a tab after a cell.
        String mail = soap("GetContentForEmail", "<entries xsi:type='xsd:string'>Second2</entries><options xsi:type="
                + "'ns1:EmailOptions'><options xsi:type='xsd:string'></options><textOnly xsi:type='xsd:boolean'>true</textOnly>"
                + "</options>");
        String text = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(mail)))
                .getElementsByTagName("content").item(0).getTextContent();
        assertTrue(text.contains("Tide times") && text.contains("Boats in at 9 o'clock & \"quiet\" <please>.")
                && !text.contains("<p>") && text.contains("Ferry at noon.") && text.contains("nets\nfloats")
                && text.contains("Mon\tTue\t"), text);
    }

    @Test
    void soapMailHoldsTheWholeBodyOfTheEntry() throws Exception {
        // The entries in the full volume, as HTML: Second2's second paragraph too (the text form: the test above).
        String mail = soap("GetContentForEmail", "<entries xsi:type='xsd:string'>Second2</entries><options xsi:type="
                + "'ns1:EmailOptions'><textOnly xsi:type='xsd:boolean'>false</textOnly></options>");
        assertTrue(mail.contains("Ferry at noon."), mail);
    }

    @Test
    void xmlRpcBloggerAndMetaWeblogGiveTheJournalsPosts() throws Exception {
        XmlRpcClient client = new XmlRpcClient("http://127.0.0.1:" + server.port + "/xmlrpc");
        Vector<?> blogs = (Vector<?>) client.execute("blogger.getUsersBlogs",
                new Vector<>(List.of("key", "admin", "admin-password")));
        assertTrue(blogs.stream().anyMatch(b -> "Demo".equals(((Hashtable<?, ?>) b).get("blogid"))), blogs.toString());

        Vector<?> posts = (Vector<?>) client.execute("blogger.getRecentPosts",
                new Vector<>(List.of("key", "Demo", "admin", "admin-password", 10)));
        assertTrue(posts.toString().contains("Meeting notes"), posts.toString());
        assertTrue(posts.stream().allMatch(p -> ((Hashtable<?, ?>) p).get("postid") != null), posts.toString());
        Hashtable<?, ?> post = (Hashtable<?, ?>) client.execute("metaWeblog.getPost",
                new Vector<>(List.of("People1", "admin", "admin-password")));
        assertEquals("Welcome to People", post.get("title"));
        // The protocol's lowercase keys, as a standard client reads them.
        assertEquals("People1", post.get("postid"), post.toString());
        assertTrue(post.get("userid") != null && post.get("userid").equals(post.get("userId")), post.toString());

        XmlRpcException refused = org.junit.jupiter.api.Assertions.assertThrows(XmlRpcException.class,
                () -> client.execute("blogger.getUsersBlogs", new Vector<>(List.of("key", "admin", "wrong"))));
        assertTrue(refused.getMessage().contains("username or password invalid"), refused.getMessage());
    }

    private static HttpResponse<String> post(String path, String contentType, String body) throws Exception {
        return server.send(HttpRequest.newBuilder(server.uri(path)).header("Content-Type", contentType)
                .POST(BodyPublishers.ofString(body)));
    }

    @Test
    void restHandlersAnswerWithTheJournalsData() throws Exception {
        assertTrue(server.get("/traction/rest/projects").body().contains("\"name\":\"Demo\""));
        assertTrue(server.get("/traction/rest/entry-types/Demo").body().contains("\"project\":\"Demo\""));
        assertTrue(server.get("/traction/rest/labels/Demo").body().startsWith("{\"result\":{\"project\":\"Demo\""));
        assertTrue(server.get("/traction/rest/worklist").body().contains("\"user\":\"admin\""));
        HttpResponse<String> edit = server.get("/traction/rest/entry/People1/edit");
        assertEquals(200, edit.statusCode());
        assertTrue(edit.body().contains("\"title\":\"Welcome to People\""), edit.body());

        // A write that stays out of the journal (a file staged for a later entry) passes the licence check.
        HttpResponse<String> staged = post("/traction/rest/attachment", "application/json",
                "{\"filename\":\"note.txt\",\"contentBase64\":\"aGVsbG8=\"}");
        assertEquals(200, staged.statusCode(), staged.body());
        assertTrue(staged.body().contains("\"serverFileId\":"), staged.body());
        // A journal write is refused without a licence.
        HttpResponse<String> entry = post("/traction/rest/entry", "application/json",
                "{\"project\":\"Demo\",\"title\":\"From REST\",\"content\":\"<p>text</p>\"}");
        assertTrue(entry.body().contains("restricted to read-only access"), entry.body());
    }

    /** The REST move of an ordinary entry passes the move rules and meets the licence check of its write. */
    @Test
    void restMoveOfAnOrdinaryEntryReachesTheLicenceCheck() throws Exception {
        HttpResponse<String> move = post("/traction/rest/entry/People1/move", "application/json", "{\"destination\":\"Demo\"}");
        assertTrue(move.body().contains("restricted to read-only access"), move.body());
    }

    private static HttpResponse<String> webdav(String method, String path, String body) throws Exception {
        return server.send(HttpRequest.newBuilder(server.uri(path)).header("Content-Type", "text/plain")
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body)));
    }

    @Test
    void webdavListsReadsAndWritesAProjectsShareFolder() throws Exception {
        assertEquals(201, webdav("MKCOL", "/db/share/demo", null).statusCode());
        assertEquals(201, webdav("PUT", "/db/share/demo/notes.txt", "shared notes").statusCode());
        assertEquals(200, webdav("VERSION-CONTROL", "/db/share/demo/notes.txt", null).statusCode());
        // Versions are numbered by their modification dates, which WebDAV gives to the second.
        Thread.sleep(1100);
        assertEquals(204, webdav("PUT", "/db/share/demo/notes.txt", "shared notes, second version").statusCode());

        HttpResponse<String> listing = webdav("PROPFIND", "/db/share/demo/", null);
        assertEquals(207, listing.statusCode());
        assertTrue(listing.body().contains("<D:href>/db/share/demo/notes.txt</D:href>"), listing.body());
        assertEquals("shared notes, second version", server.get("/db/share/demo/notes.txt").body());
        // The first version, found through the server's own WebDAV client on the second connector.
        assertEquals("shared notes", server.get("/db/archive/x1/share/demo/notes.txt").body());

        assertEquals(204, webdav("DELETE", "/db/share/demo/notes.txt", null).statusCode());
        assertEquals(404, server.get("/db/share/demo/notes.txt").statusCode());
        // Writing in the share root itself is not allowed.
        assertEquals(403, webdav("PUT", "/db/share/loose.txt", "x").statusCode());
    }

    @Test
    void webdavFileDeletedThroughFileviewShowsTheCompletionPage() throws Exception {
        // Project Second's share folder, which the server also makes in the background after its start.
        for (int tries = 0; tries < 20 && webdav("PUT", "/db/share/second/old.txt", "old notes").statusCode() != 201; tries++) {
            webdav("MKCOL", "/db/share/second", null);
            Thread.sleep(500);
        }
        assertEquals("old notes", server.get("/db/share/second/old.txt").body());
        Matcher browserId = Pattern.compile("name=\"browserid\" value=\"([0-9a-f]+)\"")
                .matcher(server.get("/traction?type=cachemanager").body());
        assertTrue(browserId.find());
        String page = server.get("/traction?type=fileview&method=delete&path=/db/share/second/old.txt&browserid="
                + browserId.group(1)).body();
        // The view's completion page (src/com/bralatix/sdl/all/operationcomplete.sdl).
        assertTrue(page.contains("<title>Deleted</title>") && page.contains("/db/share/second/old.txt deleted.")
                && page.contains(">Close</button>"), page);
        assertEquals(404, server.get("/db/share/second/old.txt").statusCode());
    }

    private static HttpResponse<String> getProjectsOverGwtRpc(java.net.http.HttpClient client) throws Exception {
        // SdkService.getProjects('r'), serialized as the GWT client sends it (RPC protocol version 7).
        String base = "http://127.0.0.1:" + server.port + "/traction/gwt/";
        return client.send(HttpRequest.newBuilder(URI.create(base + "sdk"))
                .header("Content-Type", "text/x-gwt-rpc; charset=utf-8").header("X-GWT-Permutation", "0123456789ABCDEF")
                .header("X-GWT-Module-Base", base)
                .POST(BodyPublishers.ofString("7|0|5|" + base + "|0123456789ABCDEF|"
                        + "com.bralatix.gwt.traction.client.rpc.SdkService|getProjects|C|1|2|3|4|1|5|" + (int) 'r' + "|"))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void gwtRpcSdkServiceGivesTheProjectsToASignedInUser() throws Exception {
        HttpResponse<String> answer = getProjectsOverGwtRpc(server.client);
        assertEquals(200, answer.statusCode());
        assertTrue(answer.body().startsWith("//OK["), answer.body());
        assertTrue(answer.body().contains("\"Demo\"") && answer.body().contains("\"Second\""), answer.body());

        // A visitor gets the service's exception, which sends the client to the login page.
        HttpResponse<String> visitor = getProjectsOverGwtRpc(java.net.http.HttpClient.newHttpClient());
        assertTrue(visitor.body().startsWith("//EX[") && visitor.body().contains("GwtTractionException")
                && visitor.body().contains("page\\u003Dlogin"), visitor.body());
    }

    @Test
    void gwtRpcResolvedUsersInviteNoUserWhoHasAnAccount() throws Exception {
        // SdkService.getResolvedUsers([a user named admin], project Demo), as the GWT client sends it.
        String base = "http://127.0.0.1:" + server.port + "/traction/gwt/";
        String answer = server.send(HttpRequest.newBuilder(URI.create(base + "sdk"))
                .header("Content-Type", "text/x-gwt-rpc; charset=utf-8").header("X-GWT-Permutation", "0123456789ABCDEF")
                .header("X-GWT-Module-Base", base)
                .POST(BodyPublishers.ofString("7|0|9|" + base + "|0123456789ABCDEF|com.bralatix.gwt.traction.client.rpc.SdkService"
                        + "|getResolvedUsers|java.util.ArrayList/4159755760|com.bralatix.gwt.traction.client.Project/2642562602"
                        + "|com.bralatix.gwt.traction.client.User/797422255|admin|Demo"
                        + "|1|2|3|4|2|5|6|5|1|7|0|0|0|-101|8|0|0|0|0|6|0|-1|9|0|"))).body();
        // users holds the account (its profile), needInvitations (read first: the answer is written backwards) is empty.
        assertTrue(answer.startsWith("//OK[") && answer.contains("\"/traction/profile/1\""), answer);
        assertTrue(answer.contains(",0,2,1,[\"com.bralatix.gwt.traction.client.rpc.ResolvedUsers/"), answer);
    }
}
