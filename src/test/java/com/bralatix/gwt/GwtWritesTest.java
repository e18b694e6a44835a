package com.bralatix.gwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.support.PluginJournal;
import com.valbetia.ServerInProcess;

import core.traction.sdk.BehindTheLicenceCheck;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.sdk.gwt.GwtServiceUtil;

/**
 * The SDL templates that the GWT client's services evaluate after a write: the Profile menu's status post
 * (EditServiceImpl.addEntry), a change of an item's tags (EditServiceImpl.reclassify) and the refresh of a section
 * table's row after an edit (FeedManager.refreshSectionTableRow through ViewService.evalSdlTemplate). Without a licence
 * the journal is read-only: a JVM of its own (main) starts the server on the home, makes each write behind the licence
 * check, evaluates the template as the service does after it (GwtServiceUtil.getSdlEvaluator with the variables the
 * service or the client sets) and prints what the client reads.
 */
class GwtWritesTest {

    private static Map<String, String> out;

    @BeforeAll
    static void write() throws Exception {
        out = PluginJournal.write(TractionServer.newJournalHome(), GwtWritesTest.class, "com.bralatix.classic");
    }

    /** After a status post the Profile menu gets its child view status_: the user's status project. */
    @Test
    void statusPost() {
        assertEquals(out.get("statusproject"), out.get("status_"), out.get(""));
    }

    /** After a change of an item's tags the service answers with the item's tags (itemlabels_). */
    @Test
    void itemLabels() {
        assertTrue(out.get("itemlabels_").contains("furnace"), out.get(""));
    }

    /** After an edit the section table's row is the edited entry's (token.sectiontable#refresh-row, child view HTML). */
    @Test
    void sectionTableRow() {
        assertTrue(out.get("refresh-row").matches("<tr.*Quarterly plan, revised.*</tr>"), out.get(""));
    }

    public static void main(String[] args) {
        ServerInProcess.run(args[0], started -> ServerInProcess.inRequest("admin", GwtWritesTest::write));
    }

    private static void write(Context ctx) throws Exception {
        // The status post goes into the user's status project (EditServiceImpl.getNewEntry), the result its current view.
        Project project = ctx.getUser().getStatusProject(ctx);
        NewEntry status = ctx.getSdkFactory().createNewEntry(project);
        status.setContent("Relining the furnace");
        BehindTheLicenceCheck.submit(status);
        ViewData result = new ViewData();
        GwtServiceUtil.getSdlEvaluator(ctx, "com.bralatix.sdl.gwtrpc.status_#setuprequest",
                Map.of(VariableUtil.getVariableNameForCurrentTypeInstance(ViewData.class), result)).eval();
        PluginJournal.out("statusproject", project.getDisplayName());
        PluginJournal.out("status_", result.getChildByName("status_").getProperty("projname"));

        TractionId plan = ctx.getRapidSelector().parseTractionId("Demo1");
        BehindTheLicenceCheck.submit(SdkServiceUtil.getReclassify(ctx, plan, "", "+:furnace"));
        PluginJournal.out("itemlabels_", GwtServiceUtil.getSdlEvaluator(ctx, "com.bralatix.sdl.gwtrpc.itemlabels_",
                Map.of("tractionid", plan.getName())).eval().replace('\n', ' '));

        NewEdit edit = ctx.getSdkFactory().createNewEntryEdit(plan);
        edit.setTitle("Quarterly plan, revised");
        BehindTheLicenceCheck.submit(edit);
        SdlEvaluator row = GwtServiceUtil.getSdlEvaluator(ctx, "com.bralatix.sdl.gwtrpc.token.sectiontable#refresh-row",
                Map.of("fqid", String.valueOf(plan.getFqid()), "sectiontable.id", "plans", "encoding", ""));
        row.eval();
        PluginJournal.out("refresh-row", row.getScope().getCurrent(ViewData.class).getChildByName("HTML").getOutput().replace('\n', ' '));
    }
}
