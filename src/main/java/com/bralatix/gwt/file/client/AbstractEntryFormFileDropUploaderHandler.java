package com.bralatix.gwt.file.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.xhr.client.XMLHttpRequest;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.js.AttachmentData;
import com.bralatix.gwt.traction.client.js.AttachmentsDropData;
import com.bralatix.gwt.traction.client.js.TinyMCEEditor;

/**
 * An abstract implementation of {@link SimpleAbstractFileDropUploaderHandler}
 * that uploads dropped files as entry form attachments.
 * Subclasses supply the current attachment state, which is sent along with
 * every upload as "dropattachment_" parameters of the "filecollection" form.
 * @see ViewState
 *
 */
public abstract class AbstractEntryFormFileDropUploaderHandler extends SimpleAbstractFileDropUploaderHandler {
  /**
   * Uploads start only if the drop event occurs
   * inside this parent element.
   */
  private Element scope;

  /**
   * If set to true, will attempt to insert images into the TinyMCE editor
   * widget as specified by {@link #getTinyMCEEditor()}.
   */
  private boolean isImageInsertionEnabled;

  /**
   * scope must be non-null, since onFileDrop tests every drop against it.
   */
  public AbstractEntryFormFileDropUploaderHandler(Element scope) {
    if (scope == null) throw new NullPointerException("AbstractEntryFormFileDropUploaderHandler scope cannot be null (constructor).");
    this.scope = scope;
    isImageInsertionEnabled = true;
  }

  /**
   * Sets scope and returns the previous one.
   */
  public final Element setScope(Element scope) {
    // Same non-null rule as the constructor.
    if (scope == null) throw new NullPointerException(this + "scope cannot be null (setScope).");
    Element ret = this.scope;
    this.scope = scope;
    return ret;
  }

  /**
   * Enables/disables image insertion into the TinyMCE editor (if any).
   * @return old value of {@link #isImageInsertionEnabled}.
   */
  public final boolean setImageInsertionEnabled(boolean isImageInsertionEnabled) {
    boolean ret = this.isImageInsertionEnabled;
    this.isImageInsertionEnabled = isImageInsertionEnabled;
    return ret;
  }

  /**
   * Called when a file gets dropped on the drop area, sets up
   * a {@link FileUploader} that will handle the file uploading.
   */
  @Override
  public final void onFileDrop(FileDropEvent event) {
    // don't go any further if we're not inside the parent element
    if (!event.isInsideElement(scope)) return;
    // Every file in the drop goes to one uploader that shares one set of parameters.
    FileList list = event.getFiles();
    // Parameters are captured at drop time; after each success they are refreshed on the same
    // uploader.
    FileUploader uploader = new FileUploader(list, getUploadRequestParameters(), this, getFileDrop(), scope);
    uploader.upload();
  }

  /**
   * This is the callback on successful upload.
   * It will automatically handle the AttachmentsDropData business,
   * plus proper TinyMCE insertion, EXCEPT if the server returns
   * an error. In that case {@link #defaultOnError(File, String)}
   * gets called.
   * @see #getTinyMCEEditor()
   * @see #setUpdatedAttachmentData(AttachmentsDropData)
   */
  @Override
  public final void onFileUploadSuccess(FileUploader uploader, File file, XMLHttpRequest xhr) {
    String responseText = xhr.getResponseText();
    GWT.log(responseText);
    // A server error is reported through the response body, so a completed request can still end
    // in defaultOnError.
    AttachmentsDropData data = new AttachmentsDropData(responseText);
    String error = data.getError();
    // if the server failed to handle the upload, invoke default for handling error
    if (error != null) {
      defaultOnError(file, error);
      return;
    }
    // Stored before the parameters are rebuilt, so the next upload sends the file list and next
    // number returned by this response.
    setUpdatedAttachmentData(data);
    if (isImageInsertionEnabled) {
      TinyMCEEditor tinyMce = getTinyMCEEditor();
      if (tinyMce != null) {
        // Only the last attachment in the response is inserted into the editor, and only when it
        // is an image.
        AttachmentData lastFile = data.getLastAttachment();
        if (lastFile.isImage()) {
          String src = lastFile.getURL();
          String rs = lastFile.getInlineImageRs();
          tinyMce.insertImage(src, rs, lastFile.getWidth(), lastFile.getHeight());
        }
      }
    }
    // update all parameters based on the response as they will
    // be needed in the next upload.
    uploader.setExtraParameters(getUploadRequestParameters());
  }

  /**
   * Builds a fresh state on each call, so values come from the subclass's current attachment data.
   * Every parameter gets the "dropattachment_" type prefix, and the server sees the request as the
   * "filecollection" form's "adduploads" action.
   */
  private final ViewState getUploadRequestParameters() {
    ViewState state = ViewState.empty();
    state.setType("dropattachment_");
    state.setParameter("form", "filecollection");
    state.setParameter("filecollection_action", "adduploads");
    state.setParameter("filecollection_files", getAttachmentsListSerialization());
    state.setParameter("filecollection_next_file_number", String.valueOf(getNextAvailableAttachmentNumber()));
    state.setParameter("isedit", String.valueOf(isEdit()));
    state.setParameter("numbers", String.valueOf(getNumbers()));
    state.setParameter("previewimages", String.valueOf(getPreviewImages()));
    return state;
  }

  /**
   * @return Returns true iff we are editing an entry (as opposed
   * to creating one).  Return value of this method
   * is passed as state param 'isedit'.
   */
  protected abstract boolean isEdit();

  /**
   * Sent as the "numbers" parameter.
   */
  protected abstract boolean getNumbers();

  /**
   * Sent as the "previewimages" parameter.
   */
  protected abstract boolean getPreviewImages();

  /**
   * The widget handed to the FileUploader, presumably to show progress.
   */
  protected abstract FileDrop getFileDrop();

  /**
   * Returns the serialization of the current attachments state
   * (the contents of the "filecollection_files" parameter).
   * This will be passed to the server when we send files for upload.
   * @return Attachment collection serialization.
   */
  protected abstract String getAttachmentsListSerialization();

  /**
   * @return Next available file number (this value is the contents
   * of the "filecollection_next_file_number" parameter)
   */
  protected abstract int getNextAvailableAttachmentNumber();

  /**
   * Set data returned by the server upon a successful upload.
   * This typically sets things like the new {@link #getAttachmentsListSerialization()},
   * etc.
   */
  protected abstract void setUpdatedAttachmentData(AttachmentsDropData data);

  /**
   * @return {@link TinyMCEEditor} instance to insert images into
   * when uploading successful.  May be null.
   */
  protected abstract TinyMCEEditor getTinyMCEEditor();
}
