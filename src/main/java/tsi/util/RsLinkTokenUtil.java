package tsi.util;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsResponseEntry;

/**
 * Constants and the link type enumeration shared by the code that handles the
 * RS token properties of link tokens.
 *
 */
public class RsLinkTokenUtil
{
    /**
     * These names are the keys read from the link token dialog properties; renaming one breaks
     * dialogs that store the old key.
     */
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
     * @return a Stream of the property names used by the RS link token
     * configuration dialogs.
     */
    public static final Stream<String> allLinkTokenPropertyNames()
    {
        // ENTRY_SHARED_FILE_LINK_TYPE_NAME has no matching LinkType, so that name resolves to
        // null.
        return Stream.of(
            LINK_PROP_NAME_TYPE,
            LINK_PROP_NAME_EXTERNAL_URL,
            LINK_PROP_NAME_SHARE_URL,

            LINK_PROP_NAME_TARGET_FRAME_NAME,

            LINK_PROP_NAME_TRACTIONID,
            LINK_PROP_NAME_TRACTIONID_SHOW_ID,
            LINK_PROP_NAME_TRACTIONID_SHOW_TITLE,

            LINK_PROP_NAME_RS_MODE,
            LINK_PROP_NAME_RS_VIEWSPEC,
            LINK_PROP_NAME_RS_PROJECT,
            LINK_PROP_NAME_RS_VOLUME,
            LINK_PROP_NAME_RS_TIME_SLICE,
            LINK_PROP_NAME_RS_EXPRESSION,

            LINK_PROP_NAME_WIKI_NAME,
            LINK_PROP_NAME_WIKI_NAME_PROJECT,
            LINK_PROP_NAME_WIKI_NAME_SHOW_NAME,

            LINK_PROP_NAME_USERPROFILE_ID,
            LINK_PROP_NAME_USERPROFILE_SHOW_NAME
            );
    }

    public static final String EXTERNAL_URL_LINK_TYPE_NAME = "url";
    public static final String TRACTION_CONTENT_LINK_TYPE_NAME = "tractionid";
    public static final String WIKI_LINK_TYPE_NAME = "wikilink";
    public static final String USER_PROFILE_LINK_TYPE_NAME = "userprofile";
    public static final String PROJECT_SHARED_FILE_LINK_TYPE_NAME = "share";
    public static final String ENTRY_SHARED_FILE_LINK_TYPE_NAME = "entryshare";
    public static final String TRACTION_VIEW_LINK_TYPE_NAME = "rs";

    /**
     * An enumeration of link types.
     */
    public enum LinkType implements GetProperty
    {
        /**
         * A simple external URL.
         */
        EXTERNAL_URL(EXTERNAL_URL_LINK_TYPE_NAME),

        /**
         * A reference to some kind of content.
         */
        TRACTION_CONTENT(TRACTION_CONTENT_LINK_TYPE_NAME, true),

        /**
         * A wiki link.
         */
        WIKI_LINK(WIKI_LINK_TYPE_NAME),

        /**
         * A user profile link.
         */
        USER_PROFILE(USER_PROFILE_LINK_TYPE_NAME),

        /**
         * A shared file in some project, represented by the actual public URL.
         */
        PROJECT_SHARED_FILE(PROJECT_SHARED_FILE_LINK_TYPE_NAME),

        /**
         * A Traction Explorer view (or rather, RS expression).
         */
        TRACTION_VIEW(TRACTION_VIEW_LINK_TYPE_NAME, true),

        /**
         * Each type's name must be unique, since linkTypeNameToType returns the first type whose
         * name matches.
         */
        ;

        /**
         * The name used internally and to configure dialogs.
         */
        private final String name;
        /**
         * Set to <code>true</code> if this represents something inside the system.
         * Set to <code>false</code> if it refers to something outside of RS.
         */
        private final boolean content;

        /**
         * @param name the type name.
         * @return the LinkType associated with the type name.
         */
        public static final LinkType linkTypeNameToType(String name)
        {
            // Blank names return null instead of scanning, and matching is exact and
            // case-sensitive.
            if (StringUtils.isBlank(name)) return null;

            for (LinkType type : values())
            {
                if (type.name.equals(name))
                {
                    return type;
                }
            }
            return null;
        }

