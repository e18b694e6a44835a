package tsi.sdk.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.PostTag;
import com.bralatix.sdk.util.Transformer;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.sdk.BehindTheLicenceCheck;
import tsi.atom.TsiDbUser;
import tsi.config.ConfigurationManager;
import tsi.http.NoHttpServletRequest;
import tsi.view.URLspec;

/**
 * The forms, sources, transformers and writing tags of the admin tools and page add-ons in plugins/, in this JVM on the
 * tests' journal opened as the server's start opens it, with the server's super user (BehindTheLicenceCheck: the
 * writes that the licence check guards run the program's own steps after the check).
 */
class AdminToolsTest {

    private static Context ctx;

    @BeforeAll
    static void open() throws Exception {
        Path home = TractionServer.newJournalHome();
        // A page of a plug-in in the home holding the post tag (075) as a template would.
        Path sdl = Files.createDirectories(home.resolve("plugins/toolspost/config/sdl"));
        Files.writeString(home.resolve("plugins/toolspost/plugin.properties"), "name=toolspost\n");
        Files.writeString(sdl.resolve("toolstoc.sdl"), "<entries volume=\"full\"><entry.body/></entries>");
        Files.writeString(sdl.resolve("toolspost.sdl"),
                "<post edit_title=\"Posted by the tag\" edit_content=\"&lt;p&gt;Content of the tag.&lt;/p&gt;\" edit_project=\"Demo\"/>");
        BehindTheLicenceCheck.openJournal(home.toFile());
        ctx = BehindTheLicenceCheck.superUserContext();
    }

    private static GetPutProperty formProperties(String form, String... more) {
        Map<String, String> props = new HashMap<>(Map.of("form", form));
        for (int i = 0; i < more.length; i += 2) props.put(more[i], more[i + 1]);
        return SimpleProperties.asGetPutProperty(props);
    }

    /** The source of form "name" (config/data/sources) given the form's values; gives the errors it saves. */
    private static Map<String, String> submit(String name, GetPutProperty formProperties, Map<String, String> values)
            throws Exception {
        DataSource source = ConfigurationManager.getDataFactory().getDataSourceFactory(name)
                .createSource(ctx, null, FormDefinition_.createForTesting(formProperties, null));
        Map<String, String> errors = new HashMap<>();
        source.setValues(SimpleProperties.asGetProperty(values), SimpleProperties.asGetPutProperty(errors));
        return errors;
    }

    /** 017: the selected user becomes a member of the selected group; no valid group or user is an error. */
    @Test
    void addUsersToGroups() throws Exception {
        Principal group = people().getGroupsProperty().getPrincipals().iterator().next();
        assertTrue(people().getGroupsProperty().getGroup(group.getId()).toLiveGroup().getMembers().isEmpty());
        GetPutProperty form = formProperties("adduserstogroups");
        assertEquals(Map.of(), submit("adduserstogroups", form, Map.of("users", "1", "groups", group.getEncoding())));
        assertEquals("traction:u:1", people().getGroupsProperty().getGroup(group.getId()).toLiveGroup().getMembers()
                .iterator().next().getEncoding());
        assertEquals(List.of("No users specified."),
                List.copyOf(submit("adduserstogroups", form, Map.of("users", "999", "groups", group.getEncoding())).values()));
        assertEquals(List.of("No TeamPage-managed groups specified."),
                List.copyOf(submit("adduserstogroups", form, Map.of("users", "1", "groups", "traction:u:1")).values()));
    }

