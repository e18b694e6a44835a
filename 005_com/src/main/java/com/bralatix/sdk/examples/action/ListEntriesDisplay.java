package com.bralatix.sdk.examples.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;

/**
 * Handles the display requirements
 * for the list entries action.
 *
 * This tool displays in all top level
 * views, and on all edit displays for 
 * entries/items.
 *
 */
class ListEntriesDisplay extends ViewActionDisplay {

   /**
    * this tools configuration
    */
   private Configuration config;

   /**
    *
    * @param config the tool configuration
    */
   public ListEntriesDisplay(Configuration config) {
      // The configuration is kept so each display-name getter reads it on every call rather than
      // caching values at construction.
      this.config = config;
   }

   /**
    * this tool shows up at the 'top' of a view. This means it
    * can be used on Add Entry Lists and View Channels.
    */
   @Override
   public boolean showForView() {
      // Returning true from this and the two methods below makes the tool appear on the view
      // header as well as on each item and entry.
      return true;
   }

   /**
    * this tool shows up for each item (entry) in the view
    * so that the user can use it on that specific entry item
    */
   @Override
   public boolean showForItems() {
      return true;
   }

   /**
    * this tool shows up for entries
    */
   @Override
   public boolean showForEntries() {
      return true;
   }

   /**
    * tool image
    */
   @Override
   public int showToolMode() {
      // The tool mode value is passed through unchanged to the framework; its meaning is defined
      // by ViewActionDisplay.
      return 3;
   }

   /**
    * Text to display for the tool image used in the
    * item explorer tree.
    */
   @Override
   public String getItemDisplayName() {
      // Each display name falls back to a fixed default when its property is absent, matching the
      // values in the example configuration.
      return SimpleProperties.loadString(config, ListEntries.ITEM_DISPLAY_NAME, "List Item");
   }

   /**
    * Text to display for the tool image used in the
    * entry explorer tree.
    */
   @Override
   public String getEntryDisplayName() {
      return SimpleProperties.loadString(config, ListEntries.ENTRY_DISPLAY_NAME, "List Entry");
   }

   /**
    * Text to display for the tool image used in the
    * view explorer tree.
    */
   @Override
   public String getViewDisplayName() {
      return SimpleProperties.loadString(config, ListEntries.VIEW_DISPLAY_NAME, "List Entries");
   }
   /**
    * Text to display for the tool image used in the
    * tools explorer tree.
    */
   @Override
   public String getToolDisplayName() {
      return SimpleProperties.loadString(config,ListEntries.TOOL_DISPLAY_NAME, "List Entries");
   }

   /**
    * url of the window. The url points to this action.
    */
   @Override
   public String getWindowUrl() {
      // The window URL targets this action by its configured name, so renaming the action in the
      // configuration changes the URL.
      return context.getUrl().getUrlGenerator().action(action.getConfiguration().getName());
   }

   /**
    * name of the window.
    */
   @Override
   public String getWindowName() {
      // A null window name leaves the window naming to the framework.
      return null;
   }
   
   /**
    * gets the browser specific parameters
    */
   @Override
   public String getWindowFeatures() {
      // Window features come from the user agent, so they vary by browser.
      return context.getUserAgent().getNewEntrySpecs();
   }
}
