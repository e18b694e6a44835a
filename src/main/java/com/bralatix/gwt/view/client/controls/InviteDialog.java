/*
 * Runs a modal dialog for inviting people to one or more projects and sends the result as an
 * InvitationRequest through the SDK service. The constructor wraps this form in a
 * TractionDialogBox. show() resets the form, centers the box and loads warning text
 * asynchronously. sendClick() validates both lists, builds the request, hides the buttons while
 * sending, and InvitationResponseCallback routes the outcome back to restore the buttons and then
 * report errors or confirm and close. An optional Handler hears about completion and cancellation.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.query.client.GQuery;
import com.bralatix.gwt.dialogs.client.ui.TractionDialogBox;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.regions.client.ActionRegion;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.ErrorMessages;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.InvitationRequest;
import com.bralatix.gwt.traction.client.rpc.InvitationResponse;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.view.client.ViewEngine;

import java.util.ArrayList;

public class InviteDialog extends AbstractInviteDialog {
  
  
  /** Class name for missing space input */
  private final static String MISSING_PROJECTS_CLASSNAME = "invite-missing-projects";
  
  /** Class name for missing members input */
  private final static String MISSING_MEMBERS_CLASSNAME = "invite-missing-members";
  
  
  /**
   * Shared click handler that opens a general dialog with no page title or URL attached.
   */
  public static final ClickHandler DEFAULT_INVITE_CLICK_HANDLER = new ClickHandler() {
    public final void onClick(ClickEvent event) {
      showInviteDialog();
    }
  };
  
  
  /**
   * Create and show a general invitation dialog with no specific context.
   */
  public static final void showInviteDialog() {
    // The no-argument constructor leaves title and url null, so the dialog uses the generic
    // heading and the request carries null title and url.
    new InviteDialog().show();

  }
  
  
  /**
   * Create and show an invitation dialog to invite users to the current page.
   * 
   * @param actionRegion The action region that was clicked.
   */
  public static void inviteToPage(ActionRegion actionRegion) {
    // The page link comes from the current view state, so invitees are sent to the same query the
    // inviter is looking at.
    String url = ViewEngine.state.toQueryUrl();
    String title = getPageTitleForInvite();
    new InviteDialog(title, url).show();
  }

  
  private static String getPageTitleForInvite() {
    // The on-screen title element is used only when exactly one match exists; zero or several
    // matches fall back to the browser document title.
    GQuery title = GQuery.$("#title-info .title");
    if (title.size() == 1) {
      return title.text();
    } else {
      return Document.get().getTitle();
    }
  }
  
  
  /**
   * Listener for the dialog outcome: onInviteComplete runs after any successful call, even when
   * the response reports errors, and onCancel runs only from the cancel button.
   */
  public static interface Handler {
    public void onInviteComplete(InvitationResponse result);
    public void onCancel();
  }

  
  /**
   * Routes the service outcome back into this dialog; on failure the send controls are restored
   * before the base callback handles the error.
   */
  private final class InvitationResponseCallback extends AsyncSuccessCallback<InvitationResponse> {
    
    public final void onFailure(Throwable t) {
      onFailedInvitation();
      super.onFailure(t);
    }
    

    public final void onSuccess(InvitationResponse result) {
      onSuccessfulInvitation(result);
    }
    
  }

  
  /////////////////////////////////////////////////////////////////////////////////////////////
  ///
  ///  Members
  ///
  //////////////////////////////////////////////////////////////////////////////////////////////

  
  /** dialog under management */
  public TractionDialogBox dialog;
  
  /** Message catalog for messages and errors */
  private final ErrorMessages msgs;
  
  /**
   * Null for a general invitation; both values are copied into every request this dialog sends.
   */
  private final String title;
  private final String url;
  
  /**
   * May be null; every call site checks before notifying it.
   */
  private Handler handler;
  
  
  public InviteDialog() {
    this(null, null);
  }
  

  public InviteDialog(String title, String url) {
    dialog = new TractionDialogBox(false, false);
    this.title = title;
    this.url = url;
    
    dialog.setWidget(this);
    dialog.addStyleName("invite-dialog");
    dialog.setGlassStyleName("gwt-PopupPanelGlass invite-dialog-glass");
    dialog.setGlassEnabled(true);
    dialog.setWidth("430px");
    // A page title selects the heading that names the page; otherwise the generic invitation
    // heading is shown.
    if (title != null) {
      dialog.setHTML(i18nMsg.core.gwtctrl_invitation_dialog_title_general(title));
    } else {
      dialog.setHTML(i18n.core.gwtctrl_invitation_dialog_title());
    }
    // Lets the member box accept new users as well as existing ones; the projects box is limited
    // to projects carrying the INVITE permission.
    members.setAllowNewUsers(true);
    // Error and warning text is shown in the errors and warning widgets supplied by the base
    // controls.
    msgs = new ErrorMessages(errors, warning);
    projects.setPermission(Permission.INVITE);
  }
  

  /** Reset the dialog and display it */
  public void show() {
    // Resetting before centering means a reused dialog never shows members, errors or status left
    // over from the previous use.
    reset();
    dialog.center();
    // Focus is moved only after center() has made the dialog visible.
    members.moveInputToEndAndFocus();
    SdkServiceAsync sdk = ServiceFactory.getSdkService();
    // The warning text is fetched on every show and arrives after the dialog is already visible;
    // only the success case updates it here.
    sdk.evalSdlTemplate("com.bralatix.sdl.gwtrpc.invitedialog#warning", null, new AsyncSuccessCallback<String>() {
      public void onSuccess(String result) {
        msgs.setWarning(result);
      }
    });
  }
  
  
  /** Reset the dialog */
  private void reset() {
    // Clear form
    members.clear();
    
    // The project list is preselected from whatever projects the view engine currently has in
    // context.
    setProjectsFromViewEngine();
    
    message.setText("");
    setStatus(null);
    
    // Clear error states
    dialog.removeStyleName(MISSING_PROJECTS_CLASSNAME);
    dialog.removeStyleName(MISSING_MEMBERS_CLASSNAME);
    msgs.clear();
  }
  
  
  /**
   * Set the status message displayed at the bottom of the dialog
   * @param msg 
   */
  private void setStatus(String msg) {
    // A null message hides the status line without touching its content; a non-null one is set as
    // HTML and shown.
    if (msg != null) {
      status.setHTML(msg);
    }
    status.setVisible(msg != null);
  }
  

  /**
   * Set whether the component is sending or not and show the status message and
   * throbber.
   * @param sending
   */
  private void setSending(boolean sending, int numInvites) {
    if (sending) {
      // The wording depends on the recipient count, e.g. 1 user gives the singular message and 3
      // give the plural one.
      if (numInvites == 1) {
        setStatus(i18n.core.gwtctrl_invitation_dialog_status_message_one_sending());
      } else {
        setStatus(i18n.core.gwtctrl_invitation_dialog_status_message_multiple_sending());
      }
      throbber.on();
    } else {
      setStatus(null);
      throbber.off();
    }
    // Send and cancel stay hidden until the response arrives, which prevents a second request or a
    // cancel while one is in flight.
    send.setVisible(!sending);
    cancel.setVisible(!sending);
  }
  
  
  /**
   * Use the space name(s) from the view engine state.
   */
  private void setProjectsFromViewEngine() {
    // Clearing first keeps repeated shows from adding the same projects twice.
    projects.clear();
    
    ArrayList<Project> currentProjects = ViewEngine.getProjects();
    // A null list leaves the box empty, which validate() then reports as missing projects.
    if (currentProjects != null) {
      for (Project p : currentProjects) {
        projects.add(p);
      }
    }
  }
  
  
  public void hide() {
    dialog.hide();
  }


  @Override
  protected void cancelClick(ClickEvent event) {
    // Cancel only hides the dialog; no request is made.
    hide();
    if (handler != null) handler.onCancel();
  }


  @Override
  protected void sendClick(ClickEvent event) {
    // When validation fails nothing is sent and the errors and missing-field styles stay visible.
    if (validate()) {
      
      InvitationRequest req = new InvitationRequest();
      
      req.messageText = message.getValue();
      req.users = members.getList();
      req.inviteToProjects = projects.getList();
      req.title = title;
      req.url = url;
      
      // The user count picks the singular or plural sending message.
      setSending(true, req.users.size());
      ServiceFactory.getSdkService().inviteUsers(req, 
        new InvitationResponseCallback()
      );
    }
  }
  
  
  /**
   * Validate the user interface is in a state such that an invitation can be sent.
   * 
   * @return true if okay, false if there are errors.
   */
  private boolean validate() {
    // Old errors are cleared so only the current problems are listed.
    msgs.clearErrors();
    
    // Both checks run before combining, because && would skip the second one and leave its error
    // message and style unset.
    boolean hasUsers = hasRequiredUsers();
    boolean hasProjects = hasRequiredProjects();
    
    return hasUsers && hasProjects;  
  }
  
  
  private boolean hasRequiredProjects() {
    boolean isEmpty = projects.isEmpty();
    
    if (isEmpty) {
      msgs.addError(i18n.core.gwtctrl_invitation_dialog_error_message_no_spaces());
    }
    
    // Adds the missing-projects class when the box is empty and removes it once projects are
    // present, so a fixed field loses its highlight on the next send.
    ElementPanel.toggleStyleName(dialog, MISSING_PROJECTS_CLASSNAME, isEmpty);
    
    return !isEmpty;
  }


  private boolean hasRequiredUsers() {
    boolean isEmpty = members.isEmpty();
    
    if (isEmpty) {
      msgs.addError(i18n.core.gwtctrl_invitation_dialog_error_message_no_people());
    }
    
    // Same toggling as for projects, using the missing-members class.
    ElementPanel.toggleStyleName(dialog, MISSING_MEMBERS_CLASSNAME, isEmpty);
    
    return !isEmpty;
  }
  

  private final void onSuccessfulInvitation(InvitationResponse result) {

    // Controls are restored first, whatever the outcome.
    setSending(false, 0);
    
    // With server-side errors the dialog stays open showing them; otherwise a timed confirmation
    // with the number of users in the result is shown and the dialog closes.
    if (result.hadErrors()) {
      msgs.addError(result.getAllErrorMessages());
    } else { 
      // Show the user a confirmation
      TractionMessageBox.showTimed(i18n.core.gwtctrl_invitation_dialog_confirmation_message_heading(),
        i18nMsg.core.gwtctrl_invitation_dialog_confirmation_message(String.valueOf(result.users.size()))
      );
      // Since it appears worked, close the dialog.
      hide();
    }
    
    // The handler is told in both cases, so it must check the response for errors itself.
    if (handler != null) handler.onInviteComplete(result);
    
  }

  
  /**
   * Only restores the send controls; error reporting is left to the base callback.
   */
  private final void onFailedInvitation() {
    setSending(false, 0);
  }
  
}
