package core.traction.journal.admin.event;

import core.traction.journal.atom.LabelName_;

/**
 * Listener for events having to do with changes to the label's state.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <L> the type of LabelName_ for this listener
 */
public interface LabelChangeListener<D, L extends LabelName_>
        extends PropertyChangeListener<D, L> {
    /**
     * Redeclared so label listeners must still handle plain property changes alongside
     * activeChanged.
     */
    @Override
    void propertyChanged(L source, PropertyChangeEvent<D> e);

    /**
     * Notification that a label has been marked active or inactive.
     *
     * @param source the label
     * @param e the label-specific event object that describes what changed; includes the
     *          database manager right away
     */
    void activeChanged(L source, LabelActiveChangeEvent<D> e);
}
