package tsi.sdk.settings.containers;

import java.util.HashMap;
import java.util.Map;

/**
 * DialogSettings is a setting container that maps settings to url parameters: on init the settings are
 * loaded from the current url, and on apply the url parameters are set from the settings.
 */
public class DialogSettings extends MapContainer{
    
    private com.bralatix.sdk.User user = null;
    private com.bralatix.sdk.Project project = null;
    
    
    // =========================
    // OVERRIDES AND SUCH BY ME
    // =========================

    @Override
    public void init(com.bralatix.sdk.Context context, com.bralatix.sdk.props.GetProperty config, String name){
        // The base init must run first so that config and context are set before the URL mapping
        // is read.
        super.init(context, config, name);
        
        // load it up with current settings..
        
        try {
            // Each configured URL parameter is copied into the setting named by the map value, so
            // the dialog opens showing the current URL state; a parameter missing from the URL is
            // stored as null.
            com.bralatix.sdk.props.PropStore pstore = getPropertyStore();
            final Map<String,String> setting2url = getSetting2UrlMap();
            final com.bralatix.sdk.CTractionUrl currentUrl = context.getUrl();
            for(java.util.Map.Entry<String,String> entry : setting2url.entrySet())
                pstore.putProperty(entry.getValue(), currentUrl.getParameter(entry.getKey()));
        } catch (com.bralatix.sdk.AuthenticationException e) {
            // A failed store lookup is only logged; init still goes on to resolve the user and
            // project.
            com.bralatix.sdk.util.log.Debug.logWarning(com.bralatix.sdk.util.log.Debug.setup, e, "failed to retrieve PropStore for DialogSettings");
        }
        
        // all dialogsettings init processing has been done
        
        
        // now checks for possible user and project
        
        if (com.bralatix.sdk.props.SimpleProperties.loadBoolean(context.getUrl(), "forUserAdmin", false))
            user = UserSettings.getUserByIdNameOrPrincipal(context,config);
        
        // The user and project are resolved only when the URL asks for user or project admin;
        // otherwise getUser and getProject return null.
        if (com.bralatix.sdk.props.SimpleProperties.loadBoolean(context.getUrl(), "forProjAdmin", false))
            project = ProjectSettings.getMyProject(config, context);
    }
    
    /**
     * Helper method to get the important part of the configuration, the setting-name/url-param map.
     */
    private final Map<String,String> getSetting2UrlMap(){
        // The "urlmapping" entry maps URL parameter names (keys) to setting names (values), read
        // fresh on each call.
        final Map<String,String> setting2url = new HashMap<String,String>();
        com.bralatix.sdk.props.SimpleProperties.loadMap(config, "urlmapping", setting2url, 1);
        return setting2url;
    }
    
    /**
     * Called when apply changes is pressed to allow settings to be accepted
     */
    @Override
    public void notifyApplyChanges(com.bralatix.sdk.props.GetProperty result){
        final Map<String,String> setting2url = getSetting2UrlMap();
        // A copy is changed so the current URL stays as it was until the new one is set on the
        // context.
        final com.bralatix.sdk.TractionUrl url = context.getUrl().copy();// can modify this -- will be specific to the context this object lives in
        // set all the parameters...
        for (java.util.Map.Entry<String,String> entry : setting2url.entrySet())
            url.setParameter(entry.getKey(), result.getProperty(entry.getValue()));
        // set the url in context
        context.setUrl(url);
    }
    
    // -- boring overrides
    @Override public com.bralatix.sdk.User getUser() {return user;}
    @Override public com.bralatix.sdk.Project getProject() {return project;}
}
