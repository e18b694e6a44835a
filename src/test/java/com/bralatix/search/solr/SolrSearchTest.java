package com.bralatix.search.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.openai.api.EmbeddingsServer;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.util.Crypt;

/**
 * The Solr search plug-in (plugins/com.bralatix.extsearch.solr) from the server's start, against a real Solr: a
 * one-node SolrCloud from Maven Central in a JVM of its own on localhost (src/test/solr: its launcher, the config set
 * "traction" and, from target/solr-classpath.txt, which Maven writes from src/test/solr/pom.xml, Solr's class path;
 * the stand-in for Solr Cell of stubs/solr). The
 * server's settings point the engine at it (settings/solr.properties) and enable it (journal setting
 * solr_enabled); the core's indexer daemon runs as the super user. On the engine's admin page the collection is
 * created and the journal indexed again; the indexer then sends the journal's entries to Solr, with the OpenAI
 * embeddings of the indexing modifier of plugins/com.bralatix.openai (the stand-in of stubs/com/openai) in the field
 * that the engine's setting names; the search page finds them.
 */
public class SolrSearchTest {

    private static Process solr;
    private static HttpServer embeddings;
    private static TractionServer server;
    private static int solrPort;

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts Solr in a JVM of its own on the port: the stand-in for Solr Cell compiled against Solr's class path, then
     * the launcher. Also for the other tests that search with the Solr engine.
     */
    public static Process startSolr(Path data, int port) throws Exception {
        Path classPathFile = Path.of("target", "solr-classpath.txt").toAbsolutePath();
        if (!Files.exists(classPathFile)) {
            // Written by Maven from src/test/solr/pom.xml, as .ci/run does before the tests.
            Process mvn = new ProcessBuilder("mvn", "-q", "-B", "-f", "src/test/solr/pom.xml", "dependency:build-classpath",
                    "-Dmdep.outputFile=" + classPathFile).inheritIO().start();
            assertTrue(mvn.waitFor(600, TimeUnit.SECONDS) && mvn.exitValue() == 0, "Solr's class path was not resolved");
        }
        String solrClassPath = Files.readString(classPathFile).trim();
        Path stub = Files.createDirectories(Path.of("target", "solr-stub"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", stub.toString(), "-cp", solrClassPath,
                "stubs/solr/org/apache/solr/handler/extraction/ExtractingRequestHandler.java"));
        Process process = new ProcessBuilder(TractionServer.java(), "-cp", stub + ":" + solrClassPath,
                "src/test/solr/SolrLauncher.java", data.toString(), String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder all = new StringBuilder();
        for (String line; (line = lines.readLine()) != null;) {
            all.append(line).append('\n');
            if (line.startsWith("SOLR READY")) {
                Thread drain = new Thread(() -> {
                    try {
                        while (lines.readLine() != null) { /* Solr's log */ }
                    } catch (Exception ignored) { /* Solr stopped */ }
                });
                drain.setDaemon(true);
                drain.start();
                return process;
            }
        }
        throw new IllegalStateException("Solr did not start:\n" + all);
    }

    public static void append(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "\n" + text + "\n", StandardCharsets.ISO_8859_1, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Runs an operation of the engine's admin page, as its button does. */
    public static String operation(TractionServer server, String name) throws Exception {
        Matcher browserId = Pattern.compile("name=\"browserid\" value=\"([0-9a-f]+)\"").matcher(server.get("/traction?type=solradmin").body());
        assertTrue(browserId.find());
        return server.send(HttpRequest.newBuilder(server.uri("/traction")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("type=solradmin&browserid=" + browserId.group(1) + "&" + name + ".=x"))).body();
    }

    private static String search(String query) throws Exception {
        HttpResponse<String> page = server.get("/traction?type=solrsearch&query=" + query);
        assertEquals(200, page.statusCode(), page.body());
        return page.body();
    }

    @BeforeAll
    static void start() throws Exception {
        solrPort = freePort();
        solr = startSolr(Files.createTempDirectory("solr"), solrPort);
        embeddings = EmbeddingsServer.start(0);
        Path home = TractionServer.newJournalHome();
        append(home.resolve("settings/solr.properties"), "host=127.0.0.1\nport=" + solrPort + "\nopenai_embedding_field_name=openai_embedding");
        append(home.resolve("journal/db.properties"), "solr_enabled=true");
        // The API key is stored licence-encrypted, as OpenAIUtil reads it.
        append(home.resolve("Traction.properties"), "daemon_searchindexer_user=(super)\nopenai_embeddings_url=http://127.0.0.1:"
                + embeddings.getAddress().getPort() + EmbeddingsServer.PATH + "\nopenai_embedding_model=test-model\nopenai_api_key="
                + Crypt.license_encrypt("test-key"));
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
        assertTrue(operation(server, "CREATE_COLLECTION").contains("Searchable documents: 0"));
        operation(server, "RESET");
        // The indexer daemon runs every minute.
        long end = System.currentTimeMillis() + 180_000;
        while (!search("kickoff").contains("Second project kickoff") && System.currentTimeMillis() < end) {
            Thread.sleep(2000);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
        if (embeddings != null) embeddings.stop(0);
        if (solr != null) {
            solr.destroy();
            solr.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void searchFindsTheIndexedEntries() throws Exception {
        String zeppelin = search("zeppelin");
        assertTrue(zeppelin.contains(">Quarterly plan</li>") && zeppelin.contains(">Re: Quarterly plan</li>"), zeppelin);
        assertFalse(zeppelin.contains("Meeting notes"), zeppelin);
        assertTrue(search("nosuchword").contains("<li class=\"none\">Nothing found</li>"));
        assertTrue(server.get("/traction?type=solradmin").body().contains("Searchable documents: 5"));
    }

    @Test
    void aNoneFilterLeavesOutWhatMatchesAnyOfItsTerms() throws Exception {
        String filtered = search("zeppelin&filter=-(tractionid:Demo1%20tractionid:Demo99)");
        assertFalse(filtered.contains(">Quarterly plan</li>"), filtered);
        assertTrue(filtered.contains(">Re: Quarterly plan</li>"), filtered);
    }

    @Test
    void indexedEntriesCarryTheirEmbeddings() throws Exception {
        // The collection the engine created holds the entries with the embeddings the modifier added.
        String collections = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + solrPort
                + "/solr/admin/collections?action=LIST&wt=json")).build(), HttpResponse.BodyHandlers.ofString()).body();
        Matcher name = Pattern.compile("\"(teampage-[^\"]+)\"").matcher(collections);
        assertTrue(name.find(), collections);
        String doc = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + solrPort + "/solr/"
                + name.group(1) + "/select?q=tractionid:Demo1&fl=title,openai_embedding&wt=json")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(doc.contains("\"title\":\"Quarterly plan\""), doc);
        assertTrue(doc.contains("\\\"model\\\":\\\"test-model\\\"") && doc.contains("\\\"embedding\\\":["), doc);
    }
}
