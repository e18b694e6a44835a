package com.bralatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The README start: the server starts on its home, answers over HTTP and stops on an interrupt. */
class TractionStartTest {

    @Test
    void startsAnswersWithTheLicenceSetupAndStops() throws Exception {
        Path home = TractionServer.newHome();
        TractionServer server = TractionServer.start(home);
        try {
            // No licence and no journal: every page leads to the licence setup.
            HttpResponse<String> first = server.get("/traction");
            assertEquals(302, first.statusCode());
            assertTrue(first.headers().firstValue("Location").orElse("").endsWith("/traction?type=licensesetup"));
            // The licence setup page tells that no licence is installed and takes a licence file.
            HttpResponse<String> setup = server.get("/traction?type=licensesetup");
            assertEquals(200, setup.statusCode());
            assertTrue(setup.body().contains("No licence is installed on this server."), setup.body());
            assertTrue(setup.body().contains("type=\"file\""), setup.body());
        } finally {
            server.stop();
        }
        assertTrue(server.output().contains("Pre-shutdown operations complete."), server.output());
        assertFalse(server.output().contains("FATAL"), server.output());
    }
}
