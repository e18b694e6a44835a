package tsi.file.webdav.slide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.TractionServer;

import com.bralatix.support.PluginJournal;
import com.valbetia.ServerInProcess;

import core.traction.journal.event.FileEvent;
import core.traction.journal.event.FileEventListener;
import core.traction.journal.event.FileEventManager;
import core.traction.journal.event.FileMoveEvent;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Slide overrides on the server's WebDAV path (config/webdav/Domain.xml), on the tests' journal: the patched PROPFIND
 * (113), the stores' portable file names (112) and the event monitor that makes WebDAV writes file events (119).
 */
class SlideOverridesTest {

    private static TractionServer server;
    private static Path home;
    private static Map<String, String> events;

    @BeforeAll
    static void start() throws Exception {
        home = TractionServer.newJournalHome();
        events = PluginJournal.write(home, SlideOverridesTest.class, "none");
        server = TractionServer.start(home);
        assertEquals(302, server.login("admin", "admin-password").statusCode());
        assertEquals(201, webdav("MKCOL", "/db/share/demo/slide", null).statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        assertFalse(server.output().contains("SlideEventMonitor2 handling"), server.output());
    }

    private static HttpResponse<String> webdav(String method, String path, String body) throws Exception {
        return server.send(HttpRequest.newBuilder(server.uri(path)).header("Content-Type", "text/plain").header("Depth", "1")
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body)));
    }

    /** 113: PROPFIND sorts, filters and pages the listing by its parameters. */
    @Test
    void propfindSortsFiltersAndPages() throws Exception {
        assertEquals(201, webdav("MKCOL", "/db/share/demo/sorted", null).statusCode());
        for (String name : new String[] {"alpha.txt", "beta.txt", "gamma.doc"}) {
            assertEquals(201, webdav("PUT", "/db/share/demo/sorted/" + name, name).statusCode());
        }
        String page = webdav("PROPFIND", "/db/share/demo/sorted/?sort=-name&limit=1&filterval=.txt", null).body();
        assertTrue(page.contains("<D:paging offset=\"0\" limit=\"1\" totalCount=\"2\" hasMore=\"true\" />"), page);
        assertTrue(page.contains("/sorted/beta.txt") && !page.contains("alpha.txt") && !page.contains("gamma"), page);
    }

    /** 112: a name outside Basic Latin is stored under a portable file name, and read back by its own name. */
    @Test
    void nonLatinNameStoredPortably() throws Exception {
        assertEquals(201, webdav("PUT", "/db/share/demo/slide/r%C3%A9sum%C3%A9.txt", "cv").statusCode());
        assertEquals("cv", server.get("/db/share/demo/slide/r%C3%A9sum%C3%A9.txt").body());
        try (Stream<Path> files = Files.walk(home)) {
            List<String> stored = files.map(f -> f.toString()).filter(f -> f.contains("/store/") && f.contains("/slide/")).toList();
            assertTrue(stored.stream().anyMatch(f -> f.contains("/slide/csOpc3Vtw6k")), stored.toString());
            assertTrue(stored.stream().noneMatch(f -> f.contains("é")), stored.toString());
        }
    }

    /**
     * 119: WebDAV writes are the program's file events, once Slide has committed them (SlideEventMonitor2): created, edited,
     * moved and deleted files, each with its path, as the server's file event listeners (SlideChildrenCache's among
     * them) get them; a refused write is none.
     */
    @Test
    void webdavWritesAreFileEvents() {
        assertEquals("[directory_create /db/share/second/events, file_create /db/share/second/events/a.txt, "
                + "file_edit /db/share/second/events/a.txt, file_move /db/share/second/events/a.txt /db/share/second/events/b.txt, "
                + "file_delete /db/share/second/events/b.txt]", events.get("events"), events.get(""));
    }

    /** The WebDAV store check util.webdav.chkcontent, run as a user runs it: no error on the store, one for a stray file. */
    @Test
    void contentCheckFindsTheStoreSoundAndAStrayFileOrphaned() throws Exception {
        String sound = chkcontent();
        assertTrue(sound.contains("Errors: 0"), sound);
        Path stray = Files.createDirectories(home.resolve("journal/webdav/store/content/share")).resolve("stray.txt_1.0");
        Files.writeString(stray, "stray");
        try {
            String report = chkcontent();
            assertTrue(report.contains("[ERROR] orphaned content file") && report.contains("(share/stray.txt_1.0)")
                    && report.contains("Errors: 1"), report);
        } finally {
            Files.delete(stray);
        }
    }

    private static String chkcontent() throws Exception {
        Process check = new ProcessBuilder(TractionServer.java(), "-cp", TractionServer.classPath(), "util.webdav.chkcontent",
                "-home", home.toString()).redirectErrorStream(true).start();
        String report = new String(check.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        check.waitFor();
        return report;
    }

    /** The writer JVM: the server started in it, its file events heard while a WebDAV client writes. */
    public static void main(String[] args) throws Exception {
        ServerInProcess.run(args[0], ctx -> {
            List<String> heard = new CopyOnWriteArrayList<>();
            FileEventManager.addFileEventListener(new FileEventListener() {
                @Override
                public void notifyFileEvent(FileEvent e) {
                    if (e.getFilePath().contains("/events")) heard.add(e.getEvent() + " " + e.getFilePath());
                }

                @Override
                public void notifyFileMoveEvent(FileMoveEvent e) {
                    heard.add("file_move " + e.getSourceFilePath() + " " + e.getDestinationFilePath());
                }
            });
            // Signed in as a browser is (TractionServer.login).
            HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
            String root = "http://127.0.0.1:" + TractionServer.port(Path.of(args[0]));
            Matcher browserId = Pattern.compile("name=\"browserid\" value=\"([0-9a-f]+)\"").matcher(client.send(
                    HttpRequest.newBuilder(URI.create(root + "/traction?type=projects")).build(), BodyHandlers.ofString()).body());
            browserId.find();
            client.send(HttpRequest.newBuilder(URI.create(root + "/traction")).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(BodyPublishers.ofString("form=login&login_username=admin&login_password=admin-password&browserid="
                            + browserId.group(1))).build(), BodyHandlers.discarding());
            String base = root + "/db/share/second/events";
            // The space's share folder, which the server also makes in the background after its start: made here too
            // until it stands (a MKCOL at the same time as the server's may be refused as a deadlock victim).
            for (int tries = 0; tries < 60 && client.send(HttpRequest.newBuilder(URI.create(root + "/db/share/second/"))
                    .method("PROPFIND", BodyPublishers.noBody()).header("Depth", "0").build(), BodyHandlers.discarding())
                    .statusCode() != 207; tries++) {
                client.send(HttpRequest.newBuilder(URI.create(root + "/db/share/second")).method("MKCOL", BodyPublishers.noBody())
                        .build(), BodyHandlers.discarding());
                Thread.sleep(500);
            }
            for (String[] request : new String[][] {{"MKCOL", ""}, {"PUT", "/a.txt"}, {"PUT", "/a.txt"}, {"MOVE", "/a.txt"},
                    {"PUT", "/../../loose.txt"}, {"DELETE", "/b.txt"}}) {
                HttpRequest.Builder call = HttpRequest.newBuilder(URI.create(base + request[1]))
                        .method(request[0], request[0].equals("PUT") ? BodyPublishers.ofString("text") : BodyPublishers.noBody());
                if (request[0].equals("MOVE")) call.header("Destination", base + "/b.txt");
                PluginJournal.out(request[0] + request[1], client.send(call.build(), BodyHandlers.discarding()).statusCode());
            }
            PluginJournal.out("events", heard);
        });
    }
}
