/*
 * Defines link types and the property keys that a link token carries, and sorts response entries
 * into link types. LinkType ties each constant to a lowercase wire name and turns single names or
 * comma lists back into constants. getLinkType looks at an RsResponseEntry's type code, misc list,
 * object and url to pick a type. Each constant also reports its name and a localized display name
 * through the GetProperty interface.
 */
package tsi.util;

import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.EnumSet;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsResponseEntry;

public class RsLinkTokenUtil
{
	public static final String EXTERNAL_URL_LINK_TYPE_NAME = "url";
	public static final String TRACTION_CONTENT_LINK_TYPE_NAME = "tractionid";
	public static final String WIKI_LINK_TYPE_NAME = "wikilink";
	public static final String USER_PROFILE_LINK_TYPE_NAME = "userprofile";

	public static final String PROJECT_SHARED_FILE_LINK_TYPE_NAME = "share";
	public static final String ENTRY_SHARED_FILE_LINK_TYPE_NAME = "entryshare";

	public static final String TRACTION_VIEW_LINK_TYPE_NAME = "rs";

	public static final String LINK_PROP_NAME_TYPE = "type";

	public static final String LINK_PROP_NAME_TARGET_FRAME_NAME = "target_frame_name";
	public static final String LINK_PROP_NAME_EXTERNAL_URL = "external_url";
	public static final String LINK_PROP_NAME_SHARE_URL = "share_url";

	public static final String LINK_PROP_NAME_TRACTIONID = "tractionid";
	public static final String LINK_PROP_NAME_TRACTIONID_SHOW_ID = "tractionid_showid";
	public static final String LINK_PROP_NAME_TRACTIONID_SHOW_TITLE = "tractionid_showtitle";

	public static final String LINK_PROP_NAME_RS_MODE = "rs_mode";
	public static final String LINK_PROP_NAME_RS_VIEWSPEC = "rs_viewspec";
	public static final String LINK_PROP_NAME_RS_PROJECT = "rs_proj";
	public static final String LINK_PROP_NAME_RS_VOLUME = "rs_volume";
	public static final String LINK_PROP_NAME_RS_TIME_SLICE = "rs_timeslice";
	public static final String LINK_PROP_NAME_RS_EXPRESSION = "rs_expression";

	public static final String LINK_PROP_NAME_WIKI_NAME = "wikiname";
	public static final String LINK_PROP_NAME_WIKI_NAME_PROJECT = "wikiname_proj";
	public static final String LINK_PROP_NAME_WIKI_NAME_SHOW_NAME = "wikiname_showname";

	public static final String LINK_PROP_NAME_USERPROFILE_ID = "userprofile_userid";
	public static final String LINK_PROP_NAME_USERPROFILE_SHOW_NAME = "userprofile_showname";

	/**
	 * Builds a fresh stream of all 18 LINK_PROP_NAME_ keys on each call, because a Stream can be
	 * consumed only once; a new key appears here only if it is added to this list.
	 */
	public static final Stream<String> allLinkTokenPropertyNames()
	{
		return Stream.of(LINK_PROP_NAME_TYPE, LINK_PROP_NAME_EXTERNAL_URL, LINK_PROP_NAME_SHARE_URL, LINK_PROP_NAME_TARGET_FRAME_NAME, LINK_PROP_NAME_TRACTIONID, LINK_PROP_NAME_TRACTIONID_SHOW_ID, LINK_PROP_NAME_TRACTIONID_SHOW_TITLE, LINK_PROP_NAME_RS_MODE, LINK_PROP_NAME_RS_VIEWSPEC, LINK_PROP_NAME_RS_PROJECT, LINK_PROP_NAME_RS_VOLUME, LINK_PROP_NAME_RS_TIME_SLICE,
				LINK_PROP_NAME_RS_EXPRESSION, LINK_PROP_NAME_WIKI_NAME, LINK_PROP_NAME_WIKI_NAME_PROJECT, LINK_PROP_NAME_WIKI_NAME_SHOW_NAME, LINK_PROP_NAME_USERPROFILE_ID, LINK_PROP_NAME_USERPROFILE_SHOW_NAME);
	}

	public static enum LinkType implements GetProperty
	{
		EXTERNAL_URL(EXTERNAL_URL_LINK_TYPE_NAME), TRACTION_CONTENT(TRACTION_CONTENT_LINK_TYPE_NAME, true), WIKI_LINK(WIKI_LINK_TYPE_NAME), USER_PROFILE(USER_PROFILE_LINK_TYPE_NAME), PROJECT_SHARED_FILE(PROJECT_SHARED_FILE_LINK_TYPE_NAME), TRACTION_VIEW(TRACTION_VIEW_LINK_TYPE_NAME, true);

