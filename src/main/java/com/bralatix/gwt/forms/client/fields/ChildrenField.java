/*
 * Shows a link to the children editing dialog and feeds it a read-only view of the form values.
 * The serialized children list and its count are read from the keys name + "_encoded" and name +
 * "_count". The factory also registers the field with the form context's bindings. Submitting
 * writes back only the widget's current serialization under the "_encoded" key.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.js.ChildrenEditData;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.ChildrenDialogLink;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.HashMap;

public class ChildrenField extends Field<ChildrenDialogLink> {
	
	public static final class Factory implements FieldFactory<ChildrenDialogLink> {
		@Override
		public Field<ChildrenDialogLink> createField(FormContext formctx, FieldDefinition definition) {
			ChildrenField field = new ChildrenField(definition.getName(), formctx.getEditor());
			formctx.getBindings().setChildrenField(field);
			return field;
		}
	}
	
	/**
	 * Wraps the form's values map directly; edits from the editor are not written back into it.
	 */
	private final class SimpleChildrenEditData implements ChildrenEditData {
		private final HashMap<String, String> values;
		private SimpleChildrenEditData(HashMap<String, String> values) {
			this.values = values;
		}
		@Override
		public String getChildrenListSerialization() {
			String value = values.get(name + "_encoded");
			// A missing encoded list is reported as the empty string, never null.
			return value != null ? value : "";
		}
		@Override
		public int getCount() {
			// The count defaults to 0 when the "_count" value is missing.
			return NativeTypeConversion.string2int(values.get(name + "_count"), 0);
		}
		@Override
		public void applyNewValueFromEditor(String childrenListSerialization, int newCount) {
			// This view is read-only, so an attempt to apply new values only logs a console
			// warning.
			GwtUtil.consoleWarn("Warning: updateData called on read-only ChildrenEditData for a ChildrenField");
		}
	}
	
	public ChildrenField(String name, Editor editor) {
		super(name, new ChildrenDialogLink(editor));
	}
	
	@Override
	public void applyAttributes(Form form, GetProperty get, String defaultClass) {
		super.applyAttributes(form, get, defaultClass);
		// The link is visible unless "visible" is set to false.
		getWidget().setVisible(ParseProperty.asBoolean(get, "visible", true));
	}

	public boolean isValid() {
		return true;
	}

	@Override
	public boolean isSpecified() {
		// The field counts as specified only when the widget's current value reports at least one
		// child.
		return widget.getValue().getCount() > 0;
	}

	@Override
	public void submit(HashMap<String, String> values) {
		// Only the serialization is submitted; the count key is not written back.
		values.put(name + "_encoded", widget.getChildrenListSerialization());
	}

	@Override
	public void render(FormData data) {
		set(data.values);
	}
	
	@Override
	public void update(UpdatedFormData updatedValues) {
		set(updatedValues.values);
	}
	
	private final void set(HashMap<String, String> values) {
		// False is passed as the second argument, so loading values does not fire a value-change
		// event.
		widget.setValue(new SimpleChildrenEditData(values), false);
	}
}
