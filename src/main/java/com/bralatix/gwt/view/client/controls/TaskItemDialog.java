/*
 * An item form dialog for an item's tasks, built on ItemFormDialog with the form name "taskitem",
 * the verb "tasks" and a localized title made from the item id. Each of the three factories ends
 * in the private constructor. One passes a property map and takes the id from "urlEncodedItemId",
 * one passes an action region's map and takes its "id", and one builds a map holding the id and
 * the top-level flag.
 */
package com.bralatix.gwt.view.client.controls;

import com.bralatix.gwt.regions.client.ActionRegion;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;

import java.util.HashMap;

/**
 * A dialog for an item tasks form.
 */
public class TaskItemDialog extends ItemFormDialog {

  private static final String DEFAULT_FORM_NAME = "taskitem";
  private static final String VERB_NAME = "tasks";
  private static final FormDialogTitleProvider DEFAULT_TITLE_PROVIDER = new FormDialogTitleProvider() {
    @Override
    public final String getTitle(String itemId) {
      return i18nMsg.core.gwtrpc_taskitem_form_title(itemId);
    }
  };
  
  public static final TaskItemDialog createFromProperties(HashMap<String, String> formProperties) {
    return new TaskItemDialog(formProperties, formProperties.get("urlEncodedItemId"));    
  }

  public static final TaskItemDialog createFromActionRegion(ActionRegion actionRegion) {
    // The region's full property map becomes the form properties, while the id is read from "id"
    // instead.
    return new TaskItemDialog(actionRegion.toHashMap(), actionRegion.getProperty("id"));
  }

  /**
   * For example, createDefault("abc", true) builds a map with urlEncodedItemId "abc" and topLevel
   * set to the string form of true, and the dialog gets "abc" as its id.
   */
  public static final TaskItemDialog createDefault(String urlEncodedItemId, boolean isTopLevel) {
    HashMap<String, String> formProperties = new HashMap<String, String>();
    formProperties.put("urlEncodedItemId", urlEncodedItemId);
    formProperties.put("topLevel", NativeTypeConversion.boolean2string(isTopLevel));
    return createFromProperties(formProperties);
  }

  private TaskItemDialog(HashMap<String, String> formProperties, String urlEncodedItemId) {
    super( 
      formProperties, 
      urlEncodedItemId, 
      DEFAULT_FORM_NAME,
      VERB_NAME, 
      DEFAULT_TITLE_PROVIDER
    );
  }

  @Override
  protected final void refreshRegion() {
    // Reloads the item's task labels using the inherited item id and top-level flag.
    LabelManager.refreshItemTasks(urlEncodedItemId, topLevel);
  }
}
