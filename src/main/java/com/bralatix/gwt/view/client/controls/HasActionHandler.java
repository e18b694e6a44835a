package com.bralatix.gwt.view.client.controls;

/**
 * Receives actions triggered by side box widgets.
 */
public interface HasActionHandler {

    /**
     * Called when the given side box triggers its action.
     */
    public void onAction(SideBoxWidget<?> sideBox);

}