		/**
		 * Matches the lowercase wire name rather than the enum constant name, and is
		 * case-sensitive: 'url' gives EXTERNAL_URL, while 'URL', 'EXTERNAL_URL', blank input and
		 * unknown names give null.
		 */
		public static final LinkType linkTypeNameToType(final String name)
		{
			if (StringUtils.isBlank(name))
				return null;

			for (final LinkType type : values())
				if (type.name.equals(name))
					return type;

			return null;
		}

		public static final EnumSet<LinkType> getAllLinkTypes()
		{
			return EnumSet.allOf(LinkType.class);
		}

		/**
		 * Accepts '<code>*</code>' or '<code>all</code>'; otherwise returns a
		 * set of only the types with names appearing (comma-separated, in any
		 * order) in the given string.
		 */

		public static final EnumSet<LinkType> linkTypeNamesToTypes(final String names)
		{
			if (StringUtils.isBlank(names))
				return EnumSet.noneOf(LinkType.class);

			// The wildcards are checked only against the whole string, so 'url,*' is parsed as a
			// list and does not mean all types.
			if ("*".equals(names) || "all".equalsIgnoreCase(names))
				return getAllLinkTypes();

			final EnumSet<LinkType> ret = EnumSet.noneOf(LinkType.class);
			// Each comma-separated piece goes through linkTypeNameToType into ret; an EnumSet
			// holds each constant once, so 'url,wikilink,url' yields {EXTERNAL_URL, WIKI_LINK}.
			NativeTypeConversion.stringToList(names, ret, false, (name) -> linkTypeNameToType(name), ",");
			return ret;
		}

		/**
		 * Type code 4 is split three ways in this order: a lone User in misc gives USER_PROFILE
		 * before the content test runs, so such an entry never becomes TRACTION_CONTENT, and
		 * failing both tests gives TRACTION_VIEW. Code 21 gives WIKI_LINK, and any other code is
		 * decided by the url alone.
		 */
		public static final LinkType getLinkType(final RsResponseEntry entry)
		{
			if (entry.getType() == 4)
			{
				if (singleTargetUser(entry))
					return USER_PROFILE;

				if (singleTargetContent(entry))
					return TRACTION_CONTENT;

				return TRACTION_VIEW;
			}

			if (entry.getType() == 21)
				return WIKI_LINK;

			if (entry.url.startsWith("/db/share/"))
				return PROJECT_SHARED_FILE;

			return EXTERNAL_URL;
		}

		private static final boolean singleTargetUser(final RsResponseEntry entry)
		{
			if (((entry.misc != null) && ((entry.misc.size() == 1) && (entry.misc.elementAt(0) instanceof User))))
				return true;
			else
				return false;
		}

		/**
		 * Requires a non-null object, and then either exactly one misc item or an object type of 2
		 * or 4; for example, object.type 4 with misc null returns true.
		 */
		private static final boolean singleTargetContent(final RsResponseEntry entry)
		{
			// A single misc item, or an object of type 2 or 4
			if ((entry.object != null) && ((entry.misc != null && (entry.misc.size() == 1)) || (entry.object.type == 2) || (entry.object.type == 4)))
				return true;
			else
				return false;
		}

		private final String name;
		/**
		 * True only for TRACTION_CONTENT and TRACTION_VIEW.
		 */
		private final boolean content;

		LinkType(final String name)
		{
			this(name, false);
		}

		LinkType(final String name, final boolean content)
		{
			this.name = name;
			this.content = content;
		}

		@Override
		public final String toString()
		{
			return name;
		}

		@Override
		public final String getName()
		{
			return name;
		}

		@Override
		public final String getProperty(final String propName)
		{
			// 'display_name' is looked up through i18n.core with the key
			// 'tinymce_insert_link_type_' plus the wire name, e.g. 'tinymce_insert_link_type_rs'
			// for TRACTION_VIEW; any name other than the two listed returns null.
			if ("name".equals(propName))
				return name;

			if ("display_name".equals(propName))
				return i18n.core("tinymce_insert_link_type_" + name);

			return null;
		}

		@Override
		public final String[] getPropertyNames()
		{
			return new String[] { "name", "display_name" };
		}

		public final boolean isContent()
		{
			return content;
		}
	}
}
