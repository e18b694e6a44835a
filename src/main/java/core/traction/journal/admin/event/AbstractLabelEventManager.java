package core.traction.journal.admin.event;

import java.util.Set;

import core.traction.journal.atom.LabelName_;

/**
 * An abstract label implementation of AdminEventManager. Includes handling of notifying
 * listeners when labels are marked active or inactive.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <L> the type of LabelName_ for this manager
 */
public class AbstractLabelEventManager<D, L extends LabelName_>
        extends AbstractAdminEventManager<D, L, LabelChangeListener<D, L>>
        implements LabelEventManager<D, L> {
    @Override
    public void addLabelChangeListener(Set<String> propertyNames, LabelChangeListener<D, L> listener) {
        // A null propertyNames still registers the listener for active changes and for null-name
        // flushes.
        addChangeListener(propertyNames, listener);
    }

    @Override
    public void notifyLabelActiveChange(L source, LabelActiveChangeEvent<D> e) {
        for(LabelChangeListener<D, L> listener : getChangeListeners()) {
            // Sent to every registered label listener, whatever property names it gave.
            listener.activeChanged(source, e);
        }
    }
}
