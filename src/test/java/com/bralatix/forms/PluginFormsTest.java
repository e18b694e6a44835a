package com.bralatix.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.bralatix.TractionServer;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.ComplexPropertyList;

/**
 * The forms of the plug-in folders (plugins/&lt;name&gt;/config/data/forms) opened and submitted as the form dialog does
 * (the forms service over GWT-RPC, on the tests' journal): each opens with the fields of its schema_elements, or stops
 * at its own check of what its action hands on.
 */
class PluginFormsTest {

    private static final List<String> PLUGINS = Stream.concat(Stream.of("adduserstogroups", "cisystem", "kanban", "qm",
            "quickfilenamesearch", "ringi", "sigreq", "standardmeetings", "support", "supportrequest", "timecard", "tom")
            .map("com.bralatix."::concat), Stream.of("com.bridabex.copyopportunity", "com.garrenia.project", "com.garvalin.request",
            "com.lantelin.hrquestion", "com.pelvotix.supportrequest", "com.ralvelin.pm", "com.valbetia.grsprfctracker")).toList();

    /** The forms opened only with what their action hands on (a board, a profile, a meeting, a process, a target, an RFC task)
     * or where it is (isprojects_entry: the space ISProjects, which the tests' journal lacks). */
    private static final Map<String, String> OWN_CHECKS = Map.ofEntries(
            Map.entry("kanban_column", "Missing or invalid board entry."),
            Map.entry("kanban_column_end", "Missing or invalid board entry."),
            Map.entry("kanban_column_archive", "Missing or invalid board entry."),
            Map.entry("sm_meeting", "No meeting profile has been specified"), Map.entry("sm_taskitem_setup", "No fqid target entry/item."),
            Map.entry("audit_event", "Missing audit profile."), Map.entry("audit_finding", "Missing audit event."),
            Map.entry("audit_event_setup", "A process is required"), Map.entry("ringi_cancellation", "Unable to load template entry"),
            Map.entry("ringi_review", "Missing target Ringi request"), Map.entry("ringi_request", "Missing target Ringi article"),
            Map.entry("isprojects_entry", "Please sign in to continue."),
            Map.entry("rfc_response", "No RFC task could be identified for this response."));

    private static final String FILTERS = "rfc_grsp_lead,rfc_topic_lead,rfc_country,rfc_subject";

    private static Path home;
    private static TractionServer server;

    @BeforeAll
    static void start() throws Exception {
        home = TractionServer.newJournalHome();
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static String set(String form, Map<String, String> values) throws Exception {
        return server.formsRpc(true, Map.of("form", form, "proj", "Demo"), values);
    }

    /** Each form as the form dialog opens it (getFormData) with the space Demo. */
    @Test
    void everyFormOpensWithItsFields() throws Exception {
        int opened = 0;
        Set<String> served = new HashSet<>();
        for (String plugin : PLUGINS) {
            try (Stream<Path> files = Files.list(Path.of("plugins", plugin, "config/data/forms"))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Properties config = new Properties();
                    try (Reader in = Files.newBufferedReader(file)) {
                        config.load(in);
                    }
                    String form = file.getFileName().toString().replace(".properties", "");
                    if (!served.add(form)) {
                        continue; // one form of a name is served (qm_ca stands in qm and tom)
                    }
                    // The RFC search filters forms build their fields themselves, from the filterable entry fields.
                    String fields = config.getProperty("schema_elements", form.startsWith("rfc_") ? FILTERS : null);
                    assertNotNull(fields, file.toString());
                    if (form.equals("sigreq")) {
                        continue; // its types come from the plug-in's init listener, which runs only with a licence
                    }
                    String data = server.formsRpc(false, Map.of("form", form, "proj", "Demo"), Map.of());
                    if (OWN_CHECKS.containsKey(form)) {
                        assertTrue(data.startsWith("//EX") && data.contains(OWN_CHECKS.get(form)), form + ": " + data);
                        continue;
                    }
                    assertTrue(data.startsWith("//OK"), form + ": " + data);
                    // The support request's goal field type finds no goal bucket in the default entry class: no goal field.
                    for (String field : (form.equals("supportrequest") ? fields.replace(",goal,", ",") : fields).split(",")) {
                        assertTrue(data.contains("\"" + field + "\""), form + " " + field + ": " + data);
                    }
                    opened++;
                }
            }
        }
        assertTrue(opened >= 35, "opened " + opened);
    }

