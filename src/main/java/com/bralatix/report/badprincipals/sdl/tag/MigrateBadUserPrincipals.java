/*
 * Tag that, on a permitted POST, tries to move each user with an invalid principal to a new
 * principal built from TractionUser.getEncoding, deactivates that account if it is active, and
 * then rewrites server and project groups and ACLs to the new principals. eval runs the request
 * and permission checks, takes a process-wide lock without waiting, and calls run, which writes an
 * HTML progress log to out as it goes. migrateUser records each successful change in an ordered
 * original-to-updated map, and the groups and ACL pass and the final BatchUserPrincipalChangeEvent
 * both use that map. When run reports that migration ran, a delayed restart is requested.
 */
package com.bralatix.report.badprincipals.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.admin.event.BatchUserPrincipalChangeEvent;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.atom.data.ProjectDataInterpreter;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.UserContext;
import core.traction.util.shutdown.ShutdownUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.sdk.Context_;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionUser;
import tsi.sdk.props.AclProperty;
import tsi.sdk.props.GroupsProperty;

public final class MigrateBadUserPrincipals extends Tag {
    private static final JournalInfo.NewUserDirectoryPrincipalMigrationProcedure migration() {
        return
            ServerAdmin.getJournalInfo()
            .principalMigration(AuthProvider.getCurrentUserDirectory());
    }

    /**
     * Static, so within this class's loader one migration runs at a time across all instances of
     * the tag; eval uses tryLock, so a second request fails at once instead of waiting.
     */
    private static final Lock lock = new ReentrantLock();

    private static final void checkRequestValidAndAllowedX(final Context_ ctx) throws AuthenticationException {
        // Each check throws when it fails; eval catches the exception and reports its message
        // before the lock is ever tried.
        ctx.getRequest().checkPostX();
        ctx.getRequest().checkReferrerBaseMatchesSchemeAndHostX();
        ctx.checkBrowserIdX();
        ctx.security().checkMigratePrincipalsX();
        Engine.journal.checkMigratePrincipalsX();
    }

    /** Returns true if migration ran. */
    private static final boolean run(final Context_ ctx, final PrintWriter out) {
        // The filter is lazy; the hasNext call below only proves that at least one user qualifies
        // before the migration procedure is opened.
        final Iterator<User_> withBadPrincipals =
            ctx
                .getJournal()
                .getUsers()
                .getAll(UserSet.SortOrder.NONE)
                .stream()
                .map(User_.class::cast)
                .filter(user -> !user.getPrincipalImpl().isValid())
                .iterator();
        if (withBadPrincipals.hasNext()) {
            // Try-with-resources closes the procedure after users, groups and ACLs have all been
            // processed, and also when a RuntimeException escapes.
            try (final JournalInfo.NewUserDirectoryPrincipalMigrationProcedure migration = migration()) {
                run(ctx, out, withBadPrincipals, migration);
            }
            // True even when some or all users failed to migrate; eval uses this value alone to
            // decide on the restart.
            return true;
        } else {
            out.println("<p>There don't seem to be any invalid user principals to migrate.</p>");
            return false;
        }
    }

