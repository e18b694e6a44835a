package com.bralatix.sdk.view;

/**
 * These strings are configuration and URL keys. Changing a value breaks existing configurations
 * that still use the old key.
 */
public class ViewProperties {
	
	/**
	 * The property for the maximum size of images.
	 */
	public static final String IMAGE_MAX_SIZE_PROPERTY = "imagemaxsize";
	
	/**
	 * The property for how to align images.
	 */
	public static final String IMAGE_ALIGN_PROPERTY = "imagealign";
	
	/**
	 * Whether a view supports chunking.
	 */
	public static final String SUPPORTS_CHUNKING = "supportschunking";

	/**
	 * Whether a view supports showing all chunks.
	 */
	public static final String SUPPORTS_CHUNK_SHOW_ALL = "supportschunkshowall";

	/**
	 * Whether a view supports URL overrides.
	 */
	public static final String OVERRIDE_URL = "overrideurl";
	
	/**
	 * Whether a view supports simple entry links.
	 */
	public static final String SIMPLE_ENTRY_LINKS = "simpleentrylinks";
	
	/**
	 * The user URL parameter name.
	 */
	public static final String USER_URL_PARAMETER_NAME = "userurlparam";
	
	/**
	 * The entry type filter keys below are undocumented. Keep their literal values unchanged for
	 * existing configurations.
	 */
	public static final String VIEW_FAMILY = "view_family";
	
	public static final String ENTRY_TYPE_FILTER_DEFAULT = "entry_type_filter_default";

	public static final String ENTRY_TYPE_FILTERS_FAMILY = "entry_type_filters_family";

	public static final String ENTRY_TYPE_FILTERS_FAMILY_INCLUDE_SYSTEM = "entry_type_filters_family_include_system";

	public static final String ENTRY_TYPE_FILTERS_FAMILY_INCLUDE_NORMAL = "entry_type_filters_family_include_normal";

	/**
	 * ViewConfigurationFilterProvider reads these two keys as literals, so change them in both
	 * places.
	 */
	public static final String AUTHOR_FILTER_TYPE = "author_filter_type";

	public static final String AUTHOR_FILTER_USERS = "author_filter_users";
	
	/**
	 * The section URL parameter name.
	 */
	public static final String SECTION_URL_PARAMETER_NAME = "sectionurlparam";
	
	/**
	 * The section list type.
	 */
	public static final String SECTION_LIST_TYPE = "sectionlisttype";

	/**
	 * Whether to show nested comments.
	 */
	public static final String SHOW_NESTED_COMMENTS = "shownestedcomments";
	

	/**
	 * The normal view type for this view.
	 */
	public static final String NORMAL_VIEW_TYPE = "normal_view_type";
	

	/**
	 * The parameters to keep in the URL when a view generates navigation links.
	 */
	public static final String KEEP_PARAMETERS = "keep_parameters";

	/**
	 * The area of a view.
	 */
	public static final String AREA = "area";

	/**
	 * The property that indicates that a view is to log its POST parameters.
	 */
	public static final String LOG_POST_PARAMETERS = "log_post_parameters";
}
