package tsi.sdk.view;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.ViewAssembly;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.sdk.view.InternalTractionView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class AdminView extends InternalTractionView {

    public enum StandardButtonType {
        APPLY,
        RESET,
        CANCEL,
        CLOSE,
        OK,
        REFRESH,
        EXIT,
    }

    protected static enum AdminType {
        NONE(CHECK_NO_OP),
        SERVER(CHECK_SERVER),
        SERVER_OR_ANY_PROJECT(CHECK_SERVER_OR_ANY_PROJECT),
        PROJECT(CHECK_PROJECT),
        USER(CHECK_USER),
        ;

        private final SecurityCheck check;

        AdminType(SecurityCheck check) {
            this.check = check;
        }

        private final SecurityCheck getSecurityCheck() {
            return check;
        }
    }

    @FunctionalInterface
    private static interface SecurityCheck {
        public void checkX(AdminView view) throws AuthenticationException;
    }

    /**
     * Used by AdminType.NONE; it lets every user through.
     */
    private static final SecurityCheck CHECK_NO_OP = view -> {};
    private static final SecurityCheck CHECK_SERVER = view -> view.context.getSecurityManager().checkServerAdminX();
    private static final SecurityCheck CHECK_PROJECT = view ->
        view.context.getSecurityManager().checkAdminX(view.getTargetProject())
        ;
    /**
     * A null project asks whether the user is admin of any project, not of one project in
     * particular.
     */
    private static final SecurityCheck CHECK_ANY_PROJECT = view ->
        view.context.getSecurityManager().checkAdminX((Project) null)
        ;

    private static final SecurityCheck CHECK_USER = view ->
        view.context.getSecurityManager().checkUserAdminX(view.getTargetUser())
        ;

    private static final class AnySecurityCheck implements SecurityCheck {
        private final ImmutableList<SecurityCheck> requireAny;

        private AnySecurityCheck(ImmutableList<SecurityCheck> requireAny) {
            this.requireAny = requireAny;
        }

        @Override
        public void checkX(AdminView view) throws AuthenticationException {
            // Holds only the latest failure; it is cleared once a check passes, so a single
            // success is enough.
            AuthenticationException failed = null;
            for (SecurityCheck check : requireAny) {
                try {
                    check.checkX(view);
                    failed = null;
                    // Checks run in list order and stop at the first success, so later checks are
                    // not evaluated.
                    break;
                } catch (AuthenticationException e) {
                    failed = e;
                }
            }
            // With an empty list nothing fails and the check passes.
            if (failed != null) {
                throw failed;
            }
        }
    }

    /**
     * Server admin is tried first; a project-admin check is made only when that one fails.
     */
    private static final SecurityCheck CHECK_SERVER_OR_ANY_PROJECT = new AnySecurityCheck(
        ImmutableList.of(CHECK_SERVER, CHECK_ANY_PROJECT));

    /**
     * This provides the ability to set the SDL template used as the value.
     * It must be a valid SDL resource spec that can be used to load the resource.
     */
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
    public static final String TRIGGER_OK     = "OK";

    protected static final String SDL_TEMPLATE_DEFAULT_ADMIN_VIEW = "com.bralatix.sdl.admin.adminview";

    public boolean submitted = false;

    public boolean isDirty;
    
    public AdminView(ViewAssembly assembly) {
        super(assembly);
        // The dirty state is carried across requests in the URL parameter isDirty.
        this.isDirty = SimpleProperties.loadBoolean(ctx().getUrl(), "isDirty");
    }
    
    @Override
    public void generate() throws IOException {
        try {
            // The permission check runs before any trigger is processed, so a denied user never
            // reaches process().
            checkPermissionsX();
        } catch (AuthenticationException e) {
            // If bail returns normally, processing goes on to the trigger and display below.
            e.bail(this.context);
        }
        String trigger = context.getFormParser().findTrigger();
        if (trigger != null) {
            process(trigger);
        }
        display(context.getWriter());
    }

    // This value is rather meaningless since this view manages its own content
    @Override
    public final int getVolumeIndex() {
        return 0;
    }

    @Override
    public boolean requiresCurrentProject() {
        return false;
    }

    protected void display(PrintWriter out) throws IOException {

        ensureReadyToDisplay();

        SdlFactory sdl = context.getSdlFactory();

        String sdlTemplateSpec = getSdlTemplate();

        CompiledTemplate template = sdl.getCompiledTemplate(sdlTemplateSpec);
        Tag root = template.getRootBlock();

        // Scope + Scope.modifyScope -> give subclass a chance to mutate the prepared
        // scope for their dialog
        Scope scope = sdl.createGlobalScope(template, context, root);
        // Must come after createGlobalScope and before the header is evaluated, since the header
        // reads the title, icon and button flags.
        modifyScope(scope);

        Tag header = template.getBlock("header");
        header.eval(scope, out);

        // The body sits between the header and footer blocks; the template must define both
        // blocks.
        displayBody(scope, out);

        Tag footer = template.getBlock("footer");
        footer.eval(scope, out);
    }

    /**
     * Sets the default parameters for the Layout body
     * @param scope
     */
    protected void modifyScope(Scope scope) {
        Set<StandardButtonType> buttons = getButtons();
        String title = SimpleProperties.loadString(context.getUrl(), PROP_TITLE);
        if (title != null) {
            // The title came from the url parameter, so keep that parameter in the url
            TractionUrl url = context.getUrl().copy();
            url.keepParameter(PROP_TITLE);
            context.setUrl(url);
        } else
            title = getTitle();

        scope.setVariable("title", title);
        scope.setVariable("icon", this.getIconPath());
        scope.setVariable("javascript", this.getIncludeJavascriptPaths());
        scope.setVariable("css", this.getIncludeCSSPaths());
        scope.putBooleanProperty("applybutton", buttons.contains(StandardButtonType.APPLY));
        scope.putBooleanProperty("resetbutton", buttons.contains(StandardButtonType.RESET));
        scope.putBooleanProperty("cancelbutton", buttons.contains(StandardButtonType.CANCEL));
        scope.putBooleanProperty("closebutton", buttons.contains(StandardButtonType.CLOSE));
        scope.putBooleanProperty("okbutton", buttons.contains(StandardButtonType.OK));
        scope.putBooleanProperty("refreshbutton", buttons.contains(StandardButtonType.REFRESH));
        scope.putBooleanProperty("exitbutton", buttons.contains(StandardButtonType.EXIT));
        scope.putBooleanProperty("isDirty", isDirty);

        this.modifyScopeOther(scope);
    }

    /**
     * A hook for subclasses to modify the scope seeded by the abstract admin view with properties or variables
     * that they may require in order to process their template.
     * @param scope the prepared SDL scope where any required data or properties may be accessed
     */
    protected abstract void modifyScopeOther(Scope scope);

    /**
     * The project targeted by this view; defaults to the project of the
     * default journal request.
     */
    protected Project getTargetProject() {
        return context.getDefaultJournalRequest().getProject();
    }

    /**
     * Target user for user admin checks; null by default.
     */
    protected User getTargetUser() {
        return null;
    }

    /*
     * Parses the configured buttons; defaults to OK and CANCEL when none are configured.
     */
    protected Set<StandardButtonType> getButtons() {
        String buttons = SimpleProperties.loadString(config, PROP_BUTTONS);
        if (StringUtils.isBlank(buttons)) {
            return ImmutableSet.of(StandardButtonType.OK, StandardButtonType.CANCEL);
        }
        ImmutableSet.Builder<StandardButtonType> ret = ImmutableSet.builder();
        // Split on '_' if present, otherwise on ','
        final String delimiter = buttons.indexOf('_') != -1 ? "_" : ",";
        for (String buttonName : buttons.split(delimiter)) {
            StandardButtonType button = ObjectsUtil.enumFromString(StandardButtonType.class, buttonName, null);
            // Unknown names are dropped quietly; if none match the set is empty and no buttons
            // show, unlike the OK and CANCEL default for a blank value.
            if (button != null) {
                ret.add(button);
            }
        }
        return ret.build();
    }

    // SubClasses will define their process method to dispatch on a trigger value, and then perform the processing
    protected abstract void process(String trigger) throws IOException ;

    // SubClasses will define their display method to generate their body
    protected abstract void displayBody(Scope scope, PrintWriter out) throws IOException ;

    /**
     * Returns the provided title for rendering the layout
     */
    protected String getTitle() {
        return SimpleProperties.loadString(config, PROP_TITLE, getDefaultTitle());
    }

    protected String getSdlTemplate() {
        return SimpleProperties.loadString(config, PROP_SDLTEMPLATE, getDefaultSdlTemplate());
    }

    /**
     * @return the configured icon path, or the default icon path
     */
    protected String getIconPath() { 
        return SimpleProperties.loadString(config, PROP_ICON, getDefaultIconPath());
    }

    protected Set<String> getIncludeJavascriptPaths() {
        return SimpleProperties.loadSet(config, PROP_JAVASCRIPT);
    }
    
    protected Set<String> getIncludeCSSPaths() {
        return SimpleProperties.loadSet(config, PROP_CSS);
    }
    
    /**
     * Subclasses can override this to insure the environment is properly prepared before they classes
     * start creating any other fancy content.  This will be called at the start of the display method,
     * and the default version doesn't have to do anything
     */
    protected void ensureReadyToDisplay() throws IOException {

    }

    protected final void checkPermissionsX() throws AuthenticationException {
        // The AdminType check runs first; checkOtherX runs only after it passes.
        this.getAdminType().getSecurityCheck().checkX(this);
        this.checkOtherX();
    }

    protected abstract AdminType getAdminType();

    /**
     * Default behaviour NOOP - any further checks that a dialog needs to do can be overriden here.
     */
    protected void checkOtherX() {
        // NOOP
    }

    protected String getDefaultSdlTemplate() {
        return SDL_TEMPLATE_DEFAULT_ADMIN_VIEW;
    }

    protected abstract String getDefaultTitle();

    protected abstract String getDefaultIconPath();

}
