/*
 * Holds two arrays of display/value pairs, templates with descriptions and locales, plus a default
 * string for each; the full constructor only stores its arguments, and the empty one leaves every
 * field null.
 */
package com.bralatix.gwt.traction.client;

public final class ProjectCreationInfo
	implements ViewContent
{

	public DisplayValuePairWithDescription[] templates;

	public DisplayValuePair[] locales;

	public String defaultTemplate;

	public String defaultLocale;

	/**
	 * Empty constructor required for GWT-RPC serializable classes.
	 */
	public ProjectCreationInfo() {}

	public ProjectCreationInfo(
		DisplayValuePairWithDescription[] templates,
		DisplayValuePair[] locales,
		String defaultTemplate,
		String defaultLocale)
	{
		this.templates = templates;
		this.locales = locales;
		this.defaultTemplate = defaultTemplate;
		this.defaultLocale = defaultLocale;
	}

}
