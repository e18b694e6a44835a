package com.bralatix.ringi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.support.PluginJournal;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.props.GetPutProperty;

import core.traction.sdk.BehindTheLicenceCheck;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.sdk.data.EntryForm;
import tsi.sdk.data.FormDefinition_;

/**
 * The Ringi approvals plug-in (plugins/com.bralatix.ringi) from the server's start. Articles, requests, reviews and
 * a cancellation are written behind the licence check (BehindTheLicenceCheck) in a JVM of their own, which also
 * runs the jobs that need the program's classes (tokens, the request form's source, the locking listener) and
 * prints what they give; the server then serves the journal, and its ringirequest view shows the approval state
 * through the plug-in's SDL tags.
 */
class RingiTest {

    private static TractionServer server;
    private static Map<String, String> out;
    private static String activityLog;

    private static TractionId post(Context ctx, String entryClass, String title, Map<String, String> props, String verb,
            TractionId target) throws Exception {
        return PluginJournal.post(ctx, entryClass, title, null, props, verb, target);
    }

    /** A new entry's form for the target, with its definition made from the form's schema as the program makes it. */
    private static Map<String, String> formDefaults(Context ctx, String formName, String targetProperty, TractionId target)
            throws Exception {
        FormFactory form = ServerConfiguration.getInstance().getDataFactory().getFormFactory(formName);
        GetPutProperty formProps = PluginJournal.props(new HashMap<>(Map.of("form", formName, "default_" + targetProperty,
                String.valueOf(target.getFqid()))));
        Map<String, String> values = new HashMap<>();
        ((EntryForm) form.createForm(ctx, FormDefinition_.createInstance(ctx, form, formProps,
                ServerConfiguration.getInstance().getDataFactory().getSchema(ctx, form, formProps.toReadOnly(), ctx.getUser()))))
                .onBeforeCreateSources(PluginJournal.props(values));
        return values;
    }

    private static Entry entry(Context ctx, TractionId id) throws Exception {
        return ctx.getJournal().getEntry(id, ctx.createCleanJournalRequest());
    }

    private static String values(Context ctx, String field, TractionId id) throws Exception {
        return ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(field).getValues(entry(ctx, id)).getFullRawValue();
    }

