package com.bralatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The README start: the server starts on its home, answers over HTTP with the licence setup, keeps the licence
 * check, and stops on an interrupt.
 */
class TractionStartTest {

    private static String part(String boundary, String name, String fileName, String value) {
        return "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
            + (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream")
            + "\r\n\r\n" + value + "\r\n";
    }

    @Test
    void startsAnswersWithTheLicenceSetupRefusesANonLicenceAndStops() throws Exception {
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

            // The licence check stays in force: a file that is no licence is refused and nothing is installed.
            Matcher browserId = Pattern.compile("name=\"browserid\" value=\"([0-9a-f]+)\"").matcher(setup.body());
            assertTrue(browserId.find(), setup.body());
            String boundary = "licence-upload";
            String form = part(boundary, "browserid", null, browserId.group(1))
                + part(boundary, "license_license_upload_activated", null, "true")
                + part(boundary, "license_license_upload_file", "Traction.lic", "not a licence")
                + part(boundary, "Apply.", null, "Install License") + "--" + boundary + "--\r\n";
            HttpResponse<String> upload = server.send(HttpRequest.newBuilder(server.uri("/traction?type=licensesetup"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(form)));
            assertTrue(upload.body().contains("The file is not a licence file, or it is damaged."), upload.body());
            assertTrue(upload.body().contains("No licence is installed on this server."), upload.body());
            assertFalse(Files.exists(home.resolve("lib").resolve("Traction.lic")));
        } finally {
            server.stop();
        }
        assertTrue(server.output().contains("Pre-shutdown operations complete."), server.output());
        assertFalse(server.output().contains("FATAL"), server.output());
    }
}
