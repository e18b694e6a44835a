/*
 * Declares a project's configuration: string keys for the properties it stores, read through the
 * lookups inherited from GetProperty, and typed accessors for the settings other SDK code needs.
 * Project reaches these settings through getSettings(). Its hasMembers default calls
 * hasMembers(context) when no status filter is given, getRoots builds an entry set from
 * getRoots(context), and getHomeEntry reads the home entry key as a long. A few accessors are
 * marked ignore for SDL, Beta or Deprecated.
 */
package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.edit.EntryFilter;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.mail.input.AliasLabelRule;
import com.bralatix.sdk.mail.input.HeaderLabelRule;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.Section;

import java.util.List;

public interface ProjectSettings extends GetProperty {

	/**
	 * Each key is the literal name passed to the inherited property getters, so changing a value
	 * changes which stored property the constant reads.
	 */
	public static final String ATTR_ANONYMOUSID    = "anonid";
	public static final String ATTR_NPCATS         = "npcats";
	public static final String ATTR_NPSTYLES       = "npstyle";
	public static final String ATTR_NPVOLUME       = "npvol";
	public static final String ATTR_NPSLICE        = "npslice";
	public static final String ATTR_DISPLAY_NAME   = "displayname";
	public static final String ATTR_SHORT_DESC     = "sdesc";
	public static final String ATTR_LONG_DESC      = "ldesc";
	public static final String ATTR_IS_IN_DIGEST   = "isindigest";
	public static final String ATTR_MASTHEAD_IMG   = "mstimg";
	public static final String ATTR_MASTHEAD_LINK  = "msglnk";
	public static final String ATTR_MASTHEAD_TEXT  = "msgtxt";
	public static final String ATTR_STYLESHEET     = "style";

    public static final String ATTR_MAIL_ACTIVE  = "mailactive";
    public static final String ATTR_MAIL_PROTO   = "mailprotocol";
    public static final String ATTR_MAIL_USER    = "mailuser";
    public static final String ATTR_MAIL_PW      = "mailpassword";
    public static final String ATTR_MAIL_FOLDER  = "mailfolder";
    public static final String ATTR_MAIL_HOST    = "mailhost";
    public static final String ATTR_MAIL_SMTP    = "mailsmtp";
    public static final String ATTR_MAIL_INTERVAL= "mailinterval";

    public static final String ATTR_MAIL_TONAMES = "mailto";
    public static final String ATTR_MAIL_TOCATS  = "mailcats";
    public static final String ATTR_MAIL_ADDR    = "mailaddr";
    public static final String ATTR_MAIL_ADMIN_ADDR    = "mailadminaddr";

    public static final String ATTR_MAIL_HEADERMATCHERS    = "mailheadermatchers";

    /**
     * Port and encryption keys come in pairs, one each for POP3 and IMAP, so code that reads them
     * must pick the pair for the configured protocol.
     */
    public static final String ATTR_MAIL_POP3_PORT    = "mail_pop_port";
    public static final String ATTR_MAIL_IMAP_PORT    = "mail_imap_port";

    public static final String ATTR_MAIL_IMAP_ENCRYPTION    = "mail_imap_encryption";
    public static final String ATTR_MAIL_POP3_ENCRYPTION    = "mail_pop_encryption";

    public static final String ATTR_MAIL_FILTERS  = "mailfilters";

    public static final String ATTR_ENTRY_FILTERS = "entryfilters";

    /**
     * Unlike the string keys around them, these three ints are distinct powers of two, so they can
     * be OR-ed and tested with a mask: ATTR_PROJ_ACTIVE | ATTR_PROJ_ENTRY is 5, and 5 &
     * ATTR_PROJ_VIEW is 0.
     */
    public static final int	   ATTR_PROJ_ACTIVE   = 1;
    public static final int	   ATTR_PROJ_VIEW     = 2;
    public static final int	   ATTR_PROJ_ENTRY    = 4;

    public static final String ATTR_COMMENTS_ONLY_TO_MOD        = "conlytomod";
    public static final String ATTR_QUESTIONS_ONLY_TO_MOD       = "qonlytomod";
    public static final String ATTR_MODERATION_PROJ_ID          = "moderationprojid";
    public static final String ATTR_EMAIL_DEFAULT_SUBJECT       = "defaultmailsubject";
    public static final String ATTR_EMAIL_DEFAULT_FROM          = "defaultmailfrom";
    public static final String ATTR_EMAIL_HEADER_VOLUME         = "mailhdrvol";
    public static final String ATTR_DEFAULT_ENTRY_STYLE         = "defaultentrystyle";


    public static final String ATTR_AUTO_VERSION_CONTROL_ATTACHMENTS = "autovc_attachments";

    public static final String ATTR_SIDEBAR_ID                  =     "sidebarid";

    public static final String ATTR_NEWSPAGE_SECTIONS			=     "newspagesections";

    public static final String ATTR_ACL							=     "acl";

    public static final String ATTR_GROUPS                      =     "groups";

    public static final String ATTR_SHAREPORTLET_FILECOUNT      =     "shareportlet_filecount";  // how many files will we show in the sharebox portlet

    public static final String ATTR_NEWSPAGE_NAME               =     "newspage_name";
    public static final String ATTR_NEWSPAGE_TITLE              =     "newspage_title";
    public static final String ATTR_SHOW_NEWSPAGE_TITLE         =     "show_newspage_title";

    public static final String ATTR_LINK_BY_NAMES_REQUIRED      =     "link_by_names_required";
    public static final String ATTR_LINK_BY_NAMES_DEFAULT       =     "link_by_names_default";

