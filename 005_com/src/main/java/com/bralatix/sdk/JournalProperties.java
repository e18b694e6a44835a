package com.bralatix.sdk;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.view.Section;

import java.util.List;

/**
 * The properties that the server has to managing the journal.
 * 
 */
public interface JournalProperties extends GetProperty
{
    /**
     * The Server Tabs Property of the journal.
     */
    public static final String PROP_NAME_SERVER_TABS            = "server_tabs";

    /**
     * The Project Tabs Property of the journal.
     */
    public static final String PROP_NAME_PROJECTS_TABS          = "projects_tabs";

    /**
     * The User Directory Namespace Property prefix.
     */
    public final static String NAMESPACE_USER_DIRECTORY         = "userdirectory";

    /**
     * The File Repository Namespace Property prefix.
     */
    public final static String NAMESPACE_FILE_REPOSITORY        = "attachmentstore";

    /**
     * the property that specifies this journal's authentication providers
     */
    public final static String PROP_NAME_AUTH_PROV              = "authprovider";

    /**
     * The property that specifies this journal's LDAP configuration
     */
    public final static String PROP_NAME_LDAP_INFO              = "ldap";

    /**
     * The property that specifies this journal's RBAC configuration
     */
    public final static String PROP_NAME_RBAC_INFO              = "rbac";

    /**
     * The property that specifies this journal's display name, the name the user sees when
     * visiting the journal.
     */
    public final static String PROP_NAME_DISPLAY_NAME           = "displayname";

    /**
     * The property specifying the journal's email notification templates.
     */
    public final static String PROP_NAME_EMAIL_TEMPLATES        = "emailtemplates";

    /**
     * The property specifying the order in which front page sections appear
     */
    public static final String PROP_NAME_FRONTPAGE_SECTIONS     = "frontpagesections";

    /**
     * The front page shortname
     */
    public static final String PROP_NAME_FRONTPAGE_NAME         = "frontpage_name";

    /**
     * The front page title (long name);
     */
    public static final String PROP_NAME_FRONTPAGE_TITLE        = "frontpage_title";

    /**
     * The property specifying the Journal mail address to use when creating entries via email.
     */
    public static final String PROP_NAME_MAILBOX_ADDRESS        = "mailaddr";

    /**
     * The property specifying the "friendly" portion of the journal's full mail address.
     */
    public static final String PROP_NAME_MAILBOX_FRIENDLY       = "mailfriendly";

    /**
     * Indicates if the mailbox is enabled (i.e. new entries should be automatically created
     * whenever an email is received).
     */
    public static final String PROP_NAME_MAILBOX_ACTIVE         = "mailactive";

    /**
     * Name of the locale the journal is set to.
     */
    public static final String PROP_NAME_LOCALE                 = "locale";

    /**
     * the default project template for new projects.
     */
    public final static String PROP_NAME_DEFAULT_PROJECT_TEMPLATE = "projecttemplate";

    /**
     * this property contains the default project for creating new entries from announce.
     */
    public static final String PROP_NAME_TRACKBACK_PROJID       = "trackbackprojid";

    /**
     * this property contains the revision number of the most recent build of traction that was used
     * for running this journal.
     */
    public static final String PROP_NAME_LAST_RUN_WITH          = "lastrunwith";

    /**
     * this property is true if the user accounts in this journal need to be migrated
     */
    public static final String PROP_NAME_MUST_MIGRATE_USERS     = "migrateusers";

    /**
     * Contains the default custom label action set XML allowing the administrator to configure the
     * actions taken automatically when a user applies a certain label.
     */
    public static final String PROP_NAME_CUSTOM_LABEL_ACTION_SET = "customlabelactionset";

    /**
     * contains the access control configuration used when creating new projects.
     */
    public final static String PROP_NAME_NEW_PROJECT_ACL                 = "new_project_acl";

    /**
     * contains the list of "default" groups for when a new project is created
     */
    public final static String PROP_NAME_NEW_PROJECT_GROUPS              = "new_project_groups";

    /**
     * Contains the access control list of the Journal.
     */
    public final static String PROP_NAME_ACL                             = "acl";

    /**
     * Contains the list of group definitions.
     */
    public final static String PROP_NAME_GROUPS                          = "groups";

    /**
     * whether the user receives a rebuild warning from the system
     */
    public final static String PROP_NAME_REBUILD_WARNING                 = "rebuild_warning";

