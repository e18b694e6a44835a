package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;

 /**
  * Defines parameters for end-users of Traction, such as information about the current user, 
  * browser specific settings, etc. (none of these settings have anything to do with projects or entries).
  */
public abstract class UserAgent extends ConfiguredElement implements GetProperty {

   /*
    * map key name
    */
    public static final String SUPPORTS_WEBSOCKETS = "supports_websockets";
    
    
    
// =========================================================
// = Attributes related to dialog styling  ================
// =========================================================
    /** 
     * If 'true' provide modern dialog styles' as opposed to iframe-based modal dialogs.
     */
    public static final String MODERN_DIALOG_STYLES                 = "modern_dialog_styles";

    /**
     * This window features / attributes list for the collector 
    */
    public static final String MODERN_COLLECTOR_WINDOW_FEATURES     = "modern_collector_window_features";

    /**
     * This window width for the collector ( value may not contain any non-numeric suffixes )
    */
    public static final String MODERN_COLLECTOR_WINDOW_WIDTH        = "modern_collector_window_width";

    /**
     * This height for the collector ( value may not contain any non-numeric suffixes )
    */
    public static final String MODERN_COLLECTOR_WINDOW_HEIGHT       = "modern_collector_window_height";

    /**
     * This window features / attributes list for e-mail dialogs
     */
    public static final String MODERN_EMAIL_WINDOW_FEATURES         = "modern_email_window_features";

    /**
     * This window width for e-mail dialogs ( value may not contain any non-numeric suffixes )
    */
    public static final String MODERN_EMAIL_WINDOW_WIDTH            = "modern_email_window_width";

    /**
     * This height for e-mail dialogs ( value may not contain any non-numeric suffixes )
    */
    public static final String MODERN_EMAIL_WINDOW_HEIGHT           = "modern_email_window_height";

    /**
     * This window features / attributes list for insert label dialog 
    */
    public static final String MODERN_INSERTLABEL_WINDOW_FEATURES   = "modern_insertlabel_window_features";

    /**
     * This window width for insert label dialog ( value may not contain any non-numeric suffixes )
    */
    public static final String MODERN_INSERTLABEL_WINDOW_WIDTH      = "modern_insertlabel_window_width";

    /**
     * This height for insert label dialog ( value may not contain any non-numeric suffixes )
    */
    public static final String MODERN_INSERTLABEL_WINDOW_HEIGHT     = "modern_insertlabel_window_height";

// =========================================================
// = KEYS ================
// =========================================================    
    
	/**
	 * information mapped to SHOW_CONTEXT_MENU will determine
	 * whether the context menu displays
	 */	
	public static final String SHOW_CONTEXT_MENU = "show_context_menu"; 
	
    /**
     * Key whose value decides whether images are wrapped in tables.
     */
    public static final String WRAP_IMAGES_IN_TABLES = "wrap_images_in_tables";
     
    /**
     * Key under which the skin name is kept.
     */
    public static final String SKIN = "skin";

    /**
     * @see UrlParam#SKIN
     */
    public abstract String getSkin();
    
    /**
     * Returns true if the current browser is detected to be
     * running on a Mac.
     */
    public abstract boolean isMac();

    /**
     * Returns true if the current browser is detected to be
     * running on a Windows system.
     */
    public abstract boolean isWindows();
    
    /**
     * Is the user using a device in the palm family?
     */
    public abstract boolean isPalm();

    /**
     * The default parameter list for a new entry.
     */
    public abstract String getNewEntrySpecs();
    
    /**
     * Gets the JavaScript URL specified in config.
     */
    public abstract String getJavaScriptURL();

}
