/*
 * Renders and handles a pop-up comment form for the current entry or item. generate checks write
 * licensing, hands any form trigger to process, then calls display. On the "Submit Comment"
 * trigger, process builds a title from the chosen label and the target entry's title, submits a
 * new comment into the journal request's project, keeps its id and marks the instance as
 * submitted; display then evaluates a confirmation template instead of writing the form. baseurl,
 * set in the constructor and extended with the record number after a submit, carries the page to
 * return to through both paths.
 */
package com.bralatix.view.modern;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.SubmitAuthenticationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.view.modern.html.modernComment;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.lang3.Strings;

@Deprecated
public class ModernComment extends TractionView {

  /**
   * Read-write form action obtained with no url generator, with the type parameter set to comment;
   * being static it is computed once when the class loads.
   */
  public static final String COMMENT_URL = TractionUrlGenerator.getReadWriteFormAction(null) + "?type=comment";
  public static final String COMMENT_WINDOW = "CommentWindow";
  public static final String COMMENT_OPEN_JS = "showComment();";
  public static final String MODERN_COMMENT_WINDOW_FEATURES = "modern_comment_window_features";
  public static final String MODERN_COMMENT_WINDOW_WIDTH = "modern_comment_window_width";
  public static final String MODERN_COMMENT_WINDOW_HEIGHT = "modern_comment_window_height";

  /**
   * The KEY_ and FORM_ names below are read as url parameters, and the TRIGGER_ values are
   * compared with the trigger the form parser finds.
   */
  private static final String KEY_CHOSE_PROJECT  = "choseproject";
  private static final String KEY_CONTENT        = "content";
  private static final String KEY_TEXT_ONLY      = "textonly";
  private static final String TRIGGER_SUBMIT     = "Submit Comment";
  private static final String TRIGGER_MSUBMIT    = "Multiple Submit";
  private static final String TRIGGER_VIEW_CHANGE = "Change View";
  public static final String TRIGGER_EXEC_ACTION = "Exec Action";
  private static final String VIEW_ADVANCED      = "advanced view";

  private static final String FORM_COMMENT = "content";
  private static final String FORM_LABEL   = "label";
  private static final String FORM_VIEW    = "viewtype";
  private static final String FORM_BASEURL = "baseurl";

  /**
   * Placeholder option texts; when one of them comes back as the submitted value, process treats
   * it as no choice made.
   */
  private static final String SELECT_LABEL   = "-- select label --";
  private static final String SELECT_PROJECT = "-- select project --";

  /**
   * Set when a submit arrives with the project placeholder still chosen; display then marks the
   * project chooser red, preselects no project and asks the user to pick one.
   */
  private boolean highlightProject = false;

  private final CTractionUrl url;
  /**
   * Id of the comment created by the last successful submit; display reads it only when
   * comment_submitted is true.
   */
  private TractionId newid = null;
  private boolean comment_submitted = false;
  /**
   * Url of the page to return to, from the baseurl parameter when present, otherwise derived in
   * the constructor.
   */
  private String baseurl;
  /**
   * Type of the page the dialog was opened from, taken from the origtype parameter; null when that
   * parameter is absent.
   */
  private final String origtype;

  public ModernComment(ViewAssembly assembly)  {
    super(assembly);

    url = context.getUrl();
    context.getResponse().setHeader("Cache-Control", null);

    origtype = url.getParameter("origtype");

    // A baseurl parameter, when present, is kept as is; otherwise the current url is switched back
    // to origtype and has its record removed, giving the originating page.
    baseurl = SimpleProperties.loadString(url, FORM_BASEURL, null);
    if (baseurl == null) {
      TractionUrl base = url.copy();
      base.setType(origtype);
      base.removeRec();
      baseurl = base.toString();
    }
  }

