/*
 * Form editor for discussion comments that seeds new forms with proxy values and, after a save,
 * loads the saved entry's comment view. createForm turns each proxy entry into a default property,
 * asks the form service for form data and renders it through GetFormDataCallback. onSave disables
 * the controls and saves; SaveCallback calls handler.onSave, then requests the comment view for
 * new_entry_id and passes it to DiscussionController.PostCallback, which renders the comment and
 * calls handler.onNewComment. Only the failure path turns the controls back on.
 */
package com.bralatix.gwt.discussion.client;

import com.bralatix.gwt.forms.client.AuthoredLayoutForm;
import com.bralatix.gwt.forms.client.HtmlFormFieldData;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.view.client.controls.EmbeddedHtmlFormEditor;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewServiceAsync;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

import java.util.HashMap;

public class EmbeddedDiscussionFormEditor extends EmbeddedHtmlFormEditor {

  public interface DiscussionHandler {
    void onSave(SetFormDataResult result);

    void onNewComment(ViewData data);
  }

  /**
   * Renders the returned form data against the field data built in createForm.
   */
  private final class GetFormDataCallback extends EmbeddedHtmlFormEditor.AbstractGetFormDataCallback {
    private GetFormDataCallback(HtmlFormFieldData fieldData) {
      super(fieldData);
    }

    @Override
    protected final void onSuccessImpl(FormData data) {
      renderFormData(data, fieldData);
    }
  }

  private final class SaveCallback extends AsyncSuccessCallback<SetFormDataResult> {

    private final AuthoredLayoutForm fm;

    private SaveCallback(AuthoredLayoutForm fm) {
      this.fm = fm;
    }

    @Override
    public final void onSuccess(SetFormDataResult result) {
      // handler.onSave runs before the comment view is requested; the new id becomes the rec
      // parameter of that request.
      String newId = result.properties.get("new_entry_id");
      if (handler != null) {
        handler.onSave(result);
      }
      final ViewState formState = ViewState.fromHistoryToken("/widget_comment_&targetdomid=proxy&rec="
          + newId);

      ViewRequest request = ViewRequest.createInstanceForOtherRequest(formState);

      ViewServiceAsync view = ViewServiceFactory.getViewService();

      // A null id means PostCallback has no inline form to remove; it calls handler.onNewComment
      // only when the response holds a Comment.
      view.get(request, new DiscussionController.PostCallback(null, request, handler));
    }

    @Override
    public final void onFailure(Throwable t) {
      // Turns back on the controls that onSave turned off; after a successful save they stay off.
      fm.setControlsEnabled(true);
      super.onFailure(t);
    }
  }

  private final Options proxy;

  private final DiscussionHandler handler;

  public EmbeddedDiscussionFormEditor(Options proxy, DiscussionHandler handler) {
    super(null);
    this.proxy = proxy;
    this.handler = handler;
  }

  @Override
  public void createForm(ViewData view) {

    // create our form data obj
    HtmlFormFieldData fieldData = new HtmlFormFieldData(view);

    HashMap<String, String> properties = fieldData.getProperties();

    // Key "space" with value "x" becomes property default_property__proxy_space = x.
    for (String key : proxy.keySet()) {
      String value = proxy.getString(key);
      properties.put("default_property__proxy_" + key, value);
    }
    forms().getFormData(properties, fieldData.getDefaultValues(),
        new EmbeddedDiscussionFormEditor.GetFormDataCallback(fieldData));
  }

  /**
   * The controls stay off for the whole save, so the form can't be sent again while the save is in
   * progress.
   */
  @Override
  public void onSave(AuthoredLayoutForm fm) {

    // turn off the editor controls
    fm.setControlsEnabled(false);

    // and execute the save!
    fm.save(true, new EmbeddedDiscussionFormEditor.SaveCallback(fm));
  }
}