    /** Runs the migration. */
    private static final void
        run(
            final Context_ ctx,
            final PrintWriter out,
            final Iterator<User_> withBadPrincipals,
            final JournalInfo.NewUserDirectoryPrincipalMigrationProcedure migration
        ) {
        Debug.logImportantInfo("Starting " + migration + ".");
        out.println("<h2>User Principal Migration/Deactivation</h2>");
        out.println("<p>This may take some time. Please do not close or refresh this page.</p>");
        // Flushing sends the heading before the long per-user work starts; the later flushes show
        // progress as each user or project finishes.
        out.flush();

        out.println("<dl>");
        // Filled only by successful submits, in processing order; its size is the modified-account
        // count printed after the user loop.
        final Map<Principal, Principal> original2updated = new LinkedHashMap<>();
        while (withBadPrincipals.hasNext()) {
            migrateUser(ctx, out, original2updated, withBadPrincipals.next());
            out.flush();
        }
        out.println("</dl>");

        out.print(
            "<p>User Principal Migration/Deactivation complete."
            );
        out.print(original2updated.size());
        out.println(" user accounts modified.</p>");
        out.flush();

        out.println("<h2>Group and ACLs Migrations</h2>");
        out.println("<dl>");

        {
            // Server groups & ACLs.
            out.print("<dt>Server</dt>");
            final JournalDataInterpreter journalData = Engine.journal.getJournalDataInterpreter();
            // Server properties are opened for writing with a super-user context, while the
            // project stores below use the requesting user's context.
            final PropStore jpropstore = journalData.getPropStoreForReadWrite(OtherUserContext.forSuper());
            final GetPutProperty jrw = jpropstore.toReadWrite();
            final GroupsProperty serverGroups = journalData.getGroupsProperty();
            // Groups and ACLs are rewritten only after the user loop, so the map holds every
            // changed principal; each is saved into its own namespace before the single commit.
            serverGroups.updatePrincipals(original2updated);
            serverGroups.saveInstance(jrw.getNamespace("groups"));
            final AclProperty serverACL = journalData.getAclProperty();
            serverACL.updatePrincipals(original2updated);
            serverACL.saveInstance(jrw.getNamespace("acl"));
            out.print("<dd>");
            int commitResult = jpropstore.commitChanges(ctx.getSdkFactory().createAdminRecord());
            // The commit result is read as 1 for failure, 0 for no changes and any other value for
            // success; a failure is logged and shown but does not stop the project pass.
            if (commitResult == 1) {
                Debug.logError(
                    new SettingsChangeException("Commit failed."),
                    "Failed to save journal property changes for ACLs/groups migration"
                    );
                writeError(out, "Failed to save journal property changes for server-level ACLs/groups migration.");
            } else if (commitResult == 0) {
                out.print("No group or ACLs changes were necessary.");
            } else {
                out.print("Successfully updated groups and/or ACLs.");
            }
            out.println("</dd>");
        }

        // Now for each Project we need to do the groups & ACLs.
        final UserContext userContext = ctx.getUserContext();
        // Each project gets its own store and commit, so a failed commit in one project does not
        // prevent the others from being updated.
        for (final Project_ project : Engine.atoms.getProjects()) {
            final String dispName = project.getDisplayName();
            out.print("<dt>");
            out.print(HtmlUtil.getLiteralText(dispName));
            out.print(" (");
            // The name is shown only when it differs from the display name; both are escaped
            // here.
            if (!dispName.equals(project.getName())) {
                out.print(HtmlUtil.getLiteralText(project.getName()));
                out.print(", ");
            }
            out.print("ID=");
            out.print(project.getId());
            out.println(")</dt>");

            final ProjectDataInterpreter projData = project.getProjectDataInterpreter();
            final PropStore propstore = projData.getPropStoreForReadWrite(userContext);
            final GetPutProperty rw = propstore.toReadWrite();

            final GroupsProperty projectGroups = projData.getGroupsProperty();
            projectGroups.updatePrincipals(original2updated);
            projectGroups.saveInstance(rw.getNamespace("groups"));

            final AclProperty projectACL = projData.getAclProperty();
            projectACL.updatePrincipals(original2updated);
            projectACL.saveInstance(rw.getNamespace("acl"));

            // The admin record is created per project, and the result is handled by the same rules
            // as the server commit.
            int commitResult = propstore.commitChanges(ctx.getSdkFactory().createAdminRecord());
            out.print("<dd>");
            if (commitResult == 1) {
                Debug.logError(
                    new SettingsChangeException("Commit failed."),
                    "Failed to save " + project + " property changes for ACLs/groups migration"
                    );
                writeError(out, "Failed to save property changes for space ACLs groups migration.");
            } else if (commitResult == 0) {
                out.print("No group or ACLs changes were necessary.");
            } else {
                out.print("Successfully updated groups and/or ACLs.");
            }
            out.println("</dd>");
            out.flush();
        }

        out.println("</dl>");

        Debug.logImportantInfo("All principal updates complete.");

        out.println("<p>Group and ACLs migrations complete.</p>");
        out.flush();

        // Posted after all commits, with a read-only view of the map, whether or not any commit
        // failed.
        Engine
            .events
            .post(
                new
                    BatchUserPrincipalChangeEvent(
                        Collections.unmodifiableMap(original2updated)
                    )
                );
    }

    /**
     * Escapes the whole message, so callers may pass raw user names, encodings and exception text.
     */
    private static final void writeError(final PrintWriter out, final String message) {
        out.print("<span style=\"font-weight: bold; color: red;\">");
        out.print(HtmlUtil.getLiteralText(message));
        out.print("</span>");
    }

