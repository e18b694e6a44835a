package com.bralatix.sdk;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.view.SectionList;

import java.util.List;

/**
 * Journal-wide properties. 
 */
public interface JournalProperties extends GetProperty {

    /**
     * The string values, not the Java constant names, are what get passed as property names. Each
     * constant's value should stay as written even if the constant is renamed.
     */
    public static final String PROP_NAME_SERVER_TABS     = "server_tabs";
    public static final String PROP_NAME_PROJECTS_TABS   = "projects_tabs";
    
    
    /**
     * The constant name and its value differ here: NAMESPACE_FILE_REPOSITORY holds
     * "attachmentstore". Look keys up through the constant rather than spelling them from its
     * name.
     */
    public static final String NAMESPACE_USER_DIRECTORY                 = "userdirectory";
    public static final String NAMESPACE_FILE_REPOSITORY                = "attachmentstore";

    
    /**
     * These three are separate keys, so each of the authentication provider, LDAP and RBAC
     * settings is read under its own name.
     */
    public static final String PROP_NAME_AUTH_PROV                      = "authprovider";
    public static final String PROP_NAME_LDAP_INFO                      = "ldap";
    public static final String PROP_NAME_RBAC_INFO                      = "rbac";

    public static final String PROP_NAME_DISPLAY_NAME                   = "displayname";
    public static final String PROP_NAME_EMAIL_TEMPLATES                = "emailtemplates";
    
    public static final String PROP_NAME_FRONTPAGE_SECTIONS             = "frontpagesections";
    public static final String PROP_NAME_FRONTPAGE_NAME                 = "frontpage_name";
    public static final String PROP_NAME_FRONTPAGE_TITLE                = "frontpage_title";
    
    /**
     * These keys correspond to getMailboxAddress, getMailboxFriendlyName and getMailboxEnabled
     * below. The stored key for the address is "mailaddr", not the longer constant name.
     */
    public static final String PROP_NAME_MAILBOX_ADDRESS                = "mailaddr";
    public static final String PROP_NAME_MAILBOX_FRIENDLY               = "mailfriendly";
    public static final String PROP_NAME_MAILBOX_ACTIVE                 = "mailactive";    

    public static final String PROP_NAME_LOCALE                         = "locale";
        
    public static final String PROP_NAME_DEFAULT_PROJECT_TEMPLATE       = "projecttemplate";
    
    public static final String PROP_NAME_TRACKBACK_PROJID               = "trackbackprojid";
    public static final String PROP_NAME_LAST_RUN_WITH                  = "lastrunwith";
    public static final String PROP_NAME_MUST_MIGRATE_USERS             = "migrateusers";
    
    public static final String PROP_NAME_CUSTOM_LABEL_ACTION_SET        = "customlabelactionset";
    
    /**
     * NEW_PROJECT_ACL and ACL are distinct strings, as are NEW_PROJECT_GROUPS and GROUPS. A value
     * stored under one pair is never read under the other.
     */
    public static final String PROP_NAME_NEW_PROJECT_ACL                = "new_project_acl";
    public static final String PROP_NAME_NEW_PROJECT_GROUPS             = "new_project_groups";
    public static final String PROP_NAME_ACL                            = "acl";
    public static final String PROP_NAME_GROUPS                         = "groups";
    
    public static final String PROP_NAME_REBUILD_WARNING                = "rebuild_warning";
    public static final String PROP_NAME_REBUILD_BACKUP                 = "rebuild_backup";
    
    public static final String PROP_NAME_MAIL_ROUTING_RULES             = "mail_routing";
    public static final String PROP_NAME_LIVEBLOG_ENABLED               = "liveblog_enabled";
    
    public static final String PROP_NAME_STATUS_ENABLED                 = "status_enabled";
    
    public static final String PROP_NAME_FILTER_ENTRY_TYPES_NORMAL      = "filter_entry_types_normal";
    
    public static final String PROP_NAME_DEFAULT_TASK_ESTIMATE_HOURS    = "default_task_estimate_hours";
    
    /**
     * The three effort-duration defaults are separate keys. Each is read independently, and none
     * is derived from the others in this interface.
     */
    public static final String PROP_NAME_EFFORT_DURATION_DEFAULT_HOURS_PER_DAY    = "effort_duration_default_hours_per_day";
    public static final String PROP_NAME_EFFORT_DURATION_DEFAULT_DAYS_PER_WEEK    = "effort_duration_default_days_per_week";
    public static final String PROP_NAME_EFFORT_DURATION_DEFAULT_WEEKS_PER_YEAR   = "effort_duration_default_weeks_per_year";
    
    
    
    public String                   getDisplayName();
    /**
     * Takes a Context, so the result can differ per caller, unlike getDisplayName, which takes
     * none.
     */
    public CustomLabelActionSet     getCustomLabelActionSet(Context context);
    public String                   getFrontpageName();
    public String                   getFrontpageTitle();
    public SectionList              getFrontpageSections(Context context);
    /**
     * This is the only getter in this interface declared to throw AuthenticationException. Callers
     * must handle it even though the other getters here need no checked-exception handling.
     */
    public List<Principal>          getServerPrincipalGroups(Context context) throws AuthenticationException;
    
    public Acl                      getAccessControlList();
    
    /**
     *  Inbound mailbox associated with the mailbox address.  This information is needed for adding entries to journal by sending
     *  mail to a particular address. 
     */
    public String                   getMailboxAddress();
    
    /**
     *  Friendly mailbox name for inbound mail.
     */
    public String                   getMailboxFriendlyName();
    
    /**
     *  True if mailbox is activated and mail will be correctly 
     *  received and posted to the journal in the case mailbox 
     *  address has been specified.
     */
    public boolean                  getMailboxEnabled();
    
    /**
     *  Returns the default project settings to be used.  If the settings
     *   are associated with the server, values that don't have named
     *   properties could be all on a single property or if they're
     *   grouped (defaultownerACL and defaultViewerACL), they can be 
     *   case with a single Map mapper:
     *   
     *   <ul>
     *     <li>defaultownerACL:storeACL</li>
     *     <li>defaultviewerACL:storeACL</li>
     *   </ul>
     *  @return a settings project object.
     */
    public ProjectSettings         getDefaultProjectSettings();
    
    /**
     *  Returns the default user preferences, specifically referecing
     *    where users start and any preference information
     *  @param context the context to use
     *  @return a user preferences object
     */
    public UserPreferences  getDefaultUserPreferences(Context context);
    
    /**
     * Returns the default cookie properties to be usedf for 3rd party APIs
     * and tools.
     * 
     * @return the default properties object
     */
    public GetProperty getCookieDefaults();
    
    /**
     * Returns the default project templates that can be used to identify how entries in
     *   new projects should be sorted.
     * 
     * @return the default project template object
     */
    public ProjectTemplate getDefaultProjectTemplate();
}
