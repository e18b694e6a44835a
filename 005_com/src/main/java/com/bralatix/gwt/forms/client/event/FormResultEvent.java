/*
 * GWT event carrying a form result and a flag for whether the result came from saving a template;
 * handlers registered under getType receive it through onFormResult.
 */
package com.bralatix.gwt.forms.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.forms.client.rpc.FormResult;

public class FormResultEvent extends GwtEvent<FormResultHandler> {

    private FormResult result;
    private boolean isSaveTemplate;

    public FormResultEvent(final FormResult result, final boolean isSaveTemplate) {
        this.result=result;
        this.isSaveTemplate=isSaveTemplate;
    }

    public FormResult getResult() {
        return result;
    }

    public boolean isSaveTemplate() {
        return isSaveTemplate;
    }


    /**
     * One Type instance shared by every event of this class; handlers and fired events must use
     * this same object to match.
     */
    private static GwtEvent.Type<FormResultHandler> TYPE=new GwtEvent.Type<FormResultHandler>();

    public static final GwtEvent.Type<FormResultHandler> getType() {
        return TYPE;
    }

    @Override public GwtEvent.Type<FormResultHandler> getAssociatedType() {
        return TYPE;
    }

    @Override protected void dispatch(final FormResultHandler handler) {
        handler.onFormResult(this);
    }
}
