/*
 * Chains forms: after a successful save, it opens a follow-on form dialog. Its handler first runs
 * the normal entry save handling. It then builds a new dialog from the result properties that
 * start with "next_" and renders it.
 */
package com.bralatix.gwt.view.client.controls;

import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.regions.client.ActionRegion;

import java.util.HashMap;
import java.util.Map;

public class EntryFormSetupFormDialog extends EntryFormDialog
{

  /**
   * Strips the five-character prefix, so next_form=x becomes form=x. Null keys and keys without
   * the prefix are skipped, and a result with none of them yields an empty map.
   */
  public static final HashMap<String, String>
    getDefaultNextFormProperties(HashMap<String, String> resultProps) {
    final HashMap<String, String> nextFormProperties = new HashMap<String, String>();
    for (Map.Entry<String, String> e : resultProps.entrySet()) {
      final String key = e.getKey();
      if (key != null && key.startsWith("next_"))
      { nextFormProperties.put(key.substring(5), e.getValue()); }
    }
    return nextFormProperties;
  }

  public EntryFormSetupFormDialog(
    HashMap<String, String> properties)
  { super(properties); }

  public EntryFormSetupFormDialog(
    HashMap<String, String> properties,
    ActionRegion actionRegion)
  { super(properties, actionRegion); }

  public EntryFormSetupFormDialog(
    HashMap<String, String> properties, HashMap<String,String> defaults)
  { super(properties, defaults); }

  @Override
  protected FormEditor.Handler getFormEditorHandler()
  { return new EntryFormSetupFormDialogHandler(); }

  protected class EntryFormSetupFormDialogHandler
    extends EntryFormDialog.DefaultEntryFormEditorHandler {
    @Override protected void onSaveSuccess(FormEditor fm, FormResult result) {
      // The normal handling ends by hiding this dialog, so it closes before the next one is
      // rendered.
      super.onSaveSuccess(fm, result);
      final FormDialog newFormDialog = getNextFormDialog(result.properties);
      newFormDialog.render();
    }
    protected FormDialog getNextFormDialog(HashMap<String, String> resultProps) {
      return FormDialog.createFormDialog(getNextFormProperties(resultProps));
    }
    /**
     * A protected hook that handler subclasses can override to supply other properties.
     */
    protected HashMap<String, String>
      getNextFormProperties(HashMap<String, String> resultProps)
    { return getDefaultNextFormProperties(resultProps); }
  }

}
