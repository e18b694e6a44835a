/*
 * Reads typed settings for one journal from two property views: the journal's own properties
 * without defaults, for values that count only when set explicitly, and a read-only journal store
 * from MasterPropStore that adds default values. Most accessors load a string, number or namespace
 * from one of these views and turn it into an SDK object, falling back to a fixed value when it is
 * absent. Mail accessors combine the server-wide email switch with the journal's own mail flags
 * and address. Editing accessors wrap a freshly loaded property's editor in a one-entry
 * PropertyTable, and changes are written only through the store from getPropStoreForReadWrite.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.CustomLabelActionSet;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.admin.JournalSettingsChange;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.file.FileRepository;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.mail.MailStoreSessionSettings;
import com.bralatix.sdk.mail.input.AliasLabelRule;
import com.bralatix.sdk.mail.input.HeaderLabelRule;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropEditingInterface;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.XMLTagProperty;
import com.bralatix.sdk.props.XMLTagPropertyList;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.CustomLabelActionSet_;
import core.traction.sdk.UserContext;
import core.traction.sdk.mail.DefaultConfiguredMailStoreSessionSettings;
import core.traction.sdk.mail.input.HeaderLabelRule_;
import core.traction.sdk.mail.input.SimpleAliasLabelRule;
import core.traction.sdk.mail.input.StandardMailEntryRoutingRule;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.CollectionPortletConfig;
import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.http.InternalRequestState;
import tsi.rs.RsProjectTypeValue;
import tsi.sdk.Context_;
import tsi.sdk.props.AclProperty;
import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.props.GroupsProperty;
import tsi.sdk.props.MasterPropStore;
import tsi.util.ThreadLocalData_;

/**
 * Data interpreter for {@linkplain JournalData}.
 */
public final class JournalDataInterpreter extends NamedAtomDataInterpreter<String, JournalData<?>>
{
	/**
	 * The constructor is private, so instances are built here, pairing the journal data with its
	 * read-only journal store, which becomes readOnlyWithDefaults.
	 */
	public static final JournalDataInterpreter createInstance(JournalData<?> journalData)
	{
		return new JournalDataInterpreter(journalData, MasterPropStore.getJournalStoreReadOnly(journalData));
	}

	/**
	 * Fetches the internal state of the request bound to the current thread through
	 * ThreadLocalData_.
	 */
	private static final InternalRequestState requestState()
	{
		return ThreadLocalData_.getRequest().getInternalRequestState();
	}

	/**
	 * @param data never null
	 * @param readOnlyWithDefaults never null
	 */
	private JournalDataInterpreter(JournalData<?> data, GetProperty readOnlyWithDefaults)
	{
		super(data, readOnlyWithDefaults);
	}

	@Override
	public final PropStore getPropStoreForReadWrite(UserContext adminUserContext)
	{
		// Unlike the read-only view this interpreter holds, this store is obtained for the given
		// admin context.
		return MasterPropStore.getJournalStoreReadWrite(data, adminUserContext);
	}

	public final JournalSettingsChange getJournalSettingChanges(Context_ ctx)
	{
		return MasterPropStore.getJournalSettingChanges(ctx, data);
	}

	public final int getAuthProvider()
	{
		// Read from the journal's own properties only, so a default value is never seen and an
		// unset key yields 0.
		return SimpleProperties.loadInt(getPropertiesNoDefaults(), "authprovider", 0);
	}

	public final boolean hasUserDirectory()
	{
		// True only when userdirectory is set in the journal's own properties; a value present
		// only among the defaults does not count.
		if (getUserDirectoryName() == null)
		{
			return false;
		}
		return true;
	}

	public final String getUserDirectoryName()
	{
		return getUserDirectoryName(getPropertiesNoDefaults());
	}

	private final String getUserDirectoryName(GetProperty fromProps)
	{
		// The null default makes an absent key return null, which hasUserDirectory and
		// getUserDirectoryNameOrDefault test for.
		return SimpleProperties.loadString(fromProps, "userdirectory", null);
	}

