package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.settings.special.ConfiguredElementSelect;

import java.util.List;

import tsi.config.ConfigurationManager;

/**
 * A select type of setting where the options are determined by actions.
 */
public class ViewActionSelect extends ConfiguredElementSelect<ViewAction>
{
	/**
	 * Get the actions that go on the screen.
	 * @param context
	 * The context
	 * @return
	 * A list of allowed actions
	 */
	protected final List<? extends ViewAction> getElements(Context context)
	{
		// Every action from the action factory is offered, whatever the context.
		return ConfigurationManager.getActionFactory().getActions();
	} // getElements

	/**
	 * Get a string for the action
	 * @param context
	 * The context
	 * @param action
	 * The action to get the string for
	 * @return
	 * An appropriate string
	 */
	protected final String getOptionText(Context context, ViewAction action)
	{
		ViewActionDisplay display = action.createActionDisplay();
		// Only the action and context are supplied; the other display inputs are left null because
		// just the tool display name is read.
		display.init(action, context, null, null, null, null);
		// Shows the display name followed by the action name in brackets, so actions with the same
		// display name can be told apart.
		return display.getToolDisplayName() + " (" + action.getName() + ")";
	} // getOptionText
} // class setting
