package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.file.client.AbstractEntryFormFileDropUploaderHandler;
import com.bralatix.gwt.file.client.FileDrop;
import com.bralatix.gwt.file.client.FileDropEnabler;
import com.bralatix.gwt.file.client.FileDropEvent;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.ComboBox;
import com.bralatix.gwt.traction.client.controls.ProjectOracle;
import com.bralatix.gwt.traction.client.controls.ProjectSearch;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.js.AttachmentsDropData;
import com.bralatix.gwt.traction.client.js.TinyMCEEditor;
import com.bralatix.gwt.traction.client.rpc.AsyncThrobberCallback;
import com.bralatix.gwt.traction.client.ui.Throbber;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.rpc.NewEntry;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.tractionsoftware.gwt.user.client.ui.TextAreaWithSelection;

/**
 * Drives a StatusFormView: validates, submits or saves drafts through the Handler, and wires up
 * file drop uploads. A Handler must be set before any click method is called, since they
 * dereference it without a check.
 */
public class StatusFormController<T extends StatusFormView> {
  
  // static so that it always goes up as we create new ones
  private static int nextTabIndex = 1;

  //-------------------------------------------------------------

  public static interface Handler<T extends StatusFormView> {
    /**
     * Called when the user is ready to click submit.  
     */
    void submitClick(StatusFormController<T> source, ClickEvent e, AsyncCallback<ViewData> callback); 

    /**
     * Called when the form's content should be saved as a draft.  
     */
    void saveDraftClick(StatusFormController<T> source, ClickEvent e, AsyncCallback<PersonalDraft> callback);
    
    /**
     * Called when the user is ready to click cancel.  
     */
    void cancelClick(StatusFormController<T> source, ClickEvent e, AsyncCallback<ViewData> callback);

    /**
     * called back if we have new view data to work with
     */
    void updateView(StatusFormController<T> source, ViewData data);
    
    /**
     * called when the user clicks more and wants to open up
     * the working draft in the expanded form
     */
    void openDraftInExpandedForm(StatusFormController<T> source);

    /**
     * we want to report an admin confirmation
     */
    void reportConfirmation(String msg);

    /**
     * we want to report an admin error
     */
   void reportError(String error);
  }

  //-------------------------------------------------------------

  
  /**
   * callback for when we submit
   */
  private final class StatusSaveCallback extends AsyncThrobberCallback<ViewData> {
    public StatusSaveCallback(Throbber throbber) {
      super(throbber);
    }

    @Override
    public final void onSuccess(ViewData result) {
      // Re-enabled before anything else so the button comes back even if the error or view
      // handlers throw.
      setSubmitEnabled(true);

      // A non-null "error" property means the save was rejected, so the form keeps its text and
      // attachments for the user to retry.
      final String error = result.getProperty("error");
      if (error != null) {
        handler.reportError(error);
      }
      else {
         // clear the form
        clearForm();
        
        // CAUTION: clearForm() has to happen here
        //    and can not be chained as a success listener on the view,
        //    because the ordering of success callbacks / listeners is not
        //    guaranteed to be FIFO.
        
        handler.updateView(StatusFormController.this, result);
      }
      
      // Reached on both the error and the success branch, so the throbber is stopped either way.
      this.onSuccess();
    }

    @Override
    public final void onFailure(Throwable t) {
      // Without this the submit button would stay disabled after a failed request.
      setSubmitEnabled(true);
      super.onFailure(t);
    }
  }

  //-------------------------------------------------------------
  
  /**
   * Handles queued up file uploads from the uploader
   */
  public final class FileDropUploader extends AbstractEntryFormFileDropUploaderHandler {
    /**
     * Reads the outer controller's view, so it can only be built once the view field has been
     * assigned in the constructor.
     */
    public FileDropUploader() {
      super(view.getMainWidget().getElement());
    }

    @Override
    protected final FileDrop getFileDrop() {
      return view.getFileDrop();
    }