	public final String getUserDirectoryNameOrDefault()
	{
		String name = getUserDirectoryName();
		if (name == null)
		{
			//Fall back to the default user directory; the system needs *something*.
			name = getUserDirectoryName(getPropertiesWithDefaults());
			// The warning is logged on every call that takes the fallback, and name can still be
			// null if the defaults lack the key too.
			Debug.formatWarning(Debug.err, null, "No user directory could be identified for this journal. Falling back to '"
					+ name + "'. This may cause some unexpected behaviors.");
		}
		return name;
	}

	public final String getFileRepositoryName()
	{
		return SimpleProperties.loadString(getPropertiesNoDefaults(), "attachmentstore");
	}

	public final FileRepository createFileRepository()
	{
		// Looks the repository up by the attachmentstore name, which comes from the journal's own
		// properties without defaults.
		return ConfigurationManager.getFileRepositories().getRepository(getFileRepositoryName());
	}

	public final double getLastRunWith()
	{
		return SimpleProperties.loadDouble(getPropertiesNoDefaults(), "lastrunwith", 0);
	}

	/**
	 * @return false (default) if all users have been migrated
	 */
	public final boolean getMustMigrateUsers()
	{
		return SimpleProperties.loadBoolean(getPropertiesNoDefaults(), "migrateusers", false);
	}

	public final String getDisplayName()
	{
		return data.getDisplayName();
	}

	@Deprecated
	public final CollectionPortletConfig getEmailTemplates()
	{
		CollectionPortletConfig templates = new CollectionPortletConfig();
		// Builds a new config from the emailtemplates namespace of the store with defaults on
		// every call.
		templates.loadInstance(getPropertiesWithDefaults().getNamespace("emailtemplates"), -1);
		return templates;
	}

	/**
	 * @return never null
	 */
	public final CustomLabelActionSet_ getCustomLabelActionSet()
	{
		CustomLabelActionSet_ set = new CustomLabelActionSet_();
		set.loadInstance(getPropertiesWithDefaults().getNamespace("customlabelactionset"));
		return set;
	}

	/**
	 * @return never null
	 */
	public final CustomLabelActionSet getCustomLabelActionSet(User_ user)
	{
		// A non-null, valid user's own label action set takes precedence; otherwise the
		// journal-level set is used.
		if (user != null && user.isValid())
		{
			return user.getUserDataInterpreter().getCustomLabelActionSet();
		}
		return getCustomLabelActionSet();
	}

	/**
	 * @return never null
	 */
	public final String getFrontpageName()
	{
		// defaultIfBlank treats null, empty and whitespace-only values alike: a name of "   "
		// yields the localized Front_Page text.
		return StringUtils.defaultIfBlank(
				SimpleProperties.loadString(getPropertiesNoDefaults(), "frontpage_name"),
				i18n.core("Front_Page"));
	}

	/**
	 * @return never null
	 */
	public final String getFrontpageTitle()
	{
		// Uses the same localized fallback as getFrontpageName, so an unset title and an unset
		// name show the same text.
		return StringUtils.defaultIfBlank(
				SimpleProperties.loadString(getPropertiesNoDefaults(), "frontpage_title"),
				i18n.core("Front_Page"));
	}

	/**
	 * Never null.
	 */
	private final ClassicSectionListProperty getFrontpageSectionsProperty()
	{
		// A new property is built from the frontpagesections namespace of the store with defaults
		// on every call.
		return ClassicSectionListProperty.createInitializedInstance(
				Section.PropertyType.FRONTPAGE,
				getPropertiesWithDefaults().getNamespace("frontpagesections"),
				null, null, null);
	}

	/**
	 * Never null.
	 */
	public final List<? extends Section> getFrontpageSections(Context_ ctx)
	{
		return getFrontpageSectionsProperty().getSections(ctx);
	}

	/**
	 * @return never null
	 */
	public final String getMailboxAddress()
	{
		// trimToEmpty strips surrounding whitespace and turns a missing value into an empty
		// string, which lets appearsToHavePublishedEmailAddress test isEmpty without a null check.
		return StringUtils.trimToEmpty(SimpleProperties.loadString(getPropertiesWithDefaults(), "mailaddr"));
	}

