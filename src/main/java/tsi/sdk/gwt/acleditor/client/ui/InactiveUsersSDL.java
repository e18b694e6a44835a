/*
 * Supplies the include-inactive checkbox as a widget of its own; the field is set before the
 * constructor body, so it exists when styled and wrapped.
 */
package tsi.sdk.gwt.acleditor.client.ui;

import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.bralatix.gwt.traction.client.i18n;

public abstract class InactiveUsersSDL extends Composite {

	public CheckBox check = new CheckBox(i18n.core.acladmin_name_lookup_include_inactive_users_toggle_label() + "");

	public InactiveUsersSDL() {
		super();

		check.addStyleName("inactive-users");

		initWidget(check);
	}
}
