package com.bralatix.view.all;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.edit.NewErasure;
import com.bralatix.sdk.edit.SubmitAuthenticationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.view.all.html.erase;
import com.bralatix.view.modern.EditRelationships;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This view returns an HTML page for entering one or more entry IDs and
 * descriptions. It may also be used to display the erase confirmation page.
 * 
 * <p>
 * Variables used or set by this view:
 * 
 * <pre>
 * id     - entry ID to be erased
 * desc   - erase record description
 * erase  - whether to erase this entry (passed on by check box)
 * edits  - whether to include all edit versions
 * count  - total count of rows submitted by the form
 * newrow - id, erase, and edits specifications for ad hoc entry added to list
 * eraserec_proj - project for the erasure record
 * </pre>
 *
 */
public class Erase extends TractionView {
  public final static String VIEW_TYPE="erase";
  public final static String ERASE_WINDOW_FEATURES="erase_window_features";
  public final static String ERASE_WINDOW_WIDTH="erase_window_width";
  public final static String ERASE_WINDOW_HEIGHT="erase_window_height";
  
  private static final String ERASE_CONFIRM_SDL_TEMPLATE_NAME = "com.bralatix.sdl.edit.eraseconfirmation";
  // Column names for an erasure entry
  private static final String KEY_ERASE="erase", KEY_EDITS="edits", KEY_ID="id", KEY_ROW = "row", KEY_PROJ="eraserec_proj", KEY_DESC="desc";

  private final List<ErasureTarget> targets = new ArrayList<>();

  /** Triggers for displaying the page. */
  private static enum Trigger {
    CANCEL, ADD, ERASE, PASS_THROUGH, UNKNOWN;

    /**
     * Utility method to translate a scraped form trigger to an enum constant value
     * based on constant literals expected for i18n (e.g. <code>GUIDialog.Cancel</code>,
     * <code>Erase.Add</code>, <code>Erase.Erase</code>).
     * 
     * @param trigger the form trigger scraped from a {@link FormParser}
     * @return a constant value representing the trigger that is more robust for
     *         branching than asserting against a trigger string.
     */
    public static final Trigger forFormTrigger(String trigger) {
      if (trigger == null)
        return Trigger.PASS_THROUGH;
      else if (trigger.contains("Cancel"))
        return Trigger.CANCEL;
      else if (trigger.contains("Add"))
        return Trigger.ADD;
      else if (trigger.contains("Erase"))
        return Trigger.ERASE;
      else
        return Trigger.UNKNOWN;
    }

  } // end enum

  /**
   * Encapsulates an entry targeted for erasure.
   */
  private final class ErasureTarget implements ComplexProperty {
    private boolean execute=true, allVersions=true;
    private TractionId targetId;
    
    public ErasureTarget() {
      super();
    }
    
    public ErasureTarget(boolean erase, boolean edits, TractionId targetId) {
      this.execute = erase;
      this.allVersions = edits;
      this.targetId = targetId;
    }

    @Override
    public final String toString() {
      return "ErasureTarget: "
              + targetId
              + " (execute: "
              + execute
              + "; allVersions: "+allVersions;
    }

    /**
     * Here, we make the (arguably novel) decision to consider ErasureTargets as
     * logically equivalent if their <em>erasure behaviors</em> are equivalent, i.e.,
     * they will both target the same entry versions.
     */
    @Override
    public final boolean equals(Object other) {
      if (other instanceof ErasureTarget) {
        ErasureTarget otherTarget = (ErasureTarget) other;
        // They'll erase the same set of entries iff:
        if (this.allVersions) {
          if (otherTarget.allVersions)
            return this.targetId.getOriginal().equals(otherTarget.targetId.getOriginal());
          else
            return false;
        } else if (otherTarget.allVersions)
          return false;
        else
          return this.targetId.equals(otherTarget.targetId);
      } else
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.allVersions ? this.targetId.getOriginal() : this.targetId);
    }

