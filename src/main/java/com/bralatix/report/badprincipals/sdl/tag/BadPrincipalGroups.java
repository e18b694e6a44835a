/*
 * Loop tag that lists groups, server groups first and then each project's groups, that have at
 * least one invalid direct member, and runs its body once for each such group. Each group is
 * turned into a TractionGroupWithBadPrincipalMembers holding only its invalid direct members, or
 * into null when it has none, and the nulls are dropped before the iterator reaches the loop. On
 * each pass modifyScope puts the group as the current principal, its bad members, its containing
 * project, a server flag and a permissions-setup URL into the child scope, and the children are
 * then evaluated.
 */
package com.bralatix.report.badprincipals.sdl.tag;

import com.google.common.collect.ImmutableList;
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
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.principal.TractionGroup;
import tsi.sdk.props.GroupProperty;

public final class BadPrincipalGroups extends LoopTag {

    /**
     * Holds a group together with the immutable list of its invalid direct members; that list is
     * never empty, because createInstance returns null instead of building an instance.
     */
    private static final class TractionGroupWithBadPrincipalMembers {

        public static final TractionGroupWithBadPrincipalMembers createInstance(final TractionGroup group) {
            final ImmutableList.Builder<Principal> badMembersBuilder = ImmutableList.builder();
            // Only direct members are tested; the members of a nested group are not expanded here.
            group.getDirectMembers().stream().filter(member -> !member.isValid()).forEach(badMembersBuilder::add);
            final List<Principal> badMembers = badMembersBuilder.build();
            if (badMembers.isEmpty()) {
                // Null means there is nothing to report and is removed by the nonNull filter in
                // getTractionGroupsWithBadPrincipalMembers.
                return null;
            }
            return new TractionGroupWithBadPrincipalMembers(group, badMembers);
        }

        private final TractionGroup group;

        private final List<Principal> badMembers;

        private TractionGroupWithBadPrincipalMembers(TractionGroup group, List<Principal> badMembers) {
            this.group = group;
            this.badMembers = badMembers;
        }

        /** Modifies scope to make this group current. */
        public final void modifyScope(final Scope scope) {
            scope.setCurrent(Principal.class, group);
            scope.setVariable("badprincipals.tractiongroups.result.badmembers", badMembers);
            // A group with no containing project is treated as a server group, which selects the
            // server flag and the server setup URL below.
            final Project containingProject = group.getContainingProject();
            scope.setCurrentProject(containingProject);
            // The key prefix here is tractiongroup, singular, while the list and URL keys in this
            // method use tractiongroups; templates must use these exact names.
            scope.putBooleanProperty("badprincipals.tractiongroup.result.servergroup", containingProject == null);
            final String setupUrl;
            if (containingProject == null) {
                setupUrl = scope.getCurrentUrlGenerator().serverSetup();
            } else {
                final TractionUrl url = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
                url.setHandler("admin");
                url.setPage("permissions");
                url.setProj(containingProject.getKey());
                setupUrl = url.toString();
            }
            scope.setVariable("badprincipals.tractiongroups.result.url", setupUrl);
        }
    }

    private static final Iterator<TractionGroupWithBadPrincipalMembers> getTractionGroupsWithBadPrincipalMembers() {
        // Groups are mapped and filtered lazily as the loop advances, so each group's members are
        // scanned only when the loop reaches that group.
        return Stream
            .concat(getServerGroups(), getAllProjectGroups())
            .map(TractionGroupWithBadPrincipalMembers::createInstance)
            .filter(Objects::nonNull)
            .iterator();
    }

    private static final Stream<TractionGroup> getServerGroups() {
        // Each GroupProperty in the server journal's groups property yields its TractionGroup.
        return ServerAdmin
            .getJournalInfo()
            .getJournalDataInterpreter()
            .getGroupsProperty()
            .getGroups()
            .stream()
            .map(GroupProperty::getPrincipal);
    }

    private static final Stream<TractionGroup> getAllProjectGroups() {
        // Flattens the groups properties of every project into one stream, kept in project order.
        return Engine.atoms
            .getProjects()
            .stream()
            .map(Project_::getProjectDataInterpreter)
            .map(ProjectDataInterpreter::getGroupsProperty)
            .flatMap(groupsProp -> groupsProp.getGroups().stream())
            .map(GroupProperty::getPrincipal);
    }

    public BadPrincipalGroups(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        final Iterator<TractionGroupWithBadPrincipalMembers> iter = getTractionGroupsWithBadPrincipalMembers();
        final Scope s = scope.create(this);
        // Counts every group taken from the iterator, including the one on which
        // shouldContinueLoop stops the loop, and is passed to evalNones.
        int loopcounter = 0;
        applySkipAttribute(scope, iter);
        final int max = getMaxAttribute(scope);
        while (iter.hasNext()) {
            final TractionGroupWithBadPrincipalMembers next = iter.next();
            if (!shouldContinueLoop(loopcounter++, iter, s, max)) {
                break;
            }
            next.modifyScope(s);
            evalChildren(s, out);
        }
        evalNones(loopcounter, s, out);
    }
}
