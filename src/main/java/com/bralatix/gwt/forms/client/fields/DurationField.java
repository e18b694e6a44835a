/*
 * Form field backed by a duration combo box whose options come from a duration oracle. Incoming
 * values are strings looked up by field name and turned into options by the oracle before being
 * set on the widget. After the base attributes are applied, the remaining setup is handed to the
 * box's own setup method.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.controls.ComboBox;
import com.bralatix.gwt.traction.client.controls.ComboBoxFactory;
import com.bralatix.gwt.traction.client.controls.DurationBox;
import com.bralatix.gwt.traction.client.controls.DurationOption;
import com.bralatix.gwt.traction.client.controls.DurationOracle;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBox;
import com.bralatix.gwt.traction.client.props.GetProperty;

public class DurationField extends ComboBoxField<DurationOption, DurationOracle, SimpleSuggestBox<DurationOption, DurationOracle>> {

    public static final class Factory implements FieldFactory<ComboBox<DurationOption, DurationOracle, SimpleSuggestBox<DurationOption, DurationOracle>>> {
        public DurationField createField(final FormContext formctx,
                final FieldDefinition definition) {
            return new DurationField(definition.getName());
        }
    }
    
    public DurationField(final String name) {
        super(name, ComboBoxFactory.createForDuration());
    }

    @Override
    public void applyAttributes(final Form form, final GetProperty get,
            final String defaultClass) {
        super.applyAttributes(form, get, defaultClass);
        box().setup(get);
    }

    /**
     * The cast relies on the widget being the DurationBox made by
     * ComboBoxFactory.createForDuration; any other widget would throw ClassCastException here.
     */
    private DurationBox box() {
        return (DurationBox) this.widget;
    }
    
    @Override
    public void update(final UpdatedFormData updatedValues) {
        this.set(updatedValues.values.get(this.name));
    }

    @Override
    public void render(final FormData data) {
        this.set(data.values.get(this.name));
    }

    /**
     * A null value, meaning the key was absent, keeps whatever the widget already holds, so an
     * update that omits this field doesn't clear it.
     */
    private void set(final String value) {
        if (value != null) {
            this.widget.setValue(this.box().oracle.fromValue(value));
        }
    }
}
