package core.traction.sdk;

import com.bralatix.ServiceEnvironmentInitializer;
import com.bralatix.sdk.Context;

import core.traction.Engine;
import core.traction.sdk.edit.NewRecord_;
import core.traction.util.bootstrap.AbstractAvailableTractionServer;
import core.traction.util.bootstrap.ArgumentInterpreter;
import core.traction.util.bootstrap.RunMode;
import core.traction.util.bootstrap.SecuritySetup;
import core.traction.util.bootstrap.TractionServerType;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import tsi.atom.TsiDbUser;
import tsi.http.NoHttpServletRequest;
import tsi.view.URLspec;

/**
 * For tests of jobs that write the journal. Without a licence the journal is restricted to read-only access, and the
 * program's writes stop at its licence check (ServerAdmin.conditions, through NewRecord_.checkConditions and
 * AbstractJournalOperation.check). The check stays in force: these methods run the program's own steps that come
 * after it, in the program's order, and leave the check itself out. No licence, key or setting is involved.
 */
public final class BehindTheLicenceCheck {

    private BehindTheLicenceCheck() {}

    /**
     * Opens the current journal of the home in this JVM as the server's start does (the program's environment,
     * the journal loaded; no web server), for the writes below. Once per JVM, with the repository root as working
     * directory.
     */
    public static void openJournal(File home) throws Exception {
        Engine.config.setHome(home, true);
        ServiceEnvironmentInitializer.createInstance(ArgumentInterpreter.createInstance(new String[] {"-home", home.getPath()})).run();
        new AbstractAvailableTractionServer(RunMode.getTestingMode()) {
            @Override public TractionServerType getType() { return TractionServerType.TESTING; }
            @Override protected void runService() {}
            @Override protected void afterRunningService() {}
            @Override protected void onSecurityReady(SecuritySetup securitySetup) {}
        }.run();
        // With no web server, the journal's attachment store is selected for use without WebDAV, as the web
        // server does when WebDAV is off.
        tsi.admin.ServerAdmin.getJournalInfo().configureFileRepositoryNoWebdav();
    }

    /** A request context of the server's super user, as the program makes one for work without HTTP. */
    public static Context superUserContext() {
        return NoHttpServletRequest.createInitializedInstance(new URLspec(), TsiDbUser.superuser()).ctx;
    }

    /**
     * Submits a new entry, comment or edit as NewRecord_.submit does, with its permission check, and without its
     * licence condition check (checkConditions): the steps after it are the program's own.
     */
    public static com.bralatix.sdk.TractionId submit(com.bralatix.sdk.edit.NewRecord record) throws Exception {
        NewRecord_<?> r = (NewRecord_<?>) record;
        call(r, NewRecord_.class, "onBeforeStartProcessing");
        call(r, NewRecord_.class, "preProcess");
        call(r, NewRecord_.class, "checkPermissions");
        call(r, NewRecord_.class, "onBeforeReadyOperation");
        try (AutoCloseable ready = (AutoCloseable) call(r, NewRecord_.class, "getReadyOperation")) {
            call(r, NewRecord_.class, "createAndProcessRecord");
            call(r, NewRecord_.class, "postProcess");
        }
        call(r, NewRecord_.class, "safeCleanup");
        call(r, NewRecord_.class, "safeFireEvent");
        return r.getNewRecordId();
    }

    /**
     * Submits an admin operation (new project, user, ...) as AbstractJournalOperation.submit_ does, without its
     * check (which holds the licence condition), and gives its result.
     */
    public static <T> T submit(AbstractJournalOperation<T, ?> operation) throws Exception {
        operation.preProcess();
        call(operation, AbstractJournalOperation.class, "performOperationWithStats");
        call(operation, AbstractJournalOperation.class, "onSuccessfulProcess");
        return operation.getResult();
    }

    private static Object call(Object target, Class<?> declaring, String name) throws Exception {
        Method method = declaring.getDeclaredMethod(name);
        method.setAccessible(true);
        try {
            return method.invoke(target);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
