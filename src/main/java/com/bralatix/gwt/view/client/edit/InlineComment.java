package com.bralatix.gwt.view.client.edit;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.query.client.GQuery;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.js.AttachmentsDropData;
import com.bralatix.gwt.traction.client.js.TinyMCEEditor;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.event.CommentCloseEvent;
import com.bralatix.gwt.view.client.event.DOMChangeEvent;

/**
  * GWT-enabled inline comment forms.
  *
  * For general information and ease of use see the
  * comments for the JSNI {@link InlineComment} class.
  */
public class InlineComment extends JavaScriptObject {

  /**
   * One handler is shared by all forms; insert and submit throw a NullPointerException until
   * setHandler or setup has run.
   */
  private static Handler handler_;

  public static final void setHandler(Handler handler) {
    handler_ = handler;
  }

  public static interface Handler {
    boolean insert(final String opttype, final String id, final String extras);
    boolean submit(final String id);
  }

  protected InlineComment() {}

  public static boolean insert(final String opttype, final String id, final String extras) {
    // No null check on the handler, so calls before setup fail rather than returning false.
    return handler_.insert(opttype, id, extras);
  }

  public static boolean submit(final String id) {
    return handler_.submit(id);
  }

  public final native void unregister() /*-{
    this.unregister();
  }-*/;

  public final native String getEncodedTargetId() /*-{
    return this.encoded_targetId;
  }-*/;

  /**
    * Hides a comment form and fires a CommentCloseEvent
    */
  public static final void remove(String id) {
    InlineComment fm = get(id);
    // A missing form is ignored, so removing an id twice is harmless.
    if (fm != null) fm.remove();
  }

  /**
    * Hides this comment form and fires a CommentCloseEvent
    */
  public final void remove() {
    GWT.log("Remove", null);
    // The editor is removed before the form markup, while the editor's element still exists in the
    // page.
    removeEditor();
    removeCommentForm();
    unregister();
    // The target id is read before firing; listeners get the encoded id of the form just closed.
    Global.events.fireEvent(new CommentCloseEvent(getEncodedTargetId()));
    Global.events.fireEvent(new DOMChangeEvent());
  }
  
  public final native void removeCommentForm() /*-{
    this.removeCommentForm();
  }-*/;

  public final native void focus() /*-{
    this.focus();
  }-*/;

  public final void removeEditor() {
    TinyMCEEditor editor = getEditor();
    if (editor != null) editor.remove();
  }

  /** 
    * Gets the TinyMCE editor currently associated with this comment form.
    */
  public final native TinyMCEEditor getEditor() /*-{
    return this.tinyMceEditor;
  }-*/;

  /**
    * Gets the TinyMCEEditor ID.
    */
  public final native String getEditorId() /*-{
    return this.editorId;
  }-*/;

  public final void setAttachments(AttachmentsDropData data) {
    String attachmentsListSerialization = data.getAttachmentsListSerialization();
    setAttachments(attachmentsListSerialization);
  }

  public final native void setAttachments(String attachmentsListSerialization) /*-{
    this.setAttachments(attachmentsListSerialization);
  }-*/;

  /**
    * Gets the URL parameters that indicate the attachments this comment form uses
    */
  public final native String getAttachmentsUrlParameters() /*-{
    return this.getAttachmentsUrlParameters();
  }-*/;

  /** 
    * Gets the string list of serialized attachments_SPEC,
    * e.g. "foo.txt:314:file-01:c0008G:N,document01.pdf"
    */
  public final native String getAttachmentsListSerialization() /*-{
    return this.getAttachmentsListSerialization();
  }-*/;

  /**
    * Gets what would be the next file number (e.g. "03" if the latest currently attached
    * file number is "02"), as a string.
    */
  public final native String getNextAvailableAttachmentNumber() /*-{
    return this.getNextAvailableAttachmentNumber();
  }-*/;

  //
  // JSNI elements
  //

  private static boolean isSetup = false;

  /**
    * Sets up GWT access to the JSNI InlineComment class once and installs the handler.
    */
  public static final void setup(final Handler handler) {
    // Runs once per page; later calls keep the first handler and do not replace it.
    if (isSetup) return;

    setup_();
    setHandler(handler);
    TinyMCEEditor.setupJavascript();
    // The flag is set only after every step succeeds, so an exception leaves setup to be retried.
    isSetup = true;
  }

