package com.bralatix.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminControl;

/**
 * Administration button; no actual value is stored.
 */
public class Button extends AdminControl
	{
	/** Export to scope: use a button value. */
	protected static final String VAR_ADMIN_BUTTON_VALUE = "admin.control.button.value";
	/** Property name: value of button. */
	protected static final String PROP_NAME_BUTTON_VALUE = "value";
	
	/**
	 * Create button.
	 * @param config config properties
	 */
	public Button(Configuration config)
		{
		super(config);
		}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.settings.AdminControl#modifyScope(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public boolean modifyScope(Scope scope)
		{
		// Only export the button value when the base control accepted the scope; a false from the
		// base stops here and propagates.
		if (!super.modifyScope(scope))
			return(false);
		scope.setVariable(VAR_ADMIN_BUTTON_VALUE, getButtonValue(scope));
		return(true);
		}
	
	/**
	 * Get button value, defaulting to the display name.
	 * @param scope scope for setting
	 * @return value
	 */
	protected String getButtonValue(Scope scope)
		{
		// Falls back to the display name when no "value" property is configured, so a button
		// always has a label-like value.
		return(SimpleProperties.loadString(getConfiguration(), PROP_NAME_BUTTON_VALUE, getDisplayName()));
		}
	}
