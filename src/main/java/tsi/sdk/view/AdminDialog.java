package tsi.sdk.view;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A skin-coloured SDL-driven dialog for Administrative screens
 * like permissions, properties, version history, recent activity, etc...
 */
public class AdminDialog extends AdminView {

    public static final String PROP_SDLBODY = "sdlbody";
    
    public AdminDialog(ViewAssembly assembly) { 
        super(assembly);
    }
    
    /**
     * No permission check by default; subclasses override this when they
     * require one.
     * 
     * @return {@link AdminType#NONE}
     */
    @Override
    protected AdminType getAdminType() {
        return AdminType.NONE;
    }
    
    /**
     * Overridable SDL body resource spec.
     * 
     * @return the value of the sdlbody property, or null if it is not set
     */
    public String getSdlBody() {
        // Read from the view configuration, not from the URL, so a request cannot pick the body
        // template.
        return SimpleProperties.loadString(config, PROP_SDLBODY);
    }
    

    @Override
    protected String getDefaultTitle() {
        return i18n.core("adminview_default_title", "Admin Dialog");
    }
    
    @Override
    protected String getDefaultIconPath() {
        return "/images/details.gif";
    }
    
    /**
     * NOOP default implementation. 
     * If an override implementation is provided, it is made with the additional requirement that this is
     * called after the default properties on request have already been added to the scope.
     * 
     * @param scope a non null scope
     */
    @Override
    protected void modifyScopeOther(Scope scope) {

    }

    /**
     * The default implementation handles TRIGGER_RESET and TRIGGER_APPLY
     * by clearing the dirty flag; other triggers are ignored.
     */
    @Override
    protected void process(String trigger) throws IOException {
        // Switching on a null String throws unless a case null label is present; generate only
        // calls this with a non-null trigger.
        switch (trigger) {
        case TRIGGER_RESET:
        case TRIGGER_APPLY:
            // After Apply or Reset the form counts as clean, so the isDirty property given to the
            // template is false.
            isDirty = false;
            break;
        // Any other trigger, including Refresh, Cancel, Close and OK, leaves the dirty flag as it
        // came from the URL.
        case null, default:
            break;
        }
    }

    /**
     * The default implementation merely reads the sdlTemplate sdl resource provided
     * by the sdlbody property.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void displayBody(Scope scope, PrintWriter out) throws IOException {

        String sdlbody = getSdlBody();

        // A missing property is logged and shown inline instead of thrown, so the header and
        // footer still render around the message.
        if (sdlbody == null) {
            Debug.logError(new ConfigurationException("Missing sdlbody property?)"), "Failed to find SDL body template");
            out.println("Failed to find SDL body template.");
            return;
        }

        SdlFactory sdl = context.getSdlFactory();
        
        CompiledTemplate template = sdl.getCompiledTemplate(sdlbody);
        Tag root = template.getRootBlock();
        // Evaluated against the scope already filled by modifyScope, so the body sees the title,
        // the button flags and the subclass variables.
        root.eval(scope, out);
    }

}
