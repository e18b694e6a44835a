/*
 * Pill-box field for a list of email addresses, with suggestions configured from the "suggestions"
 * property namespace. render and update both read the raw string stored under the field's name and
 * hand it to the pill box's setValueData.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.pillbox.client.EmailAddressPillBox;
import com.bralatix.gwt.traction.client.EmailAddress;
import com.bralatix.gwt.traction.client.controls.EmailAddressOracle;
import com.bralatix.gwt.traction.client.controls.EmailAddressSearch;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;

import java.util.HashMap;

public class EmailsField extends PillBoxField<EmailAddress, EmailAddressOracle, EmailAddressSearch, EmailAddressPillBox> {

	public static final class Factory implements FieldFactory<EmailAddressPillBox> {
		public Field<EmailAddressPillBox> createField(final FormContext formctx, final FieldDefinition definition) {
			// The search box is created first because the pill box is built around it.
			EmailAddressSearch search = SimpleSuggestBoxFactory.createForEmailAddress(definition.getProperties().getNamespace("suggestions"));
			return new EmailsField(definition.getName(), EmailAddressPillBox.createInstanceWithDefaultPairProvider(search));
		}
	}
	
	public EmailsField(final String name, final EmailAddressPillBox emailAddressPillBox) {
		super(name, emailAddressPillBox);
	}

	public void render(final FormData data) {
		set(data.values);
	}

	public void update(final UpdatedFormData updatedValues) {
		set(updatedValues.values);
	}
	
	/**
	 * An absent key leaves the current pills in place rather than clearing them.
	 */
	private final void set(final HashMap<String, String> values) {
		String value = values.get(name);
		if (value != null) {
			widget.setValueData(value);
		}		
	}
}
