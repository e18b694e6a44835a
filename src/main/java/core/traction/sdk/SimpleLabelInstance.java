/*
 * Label instance that adds a specific LabelName_ to the item and status kept by the base class.
 * The label name id is read from that name object on each call.
 */
package core.traction.sdk;

import com.bralatix.sdk.Label;

import core.traction.journal.atom.LabelName_;

public class SimpleLabelInstance extends AbstractLabelInstance {

    private final LabelName_ labelName;

    public SimpleLabelInstance(
            AbstractItem<?> item,
            LabelName_ labelName,
            Label.Status status) {
        super(item, status);
        this.labelName = labelName;
    }

    @Override
    public final long getLabelNameId() {
        return labelName.getId();
    }

    @Override
    public final LabelName_ getLabelName() {
        return labelName;
    }

}