    private static final void
        migrateUser(
            final Context context,
            final PrintWriter out,
            final Map<Principal, Principal> original2updated,
            final User_ user
            ) {
        out.print("<dt>");
        out.print(HtmlUtil.getLiteralText(user.getName()));
        out.print(" (ID");
        out.print(user.getId());
        out.print(")");
        out.println("</dt>");

        final Principal currentPrincipal = user.getPrincipalImpl();
        final String newEncoding = TractionUser.getEncoding(user);
        final Principal newPrincipal;
        // With a blank encoding no new principal is built, and newPrincipal is the current
        // principal object itself.
        if (StringUtils.isBlank(newEncoding)) {
            // This means don't update the principal, e.g. we just want to deactivate.
            newPrincipal = currentPrincipal;
        } else {
            newPrincipal = Principal_.create(null, newEncoding);
        }

        out.print("<dd>");

        // Three outcomes: a null new principal writes an error and leaves the map untouched, an
        // equal principal changes nothing, and any other principal is submitted below.
        if (newPrincipal == null) {
            Debug.logImportantInfo("New principal for user " + user + " is not valid!");
            Debug.logImportantInfo("Tried: " + newEncoding);
            Debug.logImportantInfo("Keeping: " + currentPrincipal);
            writeError(
                out,
                "Failed to migrate from " +
                    currentPrincipal.getEncoding() +
                    " to " +
                    newEncoding +
                    " because the new principal was not valid."
                );
        } else if (newPrincipal.equals(currentPrincipal)) {
            // Nothing to do.
            out.println("This user account was unexpectedly already using the native Traction principal.");
        } else {
            try {
                // The principal change and the deactivation go into one UserSettingsChange and are
                // submitted together.
                final UserSettingsChange change = context.getSdkFactory().createUserSettingsChange(user);
                change.setPrincipal(newPrincipal);
                boolean deactivated = false;
                if (user.isActive()) {
                    // Deactivate the account as part of the same change.
                    change.setActive(false);
                    deactivated = true;
                }
                // Only after submit returns is the pair recorded in original2updated; if it
                // throws, the map stays unchanged, so groups and ACLs keep the old principal for
                // this user.
                change.submit();
                Debug.logImportantInfo("Changed principal for user " + user.getName());
                Debug.logImportantInfo(currentPrincipal + " -> " + newPrincipal);
                original2updated.put(currentPrincipal, newPrincipal);
                out.print("Successfully migrated from ");
                out.print(HtmlUtil.getLiteralText(currentPrincipal.getEncoding()));
                out.print(" to ");
                out.print(HtmlUtil.getLiteralText(newEncoding));
                // Inactive accounts still receive the new principal; only the message differs.
                if (deactivated) {
                    out.print(" and deactivated the account.");
                } else {
                    out.print(". (This TeamPage user account was already marked inactive.)");
                }
            } catch (AuthenticationException | SettingsChangeException e) {
                Debug.logError(
                    e,
                    "Failed to migrate principal for " +
                        user +
                        " from " +
                        currentPrincipal +
                        " to " +
                        newPrincipal
                    );
                // The text includes the exception message; writeError escapes it before it reaches
                // the page.
                writeError(
                    out,
                    "Failed to migrate principal for " +
                        user +
                        " from " +
                        currentPrincipal.getEncoding() +
                        " to " +
                        newEncoding +
                        ": " +
                        e.getMessage() +
                        " (The log file may contain more details.)"
                    );
            }
        }

        out.println("</dd>");
    }

    public MigrateBadUserPrincipals(final Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        scope.create(this);
        boolean result;
        final Context_ ctx = (Context_) scope.getContext();

        try {
            checkRequestValidAndAllowedX(ctx);
        } catch (final AuthenticationException | RuntimeException e) {
            // Failed checks leave migrationRan false and return before the lock or the migration
            // is touched.
            scope.putBooleanProperty("migrationRan", false);
            scope.setVariable("errorMessage", e.getMessage());
            return;
        }

        // tryLock returns at once; while another migration holds the lock, this request reports an
        // error instead of blocking.
        final boolean locked = lock.tryLock();
        if (locked) {
            try {
                result = run(ctx, out);
            } catch (final RuntimeException e) {
                result = false;
                scope.setVariable("errorMessage", e.getMessage());
            } finally {
                // Released in finally, so a failed run does not block later attempts.
                lock.unlock();
            }
        } else {
            result = false;
            scope.setVariable("errorMessage", "The invalid user principal cleanup process is already running.");
        }
        scope.putBooleanProperty("migrationRan", result);
        // A restart follows only when run found at least one invalid user, whatever the per-user
        // results were.
        if (result) {
            Debug.logImportantInfo("Restart requested via web interface by user " + ctx.getUser() + ".");
            ShutdownUtil.setupDelayedRestartOrShutdown(false);
        }
    }
}
