package com.bralatix.settings;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** 
 * This text area provides a standard text entry field, but ensures that the text provided forms a valid regular expression. 
 * If an error occurs, the error message will form the value of the $error variable.
 */
public class RegexTextArea extends TextArea {
	
	@Override
	public SettingEditor getEditor(SettingContainer container) {
		Editor ret = new Editor();
		ret.init(this);
		return ret;
	}
	
	/**
	 * The editor object
	 */
	public static class Editor extends TextArea.Editor {
		
		/**
		 * Indicates whether the input value was an invalid regular expression
		 */
		protected boolean hasError = false;
		
		/**
		 * Stores the last input value passed to {@link Editor#process(GetProperty, GetPutProperty)}
		 */
		protected String effectiveValue;

		@Override
		public void init(Setting setting) {
			super.init(setting);
			
			// we don't want numeric or aggressive transformation functionality here
			numeric_ = false;
			// These fields are reset after the base init so they override any configuration that
			// would rewrite the pattern text.
			transformmode_ = "standard";
			hasError = false;
			effectiveValue = null;
		}
		
		@Override
		public boolean process(GetProperty form, GetPutProperty store) {
			// Cleared first so that an early return from the base class never leaves an error from
			// an earlier request.
			hasError = false;
			
			// handle base class work first
			if (!super.process(form, store))
				return false;

			// determine effective value
			final boolean usedefault = SimpleProperties.loadBoolean(form, "usedefault", false);
			// In default mode, the inherited default is what gets validated, since that is the
			// pattern that will take effect.
			effectiveValue = usedefault ? getDefaultValue(store.toReadOnly()) : form.getProperty(null);
			
			// try compiling the regex
			if (effectiveValue != null) {
				try {
					Pattern.compile(effectiveValue);
				} catch (PatternSyntaxException e) {
					hasError = true;
				}
			}
			
			// An invalid pattern has already been saved by the base class; returning false only
			// marks the submit as failed.
			return !hasError;
		}
		
		@Override
		public boolean modifyScope(Scope scope, GetProperty store) {
			boolean ret = super.modifyScope(scope, store);
			if (ret && hasError)
				SimpleProperties.saveString(scope, "error", i18n.core("regex_setting_error_message", new String[]{effectiveValue}));
			return ret;
		}
		
	}

}
