/*
 * Text-area setting whose value must be an SDL function name or template that the context's SDL
 * evaluator accepts. Editor.process validates a submitted value and records any rejected text in
 * invalidSpec_. A later modifyScope on the same editor reads that field to publish "valid" and an
 * error message, so the two calls must run in that order on one instance.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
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
 * Manual entry of an SDL function name or template, which is checked for validity.
 */
public class SDLFunctionSpecification extends TextArea {

	public static class Editor extends TextArea.Editor {

		protected String invalidSpec_ = null;

		public Editor(final SettingContainer container, final Setting info) {
			super(container, info);
		}

		@Override
		public boolean process(final GetProperty form, final GetPutProperty store) {
			// Cleared on each submission so that an error from an earlier submission is not
			// reported again.
			invalidSpec_ = null;

			final String useDefaultStr = SimpleProperties.loadString(form, "usedefault", (String)null);

			String newValue = SimpleProperties.loadString(form, null, (String)null);

			// do nothing if nothing there ...
			if (newValue == null && useDefaultStr == null) return true;

			// False is the fallback, so an absent flag keeps the typed value.
			final boolean useDefault = NativeTypeConversion.stringToBoolean(useDefaultStr, false);
			
			if (useDefault) {
				newValue = null;
			}
			
			// Runs before validation, and its result is not used; the return value reflects only
			// the SDL check below.
			super.process(form, store);

			// Choosing the default clears newValue, so the default is accepted without any check.
			if (newValue == null) return true;

			final Context context = getContext();
			
			final boolean valid = context.getSdlFactory().createSdlEvaluator(context, newValue).isValid();

			// Kept so modifyScope can quote the exact text; for example "foo" produces an error
			// naming 'foo'.
			if (!valid) invalidSpec_ = newValue;

			return valid;
		}

		@Override
		public boolean modifyScope(final Scope scope, final GetProperty store) {
			final boolean ret = super.modifyScope(scope, store);

			if (ret) {
				// "valid" is true only when the last process call found no bad specification,
				// which includes the case where process was never called.
				SimpleProperties.saveBoolean(scope, "valid", invalidSpec_ == null);

				if (invalidSpec_ != null)
					SimpleProperties.saveString (scope, "error", "Sorry, but the specification '" + invalidSpec_ + "' does not seem to refer to a valid SDL template or function.");
			}

			return ret;
		}
	}

	// STRUCTORS

	public SDLFunctionSpecification(final Configuration configuration) {
		super(configuration);
	}

	// EXTENSION

	@Override
	public SettingEditor getEditor(final SettingContainer container) {
		return new Editor(container, this);
	}

}