    /**
     * contains where we last backed up the journal to
     */
    public final static String PROP_NAME_REBUILD_BACKUP                  = "rebuild_backup";

    /**
     * User specified mail routing rules
     */
    public final static String PROP_NAME_MAIL_ROUTING_RULES              = "mail_routing";

    // journal defaults

    /**
     * whether the liveblog feature is enabled or disabled for its entries.
     */
    public final static String PROP_NAME_LIVEBLOG_ENABLED                = "liveblog_enabled";

    /**
     * whether the status feature is enabled or disabled for its entries.
     */
    public final static String PROP_NAME_STATUS_ENABLED                  = "status_enabled";

    /**
     * default user filter setting in prefs (prior to users creating individual filter settings)
     */
    public static final String PROP_NAME_FILTER_ENTRY_TYPES_NORMAL       = "filter_entry_types_normal";

    /**
     * default number of hours allocated to tasks (if not specified)
     */
    public static final String PROP_NAME_DEFAULT_TASK_ESTIMATE_HOURS     = "default_task_estimate_hours";

    /**
     * defaults used when converting effort duration values between hours, days, weeks and years.
     */
    public static final String PROP_NAME_EFFORT_DURATION_DEFAULT_HOURS_PER_DAY = "effort_duration_default_hours_per_day";
    /**
     * Together with the hours-per-day key above, these keys are the conversion factors for effort
     * durations. For example, with 8 hours per day and 5 days per week, one week of effort
     * converts to 40 hours. The factors multiply in sequence, so changing one changes every larger
     * unit built on it.
     */
    public static final String PROP_NAME_EFFORT_DURATION_DEFAULT_DAYS_PER_WEEK = "effort_duration_default_days_per_week";
    /**
     * Completes the chain from hours to years. For example, with 8 hours per day, 5 days per week
     * and 48 weeks per year, one year is 8 × 5 × 48 = 1920 hours. The key names are the strings
     * looked up through GetProperty, so renaming one stops existing values from being found.
     */
    public static final String PROP_NAME_EFFORT_DURATION_DEFAULT_WEEKS_PER_YEAR = "effort_duration_default_weeks_per_year";

    /*
     * methods
     */

    /**
     * gets the display name of the journal
     * 
     * @return the journal's display name
     */
    String getDisplayName();

    /**
     * get the default custom label action set object for this journal.
     * 
     * @return a CustomLabelActionSet object containing the default custom label action set
     */
    CustomLabelActionSet getCustomLabelActionSet(Context context);

    /**
     * gets the short name of the journal's default front page
     * 
     * @return the front page name
     */
    String getFrontpageName();

    /**
     * gets the title of the journal's default front page
     * 
     * @return the front page title
     */
    String getFrontpageTitle();

    /**
     * gets the list of front page sections, in the proper order
     * 
     * @return the list of front page sections, in order
     */
    List<? extends Section> getFrontpageSections(Context context);

    /**
     * Returns the server principal group list
     *
     * @param context the context to use, must have system-level authorities
     *
     * @throws AuthenticationException If the {@code Context} lacks the necessary authorities
     */
    List<Principal> getServerPrincipalGroups(Context context) throws AuthenticationException;

    /**
     * get the journal's ACL.
     * 
     * @return that journal's ACL
     */
    Acl getAccessControlList();

    /**
     * gets the mail address of this journal.
     * 
     * @return the journal's mail address, or null if the property is unset
     */
    String getMailboxAddress();

    /**
     * gets the friendly mailbox address of this journal.
     * 
     * @return the journal's mailbox friendly name, or null if the property is unset
     */
    String getMailboxFriendlyName();

    /**
     * Whether or not mail routing is enabled on this server.
     * 
     * @return true if mail routing is enabled, false if not
     */
    boolean getMailboxEnabled();

    /**
     * get the project settings template for new projects.
     * 
     * @return the default project settings object for new projects
     */
    ProjectSettings getDefaultProjectSettings();

    /**
     * get the default user preferences for this journal.
     * 
     * @param context The authenticated context to use.
     * 
     * @return the default user preferences, represented by a UserPreferences object
     */
    UserPreferences getDefaultUserPreferences(Context context);

    /**
     * the cookie defaults
     * 
     * @return a getproperty object with the cookie defaults
     */
    GetProperty getCookieDefaults();

    /**
     * get the default project template.
     * 
     * @return a ProjectTemplate object containing the default template
     */
    ProjectTemplate getDefaultProjectTemplate();

}
