/*
 * Maps a server string to a checkbox's checked state and back. The optional "truevalue" and
 * "falsevalue" attributes choose how values are matched and submitted, with "t" and "f" as the
 * submitted defaults. When "toggleclass" is set, a ToggleClassController is linked to this field
 * and resynchronised after every value change.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.CheckBox;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.HashMap;

/**
 * A {@link Field} which allows a user to select a boolean value (checked or unchecked) 
 */
public class CheckboxField extends Field<CheckBox> implements ToggleClassController.ToggleClassView {

	public static final class Factory implements FieldFactory<CheckBox> {
		@Override
		public Field<CheckBox> createField(FormContext formctx, FieldDefinition definition) {
			return new CheckboxField(definition.getName());
		}
	}
	
	/**
	 * Null means the attribute was not configured; set and the submit helpers fall back to other
	 * rules in that case.
	 */
	private String trueValue = null;
	private String falseValue = null;
	private ToggleClassController toggleController = null;

	public CheckboxField(String name) {
		super(name, new CheckBox());
		widget.setName(name);
	}

	@Override
	public void setTabIndex(int tabIndex) {
		widget.setTabIndex(tabIndex);
	}

	@Override
	public void applyAttributes(Form form, GetProperty get, String defaultClass) {
		super.applyAttributes(form, get, defaultClass);
		// Each value is overwritten only when present, so a later applyAttributes call without
		// these properties keeps the earlier ones.
		String tvalue = get.getProperty("truevalue");
		if (tvalue != null)
			trueValue = tvalue;
		String fvalue = get.getProperty("falsevalue");
		if (fvalue != null)
			falseValue = fvalue;
		String label = get.getProperty("text");
		// On HTML forms a "label" property overrides "text"; elsewhere only "text" is used.
		if (form.isHtmlForm()) {
			label = ParseProperty.asString(get, "label", label);
		}
		if (isNotEmpty(label))
			widget.setText(label);

		String toggleClass = get.getProperty("toggleclass");
		// The controller is created and set up only once, even if applyAttributes runs again.
		if (isNotEmpty(toggleClass) && toggleController == null) {
			toggleController = new ToggleClassController();
			toggleController.setup(this, form, toggleClass);
		}
	}

	public boolean areEqual(String first, String second) {
		return first.equals(second);
	}

	@Override
	public void render(FormData data) {
		set(data.values.get(name));
	}
	
	@Override
	public void update(UpdatedFormData updatedValues) {
		set(updatedValues.values.get(name));
	}
	
	/**
	 * trueValue takes precedence over falseValue. With trueValue "yes", the value "no" or null
	 * gives unchecked; with only falseValue "no", the value "maybe" gives checked; with neither,
	 * string2boolean is used and a value it cannot read gives unchecked.
	 */
	private final void set(String value) {
		if (trueValue != null) {
			widget.setValue(areEqual(trueValue, value));
		} else if (falseValue != null) {
			widget.setValue(!areEqual(falseValue, value));
		} else {
			widget.setValue(NativeTypeConversion.string2boolean(value, false));
		}
		if (toggleController != null)
			toggleController.syncToggle();
	}

	/**
	 * Return the value to submit to the server for the true situation
	 * @return the value to submit to the server for the true situation
	 */
	private String trueSubmitValue() {
		return trueValue != null ? trueValue : "t";
	}

	/**
	 * Return the value to submit to the server for the false situation
	 * @return the value to submit to the server for the false situation
	 */
	private String falseSubmitValue() {
		return falseValue != null ? falseValue : "f";
	}

	@Override
	public void submit(HashMap<String,String> values) {
		// Round trip: with trueValue "yes" and no falseValue, a checked box submits "yes" and an
		// unchecked one submits "f".
		values.put(name, widget.getValue() ? trueSubmitValue() : falseSubmitValue());
	}

	@Override
	public boolean isSpecified() {
		// A checkbox always has a checked or unchecked state, so the field always counts as
		// specified.
		return true;
	}

	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return widget.addClickHandler(handler);
	}

	@Override
	public boolean isToggleOn() {
		return widget.getValue().booleanValue();
	}

}
