package com.bralatix.settings;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminControl;

/**
 * A simple control that only supports pressing the entire button.  No input state is stored.
 */
public class Button extends AdminControl {

	/**
	 * When changing the scope, this setting sets a variable with this name holding the default button value.
	 */
	protected static final String VAR_ADMIN_BUTTON_VALUE = "admin.control.button.value";
	
	/**
	 * This is the name of the property for the default button value.
	 */
	protected static final String PROP_NAME_BUTTON_VALUE = "value";
	
	/**
	 * Publishes the button value to the scope only after the base control has accepted the scope.
	 */
	@Override
	public boolean modifyScope(Scope scope) {
		// If the base control rejects the scope, the button variable is never set and false
		// propagates unchanged.
		if (!super.modifyScope(scope))
			return false;
		
		scope.setVariable(VAR_ADMIN_BUTTON_VALUE, getButtonValue(scope));
		return true;
	}
	
	/**
	 * Retrieves the value to use for the button.  It is encoded in a property named {@link Button#PROP_NAME_BUTTON_VALUE} in the setting configuration.
	 * 
	 * @param scope The current scope when the panel is being displayed.
	 * @return The button value from the config, or the setting's display name if not configured.
	 */
	protected String getButtonValue(Scope scope) {
		// Falls back to the display name, so a button with no configured value still submits its
		// own label.
		return SimpleProperties.loadString(getConfiguration(), PROP_NAME_BUTTON_VALUE, getDisplayName());
	}
}
