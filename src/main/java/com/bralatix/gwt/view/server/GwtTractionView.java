/*
 * Base for server views that, when generated, store the ViewData built by getData as the current
 * global ViewData in the context's current scope, instead of writing output.
 */
package com.bralatix.gwt.view.server;

import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

public abstract class GwtTractionView extends TractionView
{
    public GwtTractionView(ViewAssembly views)
    {
        super(views);
    }

    public abstract ViewData getData();

    @Override
    public void generate()
    {
        context.getCurrentScope().setCurrentGlobal(ViewData.class, getData());
    }

    @Override
    public int getVolumeIndex()
    {
        return 0;
    }
}
