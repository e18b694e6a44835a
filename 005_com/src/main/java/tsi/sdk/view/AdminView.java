package tsi.sdk.view;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.sdk.view.InternalTractionView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Base class supporting an SDL-based process and display
 * 
 * <p>
 * 
 * Admin views are contained in volume 0, and the context they
 * operate within does not require a 'current project'.
 * 
 * @see AdminDialog
 * 
 */
public abstract class AdminView extends InternalTractionView {
  
  @FunctionalInterface
  private static interface SecurityCheck {
    void checkX(AdminView view) throws AuthenticationException;
  }
  
  protected enum AdminType {
    NONE(CHECK_NO_OP), // No check here; any view-specific security is checked in checkOtherX.
    SERVER(CHECK_SERVER),
    SERVER_OR_ANY_PROJECT(CHECK_SERVER_OR_ANY_PROJECT), // Passes for a server admin or for an admin of any project
    PROJECT(CHECK_PROJECT),
    USER(CHECK_USER);
    
    private final SecurityCheck check;
    private AdminType(SecurityCheck check) {
      this.check = check;
    }
    private final SecurityCheck getSecurityCheck() {
      return check;
    }
  }
  
  private static final SecurityCheck CHECK_NO_OP = (view) -> {};
  private static final SecurityCheck CHECK_SERVER = (view) -> view.context.getSecurityManager().checkServerAdminX();
  private static final SecurityCheck CHECK_PROJECT = (view) -> view.context.getSecurityManager().checkAdminX(view.getTargetProject());
  private static final SecurityCheck CHECK_ANY_PROJECT = (view) -> view.context.getSecurityManager().checkAdminX(null); // Pass a null project and Traction will check if you have admin in *any* project.
  private static final SecurityCheck CHECK_USER = (view) -> view.context.getSecurityManager().checkUserAdminX(view.getTargetUser());
  private static final SecurityCheck CHECK_SERVER_OR_ANY_PROJECT = new AnySecurityCheck(ImmutableList.of(CHECK_SERVER, CHECK_ANY_PROJECT));

  private static final class AnySecurityCheck implements SecurityCheck {

    private final ImmutableList<SecurityCheck> requireAny;

    private AnySecurityCheck(ImmutableList<SecurityCheck> requireAny) {
      this.requireAny = requireAny;
    }

    @Override
    public void checkX(AdminView view) throws AuthenticationException {
      AuthenticationException failed = null;
      for(SecurityCheck check : requireAny) {
        try {
          check.checkX(view);
          return;
        } catch (AuthenticationException e) {
          failed = e;
        }
      }
      if(failed != null) { throw failed; }
    }
    
  }
  
  /**
   * Allowable button sets...
   */
  public enum StandardButtonType {
    APPLY, RESET, CANCEL, CLOSE, OK, REFRESH, EXIT
  }

  // values necessary for this abstract (SDL-based) AdminView
  public static final String PROP_SDLTEMPLATE = "sdltemplate";
  public static final String PROP_ICON = "icon";
  public static final String PROP_TITLE = "title";
  public static final String PROP_JAVASCRIPT = "javascript";
  public static final String PROP_CSS = "css";
  public static final String PROP_BUTTONS = "buttons";

  public static final String TRIGGER_APPLY = "Apply";
  public static final String TRIGGER_RESET = "Reset";
  public static final String TRIGGER_REFRESH = "Refresh";
  public static final String TRIGGER_CANCEL = "Cancel";
  public static final String TRIGGER_CLOSE = "Close";
  public static final String TRIGGER_OK = "OK";

  // the default SDL template
  protected static final String SDL_TEMPLATE_DEFAULT_ADMIN_VIEW = "com.bralatix.sdl.admin.adminview";

  /**
   * by default, we don't have a current project
   */
  @Override
  public boolean requiresCurrentProject() {
    return false;
  }
  /**
   * 
   * @see core.traction.sdk.view.InternalTractionView#init(com.bralatix.sdk.Context)
   */
  @Override
  protected void init(Context context) {
    isDirty = SimpleProperties.loadBoolean(ctx().getUrl(), "isDirty");
  }

  /**
   * we're caching information about the submit and dirty output
   * between the process and display step
   */
  public boolean submitted = false;
  public boolean isDirty = false;

  /**
   * @see com.bralatix.sdk.view.TractionView#generate()
   */
  @Override
  public void generate() throws IOException {
    try {
    checkPermissionsX();
    } catch (AuthenticationException e) {
      e.bail(context);
    }

    // check for trigger
    String trigger = context.getFormParser().findTrigger();
    if (trigger != null) {
      process(trigger);
    }
    // always display
    display(context.getWriter());
  }

  /**
   * admin views live in volume 0
   */
  @Override
  public final int getVolumeIndex() {
    return 0;
  }
  /**
   * Initialization and template loading
   * 
   * @param out
   * @throws IOException
   * @throws MessageException
   */
  protected void display(PrintWriter out) throws IOException {
    ensureReadyToDisplay();

    SdlFactory sdl = context.getSdlFactory();
    CompiledTemplate template = sdl.createTemplate(getSdlTemplate());
    Tag root = template.getRootBlock(sdl);
    Scope scope = sdl.createScope(template, context, root);
    modifyScope(scope);

    Tag header = template.getBlock(sdl, "header");
    header.eval(scope, out);

    // other modifications
    displayBody(scope, out);
    // footer
    Tag footer = template.getBlock(sdl, "footer");
    footer.eval(scope, out);
  }