  /**
   * Acts on one trigger before display runs. Only the submit trigger reads from or writes to the
   * journal; the multiple-submit trigger just switches display to its confirmation path.
   */
  public void process(String trigger)
  throws IOException {
    if (TRIGGER_SUBMIT.equals(trigger)) {
      // see if they selected a project
      String proj = url.getProj();
      // Leaving the project placeholder selected ends the submit with no entry created; display
      // then redraws the form with the project highlighted.
      if (SELECT_PROJECT.equals(proj)) {
        highlightProject = true;
        return;
      }

      String label = url.getParameter(FORM_LABEL);
      // A real label is wrapped as [[:"label"]] and put in front of the title, so label Bug gives
      // a title starting [[:"Bug"]]; a missing or placeholder label adds nothing.
      if (label != null && !label.equals(SELECT_LABEL))
        label = "[[:\"" + label + "\"]]";
      else
        label = "";

      TractionId cur = url.getCurrentItem();

      String title;
      // The commented entry's title seeds the comment title; if the user may not read that entry
      // its id text is used instead, while any other journal failure aborts the request.
      try {
        Entry entry = context.getJournal().getEntry(cur, jreq);
        title = entry.getTitleItem().getContent();
      }
      catch (AuthenticationException e) {
        title = cur.toString();
      }
      catch (JournalException e) {
        throw new TractionRuntimeException(e);
      }

      // prependIfMissing from Strings.CI ignores case, so Re: Plan stays as is while Plan becomes
      // re:Plan; the label, if any, goes before the re: prefix.
      title = label + Strings.CI.prependIfMissing(title, "re:");

      String comment = url.getParameter(FORM_COMMENT);
      try {
        // The comment goes into the journal request's project and targets cur; automatic line
        // wrapping follows the text-only setting.
        NewEntry entry = context.getSdkFactory().createNewComment(jreq.getProject(), cur);
        entry.setTitle(title);
        entry.setContent(comment) ;
        entry.setAutomaticLineWrappingActive(isTextOnly());
        newid = entry.submit();
      }
      catch (SubmitAuthenticationException e) {
        // Authentication failures are passed to bail on the context, while other submit failures
        // are rethrown unchecked.
        e.bail(context);
      }
      catch (SubmitException e) {
        throw new TractionRuntimeException(e);
      }
      catch (AuthenticationException e) {
        e.bail(context);
      }

      int rec = cur.getEntry();
      // Appends the commented entry's number so the return url names that record; for entry 12 it
      // gains &rec=12.
      baseurl = baseurl + "&rec=" + rec;
      comment_submitted = true;
    }
    else if (TRIGGER_MSUBMIT.equals(trigger))
      comment_submitted = true;
    else if (TRIGGER_VIEW_CHANGE.equals(trigger)) {
      String viewtype = url.getParameter(FORM_VIEW);

      if (viewtype.equals(VIEW_ADVANCED)) {
      }
    }
  }

