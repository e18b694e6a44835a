package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import org.apache.commons.lang3.Strings;

/**
 * This keeps track of the properties of the user agent in use, such as the skin and
 * the operating system that the user is running on.
 */
public abstract class UserAgent extends ConfiguredElement implements GetProperty
{
	/**
	 * Show context menu.
	 */
	public static final String SHOW_CONTEXT_MENU = "show_context_menu";

	/**
	 * Whether images should be wrapped in tables.
	 */
	public static final String WRAP_IMAGES_IN_TABLES = "wrap_images_in_tables";

	/**
	 * The skin defined by this user agent.
	 */
	public static final String SKIN = "skin";

	/**
	 * Does the agent support XMLHttpRequest?
	 */
	public static final String SUPPORTS_XMLHTTP_REQUEST = "supports_xmlhttp";

	/**
	 * Does the agent support the TinyMCE rich text editor?
	 */
	public static final String SUPPORTS_TINYMCE = "supports_tinymce";

	/**
	 * Does the agent support websockets?
	 */
	public static final String SUPPORTS_WEBSOCKETS = "supports_websockets";

	/**
	 * Does the agent support a non-ascii filename in a Content-Disposition
	 * response header?
	 */
	public static final String SUPPORTS_UTF8_CONTENT_DISPOSITION_RESPONSE_HEADER = "supports_utf8_content_disposition_response_header";

	/**
	 * Are HTML comments required around the content of inlined resources? (e.g. <script> and <style> tags)
	 */
	public static final String REQUIRES_HTML_COMMENTS_FOR_INLINED_RESOURCES = "requires_html_comments_for_inlined_resources";
	public static final String PROP_NAME_MOBILE = "mobile";

	private final boolean mobile;

	private final boolean robot;

	/**
	 * Construct the object from the given configuration.
	 * 
	 * @param config
	 */
	public UserAgent(Configuration config)
	{
		super(config);

		// Read once from the configuration; later configuration changes are not reflected in
		// isMobile.
		mobile = SimpleProperties.loadBoolean(config, PROP_NAME_MOBILE);
		// The comparison is case-sensitive: a name ending in "Robot" is not treated as a robot.
		// Both flags are fixed at construction.
		robot = Strings.CS.endsWith(this.getName(), "robot");
	}

	/**
	 * {@code true} if the name of this user agent ends with "robot".
	 * 
	 * @return
	 */
	public final boolean isRobot()
	{
		return robot;
	}

	public abstract String getSkin();

	/**
	 * {@code true} if the user agent that is this object has been determined to
	 * be part of the Macintosh lineup of computers
	 * 
	 * @return
	 */
	public abstract boolean isMac();

	/**
	 * {@code true} if the user agent that is this object has been determined to
	 * be part of the Windows operating system
	 * 
	 * @return
	 */
	public abstract boolean isWindows();

	/** Is palm device. */
	public abstract boolean isPalm();

	/**
	 * Get new entry specs.
	 * 
	 * @return the specs
	 */
	public abstract String getNewEntrySpecs();

	/**
	 * Gets the java script url.
	 * 
	 * @return the java script url
	 */
	public abstract String getJavaScriptURL();

	/**
	 * Does this agent support rich text editing?
	 * 
	 * @return
	 */
	public boolean supportsRichTextEditing()
	{
		// Rich text editing follows the TinyMCE property and is off unless the configuration
		// enables it.
		return this.getBooleanProperty(UserAgent.SUPPORTS_TINYMCE, false);
	}

	/**
	 * Does the specified user agent support WebSockets?
	 * 
	 * @return
	 */
	public boolean supportsWebSockets()
	{
		// Unlike most support flags, WebSockets default to supported when the property is absent.
		return this.getBooleanProperty(UserAgent.SUPPORTS_WEBSOCKETS, true);
	}

	/**
	 * Does this agent support a non-ascii filename in a Content-Disposition response header?
	 * 
	 * @return
	 */
	public boolean supportsUtf8ContentDispositionResponseHeader()
	{
		// Defaults to false when the property is absent, so non-ASCII filenames need an explicit
		// opt-in.
		return getBooleanProperty(UserAgent.SUPPORTS_UTF8_CONTENT_DISPOSITION_RESPONSE_HEADER, false);
	}

	/**
	 * Are HTML comments required around the content of inlined resources?
	 * 
	 * @return
	 */
	public boolean requiresHtmlCommentsForInlinedResources()
	{
		// Defaults to true, so inlined script and style content is wrapped in HTML comments unless
		// the configuration turns it off.
		return getBooleanProperty(UserAgent.REQUIRES_HTML_COMMENTS_FOR_INLINED_RESOURCES, true);
	}

	/**
	 * Does this user agent support XMLHttpRequest?
	 * @return
	 */
	public boolean supportsXmlHttpRequest()
	{
		return getBooleanProperty(UserAgent.SUPPORTS_XMLHTTP_REQUEST, false);
	}

	/**
	 * {@code true} if this user agent is configured as mobile.
	 * 
	 * @return
	 */
	public boolean isMobile()
	{
		return mobile;
	}
}
