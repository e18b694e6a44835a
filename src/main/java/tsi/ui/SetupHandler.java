package tsi.ui;

import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.PropertyProvider;

import java.util.ArrayList;
import java.util.Collection;

import tsi.admin.ServerAdmin;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.Context_;

/**
 * SetupHandler contains code common to all setup pages in TSI.
 *
 */
@Deprecated
public abstract class SetupHandler extends Handler {

  protected enum ReadOnlyMode {
    NONE, JOURNAL, SERVER, BOTH
  }

  /**
   * Worked out once per handler instance, when it is built; a change to the server's read-only
   * state shows up only in handlers created after it.
   */
  protected final ReadOnlyMode roMode = getReadOnlyMode();

  private static final ReadOnlyMode getReadOnlyMode() {
    // A restricted read-only state counts as journal read-only. When the server is also read-only,
    // the mode becomes BOTH.
    if (ServerAdmin.isReadOnlyJournal() || ServerAdmin.isRestrictedReadOnly()) {
      if (ServerAdmin.isReadOnlyServer()) return ReadOnlyMode.BOTH;
      return ReadOnlyMode.JOURNAL;
    }
    else if (ServerAdmin.isReadOnlyServer()) {
      return ReadOnlyMode.SERVER;
    }
    return ReadOnlyMode.NONE;
  }

  protected SetupHandler(Context_ ctx) {
    super(ctx);
  }

  protected SetupHandler(TsiServletRequest aReq, TsiServletResponse aRes, int aUserId, String userName) {
    super(aReq, aRes, aUserId, userName);
  }

  protected abstract class SetupPage extends Handler.SdlPage {

    protected SetupPage() {
    }

    /**
     * Final, so every setup page fills the scope in the same order; pages add their own variables
     * only through modifyScopeForSetup, which runs last and can therefore override anything set
     * here.
     */
    @Override
    protected final void modifyScope(Scope scope) {
      GetProperty pageConfig = getConfiguration(getPageKey());
      scope.setVariable("statusMessage", getStatusMsg());
      scope.getContext().getTractionView().addErrorMessages(getErrorMessages());
      scope.getContext().getTractionView().addWarningMessages(getWarningMessages());
      scope.getContext().getTractionView().addConfirmationMessages(getConfirmationMessages());
      scope.setVariable("mainTemplate", getMainTemplateName());
      scope.setVariable("headingText", getHeading());
      scope.setVariable("subHeadingText", getSubHeading());
      scope.setVariable("searchSources", getSetupSearchSources());

      scope.putBooleanProperty("exit_button_only", SimpleProperties.loadBoolean(pageConfig, "exit_button_only", false));
      scope.setVariable("doctype", getDoctype());
      scope.setVariable("focusSearchFieldByDefault", getFocusSearchFieldByDefault());

      // The page config must be bound before modifyScopeForSetup runs, so page templates can read
      // it as the current property source.
      PropertyProvider.setCurrentGetProperty(scope, pageConfig);
      modifyScopeForSetup(scope);

    }

    @Override
    protected void modifyJournalRequest(JournalRequest jreq) {

    }

    private static final String SETUP_SDL_TEMPLATE = "com.bralatix.sdl.admin.setup";

    @Override

    protected final String getSdlTemplateSpec() {
      return SETUP_SDL_TEMPLATE;
    }

    /**
     * Each page must provide specific info for scope objects.
     * 
     * @param scope
     */
    protected abstract void modifyScopeForSetup(Scope scope);

    /**
     * Each page must provide the name of its main template.
     * 
     * @return
     */
    protected abstract String getMainTemplateName();

    /**
     * Each page must be able to give back it's heading for display
     * 
     * @return
     */
    protected abstract String getHeading();

    /**
     * Each page must be able to give back it's subheading for display
     * 
     * @return
     */
    protected abstract String getSubHeading();

    /**
     * Each page should allow a particular set of sources to search - this is
     * available here
     * 
     * @return
     */
    protected abstract String getSetupSearchSources();

    /**
     * If this setup page needs to override the doctype for rendering
     * 
     * @return
     */
    protected String getDoctype() {
      // Null means the page keeps the template's default doctype.
      return null;
    }

    protected boolean getFocusSearchFieldByDefault() {
      return true;
    }
  }

  /* ============== Error Messaging Utility Methods ================ */

  /**
   * Get a "status" message suitable for display at the top of a setup page.
   * 
   * @return A String containing HTML to be displayed at the top of the current
   *         Page. If there is no status message, the string will be empty.
   */
  protected String getStatusMsg() {
    String statusMsg;
    switch (roMode) {
      case JOURNAL:
        statusMsg = "<img src=\"/images/hazard.gif\" width=\"18\" height=\"18\" alt=\"" + i18n.core("Warning") + "\" title=\"" + i18n.core("Warning") + "\"><span class=\"warning\"><font color=\"#FF0000\">"
            + i18n.core("handler_read_only_journal_message") + "</font></span>";
        break;

      case SERVER:
      // BOTH shows only the server message, because the journal notice is implied by it.
      case BOTH:
        statusMsg = "<img src=\"/images/hazard.gif\" width=\"18\" height=\"18\" alt=\"" + i18n.core("Warning") + "\" title=\"" + i18n.core("Warning") + "\"><span class=\"warning\"><font color=\"#FF0000\">"
            + i18n.core("handler_read_only_server_message") + "</font></span>";
        break;
      default:
        statusMsg = "";
        break;
    }
    return statusMsg;
  }

  public final Collection<String> getErrorMessages() {
    final Collection<String> msgs = new ArrayList<String>();
    addOtherErrorMessages(msgs);
    return msgs;
  }

  public final Collection<String> getWarningMessages() {
    final Collection<String> msgs = new ArrayList<String>();
    // The restricted read-only reason always comes first, ahead of any warnings added by
    // subclasses.
    if (ServerAdmin.isRestrictedReadOnly()) {
      msgs.add(ServerAdmin.getRestrictedReadOnlyReason());
    }
    addOtherWarningMessages(msgs);
    return msgs;
  }

  public final Collection<String> getConfirmationMessages() {
    final Collection<String> msgs = new ArrayList<String>();
    addOtherConfirmationMessages(msgs);
    return msgs;
  }

  /**
   * Hooks for subclasses; by default they add nothing, so the lists come back empty.
   */
  protected void addOtherErrorMessages(Collection<String> msgs) {

  }

  protected void addOtherWarningMessages(Collection<String> msgs) {

  }

  protected void addOtherConfirmationMessages(Collection<String> msgs) {

  }

}
