/*
 * Fixes the include-inactive checkbox's starting state when it is built.
 */
package tsi.sdk.gwt.acleditor.client.ui;

public class InactiveUsers extends InactiveUsersSDL {

	public InactiveUsers(boolean checked) {
		check.setValue(checked);
	}

}