  /**
   * Writes either the confirmation page after a submit or the comment form, then clears
   * comment_submitted so a later display on the same instance shows the form.
   */
  public void display(PrintWriter out)
  throws IOException {
    ViewGenUtil util = context.getViewGenUtil();
    if (comment_submitted) {
      // add the 'edit_comment_id' parameter to the TractionUrl
      TractionUrl url = context.getUrl().copy();
      // This copy, carrying baseurl and edit_comment_id, replaces the context url before the
      // confirmation template is evaluated with that context.
      url.setParameter(FORM_BASEURL, baseurl);

      try {
        // Looks up the new comment with the default journal request to find the entry or item it
        // comments on.
        TractionId commenttargetid = context.getJournal().getEntry(newid, context.getDefaultJournalRequest()).getCommentTarget().getTractionId();
        // The id is the project name followed by the entry number, plus the item id when the type
        // is ITEM. Project "Proj" with entry 12 gives "Proj12"; with type ITEM and id 4 it gives
        // "Proj124".
        String edit_comment_id = commenttargetid.getProject().getName() + commenttargetid.getEntry();
        if (commenttargetid.getType() == TractionId.ITEM) {
          edit_comment_id += commenttargetid.getId();
        }
        url.setParameter("edit_comment_id", edit_comment_id);
      } catch (AuthenticationException e) {
        // leave edit_comment_id unset
      }
      catch (JournalException e) {
        // leave edit_comment_id unset
      }
      context.setUrl(url);

      SdlFactory sdl = context.getSdlFactory();
      // The confirmation template is evaluated from its root block in a global scope whose
      // tractionid is the new comment's project name followed by its entry number, e.g. Proj42.
      CompiledTemplate template = sdl.getCompiledTemplate("com.bralatix.sdl.edit.confirmation");
      Tag root = template.getRootBlock();
      Scope scope = sdl.createGlobalScope(template, context, root);
      scope.setVariable("tractionid",
        new StringBuilder(newid.getProject().getName())
          .append(newid.getEntry())
          .toString());
      root.eval(scope, out);
    }
    else {
      // Form path: the name of cur is passed to the form as the entry id of the target.
      TractionId cur = url.getCurrentItemOrEntry();
      String entryID = cur.getName();

      try {
        ArrayList<Project> projects = new ArrayList<>();
        // The empty list is handed to the security check and afterwards read as the projects the
        // user may pick; a security failure skips the rest of the form and bails.
        context.getSecurityManager().checkPostCommentX(cur.getProject(), projects);

        modernComment mc = new modernComment(
          TractionUrlGenerator.getReadWriteFormAction(context.getUrl().getUrlGenerator()),
          SELECT_LABEL, SELECT_PROJECT, context.getUrl().getParameter("wasContentSearch"));

        mc.writeOpen(out);

        util.writeDialogStylesheets(out);
        out.print(context.getUserAgent().getProperty("modern_dialog_styles"));
        util.writeOldStylesheetLinks(out);
        out.println();
      
        mc.writeAfterStylesheets(out, 
          context.getUserAgent().getJavaScriptURL(), entryID, baseurl, origtype);

        mc.writeAfterFormHiddens(out, entryID);
        // The chooser gets a red background attribute only when highlightProject is set.
        mc.writeBeginProjectChooser(out, highlightProject ? "bgcolor=\"#dd0000\"" : "");

        // by default, send to the project that's being commented on
        Project selproj;
        // Preselected project: none after a placeholder submit, the request's project once the
        // choseproject flag is set, otherwise the default comment project for cur's project.
        if (highlightProject) {
          selproj = null;
        }
        else if (SimpleProperties.loadBoolean(this.url, KEY_CHOSE_PROJECT)) {
          // they've already chosen a project
          selproj = jreq.getProject();
        }
        else {
          selproj = context.getProjects().getDefaultProjectForCommentsOn(cur.getProject());
        }

        final int sz = projects.size();
        // With exactly one allowed project it is always preselected, overriding the choice above,
        // even after a placeholder submit.
        if (sz == 1)
          selproj = projects.getFirst();

        // The placeholder option is written only when no valid project is preselected.
        if (selproj == null || !selproj.isValid())
          mc.writeSelectProject(out);

        String curproj;
        Project curp;
        for (int i = 0; i < sz; i++) {
          curp = projects.get(i);
          // Each allowed project becomes an option, marked selected when it equals selproj.
          boolean current = curp.equals(selproj);
          curproj = curp.getName();
          mc.writeProject(out, HtmlUtil.sel(current), curproj);
        }

        mc.writeEndProjectChooser(out);

        if (highlightProject)
          mc.writePleaseChooseProject(out);

        // Labels are listed only for a valid preselected project, using its active label names.
        if (selproj != null && selproj.isValid()) {
          mc.writeBeginLabelChooser(out);
          
          LabelNameSet labels = selproj.getLabelNames(context);
          LabelNameIterator labelSet = labels.getActive();
          while (labelSet.hasNext())
            mc.writeLabel(out, labelSet.next().getName(selproj));

          mc.writeEndLabelChooser(out);
        }

        // Text already typed is written back into the form, or an empty string when none was
        // posted; the text-only box is checked from isTextOnly.
        mc.writeAfterChoosers(out, SimpleProperties.loadString(url, FORM_COMMENT, ""));
        mc.writeAfterEntries(out, HtmlUtil.chk(isTextOnly()));
        mc.writeInputButtons(out);
        mc.writeEnd(out);
      }
      catch (TractionSecurityException e) {
        e.bail(context);
      }
    }
    comment_submitted = false;
  }

  /**
   * A textonly value on the url overrides the user's plaintextpost preference, which counts as
   * false when unset.
   */
  public boolean isTextOnly() {
    boolean defaultTextOnly = SimpleProperties.loadBoolean(context.getUser().getUserPreferences(context).getProperties(), "plaintextpost", false);
    return SimpleProperties.loadBoolean(url, KEY_TEXT_ONLY, defaultTextOnly);
  }

  /**
   * process must run before display, since display branches on comment_submitted and reads newid
   * and baseurl set there.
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
}
