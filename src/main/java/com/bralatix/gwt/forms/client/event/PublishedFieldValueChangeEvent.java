/*
 * Builds and carries a JavaScript object that describes a form and the fields that changed in it.
 * createInstance gathers the form name, editor id, properties, an optional edit target, the names
 * of the changed fields and the form's state into a JSONObject, then wraps its JavaScript form in
 * the event. Handlers receive the event through dispatch, which calls onPublishedFieldChange, and
 * read the public data field directly. All instances share one static TYPE.
 */
package com.bralatix.gwt.forms.client.event;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.fields.Field;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;

public final class PublishedFieldValueChangeEvent extends GwtEvent<PublishedFieldValueChangeHandler> {

    private static GwtEvent.Type<PublishedFieldValueChangeHandler> TYPE=new GwtEvent.Type<PublishedFieldValueChangeHandler>();

    public static final GwtEvent.Type<PublishedFieldValueChangeHandler> getType() {
        return TYPE;
    }

    /**
     * Every key except "editTarget" is always written. The form name comes from the "form"
     * property, and the id comes from the form's editor.
     */
    public static final PublishedFieldValueChangeEvent createInstance(final Form form,final ArrayList<Field<?>> changedFields) {
        final JSONObject obj=new JSONObject();
        obj.put("formName",new JSONString(form.getProperties().get("form")));
        obj.put("formId",new JSONString(form.getCommon().getEditor().getId()));
        obj.put("formProperties",form.getPropertiesAsJSONObject());
        final TractionId editTarget=form.getCommon().getEditTargetId();
        // "editTarget" is left out entirely, not set to null, when the form has no edit target.
        if (editTarget!=null) obj.put("editTarget",editTarget.asJSONObject());
        final int fieldCount=changedFields.size();
        final String[] names=new String[fieldCount];
        // Keeps the order of changedFields, so two changed fields "a" and "b" give the JSON array
        // ["a","b"].
        for (int i=0;i<fieldCount;++i) names[i]=changedFields.get(i).getName();
        obj.put("changedFieldNames",GwtUtil.getJSONStringArray(names));
        obj.put("formState",form.getStateAsJSONObject());
        return new PublishedFieldValueChangeEvent(obj.getJavaScriptObject());
    }

    public final JavaScriptObject data;

    public PublishedFieldValueChangeEvent(final JavaScriptObject data) {
        this.data=data;
    }

    @Override public final GwtEvent.Type<PublishedFieldValueChangeHandler> getAssociatedType() {
        return TYPE;
    }

    @Override protected final void dispatch(PublishedFieldValueChangeHandler handler) {
        handler.onPublishedFieldChange(this);
    }
}
