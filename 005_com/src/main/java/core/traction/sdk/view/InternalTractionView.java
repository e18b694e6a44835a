/*
 * Base view that gives subclasses typed access to the request context, and to its security
 * manager, by casting the inherited context field.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.view.TractionView;

import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;

public abstract class InternalTractionView extends TractionView {
	protected final Context_ ctx() {
		return (Context_) this.context;
	}
	
	protected final TractionSecurityManager_ security() {
		return ctx().security();
	}
}
