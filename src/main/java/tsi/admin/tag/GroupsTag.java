/*
 * Loop tag that iterates group principals taken from the journal-wide groups setting and from
 * selected projects, making each one the current Principal and TractionGroup in the scope.
 * getValues returns a lazy Iterable backed by loadGroups. loadGroups concatenates server groups,
 * which are included only when "server" is true and the user passes the server admin check, with
 * the groups of the projects named by "projects". Server groups always come before project groups.
 */
package tsi.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import core.traction.journal.atom.Project_;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.principal.TractionGroup;
import tsi.sdk.props.GroupProperty;

public final class GroupsTag extends SimpleIteratorLoopTag<TractionGroup> {
    public static final String ATTR_SERVER = "server";
    public static final String ATTR_PROJECTS = "projects";

    /**
     * Appends the principal of each group configured on the project to the caller's list, in the
     * order the groups property returns them; the list is modified in place.
     */
    public static final void addGroups(Project_ p, List<TractionGroup>  groups) {
        for (GroupProperty pg : p.getProjectDataInterpreter().getGroupsProperty().getGroups()) groups.add(pg.getPrincipal());
    }

    public GroupsTag(Configuration config) {
        super(config);
    }

    @Override
    protected final Iterable<TractionGroup> getValues(Scope scope, Scope localScope) {
        // A stream can be consumed only once, so the lambda runs loadGroups again on every
        // iterator() call; this lets the loop be iterated more than once and re-reads attributes
        // and settings each time.
        return () -> this.loadGroups(scope).iterator();
    }

    @Override
    protected final void modifyScope(Scope scope, Iterable<? extends TractionGroup> values, TractionGroup group,
            int loopCounter) {
        // The group is registered under both keys so that nested tags looking for any Principal
        // and those needing a TractionGroup both find it.
        scope.setCurrent(Principal.class, group);
        scope.setCurrent(TractionGroup.class, group);
    }

    /**
     * Get a stream of the groups.
     */
    private final Stream<TractionGroup> loadGroups(Scope scope) {

        // load server groups (only if allowed)
        Stream<TractionGroup> serverGroups = loadServerGroups(scope);

        // loop over specified projects (limited by security checks)
        Stream<TractionGroup> projectGroups = loadProjectGroups(scope);

        // make sure to include the server groups
        return Stream.concat(serverGroups, projectGroups);
    }

    private final Stream<TractionGroup> loadServerGroups(Scope scope) {
        // includeServer is evaluated first, so the server admin check runs only when server groups
        // were asked for.
        if (includeServer(scope) && scope.getContext().getSecurityManager().checkServerAdminQ()) {

            return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getGroupsProperty().getGroups().stream().map(GroupProperty::getPrincipal);
        }
        return Stream.empty();
    }

    private final Stream<TractionGroup> loadProjectGroups(Scope scope) {
        // Each project's groups property yields a collection of group settings; flatMap joins them
        // into one stream of principals, keeping project order and then group order.
        return loadProjects(scope)
            .map(Project_.class::cast)
            .map(p -> p.getProjectDataInterpreter().getGroupsProperty().getGroups())
            .flatMap(Collection::stream)
            .map(GroupProperty::getPrincipal);
    }

    private final boolean includeServer(Scope scope) {

        Configuration props = getConfiguration();

        // The tag attribute overrides the configured "server" value, which serves as its default;
        // when neither is given the result is false.
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SERVER, scope, SimpleProperties.loadString(props, ATTR_SERVER)), false);

    }

    private final Stream<? extends Project> loadProjects(Scope scope) {

        Configuration props = getConfiguration();
        // The attribute overrides the configured list, which is trimmed and becomes empty when not
        // set.
        String nameList = getAttributeValue(ATTR_PROJECTS, scope, SimpleProperties.loadTrimmedOrEmpty(props, ATTR_PROJECTS));

        Set<? extends Project> list;
        // "*" selects every project the context lists as administerable; any other value is
        // resolved as ids or names by the SDK factory, with checkAdminQ passed along as the access
        // check.
        if ("*".equals(nameList)) {
            list=scope.getContext().getProjects().getAdminister();
        } else {
            list = scope.getContext().getSdkFactory().createProjectsFromIdsOrNames(nameList, scope.getContext().getSecurityManager()::checkAdminQ);
        }

        return list.stream();

    }

}
