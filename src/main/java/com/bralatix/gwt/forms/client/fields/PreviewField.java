/*
 * Special "-preview-" field that is only a button: applyAttributes sets the label from the
 * "button" property, keeps the existing text when the property is absent, and skips the superclass
 * handling; click handlers go straight to the button.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.traction.client.props.GetProperty;

public final class PreviewField extends SpecialField<Button>
{
	
	public PreviewField()
	{
		super("-preview-", new Button());
	}
	
	@Override
	public void applyAttributes(Form form, GetProperty get, String defaultClass)
	{
		String button = get.getProperty("button");
		if (button != null)
		{
			widget.setText(button);
		}
	}
	
	public void addClickHandler(ClickHandler handler)
	{
		widget.addClickHandler(handler);
	}
	
}
