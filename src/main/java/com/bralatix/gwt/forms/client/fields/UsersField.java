/*
 * Binds a user pill box to a named form field whose values arrive as lists of view content rather
 * than as strings. The factory builds the pill box from a user search configured by the
 * definition's "suggestions" property namespace. Render and update both route their data map
 * through the same private set.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.pillbox.client.UserPillBox;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;
import com.bralatix.gwt.traction.client.controls.UserOracle;
import com.bralatix.gwt.traction.client.controls.UserSearch;

import java.util.ArrayList;
import java.util.HashMap;

public class UsersField extends PillBoxField<User, UserOracle, UserSearch, UserPillBox> {

	public static class Factory implements FieldFactory<UserPillBox> {
		@Override
		public Field<UserPillBox> createField(FormContext formctx, FieldDefinition definition) {
			UserSearch search = SimpleSuggestBoxFactory.createForUser(
					definition.getProperties().getNamespace("suggestions"));
			return new UsersField(
					definition.getName(),
					UserPillBox.createInstanceWithDefaultPair(search));
		}
	}

	public UsersField(String name, UserPillBox widget) {
		super(name, widget);
	}

	@Override
	public void render(FormData data) {
		// render is handled the same way as an update
		set(data.data);
	}

	@Override
	public void update(UpdatedFormData updatedValues) {
		set(updatedValues.data);
	}

	@SuppressWarnings("unchecked")
	private final void set(HashMap<String, ArrayList<ViewContent>> data) {
		// A missing entry leaves the pill box unchanged. A present list is handed over as users
		// without checking its elements.
		ArrayList<? extends ViewContent> user = data.get(name);
		if (null != user) {
			widget.set((ArrayList<User>) user);
		}
	}
}
