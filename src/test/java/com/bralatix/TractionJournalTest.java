package com.bralatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.ListeningConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;

/**
 * A server on a journal made by the program's own creation code (tsi.admin.FileJournalCreationTest, in a JVM of
 * its own): the first start rebuilds the indices and asks for a restart; the next one serves the journal to its
 * administrator.
 */
class TractionJournalTest {

    private static final Pattern BROWSER_ID = Pattern.compile("name=\"browserid\" value=\"([0-9a-f]+)\"");

    private static HttpResponse<String> login(TractionServer server, String password, String browserId) throws Exception {
        return server.send(HttpRequest.newBuilder(server.uri("/traction"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("form=login&login_username=admin&login_password=" + password
                        + "&browserid=" + browserId)));
    }

    @Test
    void servesTheJournalToItsAdministrator() throws Exception {
        Path home = TractionServer.newHome();
        Process creation = new ProcessBuilder(TractionServer.java(), "-cp", TractionServer.testClassPath(),
                "tsi.admin.FileJournalCreationTest", home.toString(), "admin", "admin-password").inheritIO().start();
        assertTrue(creation.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, creation.exitValue());

        // The first start rebuilds the new journal's indices, showing its progress on the status servlet, then exits
        // with the restart code. The rebuild of a new journal takes a moment only: a debugger holds the rebuild
        // thread where the rebuild has succeeded, before the server stops, while the status is asked for.
        ListeningConnector connector = Bootstrap.virtualMachineManager().listeningConnectors().stream()
                .filter(c -> c.name().equals("com.sun.jdi.SocketListen")).findFirst().orElseThrow();
        Map<String, Connector.Argument> arguments = connector.defaultArguments();
        arguments.get("localAddress").setValue("127.0.0.1");
        arguments.get("port").setValue("0");
        String agent = "-agentlib:jdwp=transport=dt_socket,server=n,suspend=y,address=" + connector.startListening(arguments);
        CompletableFuture<TractionServer> starting = CompletableFuture.supplyAsync(() -> {
            try {
                return TractionServer.start(home, agent);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        VirtualMachine vm = connector.accept(arguments);
        connector.stopListening(arguments);
        ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
        prepare.addClassFilter("core.traction.util.bootstrap.RebuildIndicesTractionServer");
        prepare.enable();
        vm.resume();
        boolean held = false;
        while (!held) {
            EventSet events = vm.eventQueue().remove(120_000);
            assertTrue(events != null, "no rebuild");
            for (Event event : events) {
                if (event instanceof ClassPrepareEvent) {
                    BreakpointRequest breakpoint = vm.eventRequestManager().createBreakpointRequest(
                            ((ClassPrepareEvent) event).referenceType().methodsByName("handleRebuildSuccess").get(0).location());
                    breakpoint.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
                    breakpoint.enable();
                } else if (event instanceof BreakpointEvent) {
                    held = true;
                } else if (event instanceof VMDisconnectEvent) {
                    throw new AssertionError("the server ended before its rebuild succeeded");
                }
            }
            if (!held) events.resume();
        }
        TractionServer rebuild = starting.get();
        String progress = rebuild.get("/traction/status").body();
        vm.dispose();
        assertTrue(rebuild.waitForExit(120), rebuild.output());
        assertEquals(3, rebuild.stop());
        assertTrue(rebuild.output().contains("Rebuild complete"), rebuild.output());
        assertTrue(progress.contains("Rebuild Indices Progress"), progress);
        assertTrue(progress.contains("Metadata index"), progress);

        TractionServer server = TractionServer.start(home);
        try {
            // A visitor is sent to the login page, and the REST projects list refuses him.
            HttpResponse<String> visitor = server.get("/traction?type=projects");
            assertEquals(302, visitor.statusCode());
            String loginUrl = visitor.headers().firstValue("Location").orElseThrow();
            assertTrue(loginUrl.contains("page=login"), loginUrl);
            assertEquals(401, server.get("/traction/rest/projects").statusCode());
            // A login cookie whose version is no number is no login: that browser is sent to the login page too.
            HttpResponse<String> malformed = server.send(HttpRequest.newBuilder(server.uri("/traction?type=projects"))
                    .header("Cookie", "TractionID64=(x)abc"));
            assertEquals(302, malformed.statusCode(), malformed.body());
            assertTrue(malformed.headers().firstValue("Location").orElse("").contains("page=login"), malformed.headers().toString());

            String loginPage = server.send(HttpRequest.newBuilder(URI.create(loginUrl))).body();
            Matcher browserId = BROWSER_ID.matcher(loginPage);
            assertTrue(browserId.find(), loginPage);
            // A wrong password leads back to the login page with its error; the right one signs the administrator in.
            HttpResponse<String> refused = login(server, "wrong-password", browserId.group(1));
            assertEquals(302, refused.statusCode());
            assertTrue(refused.headers().firstValue("Location").orElse("").contains("login_error=2"), refused.headers().toString());
            HttpResponse<String> login = login(server, "admin-password", browserId.group(1));
            assertEquals(302, login.statusCode());
            assertTrue(!login.headers().firstValue("Location").orElse("").contains("page=login"), login.headers().toString());

            HttpResponse<String> projects = server.get("/traction?type=projects");
            assertEquals(200, projects.statusCode());
            // The project and the first entry that the project template gives it.
            assertTrue(projects.body().contains("<li class=\"project\" id=\"project-0\">People</li>"), projects.body());
            assertTrue(projects.body().contains("People: Welcome to People"), projects.body());
            HttpResponse<String> rest = server.get("/traction/rest/projects");
            assertTrue(rest.body().contains("\"name\":\"People\""), rest.body());
            // The running server holds the journal's lock file.
            assertTrue(Files.exists(home.resolve("journal").resolve("lock")));
        } finally {
            server.stop();
        }
        assertTrue(!Files.exists(home.resolve("journal").resolve("lock")), "the lock file is released at the stop");
        // The index files that the rebuild flushed are whole at the next start (their headers are found).
        assertTrue(!server.output().contains("seek to invalid position"), server.output());
        // The server's init event, which has no author, was handed to its listeners (to run as the super user).
        String log = Files.readString(home.resolve("logs").resolve("activity.log"));
        assertTrue(log.contains("Server initialization event listeners complete")
                && !log.contains("Unexpected error in event listener task scheduler"), log);
    }
}
