/*
 * Turns an RPC view response into an inline comment form in the page. render reads the target,
 * entryHasPublished and randomFormId properties and schedules a deferred task. That task finds the
 * comments div, builds the widget from the response HTML, inserts it after that div, binds and
 * focuses the JSNI InlineComment, then fires a DOMChangeEvent. Each widget may also set up an
 * attachments view and a drag-and-drop uploader. A static registry keyed by TinyMCE editor ID lets
 * the window-level JavaScript callback reach the matching widget; setInlineComment and onUnload
 * keep that registry in step.
 */
package com.bralatix.gwt.view.client.edit;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.file.client.AbstractEntryFormFileDropUploaderHandler;
import com.bralatix.gwt.file.client.FileDrop;
import com.bralatix.gwt.file.client.FileDropEnabler;
import com.bralatix.gwt.file.client.FileDropEvent;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.js.AttachmentsDropData;
import com.bralatix.gwt.traction.client.js.TinyMCEDialogs;
import com.bralatix.gwt.traction.client.js.TinyMCEEditor;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.ExtendedHTMLPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.traction.client.util.UserAgent;
import com.bralatix.gwt.view.client.ErrorHandler;
import com.bralatix.gwt.view.client.ViewMarkup;
import com.bralatix.gwt.view.client.controls.AttachmentsController;
import com.bralatix.gwt.view.client.controls.AttachmentsView;
import com.bralatix.gwt.view.client.event.DOMChangeEvent;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * GWT container widget for an Inline Comment form
 */
public class InlineCommentWidget extends HTMLPanel {
  
  /**
   * Null until setInlineComment runs and again after onUnload; both inner classes dereference it,
   * so they only work while a comment is bound.
   */
  private InlineComment comment;

  /**
    * Fileupload powers
    */
  private FileDrop filedrop;
  /**
   * Set only when file input is supported, drag-and-drop is enabled and an attachments controller
   * exists.
   */
  private FileDropUploader uploader;
  private HandlerRegistration dropRegistration;
  /**
   * Stays null when the browser lacks file input support or the form HTML has no "-attach"
   * element.
   */
  private AttachmentsController attachments;

  /**
   * Drag-and-drop handler that takes the form's attachment state from the bound comment, partly by
   * parsing its attachment URL parameters as a local "/traction" URL.
   */
  public final class FileDropUploader extends AbstractEntryFormFileDropUploaderHandler {
    public FileDropUploader(Element scope) {
      super(scope);
    }

    private final ViewState getAttachmentsUrlViewState() {
      return ViewState.fromLocalUrl("/traction?" + comment.getAttachmentsUrlParameters());
    }

    @Override protected final FileDrop getFileDrop() { return filedrop; }
    @Override protected final String getAttachmentsListSerialization() { return comment.getAttachmentsListSerialization(); }
    @Override protected final int getNextAvailableAttachmentNumber() {
      // Reads the filecollection_files parameter as an int, passing 1 as the default for the
      // conversion.
      return NativeTypeConversion.string2int(getAttachmentsUrlViewState().getParameter("filecollection_files"), 1);
    }
    @Override protected final boolean isEdit() {
      // Reads the same filecollection_files parameter, converted to a boolean with false passed as
      // the default.
      return NativeTypeConversion.string2boolean(getAttachmentsUrlViewState().getParameter("filecollection_files"), false);
    }
    @Override protected final boolean getNumbers() { return false; }
    @Override protected final boolean getPreviewImages() { return false; }
    /**
     * Uploaded file data goes through the controller, which writes it into the JSNI comment before
     * updating its own view.
     */
    @Override protected final void setUpdatedAttachmentData(AttachmentsDropData data) { attachments.setAttachments(data); }
    @Override protected final TinyMCEEditor getTinyMCEEditor() { return comment.getEditor(); }
  }

