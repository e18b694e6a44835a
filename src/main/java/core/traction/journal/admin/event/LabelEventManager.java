package core.traction.journal.admin.event;

import java.util.Set;

import core.traction.journal.atom.LabelName_;

/**
 * An admin event manager for label-centric event notifications.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <L> the type of LabelName_ for this manager
 */
public interface LabelEventManager<D, L extends LabelName_>
        extends AdminEventManager<D, L> {
    /**
     * Save a label property change listener. The given set of property names will be tracked
     * via this listener; the set may be <code>null</code>.
     *
     * @param propertyNames this listener's property names to track
     * @param listener the label change listener
     */
    void addLabelChangeListener(Set<String> propertyNames, LabelChangeListener<D, L> listener);

    /**
     * Notification the label's active state has changed.
     *
     * @param l the label that has changed
     * @param e the label-specific event object that describes what changed
     */
    void notifyLabelActiveChange(L l, LabelActiveChangeEvent<D> e);
}
