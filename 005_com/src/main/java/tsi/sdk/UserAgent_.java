package tsi.sdk;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.view.ViewActionDisplay;

import java.io.PrintWriter;

import tsi.config.ConfigurationManager;

/**
 * This class represents a user agent (browser) and its capabilities
 */

public class UserAgent_ extends UserAgent {
	
	private static final String IS_MAC = "is_mac";
	private static final String IS_WINDOWS = "is_windows";
	private static final String IS_PALM = "is_palm";
	private static final String NEWENTRY_WINDOW_FEATURES = "modern_newentry_window_features";
	private static final String NEWENTRY_WINDOW_WIDTH = "modern_newentry_window_width";
	private static final String NEWENTRY_WINDOW_HEIGHT = "modern_newentry_window_height";
	
	/**
	 * Volatile so a URL set by setConfiguration on one thread is seen by request threads reading
	 * getJavaScriptURL.
	 */
	private volatile String javascriptUrl;
	
	public UserAgent_(){}

	/**
	 * Always reports the configuration as invalid, whatever is passed.
	 */
	public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		return false;
	}
	
	public void setConfiguration(Configuration config){
		super.setConfiguration(config);
		// The URL is computed once from the name at configuration time, so a later change to the
		// name is not reflected until setConfiguration runs again.
		this.javascriptUrl=getJavascriptUrl(getName());
	}
	
	public static final String getNameFromPropertiesFileName(String propFile){
		return JavaFileUtil.stripExtension(propFile);
	}

	private static final String getJavascriptUrl(String name){
		// For a user agent named "ie", this yields "/<config dir>/useragents/ie.js".
		return "/"+ConfigurationManager.getConfigDir()+"/useragents/"+name+".js";
	}

	@Override
	public final String getSkin(){
		return getProperty("skin");
	}
	
	@Override
	public String getNewEntrySpecs() {
		return ViewActionDisplay.findWindowFeatures(
				this, 
				NEWENTRY_WINDOW_FEATURES, 
				NEWENTRY_WINDOW_WIDTH, 
				NEWENTRY_WINDOW_HEIGHT);
	}
	

	/**
	 * Is this client a mac?
	 * @return  true if so, otherwise false
	 */
	@Override
	public boolean isMac(){
		// Boolean.valueOf gives true only for "true" in any case; a missing property (null) or any
		// other text gives false.
		return Boolean.valueOf(
			getProperty(IS_MAC)
		);
	}

	/**
	 * Is this client a windows machine?
	 * @return  true if so, otherwise false
	 */
	@Override
	public boolean isWindows(){
		return Boolean.valueOf(
			getProperty(IS_WINDOWS)
		);
	}

	/**
	 * Is this client a palm (handheld) device?
	 * @return  true if so, otherwise false
	 */
	public boolean isPalm(){
		return Boolean.valueOf(
			getProperty(IS_PALM)
		);
	}

    @Override
	public String getJavaScriptURL(){
		return javascriptUrl;
	}	

    /**
     * Get a property by name
     * @param name  A property name
     * @return the value of the property
     */
    @Override
	public String getProperty(String name){
		// Every property lookup goes through the current configuration, so it must be set before
		// any property is read.
		return getConfiguration().getProperty( name );
	}

    /**
     * Get the name of all properties
     * @return an array of all property names
     */
	@Override
	public String[] getPropertyNames(){
		return getConfiguration().getPropertyNames();
	}

}