    /** The details of a group are for its members and admins: a user outside Demo's group is refused them. */
    @Test
    void groupDetailsAreRefusedToANonMember() throws Exception {
        BehindTheLicenceCheck.submit((core.traction.sdk.AbstractJournalOperation<?, ?>) ctx.getSdkFactory()
                .createNewUser("outsider", "outsider-password", true, false, null, null, SimpleProperties.emptyGetProperty()));
        Context outsider = NoHttpServletRequest.createInitializedInstance(new URLspec(), Engine.atoms.getUser("outsider")).ctx;
        Principal group = ((Project_) Engine.atoms.getProject("Demo")).getProjectDataInterpreter().getGroupsProperty()
                .getPrincipals().iterator().next();
        assertThrows(com.bralatix.sdk.AuthenticationException.class, () -> ((tsi.sdk.TractionSecurityManager_) outsider
                .getSecurityManager()).checkSeePrincipalDetailsX(outsider, group));
    }

    private static core.traction.journal.atom.data.ProjectDataInterpreter people() {
        return ((Project_) Engine.atoms.getProject("People")).getProjectDataInterpreter();
    }

    /** 075: the post tag's entry, made from the attributes of the tag in a template, is posted behind the check. */
    @Test
    void postTagEntryBehindTheLicenceCheck() throws Exception {
        SdlFactory sdl = ctx.getSdlFactory();
        CompiledTemplate template = sdl.getCompiledTemplate("config.sdl.toolspost");
        Tag root = template.getRootBlock();
        Scope scope = sdl.createGlobalScope(template, ctx, root);
        PostTag post = find(root);
        Method getNewEntry = PostTag.class.getDeclaredMethod("getNewEntry", Scope.class,
                EditFormParser.EditFormDataForSubmission.class);
        getNewEntry.setAccessible(true);
        NewEntry entry = (NewEntry) getNewEntry.invoke(post, scope,
                new EditFormParser.EditFormDataForSubmission(ctx, post.getAttributesAsGetProperty(scope)));
        TractionId id = BehindTheLicenceCheck.submit(entry);
        assertEquals("Demo", id.getProject().getName());
        assertEquals("Posted by the tag", ctx.getJournal().getEntry(id, ctx.createCleanJournalRequest()).getTitleText());
    }