    @Override
    protected final String getAttachmentsListSerialization() {
      return attachments.getAttachmentsListSerialization();
    }
    @Override
    protected final int getNextAvailableAttachmentNumber() {
      return attachments.getNextAvailableAttachmentNumber();
    }
    @Override
    protected final boolean isEdit() {
      // Uploads from this form always start a new entry, never an edit.
      return false;
    }
    @Override
    protected final boolean getNumbers() {
      return false;
    }
    @Override
    protected final boolean getPreviewImages() {
      return true;
    }
    @Override
    protected final void setUpdatedAttachmentData(AttachmentsDropData data) {
      StatusFormController.this.setAttachments(data);
    }
    @Override
    protected final TinyMCEEditor getTinyMCEEditor() {
      return null;  // the status form has no rich text editor
    }
  }

  //-------------------------------------------------------------
  
  protected T view;
  protected Handler<T> handler;
  protected AttachmentsController attachments;

  protected HandlerRegistration dropRegistration;
  protected FileDropUploader uploader;
  
  protected PersonalDraft workingDraft;
  
  /**
   * The view's project selector must use a ProjectOracle, or the cast below throws
   * ClassCastException.
   */
  public StatusFormController(T view, Permission projectPermission) {
    this.view = view;
    
    this.attachments = new AttachmentsController(view.getAttachments());
    
    // set the permission on the oracle so that only
    // those projects for which they have a certain permission
    // are available for them to select.
    view.getProjectSelector().getSuggestBox().oracle.setPermission(projectPermission);

    // Tab indexes come from a static counter, so each new form gets higher indexes than every form
    // built before it.
    setTabIndex();
    // Must run after view and attachments are set, because FileDropUploader reads both.
    setupDropHandling();
  }
  
  //-------------------------------------------------------------
  
  private void setTabIndex() {
    ((TextAreaWithSelection)view.getContent().getWidget()).setTabIndex(nextTabIndex++);
    view.getSubmitButton().setTabIndex(nextTabIndex++);
    if (view.getCancelButton() != null) {
      view.getCancelButton().setTabIndex(nextTabIndex++);
    }
  }
  
  // set up the drop handling if file drop is enabled
  private void setupDropHandling() {
    final FileDropEnabler filedrop = FileDropEnabler.getInstance();
    
    // When drop is disabled, uploader and dropRegistration stay null.
    if (filedrop.isEnabled()) {
       // first add the global drop handlers
      uploader = new FileDropUploader();
      dropRegistration = Global.events.addHandler(FileDropEvent.getType(), uploader);
    }
  }
  
  /**
   * Safe to call more than once; the registration is nulled after removal so it is removed only
   * once.
   */
  protected void stopDropHandling() {
    if (dropRegistration != null) {
      dropRegistration.removeHandler();
      dropRegistration = null;
    }
  }
  
  protected void setAttachments(AttachmentsDropData attachments) {
    this.attachments.setAttachments(attachments);
  }
  
  //-------------------------------------------------------------

  public T getView() {
    return view;
  }

  public PersonalDraft getWorkingDraft() {
    return workingDraft;
  }

  public void setHandler(Handler<T> handler) {
    this.handler = handler;
  }

  public void handleSubmitClick(ClickEvent event) {
    // A submit with neither text (after trimming) nor attachments is ignored silently.
    if (!hasContent() && !attachments.hasAttachments()) {
      // we should use validation formatters for this..
      return;
    }

    if (getProjectId() == null) {
      Window.alert(i18n.core.modernComment_Please_Choose_a_Project());
      return;
    }

    // disable the fields while we process..
    setSubmitEnabled(false);

    handler.submitClick(this, event, new StatusSaveCallback(view.getSubmitThrobber()));
  }

  /**
   * Leaves the project selector untouched, so the chosen project carries over to the next entry.
   */
  private final void clearForm() {
    // clear the form.. they'll have to deal with setting the project again
    view.getContent().setText("");
    view.getContent().setFocus(true);
    setAttachments(null);
    workingDraft = null;
  }

  //----------------------------------------------------------------
  // This is used when the user clicks "More" in an attempt
  // to expand the status form.  This is similar to save
  // draft however rather than showing a confirmation, we
  // let the caller update the view by replacing the form
  // with an expanded version.
  //----------------------------------------------------------------

  /**
   * Clear the form after we save the draft and click the more link to
   * jump somewhere.
   */
  private final void showExpandedFormForSavedDraft() {
    // The handler is called before clearForm(), so it can still read workingDraft and the form
    // contents.
    handler.openDraftInExpandedForm(this);
    clearForm();
  }

