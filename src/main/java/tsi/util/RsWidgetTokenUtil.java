package tsi.util;

/**
 * Token attribute setting names that several of the widget token utils
 * handle specially.
 */

public class RsWidgetTokenUtil
{
	/**
	 * Interpreter and renderer must agree on these names, because the renderer reads back what the
	 * interpreter writes.
	 */
	public static final String TOKEN_ATTR_SETTING_NAME_MEDIA_RESOURCE = "media_resource";
	public static final String TOKEN_ATTR_SETTING_NAME_MEDIA_DIMENSIONS = "media_dimensions";

	// This is more optional...

	public static final String RENDERER_PROP_NAME_MEDIA_PREVIEW_SETTING_NAME = "media_preview_setting_name";
}