    /** The post tag in the template (its root is wrapped in the plug-in's scope tag). */
    private static PostTag find(Tag tag) {
        if (tag instanceof PostTag post) return post;
        for (com.bralatix.sdk.sdl.Template child : tag.getChildren()) {
            PostTag found = child instanceof Tag t ? find(t) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** 040: the quick file-name search needs a search engine; the server here has none configured. */
    @Test
    void quickFileNameSearchWithoutEngine() throws Exception {
        assertEquals(Map.of("_search", "No search engine."),
                submit("quickfilenamesearch", formProperties("quickfilenamesearch"), Map.of("field_value", "plan")));
    }

    /** The label field type (config/data/field/types/label.properties): the tag given in kanban_task's tags field
     * has the label widget, and its tag reaches the new task as the source's submit strategy applies it, behind the licence check. */
    @Test
    void labelFieldTagReachesTheEntry() throws Exception {
        com.bralatix.sdk.config.DataFactory data = ConfigurationManager.getDataFactory();
        com.bralatix.sdk.data.FormFactory factory = data.getFormFactory("kanban_task");
        GetPutProperty props = formProperties("kanban_task", "proj", "Demo");
        FormDefinition_ form = FormDefinition_.createInstance(ctx, factory, props, data.getSchema(ctx, factory, props.toReadOnly(), null));
        com.bralatix.sdk.data.Field tags = form.getField("tags");
        assertEquals("label", tags.getFieldType().getClientFieldType(ctx, form, tags)); // the dialog's label widget
        AbstractEntrySource source = (AbstractEntrySource) data.getDataSourceFactory("kanban_task").createSource(ctx,
                factory.getConfiguration().getNamespace("kanban_task"), form);
        com.bralatix.sdk.props.GetProperty values = SimpleProperties.asGetProperty(Map.of("project", "Demo", "title", "Card",
                "tags", "+:urgent")); // a new tag (rapid selector form)
        Project_ demo = (Project_) Engine.atoms.getProject("Demo");
        com.bralatix.sdk.edit.NewContentEntry entry = tsi.sdk.data.entry.EntryFormUtil.createNewEntry(ctx, source.operation, demo);
        AbstractEntrySource.readForm(source.getValuesSink(entry, true, values), source.getFieldNames(), values);
        java.util.Set<com.bralatix.sdk.LabelName> adds = new java.util.LinkedHashSet<>();
        tsi.sdk.data.entry.AbstractSubmitStrategy.determineLabelsForReclassify(ctx, demo.getEntryId(0), source, values,
                new java.util.HashSet<>(), adds, source.getLabelGrouper(demo));
        // TagsWithMainEntrySubmitStrategy.submit sets them so, before entry.submit() and its licence check.
        entry.setLabels(adds.stream().map(com.bralatix.sdk.LabelName::getRapidSelectorFormat).toList());
        TractionId id = BehindTheLicenceCheck.submit(entry);
        assertEquals(":Demo:urgent", ctx.getJournal().getEntry(id, ctx.createCleanJournalRequest())
                .getTitleItem().getLabels().getNormal().next().getLabelName().getName());
    }

    /** 006 tagfilter: the form takes only tag views with tags. */
    @Test
    void tagFilterFormTakesTagViewsOnly() throws Exception {
        for (String[] url : new String[][] {{"/traction?type=projects", "This type of view does not support the tag filter form."},
                {"/traction?type=cat&proj=Demo", "No tags for tag view."}}) {
            GetPutProperty props = formProperties("tagfilter", "url", url[0]);
            Form form = ConfigurationManager.getDataFactory().getFormFactory("tagfilter")
                    .createForm(ctx, FormDefinition_.createForTesting(props, null));
            assertEquals(url[1], assertThrows(MessageException.class, () -> form.onBeforeCreateSources(props)).getMessage());
        }
    }

    /** 006 tagfilter: a submit on a tag view gives the view's URL filtered by the entered tags (entry field "tags"). */
    @Test
    void tagFilterMakesTheFilteredUrl() throws Exception {
        NewEntry entry = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("Demo"));
        entry.setTitle("Tagged");
        entry.addLabel("+:alpha");
        BehindTheLicenceCheck.submit(entry);
        GetPutProperty props = formProperties("tagfilter", "url", "/traction?type=cat&proj=Demo&cat=alpha");
        assertEquals(Map.of(), submit("tagfilter", props, Map.of("tags", ":Demo:alpha")));
        assertEquals("/traction?type=cat&proj=Demo&cat=alpha&rec=&find=%28AND%20%3ADemo%3Aalpha%20%28f%20tags%3A%3A%3ADemo%3Aalpha%29%29",
                props.getProperty("new_url"));
    }

    /** 006 contrib.toc: the token "toc" in an entry's content is written by its renderer (its title, then the links to the
     * entry's heading items, each the heading's text without its tags). */
    @Test
    void tableOfContentsToken() throws Exception {
        NewEntry entry = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("Demo"));
        entry.setTitle("Guide");
        entry.setContent("<p>[[ /token toc title=Contents ]]</p><h1>First part</h1><p>Text</p><h2>Detail</h2>");
        TractionId id = BehindTheLicenceCheck.submit(entry);
        Context page = NoHttpServletRequest.createInitializedInstance(new URLspec(Map.of("proj", "Demo", "rec",
                String.valueOf(id.getEntry()))), TsiDbUser.superuser()).ctx;
        StringWriter out = new StringWriter();
        ctx.getSdlFactory().getCompiledTemplate("config.sdl.toolstoc").eval(page, new PrintWriter(out));
        String toc = out.toString();
        assertTrue(toc.startsWith("<p>Contents<br><ul><li><a href=") && toc.contains("&anchor=Demo" + id.getEntry() + ".02\">First part</a>")
                && toc.contains("&anchor=Demo" + id.getEntry() + ".04\">Detail</a>"), toc);
    }

