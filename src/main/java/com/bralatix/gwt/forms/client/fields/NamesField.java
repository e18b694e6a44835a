/*
 * Edits the names used for linking, through a LinkByNamesControl built on the form's editor, and
 * the factory registers the field as the names field in the bindings. Render and update both take
 * the first ViewContent stored under the field's name, cast it to LinkByNamesValue and put it into
 * the widget. Submit writes four names_* entries derived from the widget's current value. When the
 * "toggleclass" property is present, a ToggleClassController is attached through an adapter view
 * whose on state is the value's linkingByNamesActive flag. That controller is resynced after every
 * value set.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.LinkByNamesValue;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.js.NamesEditData;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.LinkByNamesControl;

import java.util.ArrayList;
import java.util.HashMap;

public class NamesField extends Field<LinkByNamesControl>
{

	public static final class Factory implements FieldFactory<LinkByNamesControl>
	{
		@Override
		public Field<LinkByNamesControl> createField(FormContext formctx, FieldDefinition definition)
		{
			NamesField field = new NamesField(definition.getName(), formctx.getEditor());
			formctx.getBindings().setNamesField(field);
			return field;
		}
	}

	/**
	 * Adapter that presents the control's link-by-names checkbox to ToggleClassController: clicks
	 * come from that checkbox, the on state is read from the current value, and fired events are
	 * discarded.
	 */
	private final ToggleClassController.ToggleClassView toggleClassView = new ToggleClassController.ToggleClassView()
	{

		@Override
		public HandlerRegistration addClickHandler(ClickHandler handler)
		{
			return widget.addLinkByNamesCheckboxClickHandler(handler);
		}

		@Override
		public final boolean isToggleOn()
		{
			return widget.getValue().linkingByNamesActive;
		}

		public final void fireEvent(GwtEvent<?> event)
		{
			// no-op
		}
	};

	/**
	 * Stays null unless a non-empty toggleclass property has been seen.
	 */
	private ToggleClassController toggleController;

	public NamesField(String name, Editor editor)
	{
		super(name, new LinkByNamesControl(editor));
	}

	@Override
	public void applyAttributes(Form form, GetProperty get, String defaultClass)
	{
		super.applyAttributes(form, get, defaultClass);

		// Visibility defaults to true when the "visible" property is absent.
		getWidget().setVisible(ParseProperty.asBoolean(get, "visible", true));
		String linkByNamesLabelText = get.getProperty("linkByNamesLabelText");
		if (isNotEmpty(linkByNamesLabelText))
		{
			widget.setLinkByNamesLabelText(linkByNamesLabelText);
		}
		String toggleClass = get.getProperty("toggleclass");
		// Created only once; later applyAttributes calls keep the first controller and its class,
		// even if toggleclass changes.
		if (isNotEmpty(toggleClass) && toggleController == null)
		{
			toggleController = new ToggleClassController();
			toggleController.setup(toggleClassView, form, toggleClass);
		}
	}

	@Override
	public boolean isSpecified()
	{
		// Counted as specified whatever the widget holds.
		return true;
	}

	@Override
	public void submit(HashMap<String, String> values)
	{
		LinkByNamesValue value = widget.getValue();
		// The flags are sent as "true" or "false" strings, while the encoded name states are
		// passed through as they are.
		values.put("names_active", String.valueOf(value.linkingByNamesActive));
		values.put("names_encoded", value.nameStatesSerialization);
		values.put("names_modified", String.valueOf(value.isUserModified));
		values.put("names_from_dialog", String.valueOf(widget.currentValueIsFromDialog()));
	}

	@Override
	public void render(FormData data)
	{
		set(data.data.get(name));
	}

	@Override
	public void update(UpdatedFormData updatedValues)
	{
		set(updatedValues.data.get(name));
	}

	private final void set(ArrayList<ViewContent> data)
	{
		// Missing or empty data leaves the current widget value in place rather than clearing it.
		if (data == null || data.isEmpty())
		{
			return;
		}

		// Only the first element is used, and it must be a LinkByNamesValue or the cast throws
		// ClassCastException.
		LinkByNamesValue value = (LinkByNamesValue)data.get(0);
		widget.setValue(value);
		if (toggleController != null)
		{
			// Resynced after the new value is set so that the toggled class follows its
			// linkingByNamesActive flag.
			toggleController.syncToggle();
		}
	}

	public void updateNamesEditData(NamesEditData newData, boolean fromDialog)
	{
		widget.updateNamesEditData(newData, fromDialog);
	}

}