    /** The sources read the submitted fields: each reaches its own next step or check. */
    @Test
    void formsSubmitTheirFields() throws Exception {
        String ip = set("ip_setup", Map.of("ci_ip_setup_type", "kaizen"));
        assertTrue(ip.contains("\"next_form\",\"ip\"") && ip.contains("\"next_default_ci_ip_type\",\"kaizen\""), ip);
        String users = set("adduserstogroups", Map.of("users", "1"));
        assertTrue(users.contains("\"No TeamPage-managed groups specified.\""), users);
        String migration = set("tom_standard_migration", Map.of("entries", "Demo1", "tom_standard_target", "999999"));
        assertTrue(migration.contains("\"No standard entry specified?\""), migration);
        String setup = set("support_impi_customer_update_setup", Map.of("support_impi_customer_update_name", "acme",
                "support_impi_customer_update_volume", "v1", "support_impi_customer_update_projects", "TeamPage"));
        assertTrue(setup.contains("\"next_form\",\"support_impi_customer_update\"")
                && setup.contains("\"New Task: Update acme with latest TeamPage\""), setup);
        String timecard = set("timecard", Map.of("project", "Demo", "title", "Week 1", "property_timecard_hours", "3"));
        assertTrue(timecard.contains("error_timecard") && timecard.contains("restricted to read-only access"), timecard);
    }

    /** kanban_task's tags field has the field type label (config/data/field/types): the dialog opens with it, and the
     * tag given goes with the new task up to the licence check (behind it, and its widget: AdminToolsTest). */
    @Test
    void labelFieldTypeServesTheDialog() throws Exception {
        String data = server.formsRpc(false, Map.of("form", "kanban_task", "proj", "Demo"), Map.of());
        assertTrue(data.startsWith("//OK") && data.contains("\"tags\""), data);
        String task = set("kanban_task", Map.of("project", "Demo", "title", "Card", "tags", "+:urgent"));
        assertTrue(task.contains("restricted to read-only access"), task);
    }

    /** A form cancelled after a file was attached to it (its values not empty): the cancel deletes the temporary file. */
    @Test
    void cancelDeletesTheAttachedTemporaryFile() throws Exception {
        // A file of the journal's temporary folder, named for its owner (admin, user 1) as the dialog's upload names it.
        Path attached = Files.writeString(home.resolve("journal/drafts/1-temp-notes.txt"), "notes");
        FileData file = FileData.createFromFileName("notes.txt");
        file.setFileResourcePath("/db/drafts/1-temp-notes.txt");
        String attachments = ComplexPropertyList.getSerializationFromList(List.of(file));
        String base = server.uri("/traction/gwt/").toString();
        List<String> strings = List.of(base, "0123456789ABCDEF", "com.bralatix.gwt.forms.client.rpc.FormsService",
                "cancelFormData", "java.util.HashMap/1797211028", "java.lang.String/2004016611",
                "com.bralatix.gwt.traction.client.PersonalDraft/3298639647", "Z", "form", "kanban_task", "proj", "Demo",
                "title", "Card", "attachments", attachments);
        String cancel = server.send(HttpRequest.newBuilder(server.uri("/traction/gwt/forms"))
                .header("Content-Type", "text/x-gwt-rpc; charset=utf-8").header("X-GWT-Permutation", "0123456789ABCDEF")
                .header("X-GWT-Module-Base", base).POST(HttpRequest.BodyPublishers.ofString("7|0|" + strings.size() + "|"
                        + String.join("|", strings) + "|1|2|3|4|4|5|5|7|8|5|2|6|9|6|10|6|11|6|12|5|2|6|13|6|14|6|15|6|16|0|0|"))).body();
        assertTrue(cancel.startsWith("//OK"), cancel);
        assertFalse(Files.exists(attached), cancel);
    }
}
