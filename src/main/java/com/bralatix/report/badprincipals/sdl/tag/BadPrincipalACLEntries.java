/*
 * Loop tag that walks ACL entries, first from the server ACL and then from each project's ACL, and
 * runs its body once for each entry whose principal is not valid. WrappedAclEntry pairs each entry
 * with the project it came from, or null for the server, and on each pass puts the principal, the
 * project, a server flag and a permissions-setup URL into a child scope before the children run.
 * The entries reach the loop as a lazily filtered stream turned into an iterator, so skip, max and
 * the empty case go through the inherited LoopTag helpers.
 */
package com.bralatix.report.badprincipals.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.ProjectDataInterpreter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.stream.Stream;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.acl.AclEntry_;
import tsi.sdk.props.AclProperty;

public final class BadPrincipalACLEntries extends LoopTag {
    /**
     * A null containingProject is the marker for a server-level entry; modifyScope branches on it
     * for both the server flag and the URL.
     */
    private static final class WrappedAclEntry {
        private static final Stream<WrappedAclEntry> serverAclPropertyToStream(final AclProperty prop) {
            return prop.getAclEntries().stream().map(ae -> new WrappedAclEntry(null, ae));
        }
        /**
         * Every entry from one interpreter is wrapped with that interpreter's project.
         */
        private static final Stream<WrappedAclEntry> projectDataInterpreterToStream(final ProjectDataInterpreter data) {
            final Project containingProject = data.getProject();
            return data.getAclProperty().getAclEntries().stream().map(ae -> new WrappedAclEntry(containingProject, ae));
        }

        private final Project containingProject;
        private final AclEntry_ aclEntry;

        private WrappedAclEntry(final Project containingProject, final AclEntry_ aclEntry) {
            this.containingProject = containingProject;
            this.aclEntry = aclEntry;
        }

        /** Modifies scope to make this aclEntry current. */
        public final void modifyScope(final Scope scope) {
            scope.setCurrent(Principal.class, aclEntry.getPrincipal());
            scope.setCurrentProject(containingProject);
            // True only for entries wrapped by serverAclPropertyToStream, which passes a null
            // project.
            scope.putBooleanProperty("badprincipals.aclentry.result.server", containingProject == null);
            final String setupUrl;
            // Server entries link to the server setup page; project entries link to the admin
            // handler's permissions page, with the project's key set on the URL.
            if (containingProject == null) {
                setupUrl = scope.getCurrentUrlGenerator().serverSetup();
            } else {
                final TractionUrl url = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
                url.setHandler("admin");
                url.setPage("permissions");
                url.setProj(containingProject.getKey());
                setupUrl = url.toString();
            }
            scope.setVariable("badprincipals.aclentry.result.url", setupUrl);
        }

        /** Returns true if the ACL entry appears to have an invalid Principal. */
        public final boolean hasInvalidPrincipal() {
            if (aclEntry.getPrincipal().isValid()) {
                return false;
            }
            return true;
        }
    }

    private static final Iterator<WrappedAclEntry> getAclEntriesWithBadPrincipals() {
        // Server entries always come before project entries, and the filter runs as the iterator
        // is advanced, so each project's ACL is read only when the loop reaches it.
        return Stream.concat(getServerAclEntries(), getAllProjectAclEntries())
            .filter(WrappedAclEntry::hasInvalidPrincipal).iterator();
    }

    private static final Stream<WrappedAclEntry> getServerAclEntries() {
        return WrappedAclEntry
            .serverAclPropertyToStream(ServerAdmin.getJournalInfo().getJournalDataInterpreter().getAclProperty());
    }

    private static final Stream<WrappedAclEntry> getAllProjectAclEntries() {
        return Engine.atoms
            .getProjects()
            .stream()
            .map(Project_::getProjectDataInterpreter)
            .flatMap(WrappedAclEntry::projectDataInterpreterToStream);
    }

    public BadPrincipalACLEntries(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        final Iterator<WrappedAclEntry> iter = getAclEntriesWithBadPrincipals();
        final Scope s = scope.create(this);
        // Counts every entry taken from the iterator, including the one on which
        // shouldContinueLoop ends the loop, and is passed to evalNones afterwards.
        int loopcounter = 0;
        // Skip is applied with the outer scope before any entry is read, while the loop body works
        // on the child scope s.
        applySkipAttribute(scope, iter);
        final int max = getMaxAttribute(scope);
        while (iter.hasNext()) {
            final WrappedAclEntry next = iter.next();
            if (!shouldContinueLoop(loopcounter++, iter, s, max)) {
                break;
            }
            // Each pass sets the same keys on s before the children are evaluated.
            next.modifyScope(s);
            evalChildren(s, out);
        }
        evalNones(loopcounter, s, out);
    }
}
