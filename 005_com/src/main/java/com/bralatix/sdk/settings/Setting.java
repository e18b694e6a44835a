/*
 * Setting whose editor class is named by its "editor" configuration property. getEditor loads an
 * instance of it and calls init with this setting before returning it. When no instance loads, it
 * logs a warning naming the setting and container and returns null.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

public class Setting extends AdminObject
{
	public Setting()
	{
		super();
	}

    public SettingEditor getEditor(SettingContainer container)
    {
    	SettingEditor ret = SimpleProperties.loadInstance(this.getConfiguration(), KEY_EDITOR, SettingEditor.class, null);
    	if(ret == null) 
    	{
    		Debug.logWarning("Unable to load the editor for the '" + KEY_EDITOR + "' property for the " + 
    				         this.getName() + " setting in the '" + container.getName() + "' container.");
    		return null;
    	}
    	else 
    	{
    		ret.init(this);
        	return ret;
    	}
    }
}
