/*
 * Contract for code that handles a view request into a container.
 */
package com.bralatix.gwt.view.client.rpc;

import com.google.gwt.user.client.ui.Panel;

public interface ViewHandler
{
    public void handle(ViewRequest request, ViewData view, Panel container);
}