  /**
   * This is a special hack for when a user starts writing a status
   * and likes the extra expanded editing features of the normal
   * comment form.
   */
  public void saveDraftAndOpenInExpandedForm(ClickEvent event) {
    setSubmitEnabled(false);
    handler.saveDraftClick(this, event, new AsyncThrobberCallback<PersonalDraft>(view.getSubmitThrobber()) { 
      @Override
      public void onSuccess(final PersonalDraft savedDraft) {
        // Stored first so openDraftInExpandedForm can read it through getWorkingDraft().
        workingDraft = savedDraft;
        onSuccess();
        
       showExpandedFormForSavedDraft();
       setSubmitEnabled(true);
      }

      @Override
      public void onFailure(Throwable t) {
        setSubmitEnabled(true);
        super.onFailure(t);
      }
    });
  }

  //----------------------------------------------------------------
  
  private boolean hasContent() {
    String body = view.getContent().getText();

    // Whitespace-only text counts as empty.
    return !body.trim().isEmpty();
  }

  /**
   * Returns null when there is text; only attachment-only entries take their title from the file
   * names.
   */
  private String getTitle() {
    String title = null;
    if (!hasContent()) {
      title = attachments.getTitleFromFileNames();
    }
    return title;
  }

  public void handleCancelClick(ClickEvent event) {
    setSubmitEnabled(false);
    // The form is cleared even when an error is reported, unlike submit; workingDraft is kept.
    handler.cancelClick(this, event, new AsyncThrobberCallback<ViewData> (view.getSubmitThrobber()) {
      @Override
      public void onSuccess(ViewData result) {
        setSubmitEnabled(true);

        String error = result.getProperty("error");
        if (error != null) {
          handler.reportError(error);
        }
        
        String confirmation = result.getProperty("confirmation");
        if (confirmation != null) {
          handler.reportConfirmation(confirmation);
        }
     
        // clear the form.. they'll have to deal with setting the project again
        view.getContent().setText("");
        setAttachments(null);

        handler.updateView(StatusFormController.this, result);

        this.onSuccess();
      }

      @Override
      public void onFailure(Throwable t) {
        setSubmitEnabled(true);
        super.onFailure(t);
      }
    });
  }

  //-------------------------------------------------------------
  
  public NewEntry createNewEntry(String entryClass) {
    NewEntry ne = new NewEntry();
    ne.entryClass = entryClass;
    ne.content = getContent();
    ne.projectId = getProjectId();
    ne.title = getTitle();
    ne.attachmentsEncoding = attachments.getAttachmentsListSerialization();
    ne.workingDraft = getWorkingDraft();
    return ne;
  }
  
  public void setSubmitEnabled(boolean enabled) {
    GwtUtil.setEnabled(view.getSubmitButton(), enabled);
  }
  
  public void focus() {
    // focus the content and select all of its text
    view.getContent().setFocus(true);
    ((TextAreaWithSelection)view.getContent().getWidget()).selectAll();
  }

  //-------------------------------------------------------------

  public String getContent() {
    // Inline image markup from the attachments is appended after the typed text.
    return view.getContent().getText() + attachments.getInlineImages();
  }

  public String getProjectId() {
    Project value = view.getProjectSelector().getValue();
    // Null when no project is chosen, which blocks submit.
    return value != null ? String.valueOf(value.getId()) : null;
  }

  public void setProject(String projectId, String projectDisplayName) {
    ComboBox<Project, ProjectOracle, ProjectSearch> projectSelector = view.getProjectSelector();
    // An existing choice is never overwritten; a null projectId leaves the selector empty.
    if (projectSelector.isBlank()) {
      Project value = projectId != null ? Project.fromIdDisplayName(GwtUtil.parseInt(projectId), projectDisplayName) : null;
      projectSelector.setValue(value);
    }
  }

  // these are used by the subclass to initialize the form
  
  public void setPrompt(String prompt) {
    // The prompt is set as raw HTML, not escaped text.
    view.getPrompt().getElement().setInnerHTML(prompt);
  }
  
  public void setSubmitText(String buttonText) {
    view.getSubmitButton().setText(buttonText);
  }

  /**
   * Shows or hides the project selector together with its label.
   */
  public void setProjectSelectorVisible(boolean visible) {
    view.getIn().setVisible(visible);
    view.getProjectSelector().setVisible(visible); 
  }
}
