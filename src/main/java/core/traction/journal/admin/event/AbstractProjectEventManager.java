package core.traction.journal.admin.event;

import java.util.Set;

import core.traction.journal.atom.Project_;

/**
 * An abstract project implementation of AdminEventManager. Includes handling of notifying
 * listeners when projects change state like created, renamed, deleted, or marked active or
 * inactive.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <P> the type of Project_ for this manager
 */
public class AbstractProjectEventManager<D, P extends Project_>
        extends AbstractAdminEventManager<D, P, ProjectChangeListener<D, P>>
        implements ProjectEventManager<D, P> {
    // general constants
    private static final String PROP_NAME_GROUPS_DATA = "groups_data";

    @Override
    public void addProjectChangeListener(Set<String> propertyNames, ProjectChangeListener<D, P> listener) {
        // A null propertyNames still registers the listener for created, renamed, deleted and
        // active events.
        addChangeListener(propertyNames, listener);
    }

    @Override
    public void notifyProjectRename(P source, ProjectRenameEvent<D> e) {
        for(ProjectChangeListener<D, P> listener : getChangeListeners()) {
            // Lifecycle events go to all project listeners regardless of their property names.
            listener.nameChanged(source, e);
        }
    }

    @Override
    public void notifyProjectDelete(P source, ProjectDeleteEvent<D> e) {
        for(ProjectChangeListener<D, P> listener : getChangeListeners()) {
            listener.deleted(source, e);
        }
    }

    @Override
    public void notifyProjectActiveChange(P source, ProjectActiveChangeEvent<D> e) {
        for(ProjectChangeListener<D, P> listener : getChangeListeners()) {
            listener.activeChanged(source, e);
        }
    }

    @Override
    public void notifyProjectCreate(P source, ProjectCreateEvent<D> e) {
        for(ProjectChangeListener<D, P> listener : getChangeListeners()) {
            listener.created(source, e);
        }
    }

    @Override
    protected final boolean skipPropertyChangeNotificationDuringPrincipalMigration(P source,
                                                                                   PropertyChangeEvent<D> event) {
        // skip group data changes during principal migration
        if (PROP_NAME_GROUPS_DATA.equals(event.getName())) {
            // Consulted only during principal migration; mirrors the journal manager's rule.
            return true;
        }

        // no harm in notifying those observing changes of the property
        return false;
    }
}
