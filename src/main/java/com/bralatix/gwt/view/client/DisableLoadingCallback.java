/*
 * Turns the loading indicator off for a single view request. The constructor disables it, and it
 * is enabled again when rendering is about to begin or the request fails. It assumes
 * ViewEngine.components exists and setupLoadingIndicator has already run.
 */
package com.bralatix.gwt.view.client;

import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class DisableLoadingCallback implements ViewCallback
{

    public DisableLoadingCallback()
    {
        ViewEngine.components.getLoadingIndicatorManager().setEnabled(false);
    }

    @Override
    public final boolean beforeRender (ViewRequest vr, ViewData properties)
    {
        ViewEngine.components.getLoadingIndicatorManager().setEnabled(true);
        return true;
    }

    @Override
    public final void afterRender (ViewRequest vr, ViewData properties)
    {
    }

    @Override
    public final boolean onFailure (ViewRequest vr, Throwable cause)
    {
        ViewEngine.components.getLoadingIndicatorManager().setEnabled(true);
        return true;
    }

}
