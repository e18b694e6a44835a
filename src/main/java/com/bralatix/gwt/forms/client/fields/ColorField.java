/*
 * Form field for a hex color input: render and update pass the stored string to the widget, submit
 * sends its hex value back, and the field counts as unspecified only while the widget reports no
 * color.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.ui.ColorInput;

import java.util.HashMap;

public final class ColorField extends Field<ColorInput> {
	
	public static final class Factory implements FieldFactory<ColorInput> {
		@Override
		public final Field<ColorInput> createField(FormContext formctx, FieldDefinition definition) { 
			return new ColorField(definition.getName());
		}
	}
	
	public ColorField(String name) {
		super(name, new ColorInput());
	}
	
	@Override
	public final void render(FormData data) {
		// Rendering and updating share one path, so both just pass the field's value through to
		// setHexColor.
		update(data.values.get(name));
	}
	
	@Override
	public final void submit(HashMap<String, String> values) {
		values.put(name, widget.getHexColor());
	}
	
	@Override
	public final void update(UpdatedFormData updatedValues) {
		update(updatedValues.values.get(name));
	}
	
	@Override
	public final boolean isSpecified() {
		// A null hex color means nothing was chosen; any non-null string, even an empty one,
		// counts as specified.
		if(widget.getHexColor() == null)
			return false;
		return true;
	}
	
	private final void update(String hexColorString) {
		widget.setHexColor(hexColorString);
	}
}
