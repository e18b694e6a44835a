package com.valbetia;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.support.PluginJournal;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.event.InitListeners;
import core.traction.util.task.RequestTaskService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;

import tsi.config.ConfigurationManager;
import tsi.http.NoHttpServletRequest;
import tsi.sdk.Context_;
import tsi.view.URLspec;

/**
 * For the tests of the customer workflow plug-ins whose writes need the running server's services (the
 * task service of settings changes, the mail of listeners): the server started on a home in the writer JVM as the
 * README starts it (as core.traction.sdk.mail.input.MailTestData does), its writes then made behind the licence check.
 */
public final class ServerInProcess {

    private ServerInProcess() {}

    /**
     * Gives the home's server a WebDAV port of its own (server setting webdav_port; 9846 without it), so that its
     * server, started in the writer JVM and then by the test, meets no other server on that port.
     */
    public static void freeWebdavPort(Path home) throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PluginJournal.serverSettings(home, Map.of("webdav_port", String.valueOf(socket.getLocalPort())));
        }
    }

    /** The writer's work, given a context of the user admin. */
    public interface Work {
        void run(Context ctx) throws Exception;
    }

    /**
     * Starts the server on the home in this JVM, runs the work with a context of the user admin, and ends the JVM
     * (status 1 if the work failed: the server's threads would keep it running).
     */
    public static void run(String home, Work work) {
        try {
            work.run(start(home));
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /** Starts the server on the home in this JVM, waits for its first init, and gives a context of the user admin. */
    public static Context start(String home) throws Exception {
        Thread server = new Thread(() -> com.bralatix.Traction.main(new String[] {"-home", home}), "server");
        server.setDaemon(true);
        server.start();
        for (long end = System.currentTimeMillis() + 180_000; !InitListeners.didFirstInit(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the server did not start");
            }
        }
        return NoHttpServletRequest.createInitializedInstance(new URLspec(), Engine.atoms.getUserFromIdOrName("admin")).ctx;
    }

    /** Runs the work in a request of the user in this thread, as the server runs its own tasks (a mail post). */
    public static void inRequest(String user, Work work) throws Exception {
        inRequest(user, Map.of(), work);
    }

    /** Runs the work in a request of the user in this thread, with the URL's parameters. */
    private static void inRequest(String user, Map<String, String> params, Work work) throws Exception {
        Exception[] failure = new Exception[1];
        RequestTaskService.runInCurrentThreadAsUser(new RequestTask() {
            @Override public void execute(Context context) {
                try {
                    work.run(context);
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
            @Override public void onError(Exception e) { failure[0] = e; }
            @Override public String getId() { return "inRequest"; }
            @Override public int compareTo(RequestTask o) { return getId().compareTo(o.getId()); }
        }, (User_) Engine.atoms.getUserFromIdOrName(user), TractionUrlGenerator.getReadWriteFormAction(), params);
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * Runs the listener for the event as the user: the listener request the program makes for a listener asked for by
     * URL (a fake event context from the URL's event, project and entry), from the point past the licence check that
     * ViewFactory_.getListenerViewConfig makes (the listener's view assembly, then its view generated), as
     * MailTestData runs the notifier.
     */
    public static void runListener(String listener, String user, String event, String project, String rec) throws Exception {
        inRequest(user, Map.of("event", event, "proj", project, "rec", rec), context -> {
            Context_ listenerContext = (Context_) context;
            listenerContext.req.fakeEventContext(listenerContext);
            listenerContext.initWithViewAssembly(ConfigurationManager.getEventListenerFactory()
                    .getListenerConfig(listener).createViewAssembly(listenerContext,
                            listenerContext.getViewAssembly().getSkin()));
            listenerContext.getTractionView().generate();
        });
    }
}
