package com.bralatix.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.LabelNameManagement;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewErasure;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.support.PluginJournal;

import core.traction.Engine;
import core.traction.sdk.AbstractJournalOperation;
import core.traction.sdk.BehindTheLicenceCheck;
import core.traction.sdk.event.InitListeners;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tsi.config.ConfigurationManager;
import tsi.http.NoHttpServletRequest;
import tsi.sdk.Context_;
import tsi.view.URLspec;

/**
 * The pages that write (comment, note, reclassify, erase; config/views/all and the classic plug-in) tried behind
 * their licence check: a JVM of its own (main) runs each page's steps after the check on the tests' journal
 * (BehindTheLicenceCheck.submit for the record the page builds) and the page's answer for the done write, and the
 * server then shows what was written. The collector's saves, which are not journal records, are tried over HTTP.
 */
class WritingPagesTest {

    private static String post(TractionServer server, String form) throws Exception {
        HttpResponse<String> answer = server.send(java.net.http.HttpRequest.newBuilder(server.uri("/traction"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(java.net.http.HttpRequest.BodyPublishers.ofString(form)));
        assertEquals(200, answer.statusCode(), answer.body());
        return answer.body();
    }

    @Test
    void pagesWriteBehindTheLicenceCheck() throws Exception {
        Path home = TractionServer.newJournalHome();
        Map<String, String> out = PluginJournal.write(home, WritingPagesTest.class, "com.bralatix.classic");
        assertTrue(out.get("commentpage").contains("Your comment " + out.get("comment") + " is posted."), out.get("commentpage"));
        assertTrue(out.get("notepage").contains("Note submitted."), out.get("notepage"));
        assertTrue(out.get("reclassifypage").contains("<title>Reclassification submitted</title>"), out.get("reclassifypage"));

        TractionServer server = TractionServer.start(home);
        try {
            assertEquals(302, server.login("admin", "admin-password").statusCode());
            // The entry with the page's comment and the note (comments of Demo1), and its new label.
            String plan = server.get("/traction?type=single&proj=Demo&rec=1").body();
            assertTrue(plan.contains("comments (3)") && plan.contains("zeppelin"), plan);
            String note = server.get("/traction?type=single&proj=" + out.get("note")).body();
            assertTrue(note.contains("A note from the note page."), note);
            assertTrue(server.get("/traction?type=single&proj=Demo&rec=2").body().contains("(erased)"));
            // Without the licence the reclassify dialog refuses as the comment and note pages do.
            HttpResponse<String> reclassify = server.get("/traction?type=reclassifydialog&proj=Demo&curentry=Demo1");
            assertEquals(400, reclassify.statusCode(), reclassify.body());
            assertTrue(reclassify.body().contains("restricted to read-only access"), reclassify.body());
            // The collector keeps the user's collections outside the journal: it adds and saves without the licence.
            assertTrue(post(server, "type=collector&form=collector&fb_submit=Add+Ids&curentry=Demo1").contains("Quarterly plan"));
            String saved = post(server, "type=collector&form=collector&fb_submit=Save+Collection&collectiontitle=Plans&entryid=Demo1,Second1");
            assertTrue(saved.contains("Second project kickoff") && saved.contains("value=\"Plans\""), saved);
        } finally {
            server.stop();
        }
    }

    /** The collector sorts by creation date in the direction asked: ascending puts the older entry of a project first. */
    @Test
    void collectorSortsByDate() throws Exception {
        TractionServer server = TractionServer.start(TractionServer.newJournalHome());
        try {
            assertEquals(302, server.login("admin", "admin-password").statusCode());
            post(server, "type=collector&form=collector_new&collector_action=addids&addids=Demo2,Demo1");
            String sorted = post(server, "type=collector&form=collector_new&collector_action=sort&sortorder=date&sortdirection=ascending");
            assertTrue(sorted.contains("<option value=\"Demo1\">1. Demo1: Quarterly plan</option><option value=\"Demo2\">2. Demo2:"), sorted);
        } finally {
            server.stop();
        }
    }

    /** The page of the type, made by the program for the URL's request of admin, as the server makes it. */
    private static TractionView page(Map<String, String> url) throws Exception {
        Context_ ctx = NoHttpServletRequest.createInitializedInstance(new URLspec(url),
                Engine.atoms.getUserFromIdOrName("admin")).ctx;
        ctx.initWithViewAssembly(ConfigurationManager.getViewFactory()
                .getOrdinaryViewConfig(ctx.getSkinChooser().getSkin(ctx, null), url.get("type"))
                .createViewAssembly(ctx, ctx.getSkinChooser().getSkin(ctx, null)));
        return ctx.getViewAssembly().getView();
    }

    private static String display(TractionView page, Map<String, Object> state) throws Exception {
        for (Map.Entry<String, Object> field : state.entrySet()) {
            java.lang.reflect.Field f = page.getClass().getDeclaredField(field.getKey());
            f.setAccessible(true);
            f.set(page, field.getValue());
        }
        StringWriter out = new StringWriter();
        page.getClass().getMethod("display", PrintWriter.class).invoke(page, new PrintWriter(out));
        return out.toString();
    }

    /** Writes through the pages' steps behind the licence check on the home given. */
    public static void main(String[] args) throws Exception {
        // The server as the README starts it, in this JVM (an erasure's listeners run on its task service).
        Thread server = new Thread(() -> com.bralatix.Traction.main(new String[] {"-home", args[0]}), "server");
        server.setDaemon(true);
        server.start();
        for (long end = System.currentTimeMillis() + 180_000; !InitListeners.didFirstInit(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "the server did not start");
        }
        Context ctx = NoHttpServletRequest.createInitializedInstance(new URLspec(), Engine.atoms.getUserFromIdOrName("admin")).ctx;
        SdkFactory sdk = ctx.getSdkFactory();
        Project demo = sdk.createProject("Demo");
        TractionId plan = ctx.getRapidSelector().parseTractionId("Demo1");

        // comment (ModernComment.process, trigger "Submit Comment"): a comment on the entry, its title "re:" + the
        // entry's, in the project chosen.
        NewEntry comment = sdk.createNewComment(demo, plan);
        comment.setTitle("re:Quarterly plan");
        comment.setContent("A comment from the comment page.");
        TractionId commentId = BehindTheLicenceCheck.submit(comment);
        PluginJournal.out("comment", commentId);
        PluginJournal.out("commentpage", display(page(Map.of("type", "comment", "proj", "Demo", "rec", "1")),
                Map.of("comment_submitted", true, "newid", commentId)).replace('\n', ' '));

        // note (ModernNote.process, "Submit Note"): a comment on the entry in the user's status project.
        NewEntry note = sdk.createNewComment(ctx.getUser().getStatusProject(ctx), plan);
        note.setTitle("re:Quarterly plan");
        note.setContent("A note from the note page.");
        TractionId noteId = BehindTheLicenceCheck.submit(note);
        PluginJournal.out("note", noteId.getProject().getName() + "&rec=" + noteId.getEntry());
        PluginJournal.out("notepage", display(page(Map.of("type", "note", "proj", "Demo", "rec", "1")),
                Map.of("note_submitted", true, "newid", noteId, "project", "Demo")).replace('\n', ' '));

        // reclassify (ReclassifyDialog.process, "Submit"): the item's labels removed, the selected ones added (a
        // label of the project, made first).
        LabelNameManagement topics = sdk.createLabelNameManagement(demo);
        topics.addCreationRequest(LabelType.TOPIC, "zeppelin");
        BehindTheLicenceCheck.submit((AbstractJournalOperation<?, ?>) topics);
        TractionView reclassify = page(Map.of("type", "reclassifydialog", "proj", "Demo", "curentry", "Demo1"));
        NewSingleReclassify labels = sdk.createNewSingleReclassify(plan.getItemId(0));
        labels.add(0, ctx.getRapidSelector().parseLabelName(":zeppelin", demo));
        PluginJournal.out("reclassify", BehindTheLicenceCheck.submit(labels));
        PluginJournal.out("reclassifypage", display(reclassify, Map.of("wasSubmit", true)).replace('\n', ' '));

        // erase (Erase.erase, "Erase"): all versions of the entry, the erasure recorded in the project chosen.
        NewErasure erasure = sdk.createNewErasure(demo);
        erasure.eraseAllVersions(ctx.getRapidSelector().parseTractionId("Demo2"));
        erasure.setContent("Erased from the erase page.");
        PluginJournal.out("erase", BehindTheLicenceCheck.submit(erasure));
        System.exit(0);
    }
}
