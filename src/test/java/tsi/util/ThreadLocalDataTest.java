package tsi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bralatix.sdk.util.ThreadLocalData;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The thread's data reading a resource by its URI, through the class itself (no server, no request). */
class ThreadLocalDataTest {

    /** A data URI's content is read on a thread with no request (e.g. an export in the background). */
    @Test
    void dataUriIsReadWithoutARequest() throws Exception {
        ThreadLocalData_.initLocalDataType();
        try (InputStream in = ThreadLocalData.getResourceInputStream(URI.create("data:,Hello%20there"), null)) {
            assertEquals("Hello there", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