  /**
   * AttachmentsController implementation for attachments inside an InlineComment.
   */
  public final class CommentAttachmentsController extends AttachmentsController {
    public CommentAttachmentsController(AttachmentsView view) {
      super(view);
      view.setPreviewImages(false);
    }
  
    /**
     * The JSNI form is updated before the base class, so the getters below, which read from the
     * comment, already see the new list.
     */
    @Override public void setAttachments(AttachmentsDropData attachments) {
      comment.setAttachments(attachments);
      super.setAttachments(attachments);
    }
    @Override public boolean hasAttachments() {
      String str = comment.getAttachmentsListSerialization();
      // A null or empty serialization counts as no attachments; for example "" gives false.
      return (str != null && str.length() > 0);
    }
    @Override public String getAttachmentsListSerialization() {
      return comment.getAttachmentsListSerialization();
    }
    @Override public int getNextAvailableAttachmentNumber() {
      // The comment returns a zero-padded string; "03", for instance, parses to 3.
      return GwtUtil.parseInt(comment.getNextAvailableAttachmentNumber());
    }
  }

  /**
   * Inline comment form replacement renderer
   *
   * Despite what its name states, this method does not return a widget; it schedules
   * a deferred insertion of the new {@link InlineCommentWidget} comment form into the
   * browser DOM and always returns null.
   */
  public static final Widget render(ViewData view) {

    final String targetId = view.getProperty("target", null);
    final boolean entryHasPublished = view.getPropertyBoolean("entryHasPublished", true);
    final String randomFormId = view.getProperty("randomFormId", null);
    GWT.log("InlineCommentRenderer.render: targetId=" + targetId +
        " entryHasPublished=" + entryHasPublished +
        " randomFormId=" + randomFormId, null);

    // Both the target and randomFormId are required; if either is missing, nothing is scheduled
    // and no form appears.
    if (targetId != null && randomFormId != null) {
      scheduleDeferredRendering(targetId, entryHasPublished, randomFormId,
          view.getProperty("targetdomid", null),
          view.getOutput());
    }
    // The widget is attached to the DOM later by the deferred task, never through this return
    // value.
    return null;
  }

  private static final void scheduleDeferredRendering(final String targetId,
      final boolean entryHasPublished, final String randomFormId,
      final String targetDomId,
      final String responseContent) {
    // Deferred, so the insertion runs only after the current event handling has finished, not
    // during this call.
    Scheduler.get().scheduleDeferred(new InlineCommentFormWidgetInsertionTask(
        targetId, entryHasPublished, randomFormId, targetDomId, responseContent));
  }

  private static final class InlineCommentFormWidgetInsertionTask implements Scheduler.ScheduledCommand {
    private InlineCommentFormWidgetInsertionTask(String targetId,
        boolean entryHasPublished, String randomFormId,
        String targetDomId, String responseContent)
    {
      this.targetId = targetId;
      this.entryHasPublished = entryHasPublished;
      this.randomFormId = randomFormId;
      this.targetDomId = targetDomId;
      this.responseContent = responseContent;
    }
    private final String targetId;
    private final boolean entryHasPublished;
    private final String randomFormId;
    private final String targetDomId;
    private final String responseContent;
    @Override
    public final void execute() {
      // A DOMChangeEvent is fired only when the comment form was inserted.
      if (tryToInsertWidget()) {
        Global.events.fireEvent(new DOMChangeEvent());
      }
    }

    /**
     * Returns false without firing an event when no insertion point is found or when building or
     * inserting the widget throws; a thrown exception is also shown to the user and logged.
     */
    private final boolean tryToInsertWidget() {
      final Element cs = getCommentFormInsertionPoint();
      if (cs == null) return false;

      try {
        final InlineCommentWidget widget = createInlineCommentWidget();
        insertCommentWidget(cs, widget);
        registerAndFocusWidget(widget);
        return true;
      } catch (Exception e) {
        GwtUtil.showAlertMessage("Failed to insert the comment form (" + e.getMessage() + ")");
        GwtUtil.logError(e, "Failed to insert the comment form");
      }
      return false;
    }

