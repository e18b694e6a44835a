/*
 * Builds option objects for the page's modern.widget.openDialog JavaScript function and passes the
 * results of closed dialogs back into Java editors. Some openers call openDialog directly with a
 * view type, property key and URL extras. The attachments, relationships, children, sections and
 * names openers first read serialized values from an edit-data object, then hand them with an
 * editorId to a native method that fills in the options. Each matching close method looks that
 * editorId up in EditorRegistry, returns false when nothing is registered, and otherwise pushes
 * the new encoding and count into that editor's data. setupJavascript installs global window
 * functions once, and getAttachmentsDialogEditUrlExtras builds a query fragment that
 * TinyMCEDialogs also uses.
 */
package com.bralatix.gwt.traction.client.js;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.Window;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.EditorRegistry;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.ViewState;

/**
Wrappers for opening dialogs through modern.widget.openDialog, and the
handlers that pass dialog results back to the registered editors.
*/

public final class Dialogs
{
   /**
    * Set only after the first successful native install, so later setupJavascript calls skip
    * reinstalling the window functions.
    */
   private static boolean setupJs_;

   /**
    * The size fragment is appended only when a features string is given, so null features stays
    * null even when width and height are set. Example: features "resizable=yes", width "400" and
    * height "300" give "resizable=yes,width=400,height=300".
    */
   public static String getFeatures(String features, String width, String height) {
      if (features != null) {
         String size = getWindowSizeFeatures(width, height);
         if (size != null)
            features = features + size;
      }
      return features;
   }

   /**
    * The fragment begins with a comma so it can be appended straight onto an existing features
    * list. A width without a height, or the reverse, yields null, which getFeatures treats as
    * nothing to append.
    */
   public static String getWindowSizeFeatures(String width, String height) {
      if (width != null && height != null) {
         return ",width=" + width + ",height=" + height;
      }
      else { // only both or neither, no partial
         return null;
      }
   }

   /**
    * When windowFeatures is null, Window.open receives null features even if a size is given,
    * because getFeatures builds nothing from the size alone.
    */
   public static final void openDialogWithUrl(String url, String windowName, String windowFeatures, String widthSpec, String heightSpec) {
      Window.open(url, windowName, getFeatures(windowFeatures, widthSpec, heightSpec));
   }

   /**
    * Delegates with an empty window name, which the native overload leaves off the options object,
    * so openDialog chooses the window name itself.
    */
   public static final void openDialog(String viewtype, String propkey, String dialogname, String extras, int flags) {
      openDialog(viewtype, propkey, "", dialogname, extras, flags);
   }

   /**
    * Copies the arguments onto a plain JavaScript options object. windowname is set only for a
    * defined, non-empty name, so both the empty string and an omitted value leave the property
    * out.
    */
   public static final native void openDialog(String viewtype, String propkey, String windowName, String dialogname, String extras, int flags) /*-{
       var options = new Object();
       options.type = viewtype;
       options.prop = propkey;
       if (windowName !== undefined && windowName !== "")
           options.windowname = windowName; // it doesn't work to supply null to get the default value
       options.dialogname = dialogname;
       options.dialogparams = extras;
       options.flags = flags;
       $wnd.modern.widget.openDialog(options);
   }-*/;

   public static final void openDraftInDialog(PersonalDraft draft, String viewType) {
      // Every parameter starts with '&', like the other extras strings passed as dialogparams. The
      // view type and the draft's id are appended last, so the dialog loads that draft into the
      // edit form and refreshes its opener.
      String extras = "&refreshOpener=true"
      + "&stickyparams=stickyparams,refreshOpener"
      + "&form=edit"
      + "&edit_action=loaddraft"
      + "&edit_draft_newentry_viewtype=" + viewType
      + "&edit_load_draft_id=" + draft.id;
      // viewType serves both as the dialog type and inside the extras; the dialog name is empty
      // and no flags are set.
      openDialog(viewType, "modern_newentry_window", "", extras, 0);
   }

   public static final void openCollector() {
       // Uses the six-argument overload to pass an explicit window name, with empty dialog name
       // and extras.
       openDialog("collector", "modern_collector_window", "CollectorWindow", "", "",0);
   }