  /**
    * The JSNI native base version of setup()
    */
  private static native void setup_() /*-{
    if (!$wnd.jsniInlineComment) {
      return;
    }
  }-*/;

  /**
    * Gets or creates an InlineComment for the given id.
    */
  public static InlineComment get(final String formId) {
    // get_ returns null when the page has no jsniInlineComment object, so callers must check for
    // null.
    return (InlineComment)get_(formId);
  }

  public static native JavaScriptObject get_(final String formId) /*-{
    if (!$wnd.jsniInlineComment) return null;

    return $wnd.jsniInlineComment.get(formId);
  }-*/;

  public static InlineComment register(final String formId, boolean entryHasPublished, final String randomFormId) {
    // The native call reports failures with an alert and returns null, so ret may be null even
    // though the log line still prints.
    final InlineComment ret = (InlineComment)register_(formId, entryHasPublished, randomFormId, true);
    GWT.log("Registered InlineComment " + formId + " total=" + getRegistrySize(), null);
    return ret;
  }

  private static native JavaScriptObject register_(final String formId, boolean entryHasPublished, final String randomFormId, boolean extra) /*-{
    if (!$wnd.jsniInlineComment) return null;

    try {
      return $wnd.jsniInlineComment.register(formId, entryHasPublished, randomFormId);
    } catch(e) {
      alert('Failed to register InlineComment ' + e);
      return null;
    }
  }-*/;

  public static native JsArray<?> getRegistry() /*-{
    if (!$wnd.jsniInlineComment) return null;

    return $wnd.jsniInlineComment.getRegistry();
  }-*/;

  /**
   * Reports 0 rather than failing when the JavaScript object is absent.
   */
  public static native int getRegistrySize() /*-{
    if (!$wnd.jsniInlineComment) return 0;

    return $wnd.jsniInlineComment.getRegistry().length;
  }-*/;

  /**
    * Gets the encoded comment form ID for the given targetId. This is just
    * the formId_ plus a '-' prefix to match JSNI.
    */
  public static native String getInlineCommentFormId(final String targetId) /*-{
    return $wnd.jsniInlineComment.formId_ + '-' + targetId;
  }-*/;

  /**
    * Gets the comment form insertion point as a DOM element.
    */
  public static native Element getInlineCommentInsertionPoint(final String formId) /*-{
    return $wnd.jsniInlineComment.getInsertionPoint(formId);
  }-*/;
  
  /**
    * Finds all CommentForm containers within the given context element.
    */
  public static final GQuery getInlineCommentForms(Element context) {
    // Matches only elements whose class attribute is exactly "commentform"; an element with extra
    // classes is not counted.
    return GQuery.$("*[class=commentform]", context);
  }

  /**
    * Does the given element contain any inline comment forms?
    *
    * With an exceptThisCommentFormId, only containers holding an HTML FORM
    * element with a different ID are counted.
    */
  public static boolean elementHasInlineCommentForms(Element elm) {
    return elementHasInlineCommentForms(elm, null);
  }

  public static boolean elementHasInlineCommentForms(Element elm, String exceptThisCommentFormId) {
    final GQuery inlineCommentFormContainers = getInlineCommentForms(elm);
    // Without an exception id, any container counts, even one holding no FORM.
    if (exceptThisCommentFormId == null)
      return inlineCommentFormContainers.size() > 0;

    for (Element inlineCommentFormContainer : inlineCommentFormContainers.elements()) {
      // does this container contain an actual FORM element?
      NodeList<Element> forms = inlineCommentFormContainer.getElementsByTagName("FORM");
      final int len = forms.getLength();
      // Containers without a FORM never count when an exception id is given.
      if (len == 0) continue;

      for (int i = 0;  i < len;  i++) {
        final Element form = forms.getItem(i);
        // With forms "a" and "b" and exception "a", form "b" makes this true; a FORM with no id
        // also counts.
        if (! exceptThisCommentFormId.equals(form.getId())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
    * Does the main content region contain any inline comment forms?
    *
    * @see #elementHasInlineCommentForms(Element) for more info
    */
  public static final boolean pageHasInlineCommentForms() {
    return pageHasInlineCommentForms(null);
  }
  public static final boolean pageHasInlineCommentForms(String exceptThisCommentFormId) {
    return elementHasInlineCommentForms(GwtUtil.getMainContentArea(), exceptThisCommentFormId);
  }
}
