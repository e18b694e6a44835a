package tsi.sdk.settings.containers;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingProvider;
import com.bralatix.sdk.settings.StaticSettingListSpecSettingProvider;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.rs.RsProcessor;
import tsi.rs.RsResponse;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionUrl_;

/** Common code for all "edit token" style functions.
    
    The form data field "tokenedit_action" selects what happens:
      action=new         => prepare the settings for a new token
      action=edit        => parse the given RS expression and prepare the settings from it
      action=render      => render the RS expression from the settings
      other              => custom handling by subclasses
        
    The current phase is exposed to the scope as <phase>.

**/
public abstract class TokenEdit extends MapContainer {
    
    /** Form data field name **/
    public static final String FM_ACTION = "tokenedit_action";
    
    /** Form data field name for RS expression **/
    public static final String FM_RSTOKEN = "rstoken";
    
    /** Form data field name for the renderer token set **/
    public static final String FM_RENDERER = "renderer";
    
    /** Default name of renderer token set, if none is provided **/
    public static final String DEFAULT_RENDERER = "htmledit";
    
    /** Start editing a new token **/
    public static final String ACTION_NEW = "new";
    
    /** Edit an existing RS expression **/
    public static final String ACTION_EDIT = "edit";
    
    /** Render the RS expression from the settings **/
    public static final String ACTION_RENDER = "render";
    
    /** Options phase **/
    public static final String ACTION_INIT = "init";

    public TokenEdit(Context context, Configuration config) {
        super(context, config);
        
        this.formdata = context.getUrl();
        // A missing action counts as "new".
        this.action = SimpleProperties.loadString(this.formdata, FM_ACTION, ACTION_NEW);
        
        // The action is fixed at construction; notifyApplyChanges dispatches on the same value
        // later.
        switch( this.action ) {
            case ACTION_NEW: initNew(); break;
            case ACTION_EDIT: initEdit(); break;
            case ACTION_RENDER: initRender(); break;
            default: initCustom();
        }
        
    }
    
    /** Override for custom actions. The default implementation does nothing. **/
    protected void initCustom() { }
    
    protected void initNew() {
        prepareSettings();
    }
    
    /** Parses the RS expression from the form data and prepares the settings from it. **/
    protected void initEdit() {
        parseExpression();
        prepareSettingsFromExpression();
    }
    
    protected void initRender() {
        prepareSettings();
    }
    
    /**
     * The token type must be set before initToken, because initToken may depend on it.
     */
    protected void prepareSettings() {
        this.tokentype = getTokenType();
        initToken();
        
        // The map is cleared before the store is rebuilt, so values from earlier edits are gone
        // and only the token's defaults remain.
        getMap().clear();
        setStore(SimpleProperties.asPropStore(getMap()).withDefaults(getDefaultTokenProperties()));
    }
    
    /** Returns the type of the token being edited. **/
    protected abstract String getTokenType();
   
    /** Initialize the token that we are going to edit.
        This method is called by prepareSettings() before the property store
        is set up with the token's defaults.
     **/
    protected abstract void initToken();
    
    protected void parseExpression() {
        // A missing expression is passed to the lookup as null.
        this.expr = SimpleProperties.loadString(this.formdata, FM_RSTOKEN, null);
        this.rs = RsProcessor.lookup(this.expr, ((TractionUrl_)this.formdata).getUrlspec(), 
                1, 1610612735);
        
    }
    
    /** Populate the property store with the information from our expression,
        to get it ready to be edited as best as possible. **/
    protected abstract void prepareSettingsFromExpression();
    
    /** Returns the renderer set named in the form data, or the default
        renderer set if that one is not found. **/
    protected TokenRendererSet getTokenRendererSet() {
        String renderer = SimpleProperties.loadString(formdata, FM_RENDERER, DEFAULT_RENDERER);
        
        final JournalRequest_ jreq = (JournalRequest_)context.getDefaultJournalRequest();
        
        TokenRendererSet trSet = ConfigurationManager.getTokenFactory().getSet(renderer, jreq);
        
        // An unknown renderer name falls back to the default set, which itself may also be null.
        if ( trSet == null ) {
            trSet = ConfigurationManager.getTokenFactory().getSet(DEFAULT_RENDERER, jreq );
        }
        
        return trSet;
    }
    
    /** @see initToken() **/
    protected TokenRenderer token;
    
    protected String tokentype;
   
    protected String expr; 
    
    protected RsResponse rs;
    
    protected String action;
    
    protected String settingListSpec;

    protected CTractionUrl formdata;
    
    /**
     * An empty string marks "no errors"; modifyScope publishes it only when it is not blank.
     */
    protected String errors = "";
    
    @Override
    protected final SettingProvider createSettingProvider() {
        return new StaticSettingListSpecSettingProvider(this.settingListSpec, null, null);
    }
    
    @Override
    public void notifyApplyChanges(GetProperty values) {
        switch(this.action) {
            case ACTION_NEW: doNew(values); break;
            case ACTION_EDIT: doEdit(values); break;
            case ACTION_RENDER: doRender(values); break;
            default: doCustom(values);
        }
    }
    
    /** Override for custom actions. **/
    protected void doCustom(GetProperty values) { }
        
    protected void doNew(GetProperty values) {
    }
    
    protected void doEdit(GetProperty values) {
    }
    
    protected void doRender(GetProperty values) {
        renderRSExpressionFromSettings(values);
    }
    
    /** Builds the RS expression from the submitted settings. **/
    protected abstract void renderRSExpressionFromSettings(GetProperty values);
    
    @Override
    public void modifyScope(Scope scope) {
        super.modifyScope(scope);
        
        scope.setVariable("action", this.action);
        if ( ACTION_EDIT.equals(this.action) || ACTION_RENDER.equals(this.action) ) {
            scope.setVariable("rs", this.expr);
        }
        if ( ACTION_NEW.equals(this.action) || ACTION_EDIT.equals(this.action) || ACTION_RENDER.equals(this.action) ) {
            scope.setVariable("tokentype", this.tokentype);
            scope.setVariable("current.TokenRenderer", this.token);
        }
        
        // A render that produced no expression counts as an error.
        if ( ACTION_RENDER.equals(this.action) && this.expr == null && StringUtils.isBlank(this.errors) ) {
            this.errors = "One or more setting values were missing or had illegal values.";
        }
        
        if ( StringUtils.isNotBlank(this.errors) ) {
            scope.setVariable("errors", this.errors);
        }
        
        if ( ACTION_INIT.equals(this.action) ) {
            scope.setVariable("phase", "options");
        } else if ( ACTION_RENDER.equals(this.action) && StringUtils.isBlank(this.errors) ) {
            scope.setVariable("phase", "finish");
        } else {
            scope.setVariable("phase", "setup");
        }
        
    }
    
    protected final GetProperty getDefaultTokenProperties() {
        // Requires initToken to have set the token, or this throws a NullPointerException.
        return this.token.getConfiguration().getNamespace("default");
    }
    
    protected final Context_ ctx() {
        return (Context_)this.context;
    }

}
