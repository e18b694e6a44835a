/*
 * Color picker field whose choices come from the form data: render adds each ViewData entry as an
 * item, using its option text as the label and its value as the item value, and then leaves value
 * handling to HasValueField.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.ui.ColorSelect;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.ArrayList;

public class ColorSelectField extends HasValueField<ColorSelect> {
	
	public static final class Factory implements FieldFactory<ColorSelect> {
		@Override
		public Field<ColorSelect> createField(FormContext formctx, FieldDefinition definition) {
			return new ColorSelectField(definition.getName());
		}
	}

	public ColorSelectField(String name) {
		super(name, new ColorSelect());
	}

	@Override
	public void render(FormData data) {
		// Items are added before super.render runs, so the choices exist before the base class
		// applies the field's value.
		addOptionsFromData(data);
		super.render(data);
	}

	/**
	 * Non-ViewData entries are skipped; returns true when the field had a non-empty data list.
	 */
	private boolean addOptionsFromData(FormData data) {
		ArrayList<ViewContent> fieldData = data.data.get(name);
		if (fieldData != null && !fieldData.isEmpty()) {
			for (ViewContent vc : fieldData) {
				if (vc instanceof ViewData) {
					ViewData option = (ViewData)vc;
					String value = SingleSelectField.getOptionValue(option);
					String text = SingleSelectField.getOptionText(option);
					widget.addItem(text, value);
				}
			}
			return true;
		}
		return false;
	}
}
