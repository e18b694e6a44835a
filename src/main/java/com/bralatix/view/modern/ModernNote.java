/*
 * Renders and handles a pop-up dialog for adding a personal note to the current entry or item.
 * generate checks write licensing, hands any form trigger to process, then calls display. On the
 * "Submit Note" trigger, process builds a labelled re: title and submits the note as a comment on
 * the target, stored in the user's status project, keeping the new id and the target's project
 * name. display then writes a success page that reloads the originating page at the note's anchor;
 * otherwise it writes the note form, refusing visitors and users without a valid status project.
 */
package com.bralatix.view.modern;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.SubmitAuthenticationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.view.modern.html.modernNote;
import com.bralatix.view.modern.html.modernNoteSubmit;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.Strings;

@Deprecated
public class ModernNote extends TractionView {

  public static final String NOTE_URL = TractionUrlGenerator.getReadWriteFormAction(null) + "?type=note";
  public static final String NOTE_WINDOW = "NoteWindow";
  public static final String NOTE_OPEN_JS = "showNote();";
  /**
   * Fixed window features for opening the note dialog: 570 by 275 pixels, resizable, without
   * scrollbars or toolbars.
   */
  public static final String JS_PROPERTIES = "scrollbars=no, titlebar=no, resizable=yes, alwaysRaised=yes, menubar=no, location=no, status=no, toolbar=no, directories=no, width=570, height=275";

  private static final String KEY_TEXT_ONLY      = "textonly";

  private final CTractionUrl url;
  private boolean note_submitted = false;
  private String baseurl;
  private final String origtype;
  /**
   * Name of the commented item's project, set on submit and passed to the reload script.
   */
  private String project = null;
  /**
   * Id of the submitted note; while it is null the reload anchor is empty.
   */
  private TractionId newid = null;

  private static final String TRIGGER_SUBMIT     = "Submit Note";
  private static final String TRIGGER_MSUBMIT    = "Multiple Submit";
  private static final String TRIGGER_VIEW_CHANGE = "Change View";
  public  static final String TRIGGER_EXEC_ACTION = "Exec Action";
  private static final String VIEW_ADVANCED      = "advanced view";

  private static final String FORM_NOTE    = "content";
  private static final String FORM_LABEL   = "label";
  private static final String FORM_VIEW    = "viewtype";
  private static final String FORM_BASEURL = "baseurl";

  /**
   * Placeholder text of the label chooser; a submitted value equal to it means no label.
   */
  private static final String MISC_LABEL = "-- select label --";

  public ModernNote(ViewAssembly assembly)  {
    super(assembly);

    url = context.getUrl();
    context.getResponse().setHeader("Cache-Control", null);
    origtype = url.getParameter("origtype");

    // A baseurl parameter is kept; otherwise the current url, switched to origtype and without a
    // record, becomes the page to return to.
    baseurl = SimpleProperties.loadString(url, FORM_BASEURL, null);
    if (baseurl == null) {
      TractionUrl base = url.copy();
      base.setType(origtype);
      base.removeRec();
      baseurl = base.toString();
    }
  }

  public void process(String trigger)
  throws IOException {
    if (TRIGGER_SUBMIT.equals(trigger)) {
      String label = url.getParameter(FORM_LABEL);
      if (label != null && !label.equals(MISC_LABEL))
        label = "[[:\"" + label + "\"]]";
      else
        label = "";

      TractionId cur = url.getCurrentItem();

      String title;
      try {
        Entry entry = context.getJournal().getEntry(cur, jreq);
        title = entry.getTitleItem().getContent();
      }
      catch (AuthenticationException e) {
        // If the target cannot be read, its id text stands in for the title; other journal errors
        // abort the request.
        title = cur.toString();
      }
      catch (JournalException e) {
        throw new TractionRuntimeException(e);
      }

      title = label + Strings.CI.prependIfMissing(title, "re:");
        
      // The note is stored in the user's status project rather than the request's project, while
      // still targeting cur as a comment.
      Project destproj = jreq.getUser().getStatusProject(context);
      project = cur.getProject().toString();

      String note = url.getParameter(FORM_NOTE);
      try {
        NewEntry entry = context.getSdkFactory().createNewComment(destproj, cur);
        entry.setTitle(title);
        entry.setContent(note) ;
        entry.setAutomaticLineWrappingActive(isTextOnly());
        newid = entry.submit();
      }
      catch (SubmitAuthenticationException e) {
        e.bail(context);
      }
      catch (SubmitException e) {
        throw new TractionRuntimeException(e);
      }
      catch (AuthenticationException e) {
        e.bail(context);
      }

      int rec = cur.getEntry();
      // Points the return url at the commented entry, e.g. &rec=12 for entry 12.
      baseurl = baseurl + "&rec=" + rec;
      note_submitted = true;
    }
    else if (TRIGGER_MSUBMIT.equals(trigger)) {
      note_submitted = true;
    }
    else if (TRIGGER_VIEW_CHANGE.equals(trigger)) {
      String viewtype = url.getParameter(FORM_VIEW);

      if (viewtype.equals(VIEW_ADVANCED)) {
      }
    }
  }

