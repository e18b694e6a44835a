/*
 * Declares a project's settings: string keys for stored properties, a few integer flags, and typed
 * getters, with raw property lookup inherited from GetProperty. Project reaches it through
 * getSettings(). Project.hasMembers falls back here when no status filter is given,
 * Project.hasRoots and getRoots delegate here, and Project.getHomeEntry reads the home-entry key
 * as a long. Getters that take a Context can answer differently per caller, while the
 * argument-free ones cannot.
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
import com.bralatix.sdk.view.SectionList;

import java.util.List;
import java.util.SequencedSet;
import java.util.Set;

@SDL
public interface ProjectSettings extends GetProperty {

  /**
   * These keys are matched by their string values, not by the constant names. Renaming a constant
   * changes nothing, but editing a value changes which property gets looked up.
   */
  public static final String ATTR_ANONYMOUSID = "anonid";
  public static final String ATTR_NPCATS = "npcats";
  public static final String ATTR_NPSTYLES = "npstyle";
  public static final String ATTR_NPVOLUME = "npvol";
  public static final String ATTR_NPSLICE = "npslice";
  public static final String ATTR_DISPLAY_NAME = "displayname";
  public static final String ATTR_SHORT_DESC = "sdesc";
  public static final String ATTR_LONG_DESC = "ldesc";
  public static final String ATTR_IS_IN_DIGEST = "isindigest";
  public static final String ATTR_MASTHEAD_IMG = "mstimg";
  public static final String ATTR_MASTHEAD_LINK = "msglnk";
  public static final String ATTR_MASTHEAD_TEXT = "msgtxt";
  public static final String ATTR_STYLESHEET = "style";
  public static final String ATTR_MAIL_ACTIVE = "mailactive";
  public static final String ATTR_MAIL_PROTO = "mailprotocol";
  public static final String ATTR_MAIL_USER = "mailuser";
  public static final String ATTR_MAIL_PW = "mailpassword";
  public static final String ATTR_MAIL_FOLDER = "mailfolder";
  public static final String ATTR_MAIL_HOST = "mailhost";
  public static final String ATTR_MAIL_SMTP = "mailsmtp";
  public static final String ATTR_MAIL_INTERVAL = "mailinterval";
  public static final String ATTR_MAIL_TONAMES = "mailto";
  public static final String ATTR_MAIL_TOCATS = "mailcats";
  public static final String ATTR_MAIL_ADDR = "mailaddr";
  public static final String ATTR_MAIL_ADMIN_ADDR = "mailadminaddr";
  public static final String ATTR_MAIL_HEADERMATCHERS = "mailheadermatchers";
  public static final String ATTR_MAIL_POP3_PORT = "mail_pop_port";
  public static final String ATTR_MAIL_IMAP_PORT = "mail_imap_port";
  public static final String ATTR_MAIL_IMAP_ENCRYPTION = "mail_imap_encryption";
  public static final String ATTR_MAIL_POP3_ENCRYPTION = "mail_pop_encryption";
  public static final String ATTR_MAIL_FILTERS = "mailfilters";
  public static final String ATTR_ENTRY_FILTERS = "entryfilters";
  

  /**
   * Each flag is a distinct single bit, so they can be OR-combined and tested apart; for example
   * ACTIVE|ENTRY gives 5, and 5 & VIEW is 0.
   */
  public static final int ATTR_PROJ_ACTIVE = 1;
  public static final int ATTR_PROJ_VIEW = 2;
  public static final int ATTR_PROJ_ENTRY = 4;
  
  
  public static final String ATTR_COMMENTS_ONLY_TO_MOD = "conlytomod";
  public static final String ATTR_QUESTIONS_ONLY_TO_MOD = "qonlytomod";
  public static final String ATTR_MODERATION_PROJ_ID = "moderationprojid";
  public static final String ATTR_EMAIL_DEFAULT_SUBJECT = "defaultmailsubject";
  public static final String ATTR_EMAIL_DEFAULT_FROM = "defaultmailfrom";
  public static final String ATTR_EMAIL_HEADER_VOLUME = "mailhdrvol";
  public static final String ATTR_DEFAULT_ENTRY_STYLE = "defaultentrystyle";
  public static final String ATTR_AUTO_VERSION_CONTROL_ATTACHMENTS = "autovc_attachments";
  public static final String ATTR_SIDEBAR_ID = "sidebarid";
  public static final String ATTR_NEWSPAGE_SECTIONS = "newspagesections";
  public static final String ATTR_ACL = "acl";
  public static final String ATTR_GROUPS = "groups";
  public static final String ATTR_SHAREPORTLET_FILECOUNT = "shareportlet_filecount";
  public static final String ATTR_NEWSPAGE_NAME = "newspage_name";
  public static final String ATTR_NEWSPAGE_TITLE = "newspage_title";
  public static final String ATTR_SHOW_NEWSPAGE_TITLE = "show_newspage_title";
  public static final String ATTR_LINK_BY_NAMES_REQUIRED = "link_by_names_required";
  public static final String ATTR_LINK_BY_NAMES_DEFAULT = "link_by_names_default";
  public static final String ATTR_PUBLISH_IMMEDIATELY_DEFAULT = "publish_immediately_default";
  public static final String ATTR_PUBLISH_CHOOSE_PUBSTATUS = "publish_choose_pubstatus";
  public static final String ATTR_TABS = "tabs";
  
  /**
   * Project.getHomeEntry reads the home entry key with getLongProperty and a Long.MIN_VALUE
   * default. If the id built from that value is not valid, it falls back to entry number 1 of the
   * project.
   */
  public static final String
  ATTR_PROJECT_MEMBERS_GROUP_ID = "project_members",
  ATTR_PROJECT_HOME_ENTRY_FQID = "home_entry_fqid",
  ATTR_PROJECT_TOC_ROOT_FQIDS = "roots";
  
  /**
   * These four keys share the "init_proj_entry" prefix, and each holds a separate property.
   */
  public static final String  
  INIT_PROJ_ENTRY = "init_proj_entry",
          INIT_PROJ_ENTRY_CLASS = "init_proj_entry_class",
          INIT_PROJ_ENTRY_CUSTOM_TYPE = "init_proj_entry_custom_type",
          INIT_PROJ_ENTRY_PROP_NS = "init_proj_entry_prop";
  
  
  public static final String ATTR_INVITATIONS_ALLOWED = "invitations_allowed";
  public static final String ATTR_INVITATIONS_MINIMUM_PERMISSIONS = "invitations_minimum_permissions";
  
  /*
   *   Holds one of the Entry.StandardIntrinsicDateType enum values.
   */
  public static final String ATTR_ENTRY_DATE_DISPLAY_TYPE = "entry_date_display_type";
  /*
   *   Holds one of the Entry.AttributionDisplayType enum values.
   */
  public static final String ATTR_ENTRY_ATTRIBUTION_DISPLAY_TYPE = "entry_attribution_display_type";

  
  public static final String ATTR_EXTSEARCH_INCLUDE = "extsearch_include";
  public static final String ATTR_EXTSEARCH_SHARE_INCLUDE = "extsearch_share_include";
  public static final String ATTR_NAMESPACE_ASSOCIATED_USER = "associated_user";
  
  
  /**
   * The constant name and its stored key string differ, so search for the value "specialcats" as
   * well as the name.
   */
  public static final String ATTR_LABEL_PROPERTIES = "specialcats";

  /**
   * Gives the owning project, the reverse of Project.getSettings().
   */
  @SDL(ignore=true) public Project getProject();
  /**
   * The logo used in this project.
   */
  @SDL(ignore=true) public Logo getLogo(Context caller);
  /**
   * The URL of the logo used in this project.
   */
  @SDL(ignore=true) public String getLogoURL(Context caller);
  @SDL(ignore=true) public boolean isSkinOverride();
  /**
   * Returns the style used by this project's skin.
   */
  @SDL(ignore=true) public Skin getSkin(Context caller);
  @SDL(ignore=true) public TractionId getSidebarEntryId(Context caller);

  /**
   * Project.hasRoots returns this value unchanged.
   */
  @SDL(ignore=true) public boolean hasRoots();
  /**
   * Project.getRoots calls isEmpty on the result, so a project without roots must get an empty set
   * here, never null. An empty set makes Project.getRoots return an empty entry set without asking
   * the journal.
   */
  @SDL(ignore=true) public SequencedSet<? extends TractionId> getRoots(Context caller);
  
  /**
   * In the aliases string, a colon separates a settings path from its comma-separated alternate
   * paths, and a semicolon starts the next path. Here both the project path and the journal
   * request path get newspage alternates.
   */
  public @SDL(includePaths="project.settings|,journalrequest.project.settings|",
      aliases="project.settings.newspagesections:newspage.sections,project.newspagesections;" +
               "journalrequest.project.settings.newspagesections:journalrequest.project.newspagesections,journalrequest.project.newspage.sections") SectionList getNewspageSections(Context context);
  @SDL(ignore=true) public String getNewspageName();
  @SDL(ignore=true) public String getNewspageTitle();
  @SDL(ignore=true) public boolean getShowNewspageTitle();
  
  

  /**
   * Project.hasMembers uses this only when its status filter is null. With a filter it counts the
   * member set instead, so the two answers can differ.
   */
  @SDL(ignore=true) public boolean hasMembers(Context context);
  
  /**
   * Returns the group principal for project members, which pairs with the
   * ATTR_PROJECT_MEMBERS_GROUP_ID key.
   */
  @SDL(ignore=true, recurse=false) Principal getMembersGroup(
      Context context);
  /**
   * Returns the members group as an encoded string rather than a Principal object, for code that
   * needs the text form.
   */
  @SDL(ignore=true) String getMembersGroupPrincipalEncoding(Context context);
  

  /**
   * Returns true if this project requires articles to be named.
   * An article in a project that requires named articles are required to have
   * a pagename.
   */
  @SDL(ignore=true) public boolean requiresNamedArticles();
  /**
   * Returns true if this project names articles by default.
   */
  @SDL(ignore=true) public boolean nameArticlesByDefault();
  /**
   * Returns true if this project publishes entries by default.
   */
  @SDL(ignore=true) public boolean publishEntriesByDefault();
  /**
   * Returns true if entries's authors may change the publication
   * status of those entries.
   */
  @SDL(ignore=true) public boolean authorsCanChangePublishStatus();

  @SDL(ignore=true) public String getDefaultEntryStyle();
  /**
   * Returned as a Set, so duplicate filters collapse and no order is promised.
   */
  @SDL(ignore=true) public Set<EntryFilter> getEntryFilters();
  @SDL(ignore=true) public boolean getMailboxEnabled();
  @SDL(ignore=true) public String getMailboxAddress(Context caller);
  @SDL(ignore=true) public String getMailboxAdminAddress(Context caller);

  /**
   * Header rules and alias rules come back as separate lists, and each list keeps its own order.
   */
  @SDL(ignore=true) public List<HeaderLabelRule> getHeaderLabelRules();
  @SDL(ignore=true) public List<AliasLabelRule> getAliasLabelRules();
  @SDL(ignore=true) public Set<MailFilter> getMailFilters();

  @SDL(ignore=true) public boolean isSuitableCatchAllProject();

  @SDL(ignore=true) public Acl getAccessControlList();

  /**
   * Unlike the plain getters, this lookup can fail with AuthenticationException for the given
   * caller.
   */
  @SDL(ignore=true)
  public List<Principal> getPrincipalGroups(Context caller) throws AuthenticationException;

  /**
   * Returns a value of the same enum type that the ATTR_ENTRY_DATE_DISPLAY_TYPE key is documented
   * to hold.
   */
  @SDL(ignore=true)
  public Entry.StandardIntrinsicDateType getDefaultEntryDateDisplayType();
  
  /**
   * Returns a value of the same enum type that the ATTR_ENTRY_ATTRIBUTION_DISPLAY_TYPE key is
   * documented to hold.
   */
  @SDL(ignore=true)
  public Entry.AttributionDisplayType getDefaultEntryAttributionDisplayType();
  
  /**
   * Covers the project as a whole. Shared files get a separate, more detailed mode from the getter
   * below.
   */
  @SDL(ignore=true)
  public boolean includeInExternalSearchEngineIndex();
  /**
   * Returns a mode from SearchEngine.IndexIncludeMode rather than a boolean, so shared files can
   * be handled apart from the project-wide flag above.
   */
  @SDL(ignore=true)
  @Beta
  public SearchEngine.IndexIncludeMode getShareFileSearchEngineIndexIncludeMode();
}
