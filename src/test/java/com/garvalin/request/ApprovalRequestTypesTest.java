package com.garvalin.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.support.PluginJournal;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.sdk.data.FormDefinition_;

/**
 * The approval request types plug-in (plugins/com.garvalin.request) from the server's start, on a home holding the
 * types file that the repository's home ships (settings/garvalin-approval-request-types.csv): the approvalrequesttypes
 * view shows the types, areas and reviewers through the plug-in's SDL tags; in a JVM of its own, the request form's
 * source fills a request's fields from the type whose code it holds.
 */
class ApprovalRequestTypesTest {

    private static final String FILE = "settings/garvalin-approval-request-types.csv";

    private static TractionServer server;
    private static Map<String, String> out;

    /** The fields that the request form's source fills once the code field changes. */
    public static void main(String[] args) throws Exception {
        Context ctx = PluginJournal.open(args[0]);
        FormDefinition_ form = FormDefinition_.createForTesting(PluginJournal.props(new HashMap<>(Map.of("form", "garvalin_request"))), null);
        for (String field : new String[] {"property_garvalin_request_code", "property_garvalin_request_area", "property_garvalin_request_reviewer1",
                "property_garvalin_request_approver1"}) {
            form.addField(ctx, field, Map.of("type", "text"));
        }
        DataSource source = ServerConfiguration.getInstance().getDataFactory().getDataSourceFactory("garvalin_request")
                .createSource(ctx, SimpleProperties.emptyGetProperty(), form);
        for (String code : new String[] {"CAP-1", "NONE"}) {
            PluginJournal.out(code, new TreeMap<>(source.getUpdatedDependentValues(
                    PluginJournal.props(Map.of("property_garvalin_request_code", code)).toReadOnly(), "property_garvalin_request_code")));
        }
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        Files.createDirectories(home.resolve("settings"));
        Files.copy(Path.of("home", FILE), home.resolve(FILE));
        out = PluginJournal.write(home, ApprovalRequestTypesTest.class, "com.garvalin.request");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    @Test
    void viewListsTypesAreasAndReviewers() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=approvalrequesttypes");
        assertEquals(200, page.statusCode(), page.body());
        String body = page.body();
        // Types in file order, areas and reviewers (an empty column adds none) sorted.
        assertTrue(body.contains("<ul id=\"types\"><li>CAP-1: Capital expenditure over budget (Finance; Controller, Chief Financial Officer)</li>"
                + "<li>HR-2: New position (Human Resources; HR Manager, Managing Director)</li></ul>"), body);
        assertTrue(body.contains("<ul id=\"areas\"><li>Finance</li><li>Human Resources</li></ul>"), body);
        assertTrue(body.contains("<ul id=\"reviewers\"><li>Chief Financial Officer</li><li>Controller</li><li>HR Manager</li>"
                + "<li>Managing Director</li><li>Treasurer</li></ul>"), body);
    }

    @Test
    void requestFormTakesTheFieldsOfItsType() {
        assertTrue(out.get("CAP-1").contains("property_garvalin_request_approver1=Chief Financial Officer, property_garvalin_request_area=Finance, "
                + "property_garvalin_request_code=CAP-1, property_garvalin_request_reviewer1=Controller"), out.get(""));
        // An unknown code clears the type's fields.
        assertTrue(!out.get("NONE").contains("property_garvalin_request_area") && !out.get("NONE").contains("reviewer1"), out.get("NONE"));
    }
}