   /**
    * A null project or the wildcard "*" opens the server-wide editor with "&server=true". Any
    * other name opens the project editor with the name appended as given after "&proj=".
    */
   public static final void openAclDialog(String project) {
      if (project == null || "*".equals(project))
	  openDialog("acleditor", "acleditor_server_window", "", "&server="+true, 0);
      else
	  openDialog("acleditor", "acleditor_project_window", "", "&proj="+project, 0);
   }

   /**
    * Same server-or-project choice as openAclDialog, but both cases share one property key and
    * only the extras differ.
    */
   public static final void openGroupsDialog(String project) {
      if (project == null || "*".equals(project))
	  openDialog("groupeditor", "groupeditor_window", "", "&server="+true, 0);
      else
	  openDialog("groupeditor", "groupeditor_window", "", "&proj="+project, 0);
   }

   public static final void openLogoManager() {
      openDialog("logomanager", "logomanager_window", "", "", 0);
  }

   /**
      Opens the attachments dialog for the supplied edit target.
   */
   public static final void openAttachmentsDialog(AttachmentsEditData attachmentData,
                                                  boolean isEdit,
                                                  String editorId,
                                                  String urlExtras)
   {
      // Unwraps the edit data into its serialization and next attachment number, and always passes
      // renumber as false.
      openAttachmentsDialog(attachmentData.getAttachmentsListSerialization(),
                            attachmentData.getNextAvailableAttachmentNumber(),
                            isEdit, false, editorId, urlExtras);
   }

   /**
    * The attachment values travel as extra properties of the options object rather than in the URL
    * extras. editorId is the key that closeAttachmentsDialog later looks up in EditorRegistry.
    */
   private static final native void openAttachmentsDialog(String attachmentsListSerialization,
                                                          int nextFileNumber,
                                                          boolean isEdit,
                                                          boolean renumber,
                                                          String editorId,
                                                          String urlExtras)

   /*-{
      var options = new Object();
      options.type = "attachments";
      options.prop = "attachedfiles";
      options.dialogparams = urlExtras;
      options.flags = 0;
      options.attachmentsData = attachmentsListSerialization;
      options.isEdit = isEdit;
      options.nextFileNumber = nextFileNumber;
      options.editorId = editorId;
      options.renumber = renumber;
      // dialogname and windowname default to null
      $wnd.modern.widget.openDialog(options);
   }-*/;

   /**
      Passes the attachments dialog's results to the attachments data of the
      editor registered under editorId.
      @return false if no editor is registered under editorId.
   */
   public static final boolean closeAttachmentsDialog(String editorId,
                                                      String newAttachmentsEncoding,
                                                      int newNextFileNumber,
                                                      int count,
                                                      JavaScriptObject attDataList)
   {
      // The lookup decides the boolean returned to the caller; on a miss, only a log line is
      // written and no data changes.
      Editor editor = EditorRegistry.get(editorId);
      if( editor == null ) {
         GWT.log(editorId + " not found for attachments dialog");
         return false;
      }
      else {
         GWT.log(editorId + " found for attachments dialog => " + editor);
         // Hands over the new encoding, next file number and count; the attachments data object
         // decides how these replace its state.
         editor.getAttachmentsEditData().updateData(newAttachmentsEncoding, newNextFileNumber, count);
         return true;
      }
   }

   /**
      Opens the relationships dialog.
   */
   public static final void openRelationshipsDialog(Project project,
                                                    RelationshipsEditData relationships,
                                                    String editorId,
                                                    String urlExtras)
   {
      // A null project is sent as the wildcard "*", the same marker that the ACL and group openers
      // treat as server-wide.
      String projSpec;
      if( project==null )
         projSpec = "*";
      else
         projSpec = project.getName();
      openRelationshipsDialog(projSpec,
                              relationships.getVerbs(),
                              relationships.getTargets(),
                              editorId, urlExtras);
   }

   /**
    * projSpec is sent under the property name "open", alongside the already encoded verbs and
    * targets strings.
    */
   private static final native void openRelationshipsDialog(String projSpec,
                                                            String verbs,
                                                            String targets,
                                                            String editorId,
                                                            String urlExtras)

