package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.settings.special.ConfiguredElementSelect;

import java.util.Collection;

import tsi.config.ConfigurationManager;

/**
 * ViewActionSelect allows the user to select from an array of all configured Actions for use in determining the value for another object configuration
 *
 */
public class ViewActionSelect extends ConfiguredElementSelect<ViewAction>{


	/**
	 * Constructs an instance describing a select or pull down allowing the user to choose from the ViewActions
	 * currently available from the ActionFactory  
	 * @param config
	 */
	public ViewActionSelect(Configuration config) {
		super(config);
	}

	/**
	 * Gets all the ViewActions currently available from the ActionFactory
	 * @see com.bralatix.settings.special.ConfiguredElementSelect#getElements(com.bralatix.sdk.Context)
	 */
	@Override
	protected final Collection<? extends ViewAction> getElements(Context context) {
		// Lists every action known to the action factory each time, with no filtering by context.
		return ConfigurationManager.getActionFactory().getActions();
	}
	
	/**
	 * Formats the text shown for each action  
	 * @see com.bralatix.settings.special.ConfiguredElementSelect#getOptionText(com.bralatix.sdk.Context, java.lang.Object)
	 */
	@Override
	protected final String getOptionText(Context context, ViewAction action) {
		// A display is created per action, so each option's text is resolved against the caller's
		// context.
		ViewActionDisplay display = action.createActionDisplay(context);
		// Shown as "tool name (action name)", so actions with the same name on different tools can
		// be told apart.
		return display.getToolDisplayName() + " (" + display.getActionName() + ")";
	}

}
