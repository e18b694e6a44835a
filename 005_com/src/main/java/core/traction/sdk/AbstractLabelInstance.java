/*
 * Ties a label instance to one item and a fixed status. The visibility and read checks ask the
 * item's context security manager about getLabelName(), and that manager is fetched anew on each
 * call.
 */
package core.traction.sdk;

import tsi.sdk.TractionSecurityManager_;

public abstract class AbstractLabelInstance implements LabelInstance
{
	private final AbstractItem<?> item;
	private final int status;
	
	protected AbstractLabelInstance(final AbstractItem<?> item, final int status)
	{
		this.item = item;
		this.status = status;
	}
	
	@Override
	public final AbstractItem<?> getItem() {
		return item;
	}

	@Override
	public final int getStatus() {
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

	private final TractionSecurityManager_ security() {
		return item.ctx().security();
	}
}
