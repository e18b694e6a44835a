package com.bralatix.view.action;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.tractionsoftware.commons.util.ObjectsUtil;

public class NewRelatedItemEntry extends NewArticle
{
  /**
   * Configuration property used to define a {@link FormDialogType} to be
   * used for the current action.
   */
  private static final String PROP_NAME_FORM_DIALOG_TYPE = "form_dialog_type";
  
  /**
   * Encapsulates the URL-encoded traction ID of the current item.
   */
  private static final String GWT_ACTION_PROP_NAME_ITEM_URL_ENCODED_ITEM_ID = "id";
  
  /**
   * Encapsulates the topLevel/"open" state of the current item. 
   */
  private static final String GWT_ACTION_PROP_NAME_ITEM_FORM_TOP_LEVEL = "topLevel";

  @Override
  public ViewActionDisplay createActionDisplay()
  {
    return new Display();
  }
  
  /**
   * Specialized display that only shows itself in the right context. 
   */
  protected class Display extends NewArticleDisplay
  {
    @Override
    public int showToolMode() {
      // The base authoring check runs first; a hidden base display is never made visible here.
      int toolMode = super.showToolMode();

      // stay hidden if the base display is hidden
      if (toolMode == 0) {
        return 0;
      }

      // constrain to the properly scoped places
      if (hasTargetItem()) {
        // The base tool mode is kept when an item is in scope.
        return toolMode;
      } else {
        return 0;
      }
    }
    
    @Override
    protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps)
    {
      // The base defaults go in first, then the item properties are added on top.
      super.modifyNormalGwtActionProperties(gwtActionProps);
      
      applyCurrentItem(gwtActionProps);
    }

    protected final boolean hasTargetItem()
    {
      if (getCurrentItem() == null) {
        return false;
      } else {
        return true;
      }
    }
    
    protected Item getCurrentItem()
    {
      return getItemFromScope();
    }
    
    
    protected final void applyCurrentItem(GetPutProperty gwtActionProps)
    {
      Item currentItem = getCurrentItem();
      if (currentItem != null) {
        // The ID is written in its URL-encoded form, as the constant's name records.
        gwtActionProps.putProperty(GWT_ACTION_PROP_NAME_ITEM_URL_ENCODED_ITEM_ID, currentItem.getTractionId().toString(true));
        // topLevel defaults to true when the scope does not set it.
        gwtActionProps.putBooleanProperty(
            GWT_ACTION_PROP_NAME_ITEM_FORM_TOP_LEVEL, 
            context.getCurrentScope().getBooleanProperty("topLevel", true));
      }
    }

    @Override
    protected FormDialogType getFormDialogType()
    {
      // an explicitly configured value takes precedence
      FormDialogType customDialogType = ObjectsUtil.enumFromString(
          FormDialogType.class,
          SimpleProperties.loadString(NewRelatedItemEntry.this.getConfiguration(), PROP_NAME_FORM_DIALOG_TYPE), 
          null);

      // The configured form_dialog_type overrides both the entry-class mapping and the form
      // factory's dialog_type.
      if (customDialogType != null) {
        return customDialogType;
      }
      
      // otherwise derive the formDialogType from the entry class. 
      EntryClass entryClass = this.getEntryClass();
      if (entryClass == null) {
        return null;
      }
      
      // Only "task" and "event" map to item dialog types; every other class gets no dialog type.
      switch (entryClass.getName()) {
        case "task":
          return FormDialogType.TASK_ITEM;
        case "event":
          return FormDialogType.EVENT_ITEM;
        default:
          return null;
      }
    }
    
  }
}
