/*
 * Base for fields backed by a PillBox: it submits the box's value data under the field's name and
 * counts as specified when that data is not blank. applyAttributes can map keys to the editor's
 * form controls, with "onenter" set to "save" making Enter trigger save and "onesc" set to
 * "cancel" making Escape trigger cancel. Both keys go through one key-action handler registered on
 * the widget, and that registration is removed when the field unloads.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.pillbox.client.PillBox;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBox;
import com.bralatix.gwt.traction.client.controls.TractionSuggestOracle;
import com.bralatix.gwt.traction.client.event.KeyActionEvent;
import com.bralatix.gwt.traction.client.event.KeyActionHandler;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.HashMap;

public abstract class PillBoxField<T, S extends TractionSuggestOracle<T>, B extends SimpleSuggestBox<T, S>, P extends PillBox<T, S, B>> extends Field<P>
{

	private HandlerRegistration formControlsKeyActionHandlerRegistration = null;

	/**
	 * Looks up the controls handler through the form on every key press rather than holding it.
	 */
	private final class FormControlsKeyActionHandlerAdapter implements KeyActionHandler
	{
		final Form form;

		private FormControlsKeyActionHandlerAdapter(Form form)
		{
			this.form = form;
		}

		@Override
		public final void onKeyAction(KeyActionEvent event)
		{
			switch (event.getNativeKeyCode())
			{
				case KeyCodes.KEY_ENTER:
					if (enterToSave)
						getFormControlsHandler().onSave();
					break;

				case KeyCodes.KEY_ESCAPE:
					if (escToCancel)
						getFormControlsHandler().onCancel();
					break;

				default:
					break;
			}
		}

		private final Editor.ControlsHandler getFormControlsHandler()
		{
			return form.getCommon().getEditor().getFormControlsHandler();
		}
	}

	private boolean enterToSave = false;
	private boolean escToCancel = false;

	public PillBoxField(String name, P widget)
	{
		super(name, widget);
	}

	@Override
	public void applyAttributes(Form form, GetProperty get, String defaultClass)
	{
		super.applyAttributes(form, get, defaultClass);

		// Once a handler is registered this block is skipped, so a later call cannot enable the
		// other key: onenter=save first and onesc=cancel later leaves Escape unbound.
		if (formControlsKeyActionHandlerRegistration == null)
		{
			// once enabled, we don't revert back, even if subsequent refreshes don't enable this behaviour
			enterToSave = enterToSave || "save"  .equals(ParseProperty.asString(get, "onenter", null));
			escToCancel = escToCancel || "cancel".equals(ParseProperty.asString(get, "onesc", null));

			if (enterToSave || escToCancel)
			{
				formControlsKeyActionHandlerRegistration = widget.addKeyActionHandler(new FormControlsKeyActionHandlerAdapter(form));
			}
		}
	}

	@Override
	public final boolean isSpecified()
	{
		return GwtUtil.isNotBlank(widget.getValueData());
	}

	@Override
	public final void submit(HashMap<String, String> values)
	{
		values.put(name, widget.getValueData());
	}

	@Override
	public final void setTabIndex(int tabIndex)
	{
		widget.setTabIndex(tabIndex);
	}

	@Override
	public void onUnload()
	{
		super.onUnload();
		// Drops the key-action handler that applyAttributes registered, if there is one.
		removeHandler(formControlsKeyActionHandlerRegistration);
	}

}