  /**
   * Set the scope values required!
   * 
   * @param scope
   */
  protected void modifyScope(Scope scope) {
    final Set<StandardButtonType> buttons = getButtons();
    
    String title = SimpleProperties.loadString(context.getUrl(), PROP_TITLE);
    if (title != null) {
      TractionUrl url = context.getUrl().copy();
      url.keepParameter(PROP_TITLE);
      context.setUrl(url);
    } else {
      title = getTitle();
    }
    scope.setVariable(PROP_TITLE, title);
    scope.setVariable(PROP_ICON, getIconPath());
    
    scope.setVariable(PROP_JAVASCRIPT, getIncludeJavascriptPaths());
    scope.setVariable(PROP_CSS, getIncludeCSSPaths());
    
    scope.putBooleanProperty("applybutton", buttons.contains(StandardButtonType.APPLY));
    scope.putBooleanProperty("resetbutton", buttons.contains(StandardButtonType.RESET));
    scope.putBooleanProperty("cancelbutton", buttons.contains(StandardButtonType.CANCEL));
    scope.putBooleanProperty("closebutton", buttons.contains(StandardButtonType.CLOSE));
    scope.putBooleanProperty("okbutton", buttons.contains(StandardButtonType.OK));
    scope.putBooleanProperty("refreshbutton", buttons.contains(StandardButtonType.REFRESH));
    scope.putBooleanProperty("exitbutton", buttons.contains(StandardButtonType.EXIT));

    scope.putBooleanProperty("isDirty", isDirty);  // is the form state 'dirty'?
    
    modifyScopeOther(scope);
  }
  
  /**
   * Set any additional elements into the scope
   * 
   * @param scope
   */
  protected abstract void modifyScopeOther(Scope scope);
  
  /**
   * 
   * @return The project that should be used as the target of this view's operations (where this view checks security for)
   */
  protected Project getTargetProject() {
    return context.getDefaultJournalRequest().getProject();
  }
  
  /**
   * 
   * @return The user that should be used as the target of this view's operations (where this view checks security for). May be null.
   */
  protected User getTargetUser() {
    return null;
  }
  
  protected Set<StandardButtonType> getButtons() {
    String buttons = SimpleProperties.loadString(viewConfiguration(), PROP_BUTTONS);
    if(StringUtils.isBlank(buttons)) {
      return ImmutableSet.of(StandardButtonType.OK, StandardButtonType.CANCEL);
    } else {
      final ImmutableSet.Builder<StandardButtonType> ret = ImmutableSet.builder();
      final String delimiter;
      if(buttons.indexOf('_') != -1) {
        delimiter = "_";
      } else {
        delimiter = ",";
      }
      for(String buttonName : buttons.split(delimiter)) {
        final StandardButtonType button = ObjectsUtil.enumFromString(StandardButtonType.class, buttonName, null);
        if(button != null) {
          ret.add(button);
        }
      }
      return ret.build();
    }
  }

  /**
   * Most (all) AdminView's need to override this. This is called when
   * the "Trigger" from submit is present. (indicating a
   * submission).
   * 
   * @param trigger
   * @throws IOException
   */
  protected abstract void process(String trigger) throws IOException;

  /**
   * Most (all) AdminView's need to override this. This is called to
   * display the 'body' of the admin view.
   * 
   * @param out
   * @throws IOException
   */
  protected abstract void displayBody(Scope scope, PrintWriter out) throws IOException;

  protected String getTitle() {
    return SimpleProperties.loadString(viewConfiguration(), PROP_TITLE, getDefaultTitle());
  }

  protected String getSdlTemplate() {
    return SimpleProperties.loadString(viewConfiguration(), PROP_SDLTEMPLATE, getDefaultSdlTemplate());
  }

  protected String getIconPath() {
    return SimpleProperties.loadString(viewConfiguration(), PROP_ICON, getDefaultIconPath());
  }

  protected Set<String> getIncludeJavascriptPaths() {
    return SimpleProperties.loadSet(viewConfiguration(), PROP_JAVASCRIPT);
  }

  protected Set<String> getIncludeCSSPaths() {
    return SimpleProperties.loadSet(viewConfiguration(), PROP_CSS);
  }

  /**
   * Ensures that this view is ready to display or throws an
   * exception.
   * 
   * @throws MessageException
   * @throws IOException
   */
  protected void ensureReadyToDisplay() throws IOException, MessageException {
  }
  /**
   * Check permissions... and throws an exception for the current session
   */
  protected final void checkPermissionsX() throws AuthenticationException {
    getAdminType().getSecurityCheck().checkX(this);
    checkOtherX();
  }
  
  protected abstract AdminType getAdminType();
  
  /**
   * Additional, view-specific permission checks.
   */
  protected void checkOtherX() {
  }

  /**
   * @see tsi.sdk.view.AdminView#getTitle()
   * @return
   */
  protected abstract String getDefaultTitle();
  

  /**
   * @see tsi.sdk.view.AdminView#getSdlTemplate()
   * @return
   */
  protected String getDefaultSdlTemplate() {
    return SDL_TEMPLATE_DEFAULT_ADMIN_VIEW;
  }
  
  /**
   * @see tsi.sdk.view.AdminView#getIconPath()
   * @return
   */
  protected abstract String getDefaultIconPath();

}
