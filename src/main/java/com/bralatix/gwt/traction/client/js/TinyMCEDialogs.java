/*
 * Connects rich text editor instances to registered Java editors so that dialogs opened from
 * inside the rich text control carry that editor's context. setupJavascript installs two functions
 * under modern.widget.rte: one joins URL parameter fragments for the attachments, sections,
 * project and edit target of the mapped editor, and the other sends new attachment data back
 * through Dialogs.closeAttachmentsDialog. A lazily created map from rich text editor id to
 * editorId, filled by the register and unregister methods, links the two sides. Every lookup goes
 * through that map and then through EditorRegistry, so registration must come before any dialog
 * needs the context.
 */
package com.bralatix.gwt.traction.client.js;

import com.google.gwt.core.client.JavaScriptObject;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.EditorRegistry;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.ViewState;

import java.util.HashMap;

/** <p>Support Java code for rich text editing dialogs in TinyMCE-enhanced
 *  text editing controls, such as for attachments.
 */
public final class TinyMCEDialogs
{
   /**
    * Set after the first native install so that repeated setupJavascript calls do not redefine the
    * rte functions.
    */
   private static boolean setup_;
   /**
    * Keys are rich text editor ids and values are editorIds for EditorRegistry; registering the
    * same id again replaces the earlier editorId.
    */
   private static HashMap<String,String> tinyMceEditorId2editorId;

   public static final void setupJavascript() {
      if( !setup_ ) {
         setupJavascript_();
         setup_ = true;
      }
   }

   /**
    * The JSNI references call the private Java helpers directly. Each fragment is either empty or
    * starts with '&', so the sum is one query string; the project fragment is never empty because
    * it falls back to "*".
    */
   private static final native void setupJavascript_() /*-{
      // @param tinyMceEditorId id of the TinyMCE editor instance.
      // @param viewType "window" values like "modern_forum_window".
      $wnd.modern.widget.rte.getWindowOpenUrlParameters = function(tinyMceEditorId, viewType) {
         return @com.bralatix.gwt.traction.client.js.TinyMCEDialogs::getAttachmentsUrlParameters(Ljava/lang/String;Ljava/lang/String;)(tinyMceEditorId, viewType) +
                @com.bralatix.gwt.traction.client.js.TinyMCEDialogs::getSectionsURLParameters(Ljava/lang/String;Ljava/lang/String;)(tinyMceEditorId, viewType) +
                @com.bralatix.gwt.traction.client.js.TinyMCEDialogs::getProjectURLParameter(Ljava/lang/String;Ljava/lang/String;)(tinyMceEditorId, viewType) +
                @com.bralatix.gwt.traction.client.js.TinyMCEDialogs::getEditTargetURLParameter(Ljava/lang/String;Ljava/lang/String;)(tinyMceEditorId, viewType);
      };
      $wnd.modern.widget.rte.updateImplicitAttachmentsFromRichTextControl = function(tinyMceEditorId,
                                                                                     newAttachmentsEncoding,
                                                                                     newNextFileNumber,
                                                                                     newCurrentCount,
                                                                                     newAttachmentsList)
      {
         return @com.bralatix.gwt.traction.client.js.TinyMCEDialogs::updateAttachmentsFromRichTextControl(Ljava/lang/String;Ljava/lang/String;IILcom/google/gwt/core/client/JavaScriptObject;)
                (tinyMceEditorId, newAttachmentsEncoding, newNextFileNumber, newCurrentCount, newAttachmentsList);
      };
   }-*/;

   public static final void registerTinyMceEditorAndGwtEditor(String tinyMceEditorId, String editorId) {
      registry().put(tinyMceEditorId, editorId);
   }

   public static final void unregisterTinyMceEditorAndGwtEditor(String tinyMceEditorId) {
      registry().remove(tinyMceEditorId);
   }

   /**
    * Creating the map on first use lets register, unregister and lookups run in any order, even
    * before setupJavascript.
    */
   private static final HashMap<String,String> registry() {
      if( tinyMceEditorId2editorId==null )
         tinyMceEditorId2editorId = new HashMap<String,String>();
      return tinyMceEditorId2editorId;
   }

   /**
    * Returns null for an id that was never registered or has been unregistered; otherwise returns
    * whatever EditorRegistry holds under the mapped editorId.
    */
   private static final Editor getRegisteredEditor(String tinyMceEditorId) {
      String editorId = registry().get(tinyMceEditorId);
      if( editorId==null )
         return null;
      return EditorRegistry.get(editorId);
   }

   /**
    * Returns an empty string when there is no editor or no attachments data. Otherwise it reuses
    * the attachments dialog extras and appends the file list serialization as is, then the next
    * file number.
    */
   public static final String getAttachmentsUrlParameters(String tinyMceEditorId, String viewType) {
      Editor e = getRegisteredEditor(tinyMceEditorId);
      if( e==null )
         return "";
      AttachmentsEditData data = e.getAttachmentsEditData();
      if( data == null )
         return "";
      TractionId editTargetId = e.getEditTargetId();
      StringBuilder ret = new StringBuilder();
      ret.append(Dialogs.getAttachmentsDialogEditUrlExtras(editTargetId));
      ret.append("&filecollection_files=");
      ret.append(data.getAttachmentsListSerialization());
      ret.append("&filecollection_next_file_number=");
      ret.append(data.getNextAvailableAttachmentNumber());
      return ret.toString();
   }

   private static final String getSectionsURLParameters(String tinyMceEditorId, String viewType) {
      Editor e = getRegisteredEditor(tinyMceEditorId);
      if( e==null )
         return "";
      SectionsEditData data = e.getSectionsEditData();
      if( data == null )
         return "";
      // Unlike the attachments list, the section serialization is passed through ViewState.encode
      // before being appended.
      return "&sections=" + ViewState.encode(data.getSectionListSerialization());
   }

   /**
    * Falls back to the wildcard "*" when there is no editor or no project, so this parameter is
    * always present.
    */
   private static final String getProjectURLParameter(String tinyMceEditorId, String viewType) {
      Editor e = getRegisteredEditor(tinyMceEditorId);
      if( e==null )
         return "&proj=*";
      Project proj = e.getProject();
      if( proj==null )
         return "&proj=*";
      return "&proj=" + ViewState.encode(proj.getName());
   }

   /**
    * Returns an empty string for an unregistered id or for an editor without an edit target.
    */
   private static final String getEditTargetURLParameter(String tinyMceEditorId, String viewType) {
      Editor e = getRegisteredEditor(tinyMceEditorId);
      if( e==null )
         return "";
      TractionId target = e.getEditTargetId();
      if( target==null )
         return "";
      return "&curentry=" + ViewState.encode(target.getProject().getName()) + target.getEntry();
   }

   /**
    * Update the attachments data of the Editor registered for the TinyMCE editor.
    *
    * @param tinyMceEditorId id of the TinyMCE editor instance.
    * @return Whether the update was successful.
    */
   private static final boolean updateAttachmentsFromRichTextControl(String tinyMceEditorId,
                                                                     String newAttachmentsEncoding,
                                                                     int newNextFileNumber,
                                                                     int count,
                                                                     JavaScriptObject attDataList)
   {
      // An unmapped rich text editor returns false before EditorRegistry is consulted; otherwise
      // the result of closeAttachmentsDialog is passed through unchanged.
      String editorId = registry().get(tinyMceEditorId);
      if( editorId == null )
         return false;
      return Dialogs.closeAttachmentsDialog(editorId, newAttachmentsEncoding, newNextFileNumber, count, attDataList);
   }
}
