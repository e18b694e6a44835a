package com.bralatix.sdk.http.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.support.PluginJournal;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valbetia.ServerInProcess;

import core.traction.Engine;
import core.traction.sdk.BehindTheLicenceCheck;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tsi.http.NoHttpServletRequest;
import tsi.view.URLspec;

/**
 * The REST writes POST /traction/rest/entry (CreateEntryOperation) and POST /traction/rest/comment
 * (CommentRequestHandler) behind their licence check: a JVM of its own (main) runs the handlers' steps on a JSON body,
 * the record submitted by BehindTheLicenceCheck.submit in place of the checked submit, and prints the handlers' result;
 * the server then gives the written entry and comment through the REST reads, and the entry with its attachment
 * through SOAP. The attachment store: the journal's own (webdav, as the journal creation makes it), or the store
 * before WebDAV (file) whose attachments the server's -migrate2webdav then moves into WebDAV.
 */
class RestWriteTest {

    @Test
    void entryAndCommentWrittenBehindTheLicenceCheckAndMigratedToWebdav() throws Exception {
        Path home = TractionServer.newJournalHome();
        // The store before WebDAV, which stores the entry's attachment without a web server.
        PluginJournal.journalSettings(home, Map.of("attachmentstore", "file"));
        Map<String, String> out = PluginJournal.write(home, RestWriteTest.class, "com.bralatix.classic");
        assertTrue(out.get("entry").matches("\\{\"result\":\\{\"tractionId\":\"Demo\\d+\",\"fqid\":\\d+,\"url\":\"[^\"]*\",\"action\":\"created\"}}"),
                out.get("entry"));
        String entry = out.get("entry").replaceAll(".*\"tractionId\":\"(\\w+)\".*", "$1");
        String comment = out.get("comment").replaceAll(".*\"tractionId\":\"(\\w+)\".*", "$1");
        // The server's WebDAV migration moves the attachment into WebDAV and restarts (exit code 3).
        Process migration = new ProcessBuilder(TractionServer.java(), "-cp", TractionServer.serverClassPath(), "com.bralatix.Traction",
                "-home", home.toString(), "-migrate2webdav").redirectErrorStream(true).start();
        migration.getOutputStream().close();
        String migrated = new String(migration.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(migration.waitFor() == 3 && migrated.contains("Migration Complete."), migrated);

        TractionServer server = TractionServer.start(home);
        try {
            assertEquals(302, server.login("admin", "admin-password").statusCode());
            assertEquals("plan", server.get("/db/attachments/demo/" + entry.substring(4) + "/1/plan.txt").body());
            HttpResponse<String> written = server.get("/traction/rest/entry/" + entry + "/edit");
            assertEquals(200, written.statusCode(), written.body());
            assertTrue(written.body().contains("\"title\":\"From REST\""), written.body());
            String commented = server.get("/traction/rest/entry/" + comment + "/edit").body();
            assertTrue(commented.contains("\"title\":\"Re: From REST\"") && commented.contains("Agreed through REST."), commented);
            // The SOAP client's GetEntryForEdit gives the entry with its attachment (FileData sent as NewAttachment).
            com.bralatix.soap.client.PublishEntry edit = new com.bralatix.soap.client.Traction(
                    server.uri("/soap/rpcrouter").toURL(), "admin:admin-password").GetEntryForEdit(entry, "html");
            assertEquals("From REST", edit.getTitle());
            assertEquals("plan.txt", edit.getAttachments()[0].getFilename());
        } finally {
            server.stop();
        }
    }

    /**
     * The journal as the creation makes it (attachment store webdav): an entry's attachment, written in a request of the
     * running server, is stored in WebDAV and served: the link on the entry's page, REST, SOAP.
     */
    @Test
    void attachmentStoredInWebdavAndServed() throws Exception {
        Path home = TractionServer.newJournalHome();
        String entry = PluginJournal.write(home, RestWriteTest.class, "com.bralatix.classic", "webdav").get("entry")
                .replaceAll(".*\"tractionId\":\"(\\w+)\".*", "$1");
        TractionServer server = TractionServer.start(home);
        try {
            assertEquals(302, server.login("admin", "admin-password").statusCode());
            String link = "/traction?type=single&proj=Demo&rec=" + entry.substring(4) + "&rs=" + entry + "%401";
            assertTrue(server.get("/traction?type=single&proj=Demo&rec=" + entry.substring(4)).body()
                    .contains(link + "\">dock-rota.txt</a>"));
            String file = server.get(link).headers().firstValue("Location").orElseThrow();
            assertEquals("pier 4", server.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(file))).body());
            assertTrue(server.get("/traction/rest/entry/" + entry + "/edit").body().contains("\"filename\":\"dock-rota.txt\""));
            com.bralatix.soap.client.NewAttachment attachment = new com.bralatix.soap.client.Traction(server.uri("/soap/rpcrouter")
                    .toURL(), "admin:admin-password").GetEntryForEdit(entry, "html").getAttachments()[0];
            assertEquals("dock-rota.txt", attachment.getFilename());
            assertEquals("", attachment.getDescription()); // not "This attachment is not available on the server."
        } finally {
            server.stop();
        }
    }

    /** CreateEntryOperation.execute's steps after reading the body, the submit behind the licence check. */
    private static String createEntry(Context context, JsonObject body) throws Exception {
        NewEntry entry = context.getSdkFactory().createNewEntry(RestWriteUtil.resolveProject(context, RestWriteUtil.getString(body, "project")));
        RestWriteUtil.applyContentFields(context, entry, body);
        RestWriteUtil.applyAttachments(context, entry, body);
        return JSONUtil.getPrintedObject(RestWriteUtil.createResult(context, BehindTheLicenceCheck.submit(entry), "created"));
    }

    /** CommentRequestHandler.post's steps after reading the body (the project inferred from the target). */
    private static String createComment(Context context, JsonObject body) throws Exception {
        TractionId target = RestWriteUtil.parseEntryOrItemId(context, RestWriteUtil.getRequiredString(body, "target"));
        NewEntry comment = context.getSdkFactory().createNewComment(target.getProject(), target);
        RestWriteUtil.applyContentFields(context, comment, body);
        RestWriteUtil.applyAttachments(context, comment, body);
        return JSONUtil.getPrintedObject(RestWriteUtil.createResult(context, BehindTheLicenceCheck.submit(comment), "created"));
    }

    /**
     * Writes the entry and its comment on the home given, as the REST requests' bodies ask; with a second argument, the
     * entry with its attachment only, in a request of admin of the server started in this JVM.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 1) {
            ServerInProcess.run(args[0], ctx -> ServerInProcess.inRequest("admin", context -> PluginJournal.out("entry",
                    createEntry(context, JsonParser.parseString("{\"project\":\"Demo\",\"title\":\"Dock rota\",\"attachments\":"
                            + "[{\"filename\":\"dock-rota.txt\",\"contentBase64\":\"cGllciA0\"}]}").getAsJsonObject()))));
        }
        BehindTheLicenceCheck.openJournal(new File(args[0]));
        Context context = NoHttpServletRequest.createInitializedInstance(new URLspec(), Engine.atoms.getUserFromIdOrName("admin")).ctx;
        String entry = createEntry(context, JsonParser.parseString(
                "{\"project\":\"Demo\",\"title\":\"From REST\",\"content\":\"<p>Posted through REST.</p>\","
                + "\"attachments\":[{\"filename\":\"plan.txt\",\"contentBase64\":\"cGxhbg==\"}]}").getAsJsonObject());
        PluginJournal.out("entry", entry);
        String target = entry.replaceAll(".*\"tractionId\":\"(\\w+)\".*", "$1");
        PluginJournal.out("comment", createComment(context, JsonParser.parseString(
                "{\"target\":\"" + target + "\",\"title\":\"Re: From REST\",\"content\":\"<p>Agreed through REST.</p>\"}").getAsJsonObject()));
        System.exit(0);
    }
}
