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
import java.util.concurrent.TimeUnit;

/**
 * Runs the server as the README starts it (a JVM on target/classes and the jars of
 * target/classpath.txt, from the repository root) on a copy of home/ with a free port.
 */
final class TractionServer {

    final int port;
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

    /** A home with the repository's Traction.properties on a free port, its logs inside it. */
    static Path newHome() throws IOException {
        Path home = Files.createTempDirectory("traction-home");
        Files.createDirectories(home.resolve("lib"));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String props = Files.readString(Path.of("home", "Traction.properties"))
            .replaceAll("(?m)^port=.*$", "port=" + port)
            .replace("=logs/", "=" + home.resolve("logs") + "/");
        Files.writeString(home.resolve("Traction.properties"), props);
        return home;
    }

    /** The port in the home's Traction.properties (the server rewrites the file, so it is read again). */
    static int port(Path home) throws IOException {
        return Integer.parseInt(Files.readString(home.resolve("Traction.properties")).replaceAll("(?s).*\nport=(\\d+).*", "$1"));
    }

    /** The README's class path: target/classes and the jars of target/classpath.txt. */
    static String classPath() throws IOException {
        return "target/classes:" + Files.readString(Path.of("target", "classpath.txt")).trim();
    }

    static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** Starts the server on the home, with the JVM options given (the journal test's debugger agent). */
    static TractionServer start(Path home, String... jvmOptions) throws Exception {
        int port = port(home);
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(java()));
        command.addAll(java.util.List.of(jvmOptions));
        command.addAll(java.util.List.of("-cp", classPath(), "com.bralatix.Traction", "-home", home.toString()));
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

    String output() {
        return output.toString();
    }

    /** One browser: it keeps the server's cookies and follows no redirect. */
    final HttpClient client = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager())
        .followRedirects(HttpClient.Redirect.NEVER).build();

    HttpResponse<String> get(String pathAndQuery) throws Exception {
        return send(HttpRequest.newBuilder(uri(pathAndQuery)));
    }

    URI uri(String pathAndQuery) {
        return URI.create("http://127.0.0.1:" + port + pathAndQuery);
    }

    HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Stops the server as a console interrupt does (its shutdown hook), and gives its exit code. */
    int stop() throws InterruptedException {
        process.toHandle().destroy();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        reader.join(10_000); // the last lines of the output
        return process.exitValue();
    }

    /** Waits for the server to end by itself, as it does after a rebuild. */
    boolean waitForExit(int seconds) throws InterruptedException {
        boolean exited = process.waitFor(seconds, TimeUnit.SECONDS);
        if (exited) reader.join(10_000); // the last lines of the output
        return exited;
    }
}
