package com.bralatix.openai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;
import com.bralatix.support.PluginJournal;
import com.openai.api.EmbeddingsServer;
import com.sun.net.httpserver.HttpServer;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tsi.util.Crypt;

/**
 * The OpenAI embeddings plug-in (plugins/com.bralatix.openai) from the server's start: the API is the stand-in of
 * stubs/com/openai on localhost, which the server setting openai_embeddings_url names; the API key is stored
 * licence-encrypted, as OpenAIUtil reads it. The embeddings view asks it for an entry's embeddings. (The indexing
 * modifier is tried with the Solr engine: com.bralatix.search.solr.SolrSearchTest.)
 */
class OpenAIEmbeddingsTest {

    private static HttpServer api;
    private static TractionServer server;
    private static Map<String, String> out;

    /** Writes an entry whose one paragraph has 1500 words, and prints its id. */
    public static void main(String[] args) throws Exception {
        PluginJournal.out("long", PluginJournal.post(PluginJournal.open(args[0]), null, "Long", "<p>" + "word ".repeat(1500) + "</p>",
                Map.of(), null, null).getName());
        System.exit(0);
    }

    @BeforeAll
    static void start() throws Exception {
        api = EmbeddingsServer.start(0);
        Path home = TractionServer.newJournalHome();
        out = PluginJournal.write(home, OpenAIEmbeddingsTest.class, "com.bralatix.openai");
        Files.writeString(home.resolve("Traction.properties"), "\nopenai_embeddings_url=http://127.0.0.1:" + api.getAddress().getPort()
                + EmbeddingsServer.PATH + "\nopenai_embedding_model=test-model\nopenai_api_key=" + Crypt.license_encrypt("test-key") + "\n",
                StandardCharsets.ISO_8859_1, StandardOpenOption.APPEND);
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop();
        if (api != null) api.stop(0);
    }

    @Test
    void viewShowsTheEntrysEmbeddings() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=openaiembeddings&proj=Demo&rec=1");
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("application/json"), page.headers().toString());
        // One response for the entry's one chunk, for the model of the setting.
        assertEquals(1, page.body().trim().split("\n").length, page.body());
        assertTrue(page.body().contains("\"model\":\"test-model\"") && page.body().contains("\"embedding\":["), page.body());
    }

    @Test
    void aParagraphOfMoreThan1000WordsIsSplitIntoChunks() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=openaiembeddings&proj=Demo&rec=" + out.get("long").replaceAll("\\D", ""));
        assertEquals(200, page.statusCode(), page.body());
        // The title, then the paragraph's first 1000 words, then its other 500.
        assertEquals(3, page.body().trim().split("\n").length, page.body());
    }

    @Test
    void viewNeedsAnEntryOrFile() throws Exception {
        HttpResponse<String> page = server.get("/traction?type=openaiembeddings&proj=Demo");
        assertTrue(page.body().contains("No target?"), page.body());
    }
}