    @Override
    public final boolean loadInstance(GetProperty namespace) {      
      this.execute   = SimpleProperties.loadBoolean(namespace, KEY_ERASE, false);
      this.allVersions  = SimpleProperties.loadBoolean(namespace, KEY_EDITS, false);
      String targetIdSpec = SimpleProperties.loadString(namespace, KEY_ID);
      this.targetId = context.getRapidSelector().parseTractionId(targetIdSpec);
      if (targetId == null)
        return false;
      else {
        // Should we bother storing the original TID here or in the erasure submission
        // request block of the xml record (the latter), or just leave it up to the
        // caller to call getOriginal() as necessary?
        if (this.allVersions)
          this.targetId = this.targetId.getOriginal();
        return true;
      }
    }

    @Override
    public final void saveInstance(GetPutProperty namespace) {
      SimpleProperties.saveBoolean(namespace, KEY_ERASE, this.execute);
      SimpleProperties.saveBoolean(namespace, KEY_EDITS, this.allVersions);
      SimpleProperties.saveString(namespace, KEY_ID , this.targetId.getName());
    }
    
    public TractionId getTargetId() { return this.targetId; }

    public boolean executeErasure() {
      return this.execute;
    }

    public boolean eraseAllVersions() {
      return this.allVersions;
    }
    
    /**
     * Returns a message indicating "You aren't authorized to read this entry."
     * if the erasure target is not readable for the current user, because
     * {@code JournalException} and {@code AuthenticationException} are caught
     * and handled.
     * 
     * @return the title of the entry, or the not-authorized message.
     */
    public String getDisplayTitle () {
      String title;
      try {
        title = context.getJournal().getEntry(this.targetId, context.getDefaultJournalRequest()).getTitle();
      } catch (JournalException | AuthenticationException e) {
        title = i18n.core("erase_You_arent_authorized_to_read_this_entry");
      }
      return title;
    }
    
    /**
     * URL that selects the entry with which this erase target
     * is associated.
     */
    public String getTargetUrl () {
      return context.getUrl().getUrlGenerator().singleEntry(this.targetId);
    }
    
    public boolean canErase () {
      if (this.allVersions)
        return context.getSecurityManager().checkEraseAllQ(this.targetId);
      else
        return context.getSecurityManager().checkEraseExactQ(this.targetId);      
    }
    