    /** Writes the Ringi entries of the served journal and prints their ids and what the program's classes give. */
    public static void main(String[] args) throws Exception {
        Context ctx = PluginJournal.open(args[0]);
        String admin = String.valueOf(ctx.getUser().getId());

        // A two-phase request whose first phase approved: it waits for phase 2.
        TractionId article = post(ctx, "ringi_article", "New printer", Map.of(), null, null);
        TractionId request = post(ctx, "ringi_request", "New printer request",
                Map.of("ringi_reviewer_1", admin, "ringi_reviewer_2", admin), "tasks", article);
        post(ctx, "ringi_review", "Phase 1 review", Map.of("ringi_review_result", "true"), "reviews", request);
        // A one-phase request, approved; a one-phase request, rejected; a request with a cancellation.
        TractionId travel = post(ctx, "ringi_article", "Travel", Map.of(), null, null);
        TractionId approved = post(ctx, "ringi_request", "Travel request", Map.of("ringi_reviewer_1", admin), "tasks", travel);
        // A copy of the first article (CopyRingiArticle's form links it by "copies").
        post(ctx, "ringi_article", "New printer, again", Map.of(), "copies", article);
        post(ctx, "ringi_review", "Travel review", Map.of("ringi_review_result", "true"), "reviews", approved);
        TractionId rejected = post(ctx, "ringi_request", "Party request", Map.of("ringi_reviewer_1", admin), "tasks",
                post(ctx, "ringi_article", "Party", Map.of(), null, null));
        post(ctx, "ringi_review", "Party review", Map.of("ringi_review_result", "false"), "reviews", rejected);
        TractionId desk = post(ctx, "ringi_article", "Desk", Map.of(), null, null);
        TractionId cancelled = post(ctx, "ringi_request", "Desk request", Map.of("ringi_reviewer_1", admin), "tasks", desk);
        NewEntry cancellation = PluginJournal.newEntry(ctx, "ringi_cancellation", "Desk request cancelled", null, Map.of(), "cancels", cancelled);
        BehindTheLicenceCheck.submit(cancellation);
        // The article's Cancelled tag, which the cancellation form's source adds after its submission.
        NewSingleReclassify tag = entry(ctx, desk).createNewSingleReclassify();
        tag.add(0, RingiUtil.getCancelledLabelNameForProject(entry(ctx, desk)));
        BehindTheLicenceCheck.submit(tag);
        // The lock that the locking listener makes of the article of a posted request, for the server's super user
        // (the listener itself runs only with a licence, require_license): it reaches the licence check.
        RingiUtil.lockRingiArticle(BehindTheLicenceCheck.superUserContext(), request);

        // The request form's source refuses reviewer slots that skip one, and a request without reviewers.
        Map<String, String> skipped = new HashMap<>(), none = new HashMap<>();
        PluginJournal.dataSource(ctx, "ringi_request").setValues(PluginJournal.props(Map.of("project", "Demo", "title", "Chair request",
                "property_ringi_reviewer_2", admin)).toReadOnly(), PluginJournal.props(skipped));
        PluginJournal.dataSource(ctx, "ringi_request").setValues(PluginJournal.props(Map.of("project", "Demo", "title", "Chair request")).toReadOnly(), PluginJournal.props(none));
        PluginJournal.out("slots", skipped.values() + " " + none.values());
        // The request form of an article without a request: its subject is the article's title, and the user's default
        // reviewer of phase 1 (user setting ringi_default_reviewer_1) fills the first reviewer slot.
        UserSettingsChange defaults = ctx.getSdkFactory().createUserSettingsChange();
        defaults.getPropStore().putProperty(RingiUtil.getDefaultReviewersUserPropertyName(1), admin);
        defaults.submit();
        TractionId chair = post(ctx, "ringi_article", "New chair", Map.of(), null, null);
        Map<String, String> requestValues = formDefaults(ctx, "ringi_request", "ringi_request_target_article", chair);
        PluginJournal.out("requestform", new java.util.TreeMap<>(requestValues));
        // The review form of a request takes the request's comment title; a cancelled request takes no review.
        PluginJournal.out("reviewform", new java.util.TreeMap<>(formDefaults(ctx, "ringi_review", "ringi_review_target_request", request)));
        try {
            formDefaults(ctx, "ringi_review", "ringi_review_target_request", cancelled);
        } catch (MessageException refused) {
            PluginJournal.out("reviewrefused", refused.getMessage());
        }
        // The review form's source proposes a reason for an approval.
        PluginJournal.out("reason", PluginJournal.dataSource(ctx, "ringi_review").getUpdatedDependentValues(
                PluginJournal.props(Map.of("property_ringi_review_result", "true")).toReadOnly(), "property_ringi_review_result"));

        // A one-phase request whose only review was saved without a result.
        TractionId lamp = post(ctx, "ringi_request", "Lamp request", Map.of("ringi_reviewer_1", admin), "tasks",
                post(ctx, "ringi_article", "Lamp", Map.of(), null, null));
        post(ctx, "ringi_review", "Lamp review", Map.of(), "reviews", lamp);
        PluginJournal.out("noresult", values(ctx, "ringi_request_status", lamp));

        PluginJournal.out("article", article.getName() + " " + travel.getName());
        PluginJournal.out("request", request.getName() + " " + approved.getName() + " " + rejected.getName() + " "
                + cancelled.getName());
        PluginJournal.out("articlerequest", FullRequestData.getInstanceForArticle(entry(ctx, article)).getRequest().getEntry().getTractionId().equals(request));
        PluginJournal.out("status", values(ctx, "ringi_request_status", request) + " " + values(ctx, "ringi_request_status", approved));
        PluginJournal.out("articlestatus", values(ctx, "ringi_article_request_status", article));
        PluginJournal.out("reviewers", values(ctx, "ringi_phase_reviewers_2", request) + " next " + values(ctx, "ringi_reviewers_next", request)
                + " completed " + values(ctx, "ringi_reviewers_completed", approved));
        PluginJournal.out("assigned", entry(ctx, request).getEntryClass().getUsersAssigned(entry(ctx, request)));
        PluginJournal.out("admin", admin);
        // The article's final review approval date: the approving review's date, none while waiting.
        PluginJournal.out("approvaldate", (RingiArticleEntryClass.DATE_TYPE_RINGI_ARTICLE_FINAL_REVIEW_APPROVAL.getDateFromEntry(
                entry(ctx, travel)) != null) + " " + RingiArticleEntryClass.DATE_TYPE_RINGI_ARTICLE_FINAL_REVIEW_APPROVAL.getDateFromEntry(entry(ctx, article)));
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        out = PluginJournal.write(home, RingiTest.class, "com.bralatix.ringi");
        activityLog = Files.readString(home.resolve("logs/activity.log"));
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    private static String page(int which) throws Exception {
        String name = out.get("request").split(" ")[which];
        HttpResponse<String> page = server.get("/traction?type=ringirequest&proj=Demo&rec=" + name.replaceAll("\\D", ""));
        assertEquals(200, page.statusCode(), page.body());
        return page.body();
    }

    @Test
    void requestPageShowsItsPhasesAndNextReviewer() throws Exception {
        String body = page(0);
        assertTrue(body.contains("<p id=\"phases\"><span class=\"phase\">1</span><span class=\"phase\">2</span></p>"), body);
        assertTrue(body.contains("<p id=\"final\">final 2, next 2</p>"), body);
        assertTrue(body.contains("<p id=\"status\"></p>"), body);
        assertTrue(body.contains("<p id=\"reviewer\">you review next</p>"), body);
    }

    @Test
    void finalPhaseDecidesApprovalRejectionAndCancellation() throws Exception {
        assertTrue(page(1).contains("<p id=\"status\">approved</p>"), page(1));
        assertTrue(page(2).contains("<p id=\"status\">rejected</p>"), page(2));
        assertTrue(page(3).contains("<p id=\"status\">cancelled</p>"), page(3));
    }

    @Test
    void tokensGiveStatusReviewersAndAssignees() {
        assertEquals("true", out.get("articlerequest"));
        assertEquals("waiting approved", out.get("status"));
        assertEquals("waiting", out.get("articlestatus"));
        String admin = out.get("admin");
        assertEquals(admin + " next " + admin + " completed " + admin, out.get("reviewers"));
        assertTrue(out.get("assigned").contains("admin"), out.get("assigned"));
        assertEquals("true null", out.get("approvaldate"));
        assertEquals("no_result", out.get("noresult"));
    }

    @Test
    void formSourcesCheckReviewerSlotsAndProposeAnApprovalReason() {
        assertEquals("[Fill the reviewer slots in order, without skipping one.] [Name at least one reviewer.]", out.get("slots"));
        assertEquals("{property_ringi_review_reason=Approved.}", out.get("reason"));
    }

    @Test
    void requestFormTakesTheArticlesTitleAndTheDefaultReviewer() {
        String form = out.get("requestform");
        assertTrue(form.contains("property_ringi_subject=New chair") && form.contains("property_ringi_reviewer_1=" + out.get("admin") + ",")
                && form.contains("property_ringi_reviewer_2=,"), out.get(""));
        assertTrue(out.get("reviewform").contains("property_ringi_subject=Re: New printer request"), out.get("reviewform"));
        assertEquals("The request has been cancelled.", out.get("reviewrefused"));
    }

    @Test
    void articleLockOfAPostedRequestReachesTheLicenceCheck() {
        assertTrue(activityLog.matches("(?s).*Failed to lock the Ringi article " + out.get("article").split(" ")[0]
                + "\\b.*This journal is restricted to read-only access.*"), activityLog);
    }

    @Test
    void articlePageShowsItsRequestsAndCopies() throws Exception {
        String[] articles = out.get("article").split(" ");
        String printer = server.get("/traction?type=ringiarticle&proj=Demo&rec=" + articles[0].replaceAll("\\D", "")).body();
        assertTrue(printer.contains("<p id=\"requests\">1</p>") && printer.contains("<p id=\"copies\">copied</p>"), printer);
        String travel = server.get("/traction?type=ringiarticle&proj=Demo&rec=" + articles[1].replaceAll("\\D", "")).body();
        assertTrue(travel.contains("<p id=\"copies\">not copied</p>"), travel);
        // The copy action leads to a new article from the article as its template.
        HttpResponse<String> copy = server.get("/traction?type=single&proj=Demo&rec=1&action=CopyRingiArticle&curentry=" + articles[0]);
        assertTrue(copy.headers().firstValue("Location").orElse("").contains("type=newentry&")
                && copy.headers().firstValue("Location").orElse("").contains("edit_property__class=ringi_article&edit_load_template_id=" + articles[0]),
                copy.headers().toString());
    }
}
