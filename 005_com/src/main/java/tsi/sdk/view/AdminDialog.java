/*
 * Admin view with no built-in security check. It clears its dirty flag on Apply or Reset and
 * renders its body from the SDL template named by the "sdlbody" configuration property, using the
 * scope the base view has prepared.
 */
package tsi.sdk.view;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Simple admin view whose body is rendered from the SDL template
 * named by the "sdlbody" property.
 */
public class AdminDialog extends AdminView {
    

  @Override
  protected AdminType getAdminType() {
      // NONE selects the no-op security check, so any access limit must come from checkOtherX.
      return AdminType.NONE;
  }

  public static final String PROP_SDLBODY = "sdlbody";

  public String getSdlBody() {
    return SimpleProperties.loadString(viewConfiguration(), PROP_SDLBODY);
  }
  
  @Override
  protected String getDefaultTitle() {
    return i18n.core("adminview_default_title", "Admin Dialog");
  }
  @Override
  protected String getDefaultIconPath() {
    return "/images/details.gif";
  }
  
  // -- below is the implementation

  @Override
  protected void modifyScopeOther(Scope scope) {}

  /**
   * @see tsi.sdk.view.AdminView#process(String)
   */
  @Override
  protected void process(String trigger) throws IOException {

    switch (trigger) {
      case TRIGGER_RESET:
      case TRIGGER_APPLY:
        // Apply and Reset both clear isDirty, so the display that follows shows a clean form;
        // Cancel and any other trigger leave the flag as loaded from the URL.
        isDirty = false;
        break;
        
      case TRIGGER_CANCEL:
        break;

      // The null label keeps the switch from throwing on a null trigger.
      case null, default:
        break;
    }
  }
  
  @Override
  protected void displayBody(Scope scope, PrintWriter out) throws IOException {
    
    String sdlbody = getSdlBody();
        
    // With no template configured, the error is logged and a plain message replaces the body, so
    // the header and footer still render.
    if(sdlbody == null) {
      Debug.logError(new ConfigurationException("Missing " + PROP_SDLBODY + " property?)"), 
          "Failed to find SDL body template");
      out.println("Failed to find SDL body template.");

    } else {
      SdlFactory sdl = context.getSdlFactory();
      CompiledTemplate template = sdl.createTemplate(sdlbody);
      Tag root = template.getRootBlock(sdl);
      // Evaluates the body in the shared scope, so it sees the title, button flags and isDirty set
      // by the base view.
      root.eval(scope, out);

    }
  }
  

}
