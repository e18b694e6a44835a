package com.bralatix.settings;

import com.bralatix.sdk.Configuration;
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
 * A Regex textarea checks that a regular expression parses properly.
 */
public class RegexTextArea extends TextArea 
	{
	/**
	 * Editor for a regular expression. Note it's basically a text area. However validation must also be
	 * done, hence the override just to display an error rather than throwing an exception.
	 */
	public static class Editor extends TextArea.Editor
		{
		/** true if there's an error */
		protected boolean hasError;
		/** The effective value that's saved. */
		protected String effectiveValue;
		
		/**
		 * Create editor, as usual
		 * @param container setting container
		 * @param setting setting
		 */
		public Editor(SettingContainer container, Setting setting)
			{
			super(container, setting);
			
			// Turns off the base numeric checking so patterns are not rejected as non-numbers.
			numeric_ = false; // no numeric checking
			transformmode_ = "standard";
			hasError = false;
			effectiveValue = null;
			}

		/* (non-Javadoc)
		 * @see com.bralatix.sdk.settings.TextArea.Editor#process(com.bralatix.sdk.props.GetProperty, com.bralatix.sdk.props.GetPutProperty)
		 */
		@Override
		public boolean process(GetProperty form, GetPutProperty store)
			{
			// Reset first so an error from a previous submission does not persist.
			hasError = false;
			// save it as normal; don't bother with the rest if it errors
			if (!super.process(form, store))
				return(false);
			// super's done it ok. Try to compile it
			this.effectiveValue = SimpleProperties.loadBoolean(form, "usedefault", false) ? this.getDefaultValue(store.toReadOnly()) : form.getProperty(null);
			if (this.effectiveValue != null)
				{
				try {
					// The value is already saved by the base editor, so an invalid pattern stays
					// stored and is only reported.
					Pattern.compile(this.effectiveValue);
					}
				catch (PatternSyntaxException e) 
					{
					// invalid
					hasError = true;
					}
				}
			
			return !hasError;
			}

		/* (non-Javadoc)
		 * @see com.bralatix.sdk.settings.TextArea.Editor#modifyScope(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.props.GetProperty)
		 */
		@Override
		public boolean modifyScope(Scope scope, GetProperty store)
			{
			boolean ret = super.modifyScope(scope, store);
			if (ret && hasError)
				SimpleProperties.saveString(scope, "error", i18n.core("regex_setting_error_message", new String[] {this.effectiveValue}));
			return(ret);
			}
		}
	
	/**
	 * Create a regular expression setting.
	 * @param config config param
	 */
	public RegexTextArea(Configuration config)
		{
		super(config);
		}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.settings.TextArea#getEditor(com.bralatix.sdk.settings.SettingContainer)
	 */
	@Override
	public SettingEditor getEditor(SettingContainer container)
		{
		return(new Editor(container, this));
		}
	}
