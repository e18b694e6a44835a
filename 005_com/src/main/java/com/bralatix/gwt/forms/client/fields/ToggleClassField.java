/*
 * A link-style form field that flips a CSS class on the form's element and reports its state as
 * "t" or "f". The state lives only in that class: isToggleOn returns the opposite of whether the
 * class is present, so the controller's deferred re-sync after a click flips it. render and update
 * set the class from form values, and submit writes the state under the configured parameter.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Anchor;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;

import java.util.HashMap;

/**
 * On toggle, sets specified parameter as 'f' or 't' -- and updates state by checking an optional second parameter.
 */
public class ToggleClassField extends Field<Anchor> implements ToggleClassController.ToggleClassView {

	public static final class Factory implements FieldFactory<Anchor> {
		@Override
		public Field<Anchor> createField(FormContext formctx, FieldDefinition definition) {
			return new ToggleClassField(definition.getName());
		}
	}

	private String parameter = null;
	private String checkField = null;
	private final ToggleClassController toggleController = new ToggleClassController();

	public ToggleClassField(String name) {
		super(name, new Anchor());
		// The "javascript:" href makes the anchor clickable without navigating away.
		widget.setHref("javascript:");
	}

	@Override
	public void applyAttributes(final Form form, final GetProperty get, final String defaultClass) {
		super.applyAttributes(form, get, defaultClass);

		String label = getLabel(get);
		if (label != null) {
			widget.setHTML(label);
		}

		String parameter = get.getProperty("parameter");
		// An empty or missing attribute keeps the value from an earlier applyAttributes call.
		if (isNotEmpty(parameter)) {
			this.parameter = parameter;
		}

		String checkFields = get.getProperty("checkfield");
		if (isNotEmpty(checkFields)) {
			checkField = checkFields;
		}

		String toggleClass = get.getProperty("toggleclass");
		if (isNotEmpty(toggleClass)) {
			// Without a "toggleclass" attribute the controller is never set up, so clicks are not
			// synced and isToggleOn returns true, because isToggleClassOn is false when no class
			// is set.
			toggleController.setup(this, form, toggleClass);
		}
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
		if (parameter != null) {
			values.put(
					parameter,
					isToggleOn() ? "t" : "f");
		}
	}

	@Override
	public boolean isSpecified() {
		// Always true, so the form treats this field as having a value even if it was never
		// clicked.
		return true;
	}

	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return widget.addClickHandler(handler);
	}

	@Override
	public boolean isToggleOn() {
		// Example: with the class present this returns false, so the deferred sync after a click
		// calls setToggleOn(false) and removes the class; the next click adds it back.
		return !toggleController.isToggleClassOn();
	}

	private final void set(HashMap<String, String> values) {
		// checkField takes priority over parameter when both are set.
		if (checkField != null) {
			// anything non-empty is "on" and anything missing or empty is "off"
			String value = values.get(checkField);
			toggleController.setToggleOn(isNotEmpty(value));
		} else if (parameter != null) {
			toggleController.setToggleOn(
					NativeTypeConversion.string2boolean(
							values.get(parameter),
							false)); // missing value counts as false
		}
	}
}
