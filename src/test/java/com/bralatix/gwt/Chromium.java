package com.bralatix.gwt;

import com.bralatix.TractionServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A headless Chromium (Debian's package) driven through the DevTools protocol over its WebSocket. */
final class Chromium implements AutoCloseable {

    private static final Pattern LISTENING = Pattern.compile("DevTools listening on (ws://[^/]+)/");

    private final Path profile = Files.createTempDirectory("chromium-profile");
    private final Process process;
    private final WebSocket page;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, CompletableFuture<JsonObject>> answers = new ConcurrentHashMap<>();
    /** The page's script errors and console messages, for a failing test's message. */
    final StringBuffer console = new StringBuffer();

    Chromium() throws Exception {
        process = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run",
                "--user-data-dir=" + profile, "--remote-debugging-port=0", "about:blank").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String browser = null;
        for (String line; browser == null && (line = output.readLine()) != null;) {
            Matcher listening = LISTENING.matcher(line);
            if (listening.find()) {
                browser = listening.group(1);
            }
        }
        if (browser == null) {
            throw new IllegalStateException("chromium did not start");
        }
        Thread drain = new Thread(() -> output.lines().forEach(line -> { }));
        drain.setDaemon(true);
        drain.start();
        HttpClient http = HttpClient.newHttpClient();
        String list = http.send(HttpRequest.newBuilder(URI.create(browser.replace("ws:", "http:") + "/json/list")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        String pageSocket = null;
        for (JsonElement target : JsonParser.parseString(list).getAsJsonArray()) {
            if ("page".equals(target.getAsJsonObject().get("type").getAsString())) {
                pageSocket = target.getAsJsonObject().get("webSocketDebuggerUrl").getAsString();
            }
        }
        page = http.newWebSocketBuilder().buildAsync(URI.create(pageSocket), new WebSocket.Listener() {
            private final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                text.append(data);
                if (last) {
                    JsonObject message = JsonParser.parseString(text.toString()).getAsJsonObject();
                    text.setLength(0);
                    if (message.has("id") && message.get("id").getAsInt() > 0) {
                        answers.remove(message.get("id").getAsInt()).complete(message);
                    } else if (message.has("params")) {
                        console.append(message.get("params")).append('\n');
                        if ("Page.javascriptDialogOpening".equals(message.get("method").getAsString())) {
                            // An alert or confirm of the page is answered at once (OK), as a user would.
                            socket.sendText("{\"id\":0,\"method\":\"Page.handleJavaScriptDialog\",\"params\":{\"accept\":true}}", true);
                        }
                    }
                }
                socket.request(1);
                return null;
            }
        }).join();
        call("Runtime.enable", new JsonObject());
        call("Page.enable", new JsonObject());
    }

    /** Sends a DevTools command and gives its answer's result. */
    JsonObject call(String method, JsonObject params) throws Exception {
        int id = ids.incrementAndGet();
        CompletableFuture<JsonObject> answer = new CompletableFuture<>();
        answers.put(id, answer);
        JsonObject command = new JsonObject();
        command.addProperty("id", id);
        command.addProperty("method", method);
        command.add("params", params);
        page.sendText(command.toString(), true).join();
        JsonObject message = answer.get(30, TimeUnit.SECONDS);
        if (message.has("error")) {
            throw new IllegalStateException(method + ": " + message.get("error"));
        }
        return message.getAsJsonObject("result");
    }

    /** Opens a page and waits until it has loaded. */
    void open(URI url) throws Exception {
        JsonObject params = new JsonObject();
        params.addProperty("url", url.toString());
        call("Page.navigate", params);
        Thread.sleep(200);
        waitFor("document.readyState == 'complete' ? location.href : ''", 30);
    }

    /** The value of a JavaScript expression in the page, as a string. */
    String eval(String expression) throws Exception {
        JsonObject params = new JsonObject();
        params.addProperty("expression", expression);
        params.addProperty("returnByValue", true);
        JsonObject result = call("Runtime.evaluate", params).getAsJsonObject("result");
        return result.has("value") && !result.get("value").isJsonNull() ? result.get("value").getAsString() : "";
    }

    /** Signs in as admin through the server's login page, as a user does; gives the page the login led to. */
    String signIn(TractionServer server) throws Exception {
        open(server.uri("/traction?type=projects"));
        eval("document.getElementById('login_username').value = 'admin';"
                + "document.getElementById('login_password').value = 'admin-password'; document.forms[0].submit(); ''");
        return waitFor("location.search.indexOf('page=login') < 0 && document.readyState == 'complete'"
                + " ? location.href : ''", 30);
    }

    /** Evaluates the expression until it gives a non-empty string (or "true"); gives the last value. */
    String waitFor(String expression, int seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        String value = "";
        while (System.nanoTime() < end) {
            try {
                value = eval(expression);
            } catch (IllegalStateException navigating) {
                value = "";
            }
            if (!value.isEmpty() && !value.equals("false")) {
                return value;
            }
            Thread.sleep(250);
        }
        return value;
    }

    @Override
    public void close() throws Exception {
        page.abort();
        // The browser's helper processes still write to the profile after the browser ends: they end first.
        java.util.List<ProcessHandle> helpers = process.descendants().toList();
        helpers.forEach(ProcessHandle::destroyForcibly);
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        for (ProcessHandle helper : helpers) {
            helper.onExit().get(10, TimeUnit.SECONDS);
        }
        try (java.util.stream.Stream<Path> files = Files.walk(profile)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (java.io.UncheckedIOException vanished) {
            // a file that a helper removed while the profile was read: the rest is left to the temporary folder
        }
    }
}
