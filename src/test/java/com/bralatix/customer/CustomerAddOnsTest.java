package com.bralatix.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.LabelNameManagement;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bridabex.data.CopyOpportunitySource;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.support.PluginJournal;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import core.traction.Engine;
import core.traction.sdk.AbstractJournalOperation;
import core.traction.sdk.BehindTheLicenceCheck;

import jakarta.mail.internet.MimeMessage;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.atom.TsiDbUser;
import tsi.config.ConfigurationManager;
import tsi.config.ListenerConfig;
import tsi.http.NoHttpServletRequest;
import tsi.sdk.Context_;
import tsi.sdk.data.ClassicEntrySource;
import tsi.sdk.data.FormDefinition_;
import tsi.view.URLspec;

/**
 * The small customer add-ons of plugins/ from the server's start, on the tests' journal. Tags, entries with
 * properties and a tag change are written behind the licence check (BehindTheLicenceCheck) in a JVM of its own, which
 * also runs the jobs that the licence check or the visitor login guard there: the listener notifycommenters (its mails
 * go to GreenMail on localhost) and the visitor's search form. The server then serves the journal: the plug-ins' tags
 * on one page of a plug-in that the test puts in the server's home ("customertest", view "customertags"), the views, actions
 * and forms.
 */
class CustomerAddOnsTest {

    private static final String TEMPLATE = String.join("\n",
        "<p id=\"org\">[<organizationname/>]</p>",
        "<p id=\"due\">[<defaultduedate/>]</p>",
        "<p id=\"moddate\"><entries type=\"rchron\" proj=\"Demo\">[<entry.tractionid/> <entryorattachmentlastmodifieddate/>]</entries></p>",
        "<p id=\"contact\"><entries type=\"rchron\" proj=\"Demo\">[<contactformattedname formatJournalPropertyName=\"crm_name_format\"/>]</entries></p>",
        "<p id=\"init\">[<importinit>first<else/>not first</importinit>][<importinit>first<else/>not first</importinit>]</p>",
        "<p id=\"traverse\"><importfilestraverse url=\"/db/share/\">[${current.File.count}]</importfilestraverse></p>",
        "<p id=\"trip\"><projectstripreport>[<project.name/>]</projectstripreport></p>",
        "<p id=\"labels\"><filteredlabelnames pattern=\"milestone:.*|phase:.*\">[<labelnamersformat/>]</filteredlabelnames></p>",
        "<p id=\"entrylabels\"><entries type=\"rchron\" proj=\"Demo\"><filteredentrylabels pattern=\"phase:.*|review\">[<entry.tractionid/>]</filteredentrylabels></entries></p>");

    /** The entry form tags (101, 107), on a page of their own, evaluated with the request's parameters. */
    private static final String FORMS = String.join("\n",
        "<p id=\"trip\"><newtripreport>[new trip report in ${edit.projectname}]<else/>[no trip report]</newtripreport></p>",
        "<p id=\"select\"><selectprojecttripreport/></p>",
        "<p id=\"newmilestone\"><newmilestone>[${edit.milestone.status}|${edit.milestone.name}|${edit.milestone.manager}]</newmilestone></p>",
        "<p id=\"editmilestone\"><editmilestone>[${edit.milestone.status}|${edit.milestone.name}|${edit.milestone.phase}]<else/>[no edit]</editmilestone></p>");

