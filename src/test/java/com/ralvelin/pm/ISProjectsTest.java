package com.ralvelin.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.support.PluginJournal;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.sdk.AbstractJournalOperation;
import core.traction.sdk.BehindTheLicenceCheck;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.config.ConfigurationManager;
import tsi.sdk.props.GroupsProperty;

/**
 * The IS project requests plug-in (plugins/com.ralvelin.pm) from the server's start. Its writer JVM makes the project
 * ISProjects and an entry labelled with a project:* label there behind the licence check, puts the user admin into a
 * group of People, and asks the action NewISProjectsEntry and the form isprojects_entry what they offer before and
 * after; the server's isprojects view then shows where a new request goes and the SPA users.
 */
class ISProjectsTest {

    private static TractionServer server;
    private static Map<String, String> out;

    private static int tool(Context ctx, String action, TractionId entry) throws Exception {
        ctx.getCurrentScope().setCurrentEntry(entry == null ? null : ctx.getJournal().getEntry(entry, ctx.createCleanJournalRequest()));
        return ConfigurationManager.getActionFactory().getAction(action).createActionDisplay(ctx).showToolMode();
    }

    /** Writes ISProjects and its entry, and prints what the action and the form give. */
    public static void main(String[] args) throws Exception {
        Context ctx = PluginJournal.open(args[0]);
        PluginJournal.out("toolbefore", tool(ctx, "NewISProjectsEntry", null));
        BehindTheLicenceCheck.submit((AbstractJournalOperation<?, ?>) ctx.getSdkFactory().createNewProject("ISProjects", null, null,
                false, false, true, SimpleProperties.asGetPutProperty(new HashMap<>()).toReadOnly()));
        Project isProjects = ctx.getSdkFactory().createProject("ISProjects");
        PluginJournal.out("isprojects", isProjects.getId());
        PluginJournal.out("tool", tool(ctx, "NewISProjectsEntry", null));
        // With ralvelin_require_project_label, only on an entry with a project:* label of ISProjects.
        TractionId labelled = BehindTheLicenceCheck.submit(labelledEntry(ctx, isProjects));
        TractionId plain = PluginJournal.post(ctx, null, "Plain entry", null, Map.of(), null, null);
        PluginJournal.out("labelledtool", tool(ctx, "NewISProjectsEntryLabelled", labelled) + " " + tool(ctx, "NewISProjectsEntryLabelled", plain));
        // No current entry and no main entry: no project:* label to require, so the action is hidden.
        try {
            PluginJournal.out("noentrytool", tool(ctx, "NewISProjectsEntryLabelled", null));
        } catch (RuntimeException e) {
            PluginJournal.out("noentrytool", e);
        }
        // The PMO project form's tag, the form giving both default tags and the default project: the project:* label
        // becomes the current label.
        com.bralatix.sdk.sdl.Scope scope = ctx.getCurrentScope();
        tsi.sdk.data.FormDefinition_.createForTesting(PluginJournal.props(new HashMap<>(Map.of("form", "isprojects_entry",
                "default_tags", "+:review", "default_ralvelin_project", "+:project:datacentre"))), null).modifyScope(scope);
        java.lang.reflect.Method identified = com.ralvelin.pm.sdl.tag.PMOProjectFormTag.class.getDeclaredMethod("onProjectIdentified",
                com.bralatix.sdk.sdl.Scope.class, Project.class);
        identified.setAccessible(true);
        try {
            identified.invoke(new com.ralvelin.pm.sdl.tag.PMOProjectFormTag(ConfigurationManager.getSdlFactory().getTagConfiguration("pmoprojectform")),
                    scope, isProjects);
            PluginJournal.out("pmolabel", com.bralatix.sdk.tag.LabelNameTag.getCurrentLabelName(scope).getLocalName());
        } catch (java.lang.reflect.InvocationTargetException e) {
            PluginJournal.out("pmolabel", e.getCause());
        }
        // The form's default project.
        HashMap<String, String> formProps = new HashMap<>(Map.of("form", "isprojects_entry"));
        ConfigurationManager.getDataFactory().getFormFactory("isprojects_entry").createForm(ctx,
                tsi.sdk.data.FormDefinition_.createForTesting(PluginJournal.props(formProps), null)).onBeforeCreateSources(PluginJournal.props(formProps));
        PluginJournal.out("defaultproject", formProps.get("default_project"));
        // The SPA group: the first group of People, with the user admin.
        String group = ((Project_) Engine.atoms.getProject("People")).getProjectDataInterpreter().getGroupsProperty().getPrincipals().iterator().next().getId();
        PluginJournal.out("group", group + " " + GroupsProperty.addUsersToGroup(((tsi.sdk.Context_) ctx).getUserContext(), group, Set.of(Engine.atoms.getUserFromIdOrName("admin"))));
        System.exit(0);
    }

    private static com.bralatix.sdk.edit.NewEntry labelledEntry(Context ctx, Project isProjects) throws Exception {
        com.bralatix.sdk.edit.NewEntry entry = ctx.getSdkFactory().createNewEntry(isProjects);
        entry.setTitle("Data centre move");
        entry.setContent("<p>Move the data centre.</p>");
        entry.setLabels(java.util.List.of("+:project:datacentre"));
        return entry;
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        out = PluginJournal.write(home, ISProjectsTest.class, "com.ralvelin.pm");
        PluginJournal.journalSettings(home, Map.of("alcoapm_spa_group", out.get("group").split(" ")[0]));
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    @Test
    void requestsGoToISProjectsWhereItsAuthorsMayPost() throws Exception {
        // Before ISProjects exists the action is hidden; then shown, on a labelled entry only where a label is required.
        assertEquals("0", out.get("toolbefore"), out.get(""));
        assertEquals("-1", out.get("tool"));
        assertEquals("-1 0", out.get("labelledtool"));
        assertEquals(out.get("isprojects"), out.get("defaultproject"));
        HttpResponse<String> page = server.get("/traction?type=isprojects");
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("<p id=\"target\">New requests go to ISProjects.</p>"), page.body());
        // The form dialog (the forms service) opens the request form with its fields.
        String form = server.formsRpc(false, Map.of("form", "isprojects_entry"), Map.of());
        assertTrue(form.startsWith("//OK") && form.contains("\"ralvelin_project\""), form);
    }

    @Test
    void labelledActionIsHiddenWithoutAnEntry() {
        assertEquals("0", out.get("noentrytool"), out.get(""));
    }

    @Test
    void pmoProjectFormTakesTheProjectTagBesideTheDefaultTags() {
        assertEquals("project:datacentre", out.get("pmolabel"), out.get(""));
    }

    @Test
    void spaUsersAreTheMembersOfTheSpaGroup() throws Exception {
        assertTrue(out.get("group").endsWith(" SUCCESS"), out.get("group"));
        String body = server.get("/traction?type=isprojects").body();
        assertTrue(body.contains("<ul id=\"spa\"><li>admin</li></ul>"), body);
    }

    @Test
    void pmoProjectFormNeedsAProjectTag() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=pmoproject");
        assertEquals(400, page.statusCode(), page.body());
        assertTrue(page.body().contains("project:* tag required for this form."), page.body());
    }
}
