/*
 * Receives a FormResultEvent through onFormResult.
 */
package com.bralatix.gwt.forms.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface FormResultHandler extends EventHandler {

    public void onFormResult(FormResultEvent event);
}
