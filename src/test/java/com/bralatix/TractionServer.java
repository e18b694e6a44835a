package com.bralatix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the server as the README starts it (a JVM on target/classes and the jars of
 * target/classpath.txt, from the repository root) on a copy of home/ with a free port.
 * Shared by the tests of every part: {@link #newJournalHome()} gives a home with a journal, {@link #login} signs in.
 */
public final class TractionServer {

    public final int port;
    private final Process process;
    private final StringBuffer output = new StringBuffer();
    private final Thread reader;

    private TractionServer(int port, Process process) {
        this.port = port;
        this.process = process;
        reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) output.append(line).append('\n');
            } catch (IOException e) {
                output.append(e).append('\n');
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** A home with the repository's Traction.properties on a free port; the server writes its logs (logs/) inside it. */
    public static Path newHome() throws IOException {
        Path home = Files.createTempDirectory("traction-home");
        Files.createDirectories(home.resolve("lib"));
        int port;
        int webdavPort;
        try (ServerSocket socket = new ServerSocket(0); ServerSocket webdav = new ServerSocket(0)) {
            port = socket.getLocalPort();
            webdavPort = webdav.getLocalPort();
        }
        // The second WebDAV connector on a free port too (its default, 9846, would be shared by servers running at once).
        String props = (Files.readString(Path.of("home", "Traction.properties")) + "webdav_port=" + webdavPort + "\n")
            .replaceAll("(?m)^port=.*$", "port=" + port);
        Files.writeString(home.resolve("Traction.properties"), props);
        return home;
    }

    /** The journal home that newJournalHome copies, made once for the test JVMs (one a test class). */
    private static final Path JOURNAL_TEMPLATE = Path.of("target", "test-journal").toAbsolutePath();

    /**
     * A new home (free port) holding a copy of one file journal made once (kept in target/test-journal until the next clean build) by
     * the program's own creation code (tsi.admin.FileJournalCreationTest: user admin, password admin-password, server
     * administrator), whose first start has rebuilt its indices, with the projects and entries of TestJournalData
     * (projects People, Demo and Second; in Demo the entries "Quarterly plan" with a comment and "Meeting notes", in
     * Second "Second project kickoff"): the server started on it serves the journal at once.
     */
    public static synchronized Path newJournalHome() throws Exception {
        Path journalTemplate = JOURNAL_TEMPLATE;
        if (!Files.exists(journalTemplate.resolve("ready"))) {
            Path home = newHome();
            Process creation = new ProcessBuilder(java(), "-cp", testClassPath(),
                    "tsi.admin.FileJournalCreationTest", home.toString(), "admin", "admin-password").inheritIO().start();
            if (!creation.waitFor(120, TimeUnit.SECONDS) || creation.exitValue() != 0) {
                throw new IllegalStateException("the journal was not created");
            }
            TractionServer rebuild = start(home);
            if (!rebuild.waitForExit(180) || rebuild.stop() != 3) {
                throw new IllegalStateException("the journal was not rebuilt:\n" + rebuild.output());
            }
            Process data = new ProcessBuilder(java(), "-cp", testClassPath(),
                    TestJournalData.class.getName(), home.toString()).inheritIO().start();
            if (!data.waitFor(120, TimeUnit.SECONDS) || data.exitValue() != 0) {
                throw new IllegalStateException("the journal's projects and entries were not made");
            }
            copyHome(home, journalTemplate);
            Files.writeString(journalTemplate.resolve("ready"), "");
        }
        Path home = newHome();
        String own = Files.readString(home.resolve("Traction.properties"));
        String port = own.replaceAll("(?s).*\nport=(\\d+).*", "$1");
        String webdavPort = own.replaceAll("(?s).*\nwebdav_port=(\\d+).*", "$1");
        copyHome(journalTemplate, home);
        // The copy keeps the journal settings that the creation and the rebuild wrote, on its own ports.
        Files.writeString(home.resolve("Traction.properties"), Files.readString(home.resolve("Traction.properties"))
                .replaceAll("(?m)^port=.*$", "port=" + port).replaceAll("(?m)^webdav_port=.*$", "webdav_port=" + webdavPort));
        return home;
    }

    /** Copies a home, its paths (journal, logs) in its properties files pointed at the copy. */
    private static void copyHome(Path from, Path to) throws IOException {
        copy(from, to);
        try (java.util.stream.Stream<Path> files = Files.walk(to)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".properties"))::iterator) {
                Files.writeString(file, Files.readString(file, StandardCharsets.ISO_8859_1).replace(from.toString(), to.toString()),
                        StandardCharsets.ISO_8859_1);
            }
        }
    }
    private static void copy(Path from, Path to) throws IOException {
        try (java.util.stream.Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else if (!file.toString().contains("/logs/") && !file.getFileName().toString().equals("lock")) {
                    Files.copy(file, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Signs the user in through the login page and its form, as a browser does; gives the login's answer (302). */
    public HttpResponse<String> login(String user, String password) throws Exception {
        // A visitor is sent to the login page.
        String loginUrl = get("/traction?type=projects").headers().firstValue("Location").orElseThrow();
        String loginPage = send(HttpRequest.newBuilder(URI.create(loginUrl))).body();
        java.util.regex.Matcher browserId = java.util.regex.Pattern.compile("name=\"browserid\" value=\"([0-9a-f]+)\"")
                .matcher(loginPage);
        if (!browserId.find()) {
            throw new IllegalStateException("no login form:\n" + loginPage);
        }
        return send(HttpRequest.newBuilder(uri("/traction")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("form=login&login_username=" + user + "&login_password="
                        + password + "&browserid=" + browserId.group(1))));
    }

    /** The port in the home's Traction.properties (the server rewrites the file, so it is read again). */
    public static int port(Path home) throws IOException {
        return Integer.parseInt(Files.readString(home.resolve("Traction.properties")).replaceAll("(?s).*\nport=(\\d+).*", "$1"));
    }

    /** The README's class path: target/classes and the jars of target/classpath.txt. */
    public static String classPath() throws IOException {
        return "target/classes:" + Files.readString(Path.of("target", "classpath.txt")).trim();
    }

    private static String serverClassPath;

    /**
     * The server's class path as the README starts it: what util.admin.PrintClasspath gives, the class path above and
     * the plug-ins' entries (their config/ with message bundles), as the launcher StartTraction computes it.
     */
    public static synchronized String serverClassPath() throws Exception {
        if (serverClassPath == null) {
            Process print = new ProcessBuilder(java(), "-cp", classPath(), "util.admin.PrintClasspath", "-home", "home")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            serverClassPath = new String(print.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (print.waitFor() != 0 || serverClassPath.isEmpty()) {
                throw new IllegalStateException("util.admin.PrintClasspath failed");
            }
        }
        return serverClassPath;
    }

    /** The tests' class path, for a JVM that runs a test class's own main: the README's and the test jars. */
    public static String testClassPath() throws IOException {
        return "target/test-classes:target/classes:" + Files.readString(Path.of("target", "test-classpath.txt")).trim();
    }

    public static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    /**
     * The README's JVM options: GWT-RPC writes a service's exception to its client by reflection on Throwable; the key
     * store pages use the JDK's certificate classes.
     */
    static final java.util.List<String> README_OPTIONS = java.util.List.of("--add-opens=java.base/java.lang=ALL-UNNAMED",
            "--add-exports=java.base/sun.security.x509=ALL-UNNAMED", "--add-exports=java.base/sun.security.tools.keytool=ALL-UNNAMED");

    /** Starts the server on the home, with the JVM options given (the journal test's debugger agent). */
    public static TractionServer start(Path home, String... jvmOptions) throws Exception {
        int port = port(home);
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(java()));
        command.addAll(README_OPTIONS);
        command.addAll(java.util.List.of(jvmOptions));
        command.addAll(java.util.List.of("-cp", serverClassPath(), "com.bralatix.Traction", "-home", home.toString()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        TractionServer server = new TractionServer(port, process);
        // The server says it is ready before its connector takes connections: it is up once a connection is taken.
        long end = System.currentTimeMillis() + 120_000;
        while (!server.output().contains("Server ready on") || !accepts(port)) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                process.destroyForcibly();
                throw new IllegalStateException("The server did not start:\n" + server.output());
            }
            Thread.sleep(50);
        }
        return server;
    }

    private static boolean accepts(int port) {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException notYet) {
            return false;
        }
    }

    public String output() {
        return output.toString();
    }

    /** One browser: it keeps the server's cookies and follows no redirect. */
    public final HttpClient client = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager())
        .followRedirects(HttpClient.Redirect.NEVER).build();

    public HttpResponse<String> get(String pathAndQuery) throws Exception {
        return send(HttpRequest.newBuilder(uri(pathAndQuery)));
    }

    public URI uri(String pathAndQuery) {
        return URI.create("http://127.0.0.1:" + port + pathAndQuery);
    }

    public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Calls the forms service over GWT-RPC as the GWT client's form dialog does: getFormData(form properties, default
     * values) or setFormData(form properties, values, no draft, not resetting); gives the answer's text.
     */
    public String formsRpc(boolean set, Map<String, String> properties, Map<String, String> values) throws Exception {
        String base = uri("/traction/gwt/").toString();
        List<String> strings = new ArrayList<>(List.of(base, "0123456789ABCDEF", "com.bralatix.gwt.forms.client.rpc.FormsService",
                set ? "setFormData" : "getFormData", "java.util.HashMap/1797211028", "java.lang.String/2004016611",
                "com.bralatix.gwt.traction.client.PersonalDraft/3298639647", "Z"));
        StringBuilder args = new StringBuilder(set ? "1|2|3|4|4|5|5|7|8|" : "1|2|3|4|2|5|5|");
        for (Map<String, String> map : List.of(properties, values)) {
            args.append("5|").append(map.size()).append('|');
            map.forEach((k, v) -> {
                strings.add(k);
                strings.add(v);
                args.append("6|").append(strings.size() - 1).append("|6|").append(strings.size()).append('|');
            });
        }
        if (set) args.append("0|0|");
        return send(HttpRequest.newBuilder(uri("/traction/gwt/forms")).header("Content-Type", "text/x-gwt-rpc; charset=utf-8")
                .header("X-GWT-Permutation", "0123456789ABCDEF").header("X-GWT-Module-Base", base)
                .POST(HttpRequest.BodyPublishers.ofString("7|0|" + strings.size() + "|" + String.join("|", strings) + "|" + args)))
                .body();
    }

    /** Stops the server as a console interrupt does (its shutdown hook), and gives its exit code. */
    public int stop() throws InterruptedException {
        process.toHandle().destroy();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        reader.join(10_000); // the last lines of the output
        return process.exitValue();
    }

    /** Waits for the server to end by itself, as it does after a rebuild. */
    public boolean waitForExit(int seconds) throws InterruptedException {
        boolean exited = process.waitFor(seconds, TimeUnit.SECONDS);
        if (exited) reader.join(10_000); // the last lines of the output
        return exited;
    }
}
