/*
 * Copies a generated value into a separate input while the user types in a source box, but only if
 * that input still held the generated value when the box gained focus. Focus decides whether
 * copying is allowed, each key-up copies, and blur stops it. Call install first; subclasses supply
 * the generated value and the target field.
 */
package tsi.sdk.gwt.newprofile.client;

import com.google.gwt.dom.client.InputElement;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.TextBox;

public abstract class FieldSync implements KeyUpHandler, FocusHandler, //
		BlurHandler {

	private boolean allowReplace = false;

	public void install(TextBox box) {
		if (box != null) {
			box.addKeyUpHandler(this);
			box.addFocusHandler(this);
			box.addBlurHandler(this);
		}
	}

	public void sync() {
		if (allowReplace) {
			String gen = getGeneratedValue();
			// A null generated value clears the target field instead of writing "null".
			getDynamicField().setValue(gen != null ? gen : "");
		}
	}

	@Override
	public void onBlur(BlurEvent event) {
		allowReplace = false;
	}

	@Override
	public void onFocus(FocusEvent event) {
		String cur = getDynamicField().getValue();
		String gen = getGeneratedValue();
		// For example, if the target holds "jdoe" and the generator also yields "jdoe", typing
		// keeps it updated; if the user changed it to "joe", it is left alone.
		allowReplace = gen != null && gen.equals(cur);
	}

	@Override
	public void onKeyUp(KeyUpEvent event) {
		sync();
	}

	public abstract String getGeneratedValue();

	public abstract InputElement getDynamicField();
}
