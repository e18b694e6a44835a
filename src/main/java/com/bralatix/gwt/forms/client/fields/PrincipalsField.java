/*
 * Picks principals through a PrincipalPillBox. After the common attributes, it configures the
 * box's suggestion oracle from the "groups", "users" and "ptype" properties, keeping the oracle's
 * current setting for any absent property. Render and update both load the list stored under the
 * field's name into the box, and a missing entry leaves the existing pills unchanged.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.pillbox.client.PrincipalPillBox;
import com.bralatix.gwt.traction.client.Principal;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.controls.PrincipalOracle;
import com.bralatix.gwt.traction.client.controls.PrincipalSearch;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.ArrayList;
import java.util.HashMap;

public class PrincipalsField extends PillBoxField<Principal, PrincipalOracle, PrincipalSearch, PrincipalPillBox>
{
	public static class Factory implements FieldFactory<PrincipalPillBox>
	{
		@Override
		public Field<PrincipalPillBox> createField(FormContext formctx, FieldDefinition definition)
		{
			return new PrincipalsField(definition.getName());
		}
	}

	public PrincipalsField(String name)
	{
		super(name, new PrincipalPillBox());
	}

	@Override
	public void applyAttributes(Form form, GetProperty get, String defaultClass)
	{
		super.applyAttributes(form, get, defaultClass);

		PrincipalOracle oracle = widget.oracle();

		oracle.setGroups(ParseProperty.asBoolean(get, "groups", oracle.isGroups()));
		oracle.setUsers(ParseProperty.asBoolean(get, "users", oracle.isUsers()));
		oracle.setPrincipalType(ParseProperty.asString(get, "ptype", oracle.getPrincipalType()));
	}

	@Override
	public void render(FormData data)
	{
		set(data.data);
	}

	@Override
	public void update(UpdatedFormData updatedValues)
	{
		set(updatedValues.data);
	}

	@SuppressWarnings("unchecked")
	private void set(HashMap<String, ArrayList<ViewContent>> data)
	{
		// The list is cast unchecked to Principal elements, so entries of another type are not
		// detected here.
		ArrayList<? extends ViewContent> principals = data.get(name);
		if (principals != null)
		{
			widget.set((ArrayList<Principal>)principals);
		}
	}

}