    /**
     * An edit of an HTML entry starts from its content with its markup; asked for HTML, it switches to HTML and gives the
     * HTML edit rendering, whose elements carry their marks (traction_rs).
     */
    @Test
    void anEditStartsFromTheEntrysMarkup() throws Exception {
        NewEntry entry = ctx.getSdkFactory().createNewEntry(ctx.getSdkFactory().createProject("Demo"));
        entry.setTitle("Formatted");
        entry.setContent("<h1>Heading</h1><p>Text <b>bold</b></p>");
        TractionId id = BehindTheLicenceCheck.submit(entry);
        com.bralatix.sdk.edit.NewEdit edit = ctx.getJournal().getEntry(id, ctx.createCleanJournalRequest()).createNewEdit();
        String content = edit.getContent(com.bralatix.sdk.edit.NewContentEntry.ContentFormat.HTML);
        assertTrue(edit.getContentFormat() == com.bralatix.sdk.edit.NewContentEntry.ContentFormat.HTML
                && content.contains("<h1 traction_rs=") && content.contains("<b>bold</b>"), content);
    }

    /** 006 contrib.toc: the transformer fills each toc element with links to the H1 headings of the text. */
    @Test
    void tableOfContentsTransformer() {
        assertEquals("<toc>[[ /link SandBox128.01 'One' ]][[ /link SandBox128.02 'Two' ]]</toc><h1>One</h1><h1 id=\"b\">Two</h1>",
                Transformer.getTransformer("toc").transform("<toc>old</toc><h1>One</h1><h1 id=\"b\">Two</h1>"));
    }

    /**
     * A new task of a list whose title ends with the separator directive is the list's separator, of the entry class
     * separator (config/entry/classes), which the ordered list finds as x(separator) (config/entry/indextypes).
     */
    @Test
    void taskListSeparatorHasTheSeparatorClass() throws Exception {
        GetPutProperty form = formProperties("tasklist", "listctx", "worklist:1");
        com.bralatix.sdk.props.GetProperty task = SimpleProperties.asGetProperty(Map.of("class", "task"));
        EntrySource source = new EntrySource(ctx, null, FormDefinition_.createForTesting(form, null), task,
                new tsi.sdk.data.entry.DefaultParameters(ctx, task, form, "fqid", "exact"));
        com.bralatix.sdk.props.GetProperty values = SimpleProperties.asGetProperty(Map.of("project", "Demo", "title", "Phase two:"));
        com.bralatix.sdk.edit.NewContentEntry entry = tsi.sdk.data.entry.EntryFormUtil.createNewEntry(ctx, source.operation,
                (Project_) Engine.atoms.getProject("Demo"));
        AbstractEntrySource.readForm(source.getValuesSink(entry, true, values), java.util.Set.of("project", "title"), values);
        TractionId id = BehindTheLicenceCheck.submit(entry);
        com.bralatix.sdk.JournalRequest separators = ctx.createCleanJournalRequest();
        com.bralatix.sdk.util.SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(separators, java.util.Set.of("separator"));
        com.bralatix.sdk.Entry separator = ctx.getJournal().getEntries(List.of(id), separators).next();
        assertTrue(separator.isSeparator());
        assertEquals("Phase two", separator.getTitleText());
    }

    /** A form whose factory lists no sources holds the fields added to it under its default source and contains them. */
    @Test
    void formWithoutSourcesContainsItsFields() throws Exception {
        com.bralatix.sdk.config.DataFactory data = ConfigurationManager.getDataFactory();
        com.bralatix.sdk.data.FormFactory factory = data.getFormFactory("kanban_task");
        GetPutProperty props = formProperties("kanban_task", "proj", "Demo");
        com.bralatix.sdk.data.Field title = FormDefinition_.createInstance(ctx, factory, props,
                data.getSchema(ctx, factory, props.toReadOnly(), null)).getField("title");
        FormDefinition_ form = FormDefinition_.createForTesting(formProperties("anonymous"), null);
        form.addField(ctx, title);
        assertTrue(form.containsField(title));
    }
}
