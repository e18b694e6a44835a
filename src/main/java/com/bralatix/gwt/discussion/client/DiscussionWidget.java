/*
 * Loads a discussion form from the view service as soon as it is built, places an
 * EmbeddedDiscussionFormEditor for that form in the given panel, and passes the editor's save and
 * new-comment events on to its Handler. The "proxy" options are copied into the form request and
 * also handed to the editor. fm holds the editor from the form's load until a new comment arrives.
 */
package com.bralatix.gwt.discussion.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.file.client.FileDropEnabler;
import com.bralatix.gwt.forms.client.FormManager;
import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewServiceAsync;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

public class DiscussionWidget implements EmbeddedDiscussionFormEditor.DiscussionHandler {

  public FileDropEnabler filedrop = FileDropEnabler.getInstance();

  private EmbeddedDiscussionFormEditor fm;

  private Panel body;

  private Handler handler;

  public DiscussionWidget(Panel body, Handler handler) {
    // A static flag, set before the form is requested, so every later FormManager user sees it.
    FormManager.isFileDropSupported = true;
    this.body = body;
    this.handler = handler;
    createEditor();
  }

  public void createEditor() {
    // This one proxy object supplies both the request parameters and the editor's default
    // properties.
    final Options proxy = Options.get().getOptions("proxy");
    ViewState formState = getViewStateWithProxy("/widget/discussion&f=form", proxy);

    ViewRequest request = ViewRequest.createInstanceForOtherRequest(formState);

    ViewServiceAsync view = ViewServiceFactory.getViewService();

    view.get(request, new AsyncSuccessCallback<ViewData>() {
      @Override
      public void onSuccess(ViewData result) {
        ViewData formView = result.getChildByName("DiscussionForm");
        // If the DiscussionForm child is missing, no editor is created and onAfterFormRender never
        // runs; only the response name is logged.
        if (formView != null) {
          fm = new EmbeddedDiscussionFormEditor(proxy, DiscussionWidget.this);
          fm.render(formView);
          body.add(fm);
          handler.onAfterFormRender();
        }
        GWT.log(result.getName());
      }
    });
  }

  /**
   * Adds each proxy entry as a string parameter: proxy {a: "1"} on "/widget/discussion&f=form"
   * gives that state plus a=1.
   */
  public static final ViewState getViewStateWithProxy(String baseUrl, Options proxy) {
    final ViewState formState = ViewState.fromHistoryToken(baseUrl);
    for (String key : proxy.keySet()) {
      formState.setParameter(key, proxy.getString(key));
    }
    return formState;
  }

  @Override
  public void onSave(SetFormDataResult result) {
    handler.onSaveComplete(result);
  }

  @Override
  public void onNewComment(ViewData data) {
    // Takes the editor out of the panel and clears fm before the handler is told, so the form is
    // gone once onNewComment runs.
    if (fm != null) {
      fm.removeFromParent();
      fm = null;
    }
    handler.onNewComment(data);
  }

  public interface Handler {
    void onAfterFormRender();

    void onSaveComplete(SetFormDataResult result);

    void onNewComment(ViewData data);
  }
}
