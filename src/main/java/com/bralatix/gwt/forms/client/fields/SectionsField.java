/*
 * A form field that shows a serialized section list in a SectionsDialogLink widget built from the
 * editor. The nested factory creates it and registers it with the context's bindings. Render and
 * update wrap the incoming string map in a read-only adapter that reads "<name>_encoded" and
 * "<name>_count". Submit writes only the widget's serialization back under "<name>_encoded".
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.js.SectionsEditData;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.SectionsDialogLink;

import java.util.HashMap;

public class SectionsField extends Field<SectionsDialogLink> {

    public static final class Factory implements FieldFactory<SectionsDialogLink> {
        @Override
        public Field<SectionsDialogLink> createField(FormContext formctx, FieldDefinition definition) {
            // The bindings keep a reference to this same field instance.
            SectionsField field = new SectionsField(definition.getName(), formctx.getEditor());
            formctx.getBindings().setSectionsField(field);
            return field;
        }
    }

    public SectionsField(String name, Editor editor) {
        super(name, new SectionsDialogLink(editor));
    }

    /**
     * Holds the map reference itself, so each getter reads the current entries at call time.
     */
    private final class SimpleSectionsEditData implements SectionsEditData {
        private final HashMap<String, String> values;

        private SimpleSectionsEditData(HashMap<String, String> values) {
            this.values = values;
        }

        @Override
        public String getSectionListSerialization() {
            // A missing "_encoded" entry gives an empty string, never null.
            String value = values.get(name + "_encoded");
            return (value != null ? value : "");
        }

        @Override
        public int getCount() {
            // string2int receives 0 as its fallback for the count entry.
            return NativeTypeConversion.string2int(values.get(name + "_count"), 0);
        }

        @Override
        public void applyNewValueFromEditor(String newSectionListSerialization, int newCount) {
            // Editor changes are not stored here; the call only prints a warning to standard
            // error.
            System.err.println("Warning: updateData called on read-only SectionsEditData for a SectionsField");
        }
    }

    @Override
    public void applyAttributes(Form form, GetProperty get, String defaultClass) {
        super.applyAttributes(form, get, defaultClass);
        // A missing "visible" property leaves the widget shown.
        getWidget().setVisible(ParseProperty.asBoolean(get, "visible", true));
    }

    @Override
    public boolean isSpecified() {
        // Only the widget value's count decides whether the field is specified; it must be above
        // zero.
        return widget.getValue().getCount() > 0;
    }

    @Override
    public void submit(HashMap<String, String> values) {
        // The count is not submitted; only the serialization is.
        values.put(name + "_encoded", widget.getSectionListSerialization());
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
     * Render and update share this path, so both replace the widget's value with a new adapter
     * over the given map.
     */
    private final void set(HashMap<String, String> values) {
        widget.setValue(new SimpleSectionsEditData(values));
    }
}
