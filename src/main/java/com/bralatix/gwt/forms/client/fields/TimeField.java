/*
 * Binds a UTCTimeBox time picker to a named form field and exchanges its value as a decimal long
 * string. The factory reads the minute step from the field definition's properties. Render and
 * update both load the value from a string map keyed by the field name, and submit writes it back
 * under that same name only when the widget holds a value.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.tractionsoftware.gwt.user.client.ui.UTCTimeBox;

import java.util.HashMap;

public class TimeField extends Field<UTCTimeBox> {

	public static final int getTimeStepMinutes(FieldDefinition timeField) {
		return getTimeStepMinutes(timeField.getProperties());
	}

	public static final int getTimeStepMinutes(GetProperty timeFieldProperties) {
		// Falls back to a 30-minute step when the definition sets no "step_minutes".
		return timeFieldProperties.getPropertyInt("step_minutes", 30);
	}

	public static final class Factory implements FieldFactory<UTCTimeBox> {
		@Override
		public final Field<UTCTimeBox> createField(FormContext formctx, FieldDefinition definition) {
			return new TimeField(definition.getName(), getTimeStepMinutes(definition));
		}
	}

	public TimeField(String name, int timeStepMinutes) {
		super(name, new UTCTimeBox(timeStepMinutes));
	}

	@Override
	public void applyAttributes(final Form form, final GetProperty get, final String defaultClass) {
		super.applyAttributes(form, get, defaultClass);

		/*
		 * Convert a "size" attribute (default 13) to the corresponding
		 * "setVisibleLength" call on the widget.
		 */
		final int size = ParseProperty.asInteger(get, "size", 13);
		// A size of -1 leaves the widget's visible length as it is.
		if (size != -1)
			widget.setVisibleLength(size);
	}

	@Override
	public boolean isSpecified() {
		return widget.getValue() != null;
	}

	@Override
	public void render(FormData data) {
		set(data.values);
	}

	@Override
	public void update(UpdatedFormData updatedValues) {
		set(updatedValues.values);
	}

	@Override
	public void submit(HashMap<String, String> values) {
		Long value = widget.getValue();
		if (null != value)
			values.put(name, String.valueOf(value));
	}

	private final void set(HashMap<String, String> values) {
		String timeString = values.get(name);
		// A missing key leaves the widget untouched, so an update without this field keeps the
		// current time.
		if (null != timeString) {
			System.err.println("parsing: " + timeString);
			try {
				widget.setValue(Long.parseLong(timeString));
			} catch (NumberFormatException e) {
				GwtUtil.logWarning(e, "Failed to parse time value " + timeString);
			}
		}
	}
}