    private final InlineCommentWidget createInlineCommentWidget() {
      return new InlineCommentWidget(responseContent, randomFormId);
    }

    private final void insertCommentWidget(Element cs, InlineCommentWidget widget) {
      Element parent = DOM.getParent(cs);
      Element next = DOM.getNextSibling(cs);
      // Inserting before the insertion point's next sibling places the widget directly after the
      // comments div.
      ExtendedHTMLPanel.insertBefore(widget, parent, next);
    }

    private final void registerAndFocusWidget(InlineCommentWidget widget) {
      // The JSNI registration uses the encoded form ID, which is formId_ plus '-' plus targetId,
      // and the result is bound to the widget before focus needs it.
      widget.setInlineComment(InlineComment.register(InlineComment.getInlineCommentFormId(targetId), entryHasPublished, randomFormId));
      widget.focus();
    }

    private final Element getCommentFormInsertionPoint() {
      final Element cfm = DOM.getElementById(InlineComment.getInlineCommentFormId(targetId));
      // An element with the encoded form ID already exists, so a form for this target is already
      // open; this is reported as a message and no second form is inserted.
      if (cfm != null) {
        ErrorHandler.handleError(new IllegalStateException(InlineComment.getInlineCommentFormId(targetId) + "cfm already exists"), ErrorHandler.Level.MESSAGE);
        return null;
      }

      final Element cs = ViewMarkup.getCommentsDiv(targetDomId, true);
      // With no insertion point the error is reported, and the null return makes the caller skip
      // the insertion.
      if (cs == null) {
        ErrorHandler.handleError(new IllegalStateException(InlineComment.getInlineCommentFormId(targetId) + "cs (insertion point) could not be found"), ErrorHandler.Level.MESSAGE);
      }
      return cs;
    }
  }
  /**
   * Keep a map of the associated Inline comment editors, so we can associate
   * JSNI to call GWT code.
   *
   * Key = TinyMCE editor ID
   */
  private static final HashMap<String, InlineCommentWidget> registry = new HashMap<String, InlineCommentWidget>();

  /**
    * Get a previously-registered InlineCommentWidget by TinyMCE Editor ID.
    */
  private static InlineCommentWidget getInlineCommentWidget(final String tinyMceEditorId) {
    // Returns null for unknown IDs, including editors whose widget has since been unregistered.
    return registry.get(tinyMceEditorId);
  }

  private InlineCommentWidget(final String html, final String randomFormId) {
    // The response HTML becomes the panel content, and the addAndReplaceElement calls below look
    // up their IDs in it.
    super(html);
    setStyleName("commentform-widget");
    setupJavascript();
    if (UserAgent.supportsFileInput()) {
      setupAttachmentsView(randomFormId);
      if (FileDropEnabler.getInstance().isEnabled()) setupDragDropUpload(randomFormId);
    }
  }

  /**
   * Widgets whose editor ID is null are not stored, so the JavaScript callback cannot find them.
   */
  private final void register() {
    if (comment != null) {
      String id = comment.getEditorId();
      if (id != null) registry.put(id, this);
    }
  }

  /**
   * Must run while the old comment is still set, because its editor ID is the registry key.
   */
  private final void unregister() {
    if (comment != null) {
      String id = comment.getEditorId();
      if (id != null) registry.remove(id);
    }
  }

  private void setupAttachmentsView(String randomFormId) {
    try {
      AttachmentsView attachmentsView = new AttachmentsView();
      // HTMLPanel throws NoSuchElementException when no element with this ID exists; that is
      // caught below and attachments stays null.
      addAndReplaceElement(attachmentsView, randomFormId + "-attach");
      attachments = new CommentAttachmentsController(attachmentsView);
    } catch(NoSuchElementException e) {
      GWT.log("WARNING: The comment form " + randomFormId + " does not have an attachments SPAN to use for drag-and-drop upload.", e);
    }
  }

