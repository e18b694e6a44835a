package com.bralatix.sdk.view;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;

import java.io.IOException;

/**
 *
 * This is the abstract parent of all classes that provide
 * context titles and things like that. Extend
 * this and implement the abstract methods.
 *
 */

public abstract class TitleProvider
{
	public static final String PROP_VIEW_DESCRIPTION = "viewdescription";

	/**
	 * Stays null until init is called; methods that read it fail before then.
	 */
	public Context context;

	public void init( Context context ) {
		this.context = context;
	}

	abstract public String getHtmlTitle() throws IOException;

	/**
	 * Defaults to using the HTML Title. You might
	 * want to replace this if you wish it to be
	 * different
	 */

	public String getSectionTitle() throws IOException {
		return getHtmlTitle();
	}

	/**
	 * Defaults to using the HTML Title. You might
	 * want to replace this if you wish it to be
	 * different
	 */

	public String getPageTitle() throws IOException {
		return getHtmlTitle();
	}

	/**
	 * A page title for the view, can be different
	 * from the section title
	 */
	public String getPageTitle( String format ) throws IOException {
		// The format is ignored by default; subclasses may use it.
		return getPageTitle();
	}

	/**
	 * A page description for the view, can be different
	 * from the section description
	 */
	public String getPageDescription( String format ) throws IOException {
		// Returns null when no view description is set; throws if init has not been called.
		return context.getViewAssembly().getConfiguration().getProperty( PROP_VIEW_DESCRIPTION );
	}
	
	/**
	 * Specifies whether view_configuration_override element is supported
	 * by the title provider. This is true by default.
	 */
	public boolean allowsURLParameterOverride() {
		return true;
	}

	/**
	 * Returns the view configuration; fails if not initialized yet.
	 */
	protected Configuration getViewConfiguration()
	{
		// Fails with a clear message instead of a null pointer when init has not run.
		if ( context == null )
		{
			throw new IllegalStateException( "Not initialized yet." );
		}
		return context.getViewAssembly().getConfiguration();
	}
}
