/*
 * A form field that shows relationship data in a RelationshipDialogLink widget built from the
 * editor's id. The nested factory creates it and registers it with the form context's bindings. On
 * render and on update, the field wraps the incoming string map in a read-only adapter and hands
 * it to the widget. The adapter reads the keys "<name>_verbs", "<name>_targets" and
 * "<name>_count". On submit, only the widget's current verbs and targets are written back, under
 * the first two of those keys.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.core.client.GWT;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.js.RelationshipsEditData;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.RelationshipDialogLink;

import java.util.HashMap;

public class RelationshipsField extends Field<RelationshipDialogLink> {

    public static final class Factory implements FieldFactory<RelationshipDialogLink> {
        @Override
        public Field<RelationshipDialogLink> createField(FormContext formctx, FieldDefinition definition) {
            // The name comes from the definition and the widget from the context's editor; the
            // bindings then hold a reference to this same instance.
            RelationshipsField field = new RelationshipsField(definition.getName(), formctx.getEditor());
            formctx.getBindings().setRelationshipsField(field);
            return field;
        }
    }

    public RelationshipsField(String name, Editor editor) {
        super(name, new RelationshipDialogLink(editor.getId()));
    }

    /**
     * Keeps the map reference itself, not a copy, so each getter reads the map as it is at call
     * time.
     */
    private final class SimpleRelationshipsEditData implements RelationshipsEditData {
        private final HashMap<String, String> values;

        private SimpleRelationshipsEditData(HashMap<String, String> values) {
            this.values = values;
        }

        @Override
        public String getVerbs() {
            // A missing key yields an empty string rather than null; for example, a field named
            // "rel" with no "rel_verbs" entry returns "".
            String value = values.get(name + "_verbs");
            return (value != null ? value : "");
        }

        @Override
        public String getTargets() {
            String value = values.get(name + "_targets");
            return (value != null ? value : "");
        }

        @Override
        public int getCount() {
            // 0 is given to string2int as the fallback value for the count entry.
            return NativeTypeConversion.string2int(values.get(name + "_count"), 0);
        }

        @Override
        public void applyNewValueFromEditor(String newVerbs, String newTargets, int newCount) {
            // Editor changes are not stored through this adapter; the call only prints a warning
            // to standard error.
            System.err.println("Warning: updateData called on read-only RelationshipsEditData for a RelationshipsField");
        }
    }

    @Override
    public void applyAttributes(Form form, GetProperty get, String defaultClass) {
        super.applyAttributes(form, get, defaultClass);
        // Visibility follows the "visible" property and defaults to shown when the property is
        // absent.
        getWidget().setVisible(ParseProperty.asBoolean(get, "visible", true));
        GWT.log("setVisible:" + ParseProperty.asBoolean(get, "visible", true));
    }

    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isSpecified() {
        // The field counts as specified only when the widget's value reports a count above zero;
        // verbs and targets are not checked.
        return widget.getValue().getCount() > 0;
    }

    @Override
    public void submit(HashMap<String, String> values) {
        // No "_count" key is written, so the count is only ever read from incoming data.
        values.put(name + "_verbs", widget.getVerbs());
        values.put(name + "_targets", widget.getTargets());
    }

    @Override
    public void render(FormData data) {
        set(data.values);
    }

    @Override
    public void update(UpdatedFormData updatedValues) {
        set(updatedValues.values);
    }

    /**
     * Render and update both come through here, so the initial and the updated values replace the
     * widget's value in the same way.
     */
    private final void set(HashMap<String, String> values) {
        widget.setValue(new SimpleRelationshipsEditData(values));
    }
}
