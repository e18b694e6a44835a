/*
 * Toggles the extra menu panel: a click shows it when hidden and hides it when shown.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;

public final class AddMenu
extends AbstractAddMenu
{
    @Override
    protected void openClick(ClickEvent event)
    {
        setOpen(!more.isVisible());
    }

    @Override
    protected final void onSetOpen(boolean isOpen)
    {
        more.setVisible(isOpen);
    }
}
