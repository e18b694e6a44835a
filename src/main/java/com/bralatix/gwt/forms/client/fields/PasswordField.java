/*
 * Masks input by handing TextBoxField a PasswordTextBox; everything else is inherited, and the
 * factory uses only the definition's name.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.user.client.ui.PasswordTextBox;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;

public class PasswordField extends TextBoxField
{

	public static final class Factory implements FieldFactory
	{
		@Override
		public Field createField(FormContext formctx, FieldDefinition definition)
		{
			return new PasswordField(definition.getName());
		}
	}

	public PasswordField(String name)
	{
		super(name, new PasswordTextBox());
	}

}
