package core.traction.sdk;

import com.bralatix.sdk.Label;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;

/**
 * An implementation of <code>Label</code> in which the <code>LabelName</code>
 * is looked up on the first call to <code>getLabelName</code> and then cached.
 */
public final class LazyLabelInstance extends AbstractLabelInstance {
	private final long labelNameId;
	private LabelName_ labelName = null;

	public LazyLabelInstance(AbstractItem<?> item, long labelNameId, Label.Status status) {
		super(item, status);
		this.labelNameId = labelNameId;
	}

	@Override
	public final long getLabelNameId() {
		return this.labelNameId;
	}

	@Override
	public final LabelName_ getLabelName() {
		// A null result from the lookup is not cached, so the lookup runs again on the next call.
		// Concurrent first calls may each look the label up, since nothing synchronizes this.
		if (labelName == null) {
			labelName = Engine.atoms.getLabelName(labelNameId);
		}

		return labelName;
	}
}