   /*-{
      var options = new Object();
      options.type = "relationships";
      options.prop = "relationships";
      options.dialogparams = urlExtras;
      options.flags = 0;
      options.open = projSpec;
      options.verbs = verbs;
      options.targets = targets;
      options.editorId = editorId;
      // dialogname and windowname default to null
      $wnd.modern.widget.openDialog(options);
   }-*/;

   /**
      @param verbs The verbs string, encoded appropriately.
      @param targets The targets string, encoded appropriately.
      @param count Current count of this relationship.
   */
   public static final boolean closeRelationshipsDialog(String editorId,
                                                        String verbs,
                                                        String targets,
                                                        int count)
   {
      // Same lookup as the other close methods; on a hit, the relationship data receives the
      // verbs, targets and count on every close, changed or not.
      Editor editor = EditorRegistry.get(editorId);
      if( editor == null ) {
         GWT.log(editorId + " not found for relationships dialog");
         return false;
      }
      else {
         GWT.log(editorId + " found for relationships dialog => " + editor);
         editor.getRelationshipsEditData().applyNewValueFromEditor(verbs, targets, count);
         return true;
      }
   }

   /** Opens the children dialog for the editor registered under editorId.
   */
   public static final void openChildrenDialog(ChildrenEditData children,
                                               String editorId,
                                               String urlExtras)
   {
      // Reorders the arguments so that editorId comes first in the native call.
      openChildrenDialog(editorId,
                         children.getChildrenListSerialization(),
                         urlExtras);
   }

   /**
    * The children serialization travels as its own options property, separate from the URL extras.
    */
   private static final native void openChildrenDialog(String editorId,
                                                       String childrenListSerialization,
                                                       String urlExtras)

   /*-{
      var options = new Object();
      options.type = "children";
      options.prop = "children";
      options.dialogparams = urlExtras;
      options.flags = 0;
      options.editorId = editorId;
      options.childrenListSerialization = childrenListSerialization;
      // dialogname and windowname default to null
      $wnd.modern.widget.openDialog(options);
   }-*/;

   /**
      @param count Current count of children.
   */
   public static final boolean closeChildrenDialog(String editorId,
                                                   String childrenListSerialization,
                                                   int count)
   {
      // Returns false without touching any editor when the id is unknown; otherwise the editor's
      // children data is replaced with the dialog's serialization and count.
      Editor editor = EditorRegistry.get(editorId);
      if( editor == null ) {
         GWT.log(editorId + " not found for relationships dialog");
         return false;
      }
      else {
         GWT.log(editorId + " found for relationships dialog => " + editor);
         editor.getChildrenEditData().applyNewValueFromEditor(childrenListSerialization, count);
         return true;
      }
   }

   /**
    * Passes the section serialization with the editorId, which closeSectionsDialog uses to find
    * the same editor again.
    */
   public static final void openSectionsDialog(SectionsEditData sections,
                                               String editorId,
                                               String urlExtras)
   {
      openSectionsDialog(editorId,
                         sections.getSectionListSerialization(),
                         urlExtras);
   }

   private static final native void openSectionsDialog(String editorId,
                                                       String sectionListSerialization,
                                                       String urlExtras)
   /*-{
      var options = new Object();
      options.type = "sections";
      options.prop = "sections";
      options.dialogparams = urlExtras;
      options.flags = 0;
      options.editorId = editorId;
      options.sectionListSerialization = sectionListSerialization;
      // dialogname and windowname default to null
      $wnd.modern.widget.openDialog(options);
   }-*/;

   public static final boolean closeSectionsDialog(String editorId,
                                                   String sectionListSerialization,
                                                   int count)
   {
      // A miss returns false; a hit forwards the new serialization and count to the editor's
      // sections data.
      Editor editor = EditorRegistry.get(editorId);
      if( editor == null ) {
         GWT.log(editorId + " not found for sections dialog");
         return false;
      }
      else {
         GWT.log(editorId + " found for sections dialog => " + editor);
         editor.getSectionsEditData().applyNewValueFromEditor(sectionListSerialization, count);
         return true;
      }
   }

