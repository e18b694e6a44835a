/*
 * Pairs one item with the label status it has there, and answers the see and read checks by asking
 * the item's context security manager about the label name that getLabelName returns.
 */
package core.traction.sdk;

import com.bralatix.sdk.Label;

import tsi.sdk.TractionSecurityManager_;

/** 
 *  A {@link Label} as rendered on a given item, with the
 *  {@link Label.Status} it has there.
 */

public abstract class AbstractLabelInstance implements LabelInstance {

	private final AbstractItem<?> item;
	private final Label.Status status;
	
	protected AbstractLabelInstance(AbstractItem<?> item, Label.Status status) {
		this.item = item;
		this.status = status;
	}

	@Override
	public final AbstractItem<?> getItem() {
		return item;
	}

	@Override
	public final Label.Status getStatus() {
		return status;
	}

	@Override
	public final boolean canSee() {
		return security().checkSeeLabelQ(getLabelName());
	}

	@Override
	public final boolean canRead() {
		return security().checkReadLabelQ(getLabelName());
	}

	/**
	 * Looked up through the item's context on each call, so both checks use that context's current
	 * security manager.
	 */
	private final TractionSecurityManager_ security() {
		return item.ctx().security();
	}
}
