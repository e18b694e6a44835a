package com.bralatix.sdk;

import java.io.PrintWriter;

/**
 * Configuration interface for SDK objects, which is how properties are passed
 * to them.
 * 
 */

public interface Configurable
{ 
	/**
	 * Sets the modifiable configuration.
	 */
	public void setConfiguration(Configuration configuration);
	
	/**
	 * Returns the read-only configuration. 
	 */
	public Configuration getConfiguration();
	
	/**
	 * Checks that the configuration is sufficient to run, at least
	 * at the most basic level.
	 * 
	 * @return true if prepared correctly
	 */
	public boolean validateConfiguration(Configuration conf, PrintWriter out);
    
}