   /**
    * editorId must name an editor registered in EditorRegistry, because the looked-up editor is
    * dereferenced directly.
    */
   public static final void openNamesDialog(NamesEditData names,
                                            String editorId,
                                            String urlExtras)
   {
      Editor editor = EditorRegistry.get(editorId);
      TractionId editTargetId = editor.getEditTargetId();
      String editTargetIdStr;
      String editTargetProjectName;
      // An existing target sends its own name and its project's name. A new entry sends an empty
      // id and the editor's project name, or an empty string when there is no project.
      if( editTargetId==null ) {
         editTargetIdStr = "";
         Project project = editor.getProject();
         if( project==null )
            editTargetProjectName = "";
         else
            editTargetProjectName = project.getName();
      }
      else {
         editTargetIdStr = editTargetId.getName();
         editTargetProjectName = editTargetId.getProject().getName();
      }
      openNamesDialog(names.linkingByNamesActive(),
                      names.linkingByNamesRequired(),
                      names.getNameStatesSerialization(),
                      names.getForwardLinkName(),
                      names.getForwardLinkProjectName(),
                      editTargetIdStr,
                      editTargetProjectName,
                      names.getTitleName(),
                      editorId,
                      urlExtras);
   }

   /**
    * Wraps each value in a zero-argument getter on linking_control, which openDialog receives as
    * options.linkingControl. The getters return values captured when the dialog opens, so later
    * changes to the editor are not reflected. editorId doubles as the window name.
    */
   private static final native void openNamesDialog(boolean linkByNames,
                                                    boolean linkingRequired,
                                                    String nameStatesSerialization,
                                                    String forwardLinkName,
                                                    String forwardLinkProjectName,
                                                    String editTargetIdStr,
                                                    String editTargetProjectName,
                                                    String titleName,
                                                    String editorId,
                                                    String urlExtras)
   /*-{
      // Setup linking_control object.
      var linking_control = new Object();
      linking_control['linkingByNamesActive'] = function() { return linkByNames; } ;
      linking_control['linkingByNamesRequired'] = function() { return linkingRequired; };
      linking_control['getLinks'] = function() { return forwardLinkName; };
      linking_control['getProjectLinks'] = function() { return forwardLinkProjectName; };
      linking_control['getNames'] = function() { return nameStatesSerialization; };
      linking_control['getEntry'] = function() { return editTargetIdStr; };
      linking_control['getProjectFlag'] = function() { return editTargetProjectName; };
      linking_control['getName'] = function() { return titleName; };

      var options = new Object();
      options.prop = "names";
      options.dialogparams = urlExtras;
      options.flags = 0;
      options.linkingControl = linking_control;
      options.type = "names";
      options.windowname = editorId;
      options.editorId = editorId;
      // dialogname defaults to ""
      $wnd.modern.widget.openDialog(options);
   }-*/;

   /**
    * Immutable NamesEditData holding what a closed names dialog reports, handed to
    * Editor.updateNamesData. The required-linking and forward-link accessors have no dialog value:
    * they log and return false or null, so receivers should read only the link flag,
    * serialization, title, count and conflict flag.
    */
   private static final class NamesDialogOutput
      implements NamesEditData
   {
      private final boolean linkByNames;
      private final String nameStatesSerialization;
      private final String title;
      private final int count;
      private final boolean hasConflicts;

      private NamesDialogOutput(boolean linkByNames,
                                String nameStatesSerialization,
                                String title,
                                int count,
                                boolean hasConflicts)
      {
         this.linkByNames = linkByNames;
         this.nameStatesSerialization = nameStatesSerialization;
         this.title = title;
         this.count = count;
         this.hasConflicts = hasConflicts;
      }

      @Override
      public final boolean linkingByNamesActive() {
         return this.linkByNames;
      }

      @Override
      public final boolean linkingByNamesRequired() {
         GWT.log("NamesDialogOutput.linkingByNamesRequired: This method should not be called.");
         return false;
      }

      @Override
      public final String getNameStatesSerialization() {
         return this.nameStatesSerialization;
      }

      @Override
      public final String getTitleName() {
         return this.title;
      }

      @Override
      public final int getCurrentNameCount() {
         return this.count;
      }

      @Override
      public final boolean hasConflicts() {
         return this.hasConflicts;
      }

      @Override
      public final String getForwardLinkName() {
         GWT.log("NamesDialogOutput.getForwardLinkName: This method should not be called.");
         return null;
      }

      @Override
      public final String getForwardLinkProjectName() {
         GWT.log("NamesDialogOutput.getForwardLinkProjectName: This method should not be called.");
         return null;
      }
   }

