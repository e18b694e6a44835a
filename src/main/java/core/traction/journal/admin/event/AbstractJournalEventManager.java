package core.traction.journal.admin.event;

import core.traction.journal.admin.JournalInfo;

import java.util.Set;

/**
 * An abstract journal implementation of AdminEventManager that extends
 * {@link AbstractAdminEventManager} to support {@link JournalInfo}-specific changes to the
 * server's journal that need to be communicated.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <J> the type of journal info for this manager
 */
public class AbstractJournalEventManager<D, J extends JournalInfo<J>>
        extends AbstractAdminEventManager<D, J, JournalChangeListener<D, J>>
        implements JournalEventManager<D, J> {
    // general constants
    private static final String PROP_NAME_GROUPS_DATA = "groups_data";

    /**
     * Construct a new journal event manager.
     */
    public AbstractJournalEventManager() {
    }

    @Override
    public void addJournalChangeListener(Set<String> propertyNames, JournalChangeListener<D, J> listener) {
        // A null or "*" entry goes through the base rules: null throws NullPointerException, and
        // "*" matches all names.
        addChangeListener(propertyNames, listener);
    }

    @Override
    protected final boolean skipPropertyChangeNotificationDuringPrincipalMigration(J source,
                                                                                   PropertyChangeEvent<D> event) {
        // skip group data changes during principal migration
        if (PROP_NAME_GROUPS_DATA.equals(event.getName())) {
            // Consulted only while the journal is in principal migration; every other property
            // change still goes through.
            return true;
        }

        // no harm in notifying those observing changes of the property
        return false;
    }
}