    public final boolean apply (NewErasure erase, Map<String, String> target2title) throws AuthenticationException, LicenseException, MessageException {
      if (!executeErasure()) {
        Debug.erase.println("Skipping ", this, ".");
        return false;
      } else if (!canErase()) {
        Debug.erase.println("Skipping ", this, " (no permission).");
          return false;
      } else {
          Debug.erase.println("Attempting to erase ", this);
        if (eraseAllVersions()) {
          erase.eraseAllVersions(this.targetId);
          saveAllTitles(target2title, this.targetId);
        } else {
          erase.eraseExactVersion(this.targetId);
          saveTitle(target2title, this.targetId);
        }
        return true;
      }      
    }
  }

  public Erase(ViewAssembly assembly) {
      super(assembly);
    GetProperty d = context.getRequest().getRequestData();
    int idx=0;
    int count = SimpleProperties.loadInt(d, "count", -1);
    for (boolean keepGoing = count < 0 || idx < count; keepGoing; ) {
      ErasureTarget target = new ErasureTarget();
      keepGoing = target.loadInstance(d.getNamespace(KEY_ROW+idx));
      if (keepGoing) {
        targets.add(target);
    	keepGoing = ++idx < count || count < 0;
      }
    }
    // Create a new target upon "Add" from edit box entries. Replace
    // target if a row exists for the target Tid.
    ErasureTarget newlyAddedTarget = new ErasureTarget();
    if (newlyAddedTarget.loadInstance(d.getNamespace("new"+KEY_ROW))) {
      TractionId targetId = newlyAddedTarget.getTargetId();
      int r=targets.size()-1;
      while (r >= 0 && !targets.get(r).getTargetId().equals(targetId))
        r--;
      if (r != -1) {
    	Debug.erase.println("replace target ", r, " with ", newlyAddedTarget);
        targets.set(r, newlyAddedTarget);
      } else {
    	Debug.erase.println("new target ", newlyAddedTarget);
        targets.add(newlyAddedTarget);
      }
    } else
      newlyAddedTarget = null;
    if (targets.isEmpty())
      fillTargetEntries();
  }

  private final void fillTargetEntries () {
    TractionId ret = context.getUrl().getCurrentItem();
    if (ret != null)
      targets.add(new ErasureTarget(true, true, ret.getOriginal()));
    else {
      ret = context.getUrl().getCurrentEntry();
      if (ret != null)
        targets.add(new ErasureTarget(true, true, ret.getOriginal()));
      else {
        context.getUrl().getEntriesSelected().stream().filter(TractionId::isValid)
                .map(TractionId::getOriginal)
                .distinct()
                .map(targetId -> new ErasureTarget(true, true, targetId))
                .forEach(targets::add);
      }
    }
  }

  private void display(PrintWriter out) throws IOException {
    UserAgent ua = context.getUserAgent();
    erase e = new erase(TractionUrlGenerator.getReadWriteFormAction(context.getUrl().getUrlGenerator()));

    e.writeOpen(out);
    context.getViewGenUtil().writeDialogStylesheets(out);
    e.writeAfterStylesheets(out, ua.getJavaScriptURL(), context.getUrl().getSecureHidden());

    e.writeStartMainTable(out);
    int index = 0;
    for (ErasureTarget target : targets) {
      if (target.canErase()) {
        e.writeEraseRow(out,
                        target.getTargetId().getName(),
                        String.valueOf(index),
                        HtmlUtil.chk(target.executeErasure()),
                        target.getTargetUrl(),
                        target.getDisplayTitle(),
                        HtmlUtil.chk(target.eraseAllVersions()));
      } else {
        e.writeNoPermissionToEraseRow(out,
                                      target.getTargetId().getName(),
                                      String.valueOf(index),
                                      target.getTargetUrl(),
                                      target.getDisplayTitle());
      }
      index++;
    }
    e.writeAfterRows(out);
    List<Project> postProjs = getPostProjects();
    e.writeStartEraseRecordTable(out);
    if (postProjs.isEmpty()) {
      Debug.erase.println("This user has no author permissions in this journal.");
    } else {
      Project selectedProj = getSelectedEraseRecordProj();
      e.writeStartProjectSelectRow(out);
      HtmlUtil.printOption(out, i18n.core("modernComment_select_project"), "", (selectedProj == null || !selectedProj.isValid()));
      for (Project p : postProjs) {
        String curText = p.getDisplayName();
        String curVal = p.getName();
        HtmlUtil.printOption(out, curText, curVal, p.equals(selectedProj));
      }
      e.writeEndProjectSelectRow(out);
    }
    e.writeEraseDescriptionRow(out, HtmlUtil.getClassicHtmlText(getErasureDescription()));
    e.writeEndEraseRecordTable(out);
    e.writeEndMainTable(out);
    e.writeFooter(out,
                  EditRelationships.getFooterStyle(context),
                  String.valueOf(index));
  }

  private final String getErasureDescription() {
      return SimpleProperties.loadString(context.getRequest().getRequestData(), KEY_DESC, "");
  }
  
  private final List<Project> getPostProjects() {
      List<Project> ret = new ArrayList<>();
      TractionSecurityManager security = context.getSecurityManager();
      for (Project p : context.getProjects().getActiveVisible()) {
        if (security.checkAuthorQ(p) || security.checkPermissionQ(p, Permission.COMMENT))
          ret.add(p);
      }
      return ret;
  }
  
  private final Project getSelectedEraseRecordProj () {
    String selectedProj = SimpleProperties.loadString(context.getUrl(), KEY_PROJ);
    if (selectedProj != null) {
        return HasBasicProperties.invalidToNull(context.getSdkFactory().createProject(selectedProj));
    } else {
      CJournalRequest jrequest = context.getDefaultJournalRequest();
      Project ret = jrequest.getOnlyProject();
      if (ret != null && !jrequest.includesAllProjects())
        return ret;
      else
        return TractionId.getOnlyProject(Iterables.transform(Iterables.filter(targets, ErasureTarget::canErase), ErasureTarget::getTargetId));    
    }
  }

  private void saveTitle(Map<String, String> target2title, TractionId id) {
    try {
      Entry e = context.getJournal().getExactEntry(id, context.getDefaultJournalRequest());
      target2title.put(id.toString(), e.getTitle());
    } catch (AuthenticationException | JournalException e) {
      Debug.logWarning(e, "Problem retrieving history for " + id);
    }
  }

  private void saveAllTitles(Map<String, String> target2title, TractionId id) {
    try {
      EntryIterator allVersions = context.getJournal().getHistory(id, jreq);
      while (allVersions.hasNext()) {
        Entry nextVersion = allVersions.next();
        if (! nextVersion.wasErased())
          target2title.put(nextVersion.getTractionId().toString(), nextVersion.getTitle());
      }
    } catch (AuthenticationException | JournalException e) {
      Debug.logWarning(e, "Problem retrieving history for " + id);
    }
  }

  /**
   * Handles the <em>classic</em> authentication mode erasure submission. Produces a confirmation page
   * indicating whether the submission was received successfully.
   * 
   * @throws IOException
   */
  private void erase() throws IOException {
    Map<String, String> target2title = new HashMap<>();
    context.checkBrowserIdX();
    Project erasureRecProj = context.getSdkFactory().createProject(SimpleProperties.loadString(context.getUrl(), KEY_PROJ));
    if (! erasureRecProj.isValid())
      throw new MessageException(i18n.core("erase_error_no_project"));
    else {
    	
      // Set up erasure submission
      NewErasure erasure;
      try {
        erasure = context.getSdkFactory().createNewErasure(erasureRecProj);
      } catch (AuthenticationException e) {
        e.bail(context);
        throw new ViewCompleteException();
      }      
      // Run through the request target list, add entries to the erasure
      try {
    	boolean hadAtLeastOneTarget = false;
        for (ErasureTarget r : targets) {
          boolean added = r.apply(erasure, target2title);
          if (!hadAtLeastOneTarget && added)
        	  hadAtLeastOneTarget = true;
        }
        if (!hadAtLeastOneTarget)
        	throw new MessageException("There were no eligible erasure targets specified.");
        erasure.setContent(getErasureDescription());
        // Submit the ERASURE. No dry run here.
        erasure.submit();
      } catch (AuthenticationException e) {
        e.bail(context);
        throw new ViewCompleteException();
      } catch (SubmitAuthenticationException e) {
        e.bail(context);
        throw new ViewCompleteException();
      } catch (SubmitException e) {
    	if (!erasure.wasSuccessful())
          throw new MessageException(e);
        else
          Debug.logWarning(Debug.erase, e, erasure+" was successful, but completed with warnings.");
      } finally {
        if (erasure.wasSuccessful())
          Debug.logInfo("Successfully submitted erasure received via classic erase view: " + erasure);        
      }
      
      // REACHED ONLY WITH SUCCESSFUL ERASURE
      Tag eraseConfirmationTemplate =
        context.getSdlFactory()
               .getCompiledTemplate(ERASE_CONFIRM_SDL_TEMPLATE_NAME).getRootBlock();
      Scope s = context.getCurrentScope().create(eraseConfirmationTemplate);
      ArrayList<String> principalTargets = new ArrayList<>();
      HashMap<String, ArrayList<String>> target2history = new HashMap<>();
      for (TractionId pt : erasure.getTargetEntries()) {
        String tidStr = pt.toString();
        principalTargets.add(tidStr);
        ArrayList<String> historyIds = new ArrayList<>();
        target2history.put(tidStr, historyIds);
        for (TractionId t : erasure.getTargetVersions(pt))
          historyIds.add(t.toString());
      }
      TractionId erasureRecordId = erasure.getNewRecordId();
      s.setVariable("eraseEntryURL", context.getUrl().getUrlGenerator().singleEntry(erasureRecordId));
      s.setVariable("targets", principalTargets);
      s.setVariable("target2title", target2title);
      s.setVariable("target2history", target2history);
      s.setVariable("erasureRecordID", erasureRecordId);
      eraseConfirmationTemplate.eval(s, context.getWriter());
    }
  }

  private final void process (Trigger trigger) throws IOException {
    switch (trigger) {
    case CANCEL:
      context.sendRedirectAndCompleteView(context.getUrl().getUrlGenerator().cancel(context));
      break;
    case ADD:
    case PASS_THROUGH:
      break;
    case ERASE:
      erase();
      throw new ViewCompleteException();
    default:
      throw new MessageException("Unknown trigger");
    }
  }

  @Override
  public final void generate() throws IOException {
    process(Trigger.forFormTrigger(context.getFormParser().findTrigger()));
    display(context.getWriter());
  }

  @Override
  public final int getVolumeIndex() {
    return 0;
  }

}