	/**
	 * @return never null
	 */
	public final String getMailboxFriendlyName()
	{
		return StringUtils.trimToEmpty(SimpleProperties.loadString(getPropertiesWithDefaults(), "mailfriendly"));
	}

	/**
	 * @return true if this journal appears to have an e-mail address
	 */
	private final boolean appearsToHavePublishedEmailAddress()
	{
		return !getMailboxAddress().isEmpty();
	}

	public final boolean hasEnabledAndPublishedMailbox()
	{
		// The && short-circuits, so the address check runs only when reading the mailbox is
		// allowed.
		return shouldTryToReadMailbox() && appearsToHavePublishedEmailAddress();
	}

	public final boolean shouldTryToReadMailbox()
	{
		// The server-wide email switch overrides every journal setting and is checked first.
		if (ServerAdmin.getServerDataInterpreter().getEmailDisabled())
		{
			return false;
		}
		if (StringUtils.isBlank(getMailboxAddress()))
		{
			return false;
		}
		// mailactive counts only when neither store sets it to true; absent in both, the mailbox
		// is not read.
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "mailactive", false);
	}

	/**
	 * @return the configured trackback project, or the invalid project if none is configured or valid
	 */
	public final Project_ getTrackbackProject()
	{
		// -1 marks no configured project; any negative value skips the lookup.
		int useId = SimpleProperties.loadInt(getPropertiesWithDefaults(), "trackbackprojid", -1);
		if (useId >= 0)
		{
			Project_ forId = Engine.atoms.getProject(useId);
			// An id with no valid project falls through to the invalid project, as does a negative
			// id.
			if (forId.isValid())
			{
				return forId;
			}
		}
		return Engine.atoms.getInvalidProject();
	}

	public final AclProperty getAclProperty()
	{
		// Reads straight from the readOnlyWithDefaults field, the same store
		// getPropertiesWithDefaults returns.
		return readOnlyWithDefaults.getNamespace("acl").getProperty("data", AclProperty.Type.SERVER.getPropertyLoader(), true);
	}

	public final GroupsProperty getGroupsProperty()
	{
		return readOnlyWithDefaults.getNamespace("groups").getProperty("data", GroupsProperty.JOURNAL_GROUPS_PROPERTY_LOADER, true);
	}

	public final AclProperty getNewProjectAclProperty()
	{
		// Each call returns a new instance loaded from new_project_acl; nothing in this class
		// saves changes made to it.
		AclProperty newProjectAcl = AclProperty.createInstanceForProject();
		newProjectAcl.loadInstance(getPropertiesWithDefaults().getNamespace("new_project_acl"));
		return newProjectAcl;
	}

	public final GroupsProperty getNewProjectGroupsProperty()
	{
		GroupsProperty newProjectGroups = new GroupsProperty();
		newProjectGroups.loadInstance(getPropertiesWithDefaults().getNamespace("new_project_groups"));
		return newProjectGroups;
	}

	/**
	 * @return never null
	 */
	public final List<StandardMailEntryRoutingRule> getStandardMailEntryRoutingRules()
	{
		List<StandardMailEntryRoutingRule> mailRoutingRules = new ArrayList<>();
		// A null default lets an absent mail_routing key skip deserialization and leave the list
		// empty.
		String mailRoutingRulesSerialization = SimpleProperties.loadString(getPropertiesWithDefaults(), "mail_routing", null);
		if (mailRoutingRulesSerialization != null)
		{
			mailRoutingRules.addAll(ComplexPropertyList.getListFromSerialization(mailRoutingRulesSerialization, StandardMailEntryRoutingRule.class));
		}
		return mailRoutingRules;
	}

	public final MailFilter[] getMailFilters()
	{
		return ConfigurationManager.getMailFilters().getFilters(SimpleProperties.loadString(getPropertiesWithDefaults(), "mailfilters", null));
	}

	/**
	 * Never null.
	 */
	public final List<HeaderLabelRule> getMailboxHeaderLabelRules()
	{
		// Raw XML tags are loaded first and then converted to HeaderLabelRule_ objects; copying
		// them into a new ArrayList gives the List<HeaderLabelRule> type.
		XMLTagPropertyList<XMLTagProperty> headerLabelRule = new XMLTagPropertyList<>(new ArrayList<XMLTagProperty>(),
				XMLTagProperty.class);
		headerLabelRule.loadInstance(getPropertiesWithDefaults().getNamespace("mailheadermatchers"));
		return new ArrayList<HeaderLabelRule>(headerLabelRule.toComplexPropertyList(HeaderLabelRule_.class).getList());
	}

	/**
	 * @return never null
	 */
	public final List<AliasLabelRule> getMailboxAliasLabelRules()
	{
		GetProperty store = getPropertiesWithDefaults();
		List<AliasLabelRule> aliasLabelRules = new ArrayList<>();
		List<String> mailTo = SimpleProperties.loadListSingleProperty(store, "mailto");
		List<XMLTagProperty> mailCatsPropList = new ArrayList<>();
		XMLTagPropertyList<XMLTagProperty> mailCatsProp = new XMLTagPropertyList<>(mailCatsPropList, XMLTagProperty.class);
		mailCatsProp.loadInstance(store.getNamespace("mailcats"));
		List<RsProjectTypeValue> mailCats =  mailCatsProp.toComplexPropertyList(RsProjectTypeValue.class).getList();
		// Addresses and categories are paired by position, and entries beyond the shorter list are
		// dropped: 3 mailto values and 2 mailcats entries give 2 rules.
		int sz = Math.min(mailTo.size(), mailCats.size());
		for(int i = 0; i < sz; i++)
		{
			aliasLabelRules.add(new SimpleAliasLabelRule(mailTo.get(i), mailCats.get(i)));
		}
		return aliasLabelRules;
	}

	public final String getMailboxAdminAddress()
	{
		return SimpleProperties.loadString(getPropertiesWithDefaults(), "mailadminaddr");
	}

	/**
	 * Never null.
	 */
	public final TractionLocale getLocale()
	{
		String locale_ = SimpleProperties.loadString(getPropertiesWithDefaults(), "locale");
		return ConfigurationManager.getI18nFactory().getLocale(locale_);
	}

	/**
	 * @return null or default project template
	 */
	public final ProjectTemplate getDefaultProjectTemplate()
	{
		return ConfigurationManager.getProjectTemplates()
			.getTemplate(
				SimpleProperties.loadString(getPropertiesWithDefaults(), "projecttemplate"));
	}

	/**
	 * Never null.
	 */
	public final PropEditingInterface getAclEditingInterface()
	{
		// Wraps the journal ACL editor in a table with a single entry named acl.
		return createSinglePropertyTable("acl", getAclProperty().getAclEditingInterface());
	}

	/**
	 * Never null.
	 */
	public final PropEditingInterface getNewProjectAclEditingInterface()
	{
		// Stores the new-project groups in the current request state under groups_for_acls before
		// the ACL editor is built, so code that reads that key during this request sees them.
		requestState().setValue("groups_for_acls", getNewProjectGroupsProperty().getGroups());
		return createSinglePropertyTable("new_project_acl", getNewProjectAclProperty().getAclEditingInterface());
	}

	/**
	 * Never null.
	 */
	public final PropEditingInterface getNewProjectGroupEditingInterface()
	{
		return createSinglePropertyTable("new_project_groups", getNewProjectGroupsProperty().getEditingInterface());
	}

	/**
	 * Never null.
	 */
	public final PropEditingInterface getGroupEditingInterface()
	{
		return createSinglePropertyTable("groups", getGroupsProperty().getEditingInterface());
	}

	public final String getRebuildWarningMessage()
	{
		// Read without defaults, so only a message set on this journal is returned.
		return SimpleProperties.loadString(getPropertiesNoDefaults(), "rebuild_warning");
	}

	/**
	 * Never null.
	 */
	public final MailStoreSessionSettings getMailboxSettings()
	{
		// Passing shouldTryToReadMailbox carries the server-wide email switch and the mailactive
		// flag into the session settings.
		return DefaultConfiguredMailStoreSessionSettings.createInstance(shouldTryToReadMailbox(), getPropertiesWithDefaults());
	}
}