    private static TractionServer server;
    private static GreenMail mail;
    private static Map<String, String> out;
    private static String tags;

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        int smtpPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            smtpPort = socket.getLocalPort();
        }
        mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        PluginJournal.serverSettings(home, Map.of("smtpserver", "127.0.0.1", "mail_smtp_port", String.valueOf(smtpPort),
                "digestsender", "traction@localhost"));
        // The spaces of the visitors' search (Second); the spaces unused for trip reports (People, Second); the contact
        // name pattern.
        PluginJournal.journalSettings(home, Map.of("aprn_visitor_search_projects", "2", "tripreport_projects", "0,2",
                "tripreport_projects_store_unused", "true", "crm_name_format", "%lastname%, %firstname%"));
        // The address of admin, as the user's settings store it.
        Files.writeString(home.resolve("journal/users/1.prop"), "\nemails=admin@localhost\n", StandardOpenOption.APPEND);
        out = PluginJournal.write(home, CustomerAddOnsTest.class, "com.bridabex.notifycommenters");

        Path plugin = home.resolve("plugins/customertest/config");
        Files.createDirectories(plugin.resolve("views/all"));
        Files.createDirectories(plugin.resolve("sdl"));
        Files.writeString(plugin.resolve("../plugin.properties"), "name=customertest\n");
        Files.writeString(plugin.resolve("views/all/customertags.properties"), "sdl=config.sdl.customertags\n");
        Files.writeString(plugin.resolve("sdl/customertags.sdl"), "<html><body>\n" + TEMPLATE + "\n</body></html>\n");
        Files.writeString(plugin.resolve("views/all/customerforms.properties"), "sdl=config.sdl.customerforms\n");
        Files.writeString(plugin.resolve("sdl/customerforms.sdl"), "<html><body>\n" + FORMS + "\n</body></html>\n");
        // The statistics views with the tags to count (032).
        for (String view : new String[] {"Statistics", "ProgressStatistics"}) {
            Files.writeString(plugin.resolve("views/all/customer" + view.toLowerCase(Locale.ROOT) + ".properties"), String.join("\n",
                    "tractionview=com.bralatix.customer.opa.stats." + view,
                    "titleprovider=com.bralatix.customer.opa.stats.Statistics$" + (view.equals("Statistics") ? "Titles" : "ProgressTitles"),
                    "headerprinter=com.bralatix.template.classic.ClassicHeader",
                    "entryprinter=com.bralatix.template.classic.ClassicEntry",
                    "footerprinter=com.bralatix.template.classic.ClassicFooter",
                    "overviewlabels=" + (view.equals("Statistics") ? ":Demo:review,:Demo:milestone:alpha" : "+:Demo:review,-:Demo:review")
                            + ",{total}", "userlabels=+:Demo:review,-:Demo:review,{total}", ""));
        }
        // Statistics whose one listed administrator is an account that no longer exists.
        Files.writeString(plugin.resolve("views/all/customerstatadmins.properties"), String.join("\n",
                "tractionview=com.bralatix.customer.opa.stats.Statistics", "statadmins=formeradmin",
                "userscanseetheirownstats=false", "overviewlabels=:Demo:review,{total}", ""));
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
        tags = page("/traction?type=customertags");
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
        if (mail != null) mail.stop();
    }

    private static String page(String pathAndQuery) throws Exception {
        HttpResponse<String> page = server.get(pathAndQuery);
        assertEquals(200, page.statusCode(), pathAndQuery + "\n" + page.body());
        return page.body();
    }

    private static String location(String pathAndQuery) throws Exception {
        HttpResponse<String> answer = server.get(pathAndQuery);
        assertEquals(302, answer.statusCode(), pathAndQuery + "\n" + answer.body());
        return answer.headers().firstValue("Location").orElseThrow();
    }

    private static String paragraph(String id) {
        Matcher m = Pattern.compile("<p id=\"" + id + "\">(.*?)</p>").matcher(tags);
        assertTrue(m.find(), tags);
        return m.group(1);
    }

    /** 047: without a licence the tag writes nothing, as the code does where there is no licence company. */
    @Test
    void organizationNameWithoutLicence() {
        assertEquals("[]", paragraph("org"));
    }

    /** 116: the default due date is ten days after today (GMT); the index entry type claims the deviation only. */
    @Test
    void internalDeviation() {
        assertEquals("[" + LocalDate.now(ZoneOffset.UTC).plusDays(10).format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)) + "]",
                paragraph("due"));
        String[] ids = out.get("ids").split(" ");
        assertEquals("content,internavvikelse,normal", out.get("types." + ids[1]));
        assertEquals("content,normal", out.get("types." + ids[0]));
    }

    /** 098: every entry shows the later of its own and its attachments' modification dates (no attachments: its own). */
    @Test
    void entryOrAttachmentLastModifiedDate() {
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US));
        assertTrue(paragraph("moddate").contains("[Demo1 " + today + "]"), paragraph("moddate"));
    }

    /** 029: the contact's name in the journal's pattern; an entry without contact properties keeps the pattern's text. */
    @Test
    void contactFormattedName() {
        String contact = paragraph("contact");
        assertTrue(contact.contains("[Lovelace, Ada]") && contact.contains("[, ]"), contact);
    }

    /**
     * 010: the import's start tag is true once; the traversal visits the three space folders of /db/share/ (served by
     * the WebDAV connector, which takes requests a little after the server's start).
     */
    @Test
    void importHelpers() throws Exception {
        assertEquals("[first][not first]", paragraph("init"));
        String traverse = "";
        for (int i = 0; i < 100 && traverse.isEmpty(); i++) {
            Thread.sleep(200);
            Matcher m = Pattern.compile("<p id=\"traverse\">(.*?)</p>").matcher(page("/traction?type=customertags"));
            traverse = m.find() ? m.group(1) : "";
        }
        assertEquals("[1][2][3]", traverse);
    }

    private static String paragraph(String page, String id) {
        Matcher m = Pattern.compile("(?s)<p id=\"" + id + "\">(.*?)</p>").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    /**
     * 101: the trip report spaces are those not listed as unused (Demo): the list, the form's space selector, and the
     * new trip report, which takes Demo and leaves Second unset.
     */
    @Test
    void tripReportSpaces() throws Exception {
        assertEquals("[Demo]", paragraph("trip"));
        String demo = page("/traction?type=customerforms&proj=Demo&edit_project=Demo");
        assertEquals("[new trip report in Demo]", paragraph(demo, "trip"));
        assertEquals("<select name=\"rs\">\n<option value=\"::Demo\" selected>Demo</option>\n</select>\n", paragraph(demo, "select"));
        assertEquals("[new trip report in ]", paragraph(page("/traction?type=customerforms&proj=Demo&edit_project=Second"), "trip"));
    }

    /** 107: the milestone form's variables from the request; the edit form's from the entry's tags where the request has none. */
    @Test
    void milestoneForms() throws Exception {
        String milestone = out.get("ids").split(" ")[2].substring("Demo".length());
        String forms = page("/traction?type=customerforms&proj=Demo&status=Done&milestone_existing=:milestone:alpha&rec=" + milestone);
        assertEquals("[Done|:milestone:alpha|]", paragraph(forms, "newmilestone"));
        assertEquals("[Done|:milestone:alpha|:phase:one]", paragraph(forms, "editmilestone"));
        assertEquals("[Stalled|:milestone:alpha|:phase:one]", paragraph(page("/traction?type=customerforms&proj=Demo&status=Stalled&rec="
                + milestone), "editmilestone"));
    }

    /** 107: the milestone tags by pattern, on the page and as the AJAX call's JSON; the dispatcher's other methods. */
    @Test
    void milestoneHelpers() throws Exception {
        // In the request of all spaces the tags are written with their space, in the request of Demo without.
        assertEquals("[::Demo:milestone:alpha][::Demo:phase:one]", paragraph("labels"));
        assertTrue(page("/traction?type=customertags&proj=Demo").contains("<p id=\"labels\">[:milestone:alpha][:phase:one]</p>"));
        // The entries' tags matching the pattern: the contact's "review", the milestone plan's "phase:one", the question's "review".
        String[] ids = out.get("ids").split(" ");
        assertEquals("[" + out.get("question") + "][" + ids[2] + "][" + ids[0] + "]", paragraph("entrylabels"));
        String json = page("/traction?type=ajaxrpc&method=getMilestoneLabelNames&p0=Demo");
        assertTrue(json.contains("\"milestone\":[{") && json.contains("\"shortname\":\"milestone:alpha\"")
                && json.contains("\"shortname\":\"phase:one\"") && json.contains("\"sponsor\":[]"), json);
        assertEquals("Hello from SBK custom Ajax RPC dispatcher!", page("/traction?type=ajaxrpc&method=hello").trim());
        assertEquals("'Unknown method: x\\u0027y'", page("/traction?type=ajaxrpc&method=x%27y"));
    }

    private static String statistics(String view) throws Exception {
        String page = page(view);
        assertTrue(page.indexOf("</table>", page.indexOf("<u>Label</u>")) > 0, page.substring(page.length() - 1500));
        return page.substring(page.indexOf("<u>Label</u>"), page.indexOf("</table>", page.indexOf("<u>Label</u>")))
                .replaceAll("(?s)<script.*?</script>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /** 032: entries per tag with their total; a user's added and removed tags; the progress of added tags. */
    @Test
    void labelStatistics() throws Exception {
        assertEquals("Label Count Demo review 2 Demo milestone:alpha 1 TOTAL 3", statistics("/traction?type=customerstatistics&proj=Demo"));
        assertEquals("Label Count Added to Demo review 2 Removed from Demo review 0 TOTAL 2",
                statistics("/traction?type=customerstatistics&proj=Demo&user=admin"));
        assertEquals("Label Count Added to Demo review 2 Removed from Demo review 0 TOTAL 2",
                statistics("/traction?type=customerprogressstatistics&proj=Demo"));
    }

    /** 032: statadmins lists only an account that no longer exists: admin is no statistics administrator. */
    @Test
    void statisticsAdminsAllInvalid() throws Exception {
        // The view refuses to be built (its MessageException), so no statistics are shown.
        HttpResponse<String> page = server.get("/traction?type=customerstatadmins&proj=Demo&user=admin");
        assertEquals(500, page.statusCode(), page.body());
        assertTrue(page.body().contains("Failed to create an instance of com.bralatix.customer.opa.stats.Statistics"), page.body());
    }

    /** 032: the plug-in's statistics views show their view title in the classic header. */
    @Test
    void statisticsViewTitles() throws Exception {
        assertTrue(page("/traction?type=statistics&proj=Demo").contains("<td valign=\"top\"><span class=\"topicheader\">Statistics</span></td>"));
        assertTrue(page("/traction?type=progressstatistics&proj=Demo").contains("<td valign=\"top\"><span class=\"topicheader\">Progress Statistics</span></td>"));
    }

    /** 053: the report counts the entries with an attachment of the size; a size of 0 is refused. */
    @Test
    void attachmentsThresholdReport() throws Exception {
        assertTrue(page("/traction?type=attachmentsthresholdreport&proj=*&byteSize=1").contains("Result: Found 0 out of "));
        String refused = server.get("/traction?type=attachmentsthresholdreport&proj=*").body();
        assertTrue(refused.contains("Add byteSize= URL parameter &gt; 0."), refused);
    }

    /** 046, 115: the Impi! template editor of the space (a server administrator's defaults with all spaces); the export. */
    @Test
    void actions() throws Exception {
        assertTrue(location("/traction?type=single&proj=Demo&rec=1&action=ShowTemplateConfigDialog").endsWith("/traction?type=impi_templates&proj=Demo&rec=1"));
        assertTrue(location("/traction?type=rchron&proj=*&action=ShowTemplateConfigDialog").contains("type=impi_templates_defaults"));
        assertTrue(location("/traction?type=single&proj=Demo&rec=1&action=DocumentXmlExport").endsWith("&skin=documentxml"));
    }

    /** 009: a visitor searches the listed space (Second); others all spaces; a value starting with "/" is not a search. */
    @Test
    void visitorSearchScoping() throws Exception {
        assertEquals("/traction?type=search&proj=Second&rec=&brief=s&query=zeppelin", out.get("visitor"));
        assertEquals("null", out.get("visitorescaped"));
        assertTrue(location("/traction?form=customsharedsearchformparser&content_value=zeppelin").endsWith("proj=*&rec=&brief=s&query=zeppelin"));
    }

    /**
     * 095: the copy of the opportunity, in Second, has its relationships and the form's description; the indication
     * and stage tagged with the opportunity are copied into Second tagged with the copy, the other tagged entry not.
     */
    @Test
    void copyOpportunity() throws Exception {
        assertEquals("Second desc=Copied advisedonby=1 participatedinby=1", out.get("copy"));
        assertEquals("[Stage][Indication]", out.get("copytagged"));
        String projects = page("/traction?type=projects");
        assertTrue(projects.contains("Second: Indication") && projects.contains("Second: Stage")
                && !projects.contains("Second: Note on the opportunity"), projects);
    }

    /** 096: the commenter is mailed for the edit of the comment and for its to-do tag, not for another tag. */
    @Test
    void notifyCommenters() throws Exception {
        MimeMessage[] messages = mail.getReceivedMessages();
        assertEquals(2, messages.length, out.get(""));
        for (MimeMessage message : messages) {
            assertEquals("re: Question", message.getSubject(), com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(message));
            assertEquals("admin@localhost", ((jakarta.mail.internet.InternetAddress) message.getAllRecipients()[0]).getAddress());
            assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(message).contains(out.get("question")));
        }
    }

    // ---------------------------------------------------------------- the writer JVM

    private static TractionId post(Context ctx, Project project, String title, Map<String, String> props, String... labels)
            throws Exception {
        NewEntry entry = ctx.getSdkFactory().createNewEntry(project);
        entry.setTitle(title);
        entry.setContent("<p>" + title + "</p>");
        props.forEach(entry.getProperties()::putProperty);
        Arrays.stream(labels).forEach(entry::addLabel);
        return BehindTheLicenceCheck.submit(entry);
    }

    private static Entry entry(Context ctx, TractionId id) throws Exception {
        return ctx.getJournal().getEntry(id, ctx.createCleanJournalRequest());
    }

    private static TractionId tag(Context ctx, TractionId id, String label) throws Exception {
        NewSingleReclassify reclassify = entry(ctx, id).createNewSingleReclassify();
        reclassify.add(0, ctx.getRapidSelector().parseLabelName(label, id.getProject()));
        return BehindTheLicenceCheck.submit(reclassify);
    }

    /**
     * Runs the listener for the event of the entry record as the program's listener task asks for it (the entry's URL
     * with event= and listener=), from the listener's view: the start's check of the listener's licence requirement
     * (ViewFactory_.getListenerViewConfig) is left out.
     */
    private static void runListener(String listener, String event, TractionId id) throws Exception {
        Context_ ctx = NoHttpServletRequest.createInitializedInstance(new URLspec(Map.of("proj",
                id.getProject().getName(), "rec", String.valueOf(id.getEntry()), "event", event)),
                Engine.atoms.getUserFromIdOrName("admin")).ctx;
        ListenerConfig config = ConfigurationManager.getEventListenerFactory().getListenerConfig(listener);
        ctx.initWithViewAssembly(config.createViewAssembly(ctx, ctx.getSkinChooser().getSkin(ctx, null)));
        ctx.getViewAssembly().getView().generate();
    }

    /** The redirect of the search form for a visitor: the visitor's request, after the visitor login's check. */
    private static String visitorSearch(String words) throws Exception {
        Context ctx = NoHttpServletRequest.createInitializedInstance(new URLspec(Map.of("form", "customsharedsearchformparser",
                "content_value", words)), TsiDbUser.visitor()).ctx;
        return ctx.getFormParser().getRedirectURL();
    }

    private static Object call(Object target, Class<?> declaring, String name, Class<?>[] types, Object... args) throws Exception {
        java.lang.reflect.Method method = declaring.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * 095: the form's source copies the opportunity (the form's template) into Second, with its relationships and
     * the field property_desc, and the indication and stage entries tagged with it. Its steps run as setValues runs
     * them; the submits, which setValues and copyEntry make with the licence check, are made behind it.
     */
    private static void copyOpportunity(Context ctx, TractionId opportunity) throws Exception {
        DataSource source = ServerConfiguration.getInstance().getDataFactory().getDataSourceFactory("copyopportunity").createSource(ctx,
                SimpleProperties.emptyGetProperty(), FormDefinition_.createForTesting(PluginJournal.props(Map.of("form",
                        "copyopportunity", "template.fqid", String.valueOf(opportunity.getFqid()))), null));
        GetProperty values = PluginJournal.props(Map.of("project", "Second", "property_desc", "Copied")).toReadOnly();
        NewContentEntry copy = (NewContentEntry) call(source, ClassicEntrySource.class, "getEntry",
                new Class<?>[] {GetProperty.class, boolean.class}, values, false);
        copy.setProject(ctx.getSdkFactory().createProject("Second"));
        copy.getProperties().putProperty("desc", values.getProperty("property_desc"));
        call(source, CopyOpportunitySource.class, "copyRelationships", new Class<?>[] {TractionId.class, NewContentEntry.class},
                opportunity, copy);
        TractionId copyId = BehindTheLicenceCheck.submit((NewEntry) copy);
        for (String type : new String[] {"indication", "stage", "activity"}) {
            EntryIterator entries = (EntryIterator) call(source, CopyOpportunitySource.class, "getEntries",
                    new Class<?>[] {String.class, TractionId.class}, type, opportunity);
            while (entries.hasNext()) {
                Entry entry = entries.next();
                NewEntry copied = ctx.getSdkFactory().createNewEntryFromEntry(copyId.getProject(), RequestedTemplate.getInstance(
                        entry.getTractionId(), false, ctx.getPersonal().getPreferences().getDefaultContentFormat()));
                copied.setEntryLabels(java.util.Collections.singletonList(copyId));
                BehindTheLicenceCheck.submit(copied);
            }
        }
        Entry copied = entry(ctx, copyId);
        PluginJournal.out("copy", copyId.getProject().getName() + " desc=" + copied.getProperties().getProperty("desc")
                + " advisedonby=" + copied.getReferences().getReferences("advisedonby", 2).size()
                + " participatedinby=" + copied.getReferences().getReferences("participatedinby", 2).size());
        EntryIterator tagged = ctx.getJournal().getLabeledEntries(copyId.getLabelName(), ctx.createCleanJournalRequest());
        StringBuilder titles = new StringBuilder();
        while (tagged.hasNext()) {
            titles.append('[').append(tagged.next().getTitleText()).append(']');
        }
        PluginJournal.out("copytagged", titles);
    }

    /** The writer JVM: the data of the test and the jobs run there, behind the licence check; prints the results. */
    public static void main(String[] args) throws Exception {
        Context ctx = PluginJournal.open(args[0]);
        Project demo = ctx.getSdkFactory().createProject("Demo");
        LabelNameManagement labels = ctx.getSdkFactory().createLabelNameManagement(demo);
        for (String name : new String[] {"todo", "review", "milestone:alpha", "phase:one"}) {
            labels.addCreationRequest(LabelType.TOPIC, name);
        }
        BehindTheLicenceCheck.submit((AbstractJournalOperation<?, ?>) labels);

        TractionId contact = post(ctx, demo, "Contact", Map.of("crm_contact_givenname", "Ada", "crm_contact_sirname", "Lovelace"));
        TractionId deviation = post(ctx, demo, "Deviation", Map.of("internavvikelse_previousrun", "2026-12-01"));
        TractionId milestone = post(ctx, demo, "Milestone plan", Map.of(), ":milestone:alpha", ":phase:one");
        tag(ctx, contact, ":review");
        PluginJournal.out("ids", contact.getName() + " " + deviation.getName() + " " + milestone.getName());

        // 116: the index entry types claiming each entry.
        for (TractionId id : new TractionId[] {contact, deviation}) {
            PluginJournal.out("types." + id.getName(), entry(ctx, id).getClaimingIndexEntryTypes().stream()
                    .map(t -> t.getName()).sorted().collect(Collectors.joining(",")));
        }

        // 096: a comment of admin, edited; tagged "todo", then "review".
        NewEntry comment = ctx.getSdkFactory().createNewComment(demo, contact);
        comment.setTitle("Question");
        comment.setContent("<p>Which Ada?</p>");
        TractionId question = BehindTheLicenceCheck.submit(comment);
        NewEdit edit = ctx.getSdkFactory().createNewEntryEdit(question);
        edit.setContent("<p>Which Ada Lovelace?</p>");
        runListener("notifycommenters", "edit", BehindTheLicenceCheck.submit(edit));
        runListener("notifycommenters", "reclassify", tag(ctx, question, ":todo"));
        runListener("notifycommenters", "reclassify", tag(ctx, question, ":review"));
        PluginJournal.out("question", question.getName());

        // 095: an opportunity with its relationships and connected entries, copied.
        TractionId advisor = post(ctx, demo, "Advisor", Map.of());
        NewEntry opportunity = ctx.getSdkFactory().createNewEntry(demo);
        opportunity.setTitle("Opportunity");
        opportunity.setContent("<p>Opportunity</p>");
        opportunity.setRelationships(java.util.List.of(ctx.getSdkFactory().createNewRelationship("+:advisedonby", advisor.getName()),
                ctx.getSdkFactory().createNewRelationship("+:participatedinby", contact.getName())));
        TractionId opportunityId = BehindTheLicenceCheck.submit(opportunity);
        for (String[] connected : new String[][] {{"indication", "Indication"}, {"stage", "Stage"}, {null, "Note on the opportunity"}}) {
            NewEntry entry = PluginJournal.newEntry(ctx, connected[0], connected[1], "<p>" + connected[1] + "</p>", Map.of(), null, null);
            entry.setEntryLabels(java.util.Set.of(opportunityId));
            BehindTheLicenceCheck.submit(entry);
        }
        // A new request, whose dates include the entries written above.
        copyOpportunity(NoHttpServletRequest.createInitializedInstance(new URLspec(), Engine.atoms.getUserFromIdOrName("admin")).ctx,
                opportunityId);

        // 009: a visitor's search, and one that the form leaves to the standard parser.
        PluginJournal.out("visitor", visitorSearch("zeppelin"));
        PluginJournal.out("visitorescaped", visitorSearch("/zeppelin"));
        System.exit(0);
    }
}
