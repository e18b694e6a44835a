/*
 * Handler interface called by PublishedFieldValueChangeEvent.dispatch.
 */
package com.bralatix.gwt.forms.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface PublishedFieldValueChangeHandler extends EventHandler {

    public void onPublishedFieldChange(PublishedFieldValueChangeEvent event);
}
