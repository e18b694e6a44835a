/*
 * Links an item to a label name by id, fetching the name from Engine.atoms only on the first
 * getLabelName call and caching it.
 */
package core.traction.sdk;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;

/**
 * Lazy connection between an item and a name.
 */
public final class LazyLabelInstance extends AbstractLabelInstance {

    private final long labelNameId;

    /*
     * cached label name
     */
    private LabelName_ labelName = null;

    public LazyLabelInstance(AbstractItem<?> item, long labelNameId, int status) {
        super(item, status);
        this.labelNameId = labelNameId;
    }

    @Override
    public final long getLabelNameId() {
        return labelNameId;
    }

    @Override
    public final LabelName_ getLabelName() {
        // A null lookup result is not cached, so the lookup repeats on the next call.
        if (labelName == null) {
            labelName = Engine.atoms.getLabelName(labelNameId);
        }
        return labelName;
    }

}