        /**
         * @return the full set of link types.
         */
        public static final EnumSet<LinkType> getAllLinkTypes()
        {
            return EnumSet.allOf(LinkType.class);
        }

        /**
         * Turns strings like <code>"url, tractionid"</code> into a collection of LinkType
         * objects.
         *
         * <p>
         * This call handles two special case strings: <code>"*"</code> and <code>"all"</code> will
         * cause the routine to return a collection of all existing types. </p> <p>
         * Note that the names rather than the enum type names like
         * {@link LinkType#EXTERNAL_URL EXTERNAL_URL} are used here.</p>
         *
         * @param names types represented with names.
         * @return valid types.
         */
        public static final EnumSet<LinkType> linkTypeNamesToTypes(String names)
        {
            if (StringUtils.isBlank(names))
            {
                // A blank list gives an empty set; "*" or "all" in any case gives every type.
                return EnumSet.noneOf(LinkType.class);
            }
            else if ("*".equals(names) || "all".equalsIgnoreCase(names))
            {
                return LinkType.getAllLinkTypes();
            }
            else
            {
                EnumSet<LinkType> ret = EnumSet.noneOf(LinkType.class);
                // Each comma-separated piece goes through linkTypeNameToType; adding into an
                // EnumSet drops duplicates.
                NativeTypeConversion.stringToList(
                    names,
                    ret,
                    false,
                    LinkType::linkTypeNameToType,
                    ",");
                return ret;
            }
        }

        /**
         * @param entry an entry returned by a link resolution. We need to understand a
         * little about the origin and structure of the entry in order to make this analysis.
         *
         * @return the effective LinkType for the entry.
         */
        public static final LinkType getLinkType(RsResponseEntry entry)
        {
            // Type 4 results are split by target: one user gives a profile, one content item gives
            // content, anything else is a view.
            if (entry.getType() == 4)
            {
                if (singleTargetUser(entry))
                {
                    return USER_PROFILE;
                }
                else if (singleTargetContent(entry))
                {
                    return TRACTION_CONTENT;
                }
                else
                {
                    return TRACTION_VIEW;
                }
            }
            else if (entry.getType() == 21)
            {
                return WIKI_LINK;
            }
            else if (entry.url.startsWith("/db/share/"))
            {
                return PROJECT_SHARED_FILE;
            }
            else
            {
                return EXTERNAL_URL;
            }
        }

        private static final boolean singleTargetUser(RsResponseEntry entry)
        {
            if ((entry.misc != null) && (entry.misc.size() == 1) && (entry.misc.elementAt(0) instanceof User))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        private static final boolean singleTargetContent(RsResponseEntry entry)
        {
            // Content needs a target object plus either exactly one misc element or an object of
            // type 2 or 4.
            if ((entry.object != null) && ((entry.misc != null && entry.misc.size() == 1) || (entry.object.type == 2) || (entry.object.type == 4)))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        private LinkType(String name)
        {
            this(name, false);
        }

        private LinkType(String name, boolean content)
        {
            this.name = name;
            this.content = content;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        public final String toString()
        {
            // toString returns the dialog name, not the enum constant name, so string
            // concatenation yields values linkTypeNameToType accepts.
            return name;
        }

        /**
         * @return this link type's name.
         */
        public final String getName() {
        	return name;
        }

        /*
         * (non-Javadoc)
         * @see com.bralatix.sdk.props.GetProperty#getProperty(java.lang.String)
         */
        @Override
        public final String getProperty(String propName)
        {
            if ("name".equals(propName))
            {
                return name;
            }
            else if ("display_name".equals(propName))
            {
                // The display name is a localized string keyed by the type name, for example
                // "tinymce_insert_link_type_url".
                return i18n.core("tinymce_insert_link_type_" + name);
            }
            else
            {
                return null;
            }
        }

        /**
         * @see com.bralatix.sdk.props.GetProperty#getPropertyNames()
         */
        public final Set<String> getPropertyNames()
        {
            return ImmutableSet.of("name", "display_name");
        }

        /**
         * @return whether this is a link to something in the internal system.
         */
        public final boolean isContent()
        {
            return this.content;
        }

    }

}
