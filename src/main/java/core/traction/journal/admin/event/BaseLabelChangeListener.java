package core.traction.journal.admin.event;

import core.traction.journal.atom.LabelName_;

/**
 * An adapter class that implements the LabelChangeListener.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <L> the type of LabelName_ for this listener
 */
public class BaseLabelChangeListener<D, L extends LabelName_>
        implements LabelChangeListener<D, L> {
    /**
     * Both methods are empty so subclasses override only what they need.
     */
    @Override
    public void propertyChanged(L source, PropertyChangeEvent<D> e) {}

    @Override
    public void activeChanged(L source, LabelActiveChangeEvent<D> e) {}
}
