package tsi.sdk.sdl.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The project group-id checker report (plugins/tsi.spacegroupidchecker) from the server's start: in the journal the
 * program creates, each project holds only its own groups, so the report proposes no fix.
 */
class ProjectGroupIdsCheckerReportTest {

    @Test
    void reportFindsNoGroupHeldByAnotherProject() throws Exception {
        TractionServer server = TractionServer.start(TractionServer.newJournalHome());
        try {
            assertEquals(302, server.login("admin", "admin-password").statusCode());
            HttpResponse<String> page = server.get("/traction?type=spacegroupidchecker");
            assertEquals(200, page.statusCode(), page.body());
            assertTrue(page.body().contains("<ul id=\"mappings\"><li class=\"none\">No group ids to fix</li></ul>"), page.body());
        } finally {
            server.stop();
        }
    }
}
