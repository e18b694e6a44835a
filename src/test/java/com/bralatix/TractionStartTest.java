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
        } finally {
            server.stop();
        }
        assertTrue(server.output().contains("Pre-shutdown operations complete."), server.output());
        assertFalse(server.output().contains("FATAL"), server.output());
    }
}