  private void setupDragDropUpload(String randomFormId) {
    if (attachments == null) {
      GWT.log("WARNING: The comment form " + randomFormId + " does not have an AttachmentsController; requested drag-and-drop upload support will not be enabled.", null);
      return;
    }

    filedrop = new FileDrop();
    addAndReplaceElement(filedrop, randomFormId + "-filedrop");
    // The uploader's scope is this widget's root element.
    uploader = new FileDropUploader(getElement());
    // The registration is kept so onUnload can detach the uploader from the global event bus.
    dropRegistration = Global.events.addHandler(FileDropEvent.getType(), uploader);
  }

  public void setInlineComment(InlineComment comment) {
    // Removes the previous comment's registry entry before rebinding, so a stale editor ID never
    // points at this widget.
    unregister();
    this.comment = comment;
    register();
  }

  public void focus() {
    try {
      comment.focus();
    } catch (Exception e) {
      GwtUtil.logWarning(e, "Failed to focus inline comment form " + comment);
    }
    // Scrolls even when focusing failed.
    ElementPanel.simpleScrollIntoView(getElement(), 230);
  }

  @Override
  public void onUnload() {
    // Runs first, while comment is still set, so the registry key can still be read; the JSNI form
    // is unregistered afterwards.
    unregister();
    if (comment != null) {
      GWT.log("onUnload " + comment.getEncodedTargetId(), null);
      comment.unregister();
      comment = null;
    }
    if (dropRegistration != null) {
      dropRegistration.removeHandler();
      dropRegistration = null;
    }
  }
  
  //
  // JSNI helper methods
  //

  public static final void setupJavascript() {
    // Guards a page-wide setup that must happen only once, no matter how many widgets are created.
    if (didSetupJavascript) return;

    setupJavascript_();
    TinyMCEDialogs.setupJavascript();
    didSetupJavascript = true;
  }
  private static boolean didSetupJavascript = false;

  /**
   * Exposes a window-level function so editor-side JavaScript can call the static Java method; an
   * existing definition is left untouched.
   */
  private static final native void setupJavascript_() /*-{
    var win = $wnd;

    if (!win.updateGwtInlineCommentAttachmentsControl) {
      win.updateGwtInlineCommentAttachmentsControl = function(tinyMceEditorId, newAttachmentsListSerialization, newNextFileNumber, newCount, attDataList) {
        return @com.bralatix.gwt.view.client.edit.InlineCommentWidget::updateGwtInlineCommentAttachmentsControl(Ljava/lang/String;Ljava/lang/String;IILcom/google/gwt/core/client/JavaScriptObject;)(tinyMceEditorId, newAttachmentsListSerialization, newNextFileNumber, newCount, attDataList);
      };
    }
  }-*/;

  /**
    * Finds the {@link InlineCommentWidget} registered for the given TinyMCE editor ID and
    * synchronizes its AttachmentsController with the given state.
    */
  private static final boolean updateGwtInlineCommentAttachmentsControl(final String tinyMceEditorId,
      final String newAttachmentsListSerialization, final int newNextFileNumber, final int newCount,
      final JavaScriptObject attDataList)
  {
    // Returns false when no widget is registered for the editor ID or that widget has no
    // attachments controller.
    final InlineCommentWidget widget = getInlineCommentWidget(tinyMceEditorId);
    if (widget == null || widget.attachments == null) {
      GWT.log("Unable to resolve InlineComment widget attachments for TinyMCE editor ID" + tinyMceEditorId);
      return false;
    }

    GWT.log("Updating InlineComment widget attachments for TinyMCE editor ID" + tinyMceEditorId);
    // Pushes the serialization, next file number and count straight into the controller's
    // attachments view; attDataList is not used here.
    widget.attachments.getAttachments().updateData(newAttachmentsListSerialization, newNextFileNumber, newCount);
    return true;
  }
}
