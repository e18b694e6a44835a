/*
 * Text area whose submitted value, unless it is absent or replaced by the default, must build a
 * valid SDL evaluator. process remembers a rejected value in invalidSpec_. modifyScope later
 * publishes a "valid" flag and an error message from that value, so both calls need the same
 * editor, with process first.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.TextArea;

/**
 * A text area settings editor which checks that the input (if provided) is a
 * valid SDL template or function.
 */
public class SDLFunctionSpecification extends TextArea {
	@Override
	public SettingEditor getEditor(SettingContainer container) {
		Editor ret = new Editor();
		ret.init(this, container);
		return ret;
	}

	public static class Editor extends TextArea.Editor {
		/**
		 * Null after an accepted or unchecked submission; otherwise it holds the rejected text.
		 */
		protected String invalidSpec_ = null;
		protected Context context;

		/**
		 * Keeps the container's context for building the evaluator; context is assigned only here.
		 */
		public void init(Setting setting, SettingContainer container) {
			super.init(setting);
			context = container.getContext();
		}

		@Override
		public boolean process(GetProperty form, GetPutProperty store) {
			// Cleared first so that a rejection from an earlier submission does not show after a
			// new one.
			invalidSpec_ = null;
			String useDefaultStr = SimpleProperties.loadString(form, "usedefault", null);
			String newValue = SimpleProperties.loadString(form, null, null);
			// With neither field present, the form did not include this setting, so nothing is
			// stored and the form is accepted.
			if (newValue == null && useDefaultStr == null)
			{
				return true;
			}
			boolean useDefault = NativeTypeConversion.stringToBoolean(useDefaultStr, false);
			// Choosing the default makes the text null; the parent still processes the form, and
			// validation is skipped because there is no text to check.
			if (useDefault) newValue = null;
			super.process(form, store);
			if (newValue == null) return true;
			// The raw form text is checked. If isValid is false, process returns false and keeps
			// the text for the error message.
			boolean valid = context.getSdlFactory().createSdlEvaluator(context, newValue).isValid();
			if (!valid) invalidSpec_ = newValue;
			return valid;
		}

		@Override
		public boolean modifyScope(Scope scope, GetProperty store) {
			boolean ret = super.modifyScope(scope, store);
			if (ret) {
				// Written whenever the parent's modifyScope succeeds: true when no invalid spec
				// was recorded.
				SimpleProperties.saveBoolean(scope, "valid", invalidSpec_ == null);
				if (invalidSpec_ != null)
				{
					SimpleProperties.saveString(scope, "error", "Sorry, but the specification '" + invalidSpec_
							+ "' does not seem to refer to a valid SDL template or function.");
				}
			}
			return ret;
		}

	}

}
