/*
 * Wraps the existing password and confirmation inputs and decides when the subclass's validate
 * runs. It runs on blur of either box, except when leaving a filled password while the
 * confirmation is still empty, and on key-up in the confirmation once the lengths match. The event
 * handlers use both boxes, so install must be given both elements.
 */
package tsi.sdk.gwt.newprofile.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.PasswordTextBox;

public abstract class PasswordHandler implements KeyUpHandler, //
		BlurHandler {

	private PasswordTextBox passwordBox;
	private PasswordTextBox confirmBox;

	public void install(InputElement password, InputElement confirm) {
		// If either element is missing, nothing is wrapped and no handlers are registered.
		if (password != null && confirm != null) {
			passwordBox = PasswordTextBox.wrap(password);
			passwordBox.addBlurHandler(this);
			confirmBox = PasswordTextBox.wrap(confirm);
			confirmBox.addBlurHandler(this);
			confirmBox.addKeyUpHandler(this);
		} else {
			GWT.log("Missing password or confirm");
		}
	}

	@Override
	public void onBlur(BlurEvent event) {
		// skip only when leaving a filled password before any confirmation
		if (passwordBox.getValue().length() == 0
				|| confirmBox.getValue().length() != 0
				|| event.getSource() == confirmBox) {
			validate();
		}
	}

	@Override
	public void onKeyUp(KeyUpEvent event) {
		// For example, with password "abc12" (5 characters), typing the confirmation validates
		// only when its fifth character is entered.
		if (passwordBox.getValue().length() == confirmBox.getValue().length()) {
			validate();
		}
	}

	public abstract void validate();

}
