package com.bralatix.sdk.examples.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

/**
 * List Entries Action
 *
 * This example demonstrates the following:
 *    - A 'Tools' display action the shows up on three locations:
 *      1. The tool explorer under the list action node (uses tool display properties)
 *      2. the tab popup over a view/channel and add entry list header (uses view display properties)
 *      3. the tab popup over an entry/item in the view/channel (uses item display properties)
 *    - This action can be used for view channels, add entry lists,
 *      edit entry lists and editorial tasks.
 *    - This is a 'diffcult' example in that it requires parameters specified
 *      in the configuration that define both the layout of the list as well as
 *      the text formatting.
 *
 * Properties
 *      listbegin    - *optional* String to print at the start of the output
 *      itembegin    - *optional* String to print before each item in the list
 *      itemend      - *optional* String to print after each item in the list
 *      listend      - *optional* String to print at the end of the output
 *
 *  Example configuration
 *
 *     <action name="listentries" class="com.bralatix.sdk.examples.action.ListEntries">
 *        <displayname>List Entries</displayname>
 *        <properties>
 *           <property id="tooldisplayname" value="List Entries" />
 *           <property id="viewdisplayname" value="List Entries" />
 *           <property id="itemdisplayname" value="List Item" />
 *           <property id="entrydisplayname" value="List Entry" />
 *
 *           <property id="listbegin" value="*LIST-BEGIN*" />
 *           <property id="itembegin" value="**ItemBegin**" />
 *           <property id="itemend" value="**ItemEnd**" />
 *           <property id="listend" value="*LIST-END*" />
 *        </properties>
 *     </action>
 *
 * This example does not perform configuration validation so the
 * <code>validateConfiguration()</code> method returns false.
 */
public class ListEntries extends ViewAction {
	/**
	 * property id for item txtdisplay
	 */
	public static final String ITEM_DISPLAY_NAME = "itemdisplayname";

	/**
	 * property id for entry txtdisplay
	 */
	public static final String ENTRY_DISPLAY_NAME = "entrydisplayname";

	/**
	 * property id for view txtdisplay
	 */
	public static final String VIEW_DISPLAY_NAME = "viewdisplayname";

	/**
	 * property id for tool txtdisplay name
	 */
	public static final String TOOL_DISPLAY_NAME = "tooldisplayname";


	/**
	 * Allows the action to display the appropreate informaion
	 * for an entry tool.
	 */
	@Override
	public ViewActionDisplay createActionDisplay() {
		 // The display receives this action's configuration so its display-name lookups read the
		 // same properties declared in the example configuration; names missing there fall back to
		 // built-in defaults.
		 return new ListEntriesDisplay(getConfiguration());
	}

	/**
	 * Produces the response when a user executes
	 * the action.
	 */
	@Override
	public ViewActionHandler createActionHandler() {
		 // A new handler is created per call, and the handler keeps its rendered content in an
		 // instance field, so instances are not shared between executions.
		 return new ListEntriesHandler();
	}

   /**
    * no validating in the examples so return false
    */
   @Override
   public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream) {
      // Returning false means the configuration is reported as not validated; the listbegin,
      // itembegin, itemend and listend properties are never checked here and may all be absent.
      return false;
   }

}
