package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.skin.Skin;

/**
 * Abstract class that defines the settings which the browser
 * provides the infrastructure for each request.
 * 
 */
public abstract class BrowserSettings implements GetProperty {
	
	/**
	 * Returns client stylesheet URL.
	 */
	public abstract String getPreferredStylesheetURL();
	
	/**
	 * Whether to use OLE to communicate with Outlook.
	 */
	public abstract boolean getEmailUsingOutlook();
	
	/**
	 * Returns the skin to use for this context.
	 */
	public abstract Skin getSkin();
	
	/**
	 * Indicates that the skin has been externally specified.
	 * If this is true then we should stick to the specified skin.
	 * <p>
	 * TODO:  Does skinOverride really need to split from {@link #getSkin()}?
	 */
	public abstract boolean isSkinOverride();
	
	/**
	 * Returns the user's locale.
	 */
	public abstract TractionLocale getLocale();
	
	/**
	 * Returns the visual effects that the browser supports.
	 */
	public abstract String getVisualEffects();
	
	/**
	 * Returns the draft preview mode flag. Set to true if draft articles
	 * and hidden goals should be displayed as a preview.
	 */
	public abstract boolean isDraftPreviewMode();

}
