package com.bralatix.view.modern.html.newentryform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.support.PluginJournal;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * The attachment popup's page, written in a JVM of its own (main) on the tests' journal.
 */
class ModernAttachmentTest {

    /** Each inline script of the page holds only script: the page's inputs and scripts stand outside it. */
    @Test
    void scriptsHoldOnlyScript() throws Exception {
        String page = PluginJournal.write(TractionServer.newJournalHome(), ModernAttachmentTest.class, "com.bralatix.classic").get("page");
        // As a browser reads it: an inline script runs up to the next </script>.
        String open = "<script TYPE=\"text/javascript\" language=\"JavaScript1.2\">";
        int scripts = 0;
        for (int at = page.indexOf(open); at >= 0; at = page.indexOf(open, at)) {
            int end = page.indexOf("</script>", at);
            String script = page.substring(at + open.length(), end);
            assertTrue(!script.contains("<"), script);
            at = end;
            scripts++;
        }
        assertEquals(3, scripts, page);
        assertEquals(3, page.split("</script>", -1).length - 1, page);
        assertTrue(page.indexOf("name=\"add_fname\"") < page.indexOf("temp[0] = document.fm.add_fname.value;"), page);
    }

    /** Writes the page (an OUT line). */
    public static void main(String[] args) throws Exception {
        PluginJournal.open(args[0]);
        StringWriter out = new StringWriter();
        new modernAttachment().display(new PrintWriter(out));
        PluginJournal.out("page", out.toString().replace('\n', ' '));
        System.exit(0);
    }
}