    public static final String ATTR_PUBLISH_IMMEDIATELY_DEFAULT =     "publish_immediately_default";
    public static final String ATTR_PUBLISH_CHOOSE_PUBSTATUS    =     "publish_choose_pubstatus";

    public static final String ATTR_TABS                        =     "tabs";
    
    public static final String ATTR_PROJECT_MEMBERS_GROUP_ID    =     "project_members";
    
    /**
     * Project.getHomeEntry reads this key with getLongProperty and a Long.MIN_VALUE default, then
     * builds a TractionId from the long. If that id is not valid, it uses entry 1 of the project's
     * main series.
     */
    public static final String ATTR_PROJECT_HOME_ENTRY_FQID     =     "home_entry_fqid";

    public static final String ATTR_PROJECT_TOC_ROOT_FQIDS      = "roots";  // comma separated list of fqids
	
    public static final String INIT_PROJ_ENTRY       =    "init_proj_entry";
    public static final String INIT_PROJ_ENTRY_CLASS       =    "init_proj_entry_class";
    public static final String INIT_PROJ_ENTRY_CUSTOM_TYPE =    "init_proj_entry_custom_type";
    public static final String INIT_PROJ_ENTRY_PROP_NS  =    "init_proj_entry_prop";
    public static final String ATTR_INVITATIONS_ALLOWED =    "invitations_allowed";
    public static final String ATTR_INVITATIONS_MINIMUM_PERMISSIONS = "invitations_minimum_permissions";
    public static final String ATTR_ENTRY_DATE_DISPLAY_TYPE          = "entry_date_display_type";
    public static final String ATTR_ENTRY_ATTRIBUTION_DISPLAY_TYPE   = "entry_attribution_display_type";
    
    /** Include volumes in the external search engine index */
    public static final String ATTR_EXTSEARCH_INCLUDE = "extsearch_include";
    
    /** How to include/exclude project share files in the external search engine index */ 
    public static final String ATTR_EXTSEARCH_SHARE_INCLUDE = "extsearch_share_include";

    // namespace: property on Principal that refers to a user associated with the principal
    public static final String ATTR_NAMESPACE_ASSOCIATED_USER = "associated_user";

    /**
     * The stored key is specialcats, which does not follow the constant's name, so a search for
     * the constant name will not find uses of the literal.
     */
    public static final String ATTR_LABEL_PROPERTIES = "specialcats";


	public Project getProject();

	public Logo getLogo(Context context);

    public String getLogoURL(Context context);

    public boolean isSkinOverride();

	public Skin getSkin(Context context);

    public TractionId getSidebarEntryId(Context context);

    public boolean hasRoots();

    /**
     * Project.getRoots reads roots.length without a null check and returns an empty entry set when
     * the length is zero, so an implementation must return an empty array, not null, when no roots
     * are set.
     */
    public TractionId[] getRoots(Context context);

    public List<? extends Section> getNewspageSections(Context context);

    public String getNewspageName();

    public String getNewspageTitle();

    public boolean getShowNewspageTitle();

    /**
     * Project.hasMembers calls this only when its status filter is null. When a filter is given,
     * it asks getMembers(context).hasAny(status) instead.
     */
    public boolean hasMembers(Context context);

    /**
     * It sets recurse = false in its SDL annotation, unlike the other accessors in this interface.
     */
    @SDL(recurse = false)
    public Principal getMembersGroup(Context context);

    /**
     * Hidden from SDL; it returns the members group as an encoded string, not as the Principal
     * object that getMembersGroup gives.
     */
    @SDL(ignore = true)
    public String getMembersGroupPrincipalEncoding(Context context);

	public boolean requiresNamedArticles();

	public boolean nameArticlesByDefault();

	public boolean publishEntriesByDefault();

	public boolean authorsCanChangePublishStatus();

	public String getDefaultEntryStyle();

    /**
     * Both default email reply accessors are deprecated and marked ignore for SDL. Only the
     * from-address one needs a Context.
     */
    @Deprecated
    @SDL(ignore = true)
    public String getDefaultEmailReplySubject();

    @Deprecated
    @SDL(ignore = true)
    public String getDefaultEmailReplyFromAddress(Context context);

    /**
     * Entry filters and mail filters are returned as arrays, while the header and alias label
     * rules below are returned as Lists.
     */
    public EntryFilter[] getEntryFilters();

    public boolean getMailboxEnabled();

    public String getMailboxAddress(Context context);

    public String getMailboxAdminAddress(Context context);

    public List<HeaderLabelRule> getHeaderLabelRules();

    public List<AliasLabelRule> getAliasLabelRules();

    public MailFilter[] getMailFilters();

    public boolean isSuitableCatchAllProject();

    /**
     * Returns the project's ACL without a Context. getPrincipalGroups, by contrast, needs one and
     * can throw AuthenticationException.
     */
    public Acl getAccessControlList();

    public List<Principal> getPrincipalGroups(Context context) throws AuthenticationException;

    /**
     * These two defaults are returned as enums nested in Entry, not as the raw strings most other
     * settings use.
     */
    public Entry.StandardIntrinsicDateType getDefaultEntryDateDisplayType();

    public Entry.AttributionDisplayType getDefaultEntryAttributionDisplayType();

    /**
     * Returns true if this project should be included in the project's external search engine index,
     * false otherwise
     */
    public boolean includeInExternalSearchEngineIndex();

    /**
     * Returns how the project's external search engine index should handle share files
     */
    @Beta
    public SearchEngine.IndexIncludeMode getShareFileSearchEngineIndexIncludeMode();

}
