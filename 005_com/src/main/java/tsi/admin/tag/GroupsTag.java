package tsi.admin.tag;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

import core.traction.journal.atom.Project_;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.principal.TractionGroup;
import tsi.sdk.props.GroupProperty;

/**
 * Iterates the groups for a journal and the projects on the journal.
 * Sets the current scope to each group and project group.
 *
 */
public final class GroupsTag extends SimpleIteratorLoopTag<TractionGroup> {

    /**
     * Attribute and configuration key that adds server-level groups.
     */
    public static final String ATTR_SERVER = "server";
    /**
     * Comma-style project list; "*" means every administered project.
     */
    public static final String ATTR_PROJECTS = "projects";

    /**
     * Loads all of the Principal.Group's for one project
     * and adds them to the list.
     */
    public static final void addGroups(Project_ p, List<TractionGroup> groups) {
        // Appends in property order; duplicates in the list are kept.
        for (GroupProperty pg : p.getProjectDataInterpreter().getGroupsProperty().getGroups())
            groups.add(pg.getPrincipal());
    }

    /**
     * Returns the groups to iterate.
     */
    @Override protected final Iterable<TractionGroup> getValues(Scope scope, Scope localScope) {
        // Wrapped in a lambda so each iteration reloads the groups instead of reusing a consumed
        // stream.
        return () -> loadGroups(scope).iterator();
    }

    /**
     * Updates the current scope with the current group.
     */
    @Override protected final void modifyScope(Scope scope, Iterable<? extends TractionGroup> values, TractionGroup group, int loopCounter) {
        // Set under both types so tags looking up either Principal or TractionGroup find the
        // current group.
        scope.setCurrent(Principal.class, group);
        scope.setCurrent(TractionGroup.class, group);
    }

    /**
     * Returns all groups from server as requested and project groups as requested.
     */
    private final Stream<TractionGroup> loadGroups(Scope scope) {
        // Server groups come first, followed by project groups in project order.
        return Stream.concat(loadServerGroups(scope), loadProjectGroups(scope));
    }

    /**
     * Returns the server groups if requested.
     */
    private final Stream<TractionGroup> loadServerGroups(Scope scope) {
        // Server groups are returned only when requested and the user is a server administrator;
        // otherwise none.
        if (!includeServer(scope) || !scope.getContext().getSecurityManager().checkServerAdminQ()) {
            return Stream.empty();
        }
        // Server-level groups are held in the journal's groups property.
        return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getGroupsProperty().getGroups().stream().map(GroupProperty::getPrincipal);
    }

    /**
     * Returns the groups belonging to the requested projects.
     */
    private final Stream<TractionGroup> loadProjectGroups(Scope scope) {
        // The cast assumes every project given is a Project_.
        return loadProjects(scope).map(Project_.class::cast).map(p -> p.getProjectDataInterpreter().getGroupsProperty().getGroups()).flatMap(Collection::stream).map(GroupProperty::getPrincipal);
    }

    /**
     * @return true if this iteration should include server-level groups.
     */
    private final boolean includeServer(Scope scope) {
        // Attribute overrides configuration; absent or unparsable values mean false.
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_SERVER, scope, SimpleProperties.loadString(getConfiguration(), ATTR_SERVER)), false);
    }

    /**
     * This enables default projects by checking for and using the projects="" attribute.
     */
    private final Stream<Project> loadProjects(Scope scope) {
        // An empty default yields no projects unless the attribute or configuration names some.
        String projectNames = getAttributeValue(ATTR_PROJECTS, scope, SimpleProperties.loadString(getConfiguration(), ATTR_PROJECTS, ""));
        if ("*".equals(projectNames)) {
            // The wildcard takes the projects the user may administer, so no further admin
            // filtering happens.
            return Stream.of(scope.getContext().getProjects().getAdminister());
        }
        Project[] parsedProjects = scope.getContext().getSdkFactory().createProjects(scope.getContext(), projectNames, false);
        // A null parse result is treated as no projects.
        if (parsedProjects == null)
            return Stream.empty();

        TractionSecurityManager security = scope.getContext().getSecurityManager();
        // Drops invalid projects, repeated names and projects the user cannot administer.
        return Stream.of(parsedProjects).filter(Project::isValid).distinct().filter(security::checkAdminQ);
    }

}
