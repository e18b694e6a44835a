/*
 * Base view that exposes the inherited context as Context_, with shortcuts to its request and
 * security manager; ctx() casts, so it throws ClassCastException when the context is of another
 * type.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;

public abstract class InternalTractionView extends TractionView {

    public InternalTractionView(final ViewAssembly assembly) {
        super(assembly);
    }

    protected final Context_ ctx() {
        return (Context_) context;
    }

    protected final TsiServletRequest req() {
        return ctx().req;
    }

    protected final TractionSecurityManager_ security() {
        return ctx().security();
    }

}
