package com.bralatix.labor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.support.PluginJournal;

import core.traction.sdk.BehindTheLicenceCheck;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.sdk.data.FormDefinition_;

/**
 * The labor timecards plug-in (plugins/com.bralatix.labor) from the server's start: the JSON view timecardoperations
 * on a timecard written behind the licence check (its copy writes the journal, so it stops at the licence check), and
 * the new timecard form's source, which takes pay, tag and work type from the worker of the form.
 */
class LaborTest {

    private static TractionServer server;
    private static Map<String, String> out;

    public static void main(String[] args) throws Exception {
        Context ctx = PluginJournal.open(args[0]);
        PluginJournal.out("timecard", PluginJournal.post(ctx, "labor_timecard", "Timecard of Monday", null,
                Map.of("labor_timecard_basic_pay", "120"), null, null).getFqid());
        PluginJournal.out("timecard2", PluginJournal.post(ctx, "labor_timecard", "Timecard of Tuesday", null, Map.of(), null, null).getFqid());
        NewEntry alice = PluginJournal.newEntry(ctx, "labor_worker", "Alice", null, Map.of("labor_worker_basic_pay", "120",
                "labor_worker_basic_travel_total", "8", "labor_worker_overtime_pay_unit", "15"), null, null);
        alice.addLabel("+:worktype_carpentry");
        TractionId worker = BehindTheLicenceCheck.submit(alice);
        PluginJournal.out("worker", worker.getFqid());
        // A new timecard's form for the worker, its definition made from the form's schema as the program makes it.
        DataFactory data = ServerConfiguration.getInstance().getDataFactory();
        FormFactory form = data.getFormFactory("labor_timecard");
        GetPutProperty formProps = PluginJournal.props(new HashMap<>(Map.of("form", "labor_timecard", "labor_timecard_worker",
                String.valueOf(worker.getFqid()))));
        FormDefinition_ definition = FormDefinition_.createInstance(ctx, form, formProps,
                data.getSchema(ctx, form, formProps.toReadOnly(), ctx.getUser()));
        Map<String, String> values = new HashMap<>();
        data.getDataSourceFactory("labor_timecard").createSource(ctx, SimpleProperties.emptyGetProperty(), definition)
                .getValues(new HashMap<>(), PluginJournal.props(values));
        PluginJournal.out("prefill", new TreeMap<>(values));
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = TractionServer.newJournalHome();
        out = PluginJournal.write(home, LaborTest.class, "com.bralatix.labor");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
    }

    private static String post(String parameters) throws Exception {
        String browserId = ((java.net.CookieManager) server.client.cookieHandler().orElseThrow()).getCookieStore().getCookies()
                .stream().filter(c -> c.getName().equals("BrowserID")).findFirst().orElseThrow().getValue();
        if (browserId.startsWith("{64}")) {
            browserId = new String(java.util.Base64.getDecoder().decode(browserId.substring(4)), java.nio.charset.StandardCharsets.UTF_8);
        }
        HttpResponse<String> answer = server.send(HttpRequest.newBuilder(server.uri("/traction?type=timecardoperations"))
                .header("Content-Type", "application/x-www-form-urlencoded").header("Referer", server.uri("/traction").toString())
                .POST(HttpRequest.BodyPublishers.ofString(parameters + "&browserid=" + browserId)));
        assertEquals(200, answer.statusCode(), answer.body());
        return answer.body();
    }

    @Test
    void operationsAnswerInJson() throws Exception {
        assertEquals("{\"success\":false,\"message\":\"Missing operationType parameter.\",\"data\":{}}", post("x=1"));
        assertTrue(post("operationType=archive").contains("\"message\":\"Unknown operationType parameter \\u0027archive\\u0027.\""));
        assertTrue(post("operationType=copy").contains("The required parameter timecardFqid was missing."));
        assertTrue(post("operationType=copy&timecardFqid=" + out.get("worker")).contains("is not a timecard entry"));
        // A timecard without a worker's tag has no worker to remove (the bucket labor_timecard_worker finds none).
        assertTrue(post("operationType=remove_worker&timecardFqid=" + out.get("timecard2")).startsWith("{\"success\":true,\"message\":\"No worker was present to remove from "));
    }

    @Test
    void copyStopsAtTheLicenceCheckAndDeletionErasesTheTimecard() throws Exception {
        // Only POST requests are taken.
        assertEquals(405, server.get("/traction?type=timecardoperations&operationType=copy&timecardFqid=" + out.get("timecard")).statusCode());
        String copy = post("operationType=copy&timecardFqid=" + out.get("timecard"));
        assertTrue(copy.startsWith("{\"success\":false") && copy.contains("restricted to read-only access"), copy);
        // The program lets erasures through without a licence (ConditionTests.checkEraseX).
        String delete = post("operationType=delete&timecardFqid=" + out.get("timecard"));
        assertTrue(delete.startsWith("{\"success\":true,\"message\":\"Successfully deleted timecard entry "), delete);
        assertTrue(!server.get("/traction?type=projects").body().contains("Timecard of Monday"));
    }

    @Test
    void newTimecardFormTakesTheWorkersPayTagAndWorkType() {
        String prefill = out.get("prefill");
        assertTrue(prefill.contains("property_labor_timecard_basic_pay=120") && prefill.contains("property_labor_timecard_travel_train_worker=8")
                && prefill.contains("property_labor_timecard_overtime_pay_unit=15"), out.get(""));
        assertTrue(prefill.matches(".*labor_timecard_worker=::Demo:-e:labor_worker:\\d+,.*"), prefill);
        assertTrue(prefill.contains("labor_work_type=::Demo:worktype_carpentry"), prefill);
    }
}