   // Passes the names dialog's results to the editor registered under editorId;
   // fromDialog is handed on to the editor unchanged.
   public static final boolean closeNamesDialog(String editorId,
                                                boolean linkByNames,
                                                String namesListSerialization,
                                                String title,
                                                int count,
                                                boolean hasConflicts,
                                                boolean fromDialog)
   {
      // Rather than calling a setter on existing edit data, builds a fresh NamesDialogOutput so
      // the editor decides how to merge it. An unknown id returns false with no change.
      Editor editor = EditorRegistry.get(editorId);
      if( editor == null ) {
         GWT.log(editorId + " not found for sections dialog");
         return false;
      }
      else {
         GWT.log(editorId + " found for sections dialog => " + editor);
         editor.updateNamesData(new NamesDialogOutput(linkByNames,
                                                      namesListSerialization,
                                                      title,
                                                      count,
                                                      hasConflicts),
                                fromDialog);
         return true;
      }
   }

   /**
    * Repeated calls do nothing after the first one that completes.
    */
   public static final void setupJavascript() {
      if( !setupJs_ ) {
         setupJavascript_();
         // The flag is set after the native install, so an exception thrown during setup leaves it
         // false and a later call tries again.
         setupJs_ = true;
      }
   }

   /**
    * window.field_edit_dialog opens a dialog named from parameters.type and returns a handle whose
    * okbutton click calls the caller's callback with the handle, then closes the dialog. destroy
    * and show forward to the dialog, and data is copied from it; itsme keeps the caller's this for
    * the click handler. window.gotoEntry runs Proteus with the name as target, and
    * modern.widget.gotoEntry forwards to it.
    */
   private static final native void setupJavascript_()
   /*-{
      $wnd.field_edit_dialog = function(parameters)
      {
         var itsme = this;
         var editorId = parameters["editorId"];

         var dialog = $wnd.modern.widget.openDialog({"type"        : parameters["type"],
                                                     "prop"        : parameters["target"],
                                                     "editorId"    : editorId,
                                                     "dialogname"  : "modern_"+parameters.type+"Dialog",
                                                     "windowname"  : editorId,
                                                     "dialogparams": parameters.parameters,
                                                     "flags"       : 0
                                                    });

         var ret = new Object();
         ret["okbutton"] =
         {
            click: function()
            {
               itsme.callback(ret);
               dialog.close();
            }
         };
         ret.destroy = function()
         {
            dialog.destroy();
         };
         ret.show = function()
         {
            dialog.show();
         };
         ret.data = dialog.data;
         return ret;
      };

      $wnd.gotoEntry = function(name)
      {
         var projectname;
         return $wnd.Proteus.run({"target":name,"projectname":projectname});
      };
      $wnd.modern.widget.gotoEntry = function(name)
      {
         return $wnd.gotoEntry(name);
      };
   }-*/;

   /**
    * A null target gives only "&isedit=false". Otherwise the result is "&isedit=true", then the
    * project name after "&proj=" passed through ViewState.encode, then the entry after "&rec=".
    * Example: entry 42 ends the string with "&rec=42".
    */
   public static final String getAttachmentsDialogEditUrlExtras(TractionId editTargetId) {

      if (editTargetId == null) {
         return "&isedit="+false;
      }

      StringBuilder ret = new StringBuilder();
      ret.append("&isedit="+true);

      ret.append("&proj="+ViewState.encode(editTargetId.getProject().getName()));

      ret.append("&rec="+editTargetId.getEntry());

      return ret.toString();
   }

}