  private String getAnchor()
  {
    // Fragment naming the new note, its name followed by c; with no note id it is empty so no
    // fragment is added.
    return (newid != null ? "#" + newid.getName() + "c" : "");
  }

  public void display(PrintWriter out)
  throws IOException {
    ViewGenUtil util = context.getViewGenUtil();
    if (note_submitted) {
      modernNoteSubmit mns = new modernNoteSubmit();
      mns.writeOpen(out);
      mns.writeLoadScripts(out, context.getUserAgent().getJavaScriptURL());
      mns.writeSuccessSubmit(out);
      // The success page gets the return url, origtype, the target's project name, the
      // wasContentSearch parameter and the anchor, from which it reloads the originating page.
      mns.writeReloadOriginal(out, baseurl, origtype, project, 
        context.getUrl().getParameter("wasContentSearch"), getAnchor());
      mns.writeEnd(out);
    }
    else {
      Project destproj = jreq.getUser().getStatusProject(context);
      // Visitors and users whose status project is missing or invalid get a not-found message
      // instead of the form, since the note would have nowhere to be stored.
      if (context.getUser().isVisitor() || destproj == null || !destproj.isValid()) {
        throw new GenericNotFoundMessageException(i18n.core("personalnote_no_personal_project_error_message"));
      }

      TractionId cur = url.getCurrentItemOrEntry();
      String entryID = cur.getName();

      modernNote mn = new modernNote(
        TractionUrlGenerator.getReadWriteFormAction(context.getUrl().getUrlGenerator()), 
        context.getUrl().getParameter("wasContentSearch"));

      mn.writeOpen(out);
      util.writeDialogStylesheets(out);
      out.print(context.getUserAgent().getProperty("modern_dialog_styles"));
      util.writeOldStylesheetLinks(out);
      out.println();

      // The form receives the target's name, the journal request's project name, the return url
      // and origtype.
      mn.writeAfterStylesheets(out, 
        entryID, jreq.getProject().getName(), baseurl, url.getParameter("origtype"));
      
      mn.writeAfterFormHiddens(out, entryID);
      mn.writeBeginLabelChooser(out);

      // Labels come from the status project, the project the note will be saved in.
      LabelNameSet labels = destproj.getLabelNames(context);
      LabelNameIterator labelSet = labels.getActive();
      while (labelSet.hasNext())
        mn.writeLabel(out, labelSet.next().getName(destproj));

      mn.writeEndLabelChooser(out);

      mn.writeAfterChoosers(out);
      mn.writeAfterEntries(out);
      mn.writeInputButtons(out);
      mn.writeEnd(out);
      // Reset the submission state now that the page has been rendered.
      note_submitted = false;
      baseurl = null;
    }
  }

  /**
   * The url's textonly value overrides the plaintextpost preference, which counts as false when
   * unset.
   */
  public boolean isTextOnly() {
    boolean defaultTextOnly = SimpleProperties.loadBoolean(context.getUser().getUserPreferences(context).getProperties(), "plaintextpost", false);
    return SimpleProperties.loadBoolean(url, KEY_TEXT_ONLY, defaultTextOnly);
  }

  /**
   * process must run before display, since display branches on note_submitted and reads newid,
   * project and baseurl set there.
   */
  public void generate()
  throws IOException {
    context.getViewGenUtil().checkLicensePermitsWrite();

    String trigger = context.getFormParser().findTrigger();
    if (trigger != null) {
      process(trigger);
    }
    display(context.getWriter());
  }

  public int getVolumeIndex() {
    return 0;
  }

  private static String sel(boolean s) {
    if (s) return " selected";
    return "";
  }
}
