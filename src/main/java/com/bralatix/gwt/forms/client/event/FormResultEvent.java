/*
 * Carries the result of saving form data, together with a flag saying whether the save was for a
 * template, to handlers registered under the shared static type. dispatch passes the whole event
 * to onFormResult.
 */
package com.bralatix.gwt.forms.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;

/**
 * GWT Event carrying the result of saving a Form's data.
 */
public class FormResultEvent extends GwtEvent<FormResultHandler> {
    /**
     * One instance is shared by every event of this class, so handlers registered with getType()
     * match what getAssociatedType() returns.
     */
    private static final Type<FormResultHandler> TYPE = new Type<FormResultHandler>();

    public static final Type<FormResultHandler> getType() {
        return TYPE;
    }

    private SetFormDataResult result;
    private boolean isSaveTemplate;

    public FormResultEvent(SetFormDataResult result, boolean isSaveTemplate) {
        this.result = result;
        this.isSaveTemplate = isSaveTemplate;
    }

    public SetFormDataResult getResult() {
        return result;
    }

    public boolean isSaveTemplate() {
        return isSaveTemplate;
    }

    @Override
    public Type<FormResultHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(FormResultHandler handler) {
        handler.onFormResult(this);
    }
}
