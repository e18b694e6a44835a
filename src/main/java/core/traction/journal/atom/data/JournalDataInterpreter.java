/*
 * Reads one journal's configuration from its property stores and turns raw keys into typed values
 * and helper objects: names, flags, mailbox settings and rules, ACL and group properties, locale,
 * templates and repositories. Instances come only from createInstance, which pairs the journal
 * data with MasterPropStore's read-only journal store. Some getters read getPropertiesNoDefaults
 * and others getPropertiesWithDefaults, so an unset key can give different results depending on
 * the getter. Editing interfaces wrap these same properties in single-property tables. Writes go
 * through a separate read-write store that needs an admin user context.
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
import com.bralatix.sdk.view.SectionList;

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
import java.util.Set;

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

public final class JournalDataInterpreter extends NamedAtomDataInterpreter<String, JournalData<?>>{
	
	/**
	 * The constructor is private, so this is the only way to get an instance; the read-only store
	 * is what readOnlyWithDefaults refers to later.
	 */
	public static final JournalDataInterpreter createInstance(final JournalData<?> journalData){
		return new JournalDataInterpreter(journalData, MasterPropStore.getJournalStoreReadOnly(journalData));
	}
	
	/**
	 * Relies on the request bound to the current thread, so callers of this helper must run inside
	 * request handling.
	 */
	private static final InternalRequestState requestState(){
		return ThreadLocalData_.getRequest().getInternalRequestState();
	}
	
	private JournalDataInterpreter(JournalData<?> data, GetProperty readOnlyWithDefaults){
		super(data, readOnlyWithDefaults);
	}
	
	@Override
	public final PropStore getPropStoreForReadWrite(final UserContext adminUserContext){
		return MasterPropStore.getJournalStoreReadWrite(data, adminUserContext);
	}
	
	public final JournalSettingsChange getJournalSettingChanges(final Context_ ctx){
		return MasterPropStore.getJournalSettingChanges(ctx, this.data);
	}
	
	public final int getAuthProvider(){
		return SimpleProperties.loadInt(this.getPropertiesNoDefaults(), "authprovider", 0);
	}
	
	public final boolean hasUserDirectory(){
		// True only when the journal's own properties name a user directory; a value that exists
		// only in the defaults does not count.
		return this.getUserDirectoryName()==null?false:true;
	}
	
	public final String getUserDirectoryName(){
		return getUserDirectoryName(this.getPropertiesNoDefaults());
	}
	
	private final String getUserDirectoryName(GetProperty fromProps){
		return SimpleProperties.loadString(fromProps, "userdirectory", null);
	}
	
	public final String getUserDirectoryNameOrDefault(){
		String name = getUserDirectoryName();
		if (name==null){
			// When the journal sets no directory, the defaulted store is read instead and a
			// warning is logged, so callers always get the fallback name along with a trace of the
			// fallback.
			name = getUserDirectoryName(getPropertiesWithDefaults());
			Debug.formatWarning(Debug.err, null, "No user directory could be identified for this journal. Falling back to '"+name+"'. This may cause some unexpected behaviors.");
		}
		return name;
	}
	
	public final String getFileRepositoryName(){
		return SimpleProperties.loadString(this.getPropertiesNoDefaults(), "attachmentstore");
	}
	
	public final FileRepository createFileRepository(){
		return ConfigurationManager.getFileRepositories().getRepository(getFileRepositoryName());
	}

	public final double getLastRunWith(){
		return SimpleProperties.loadDouble(this.getPropertiesNoDefaults(), "lastrunwith", 0.0);
	}
	
	public final boolean getMustMigrateUsers(){
		return SimpleProperties.loadBoolean(this.getPropertiesNoDefaults(), "migrateusers", false);
	}

	public final String getDisplayName() {
		return this.data.getDisplayName();
	}
	
	@Deprecated
	public final CollectionPortletConfig getEmailTemplates(){
		CollectionPortletConfig templates = new CollectionPortletConfig();
		templates.loadInstance(getPropertiesWithDefaults().getNamespace("emailtemplates"), -1);
		return templates;
	}
	
	public final CustomLabelActionSet_ getCustomLabelActionSet(){
		CustomLabelActionSet_ set = new CustomLabelActionSet_();
		set.loadInstance(getPropertiesWithDefaults().getNamespace("customlabelactionset"));
		return set;
	}
	
	public final CustomLabelActionSet getCustomLabelActionSet(final User_ user){
		// A valid user's own label action set takes precedence; a null or invalid user falls back
		// to the journal-wide set from customlabelactionset.
		if (user!=null && user.isValid()){
			return user.getUserDataInterpreter().getCustomLabelActionSet();
		}
		return this.getCustomLabelActionSet();
	}
	
	public final String getFrontpageName(){
		// A missing or blank frontpage_name falls back to the localized Front_Page string;
		// getFrontpageTitle below applies the same fallback to frontpage_title.
		return StringUtils.defaultIfBlank(SimpleProperties.loadString(getPropertiesNoDefaults(),"frontpage_name"),i18n.core("Front_Page"));
	}
	
	public final String getFrontpageTitle(){
		return StringUtils.defaultIfBlank(SimpleProperties.loadString(this.getPropertiesNoDefaults(),"frontpage_title"),i18n.core("Front_Page"));
	}
	
	private final ClassicSectionListProperty getFrontpageSectionsProperty(){
		// Rebuilds the property from the frontpagesections namespace on every call; nothing is
		// cached between calls.
		return ClassicSectionListProperty.loadInstance(
				SectionList.Type.FRONTPAGE,
				getPropertiesWithDefaults().getNamespace("frontpagesections"),
				null,
				null,
				null);
	}
	
	public final SectionList getFrontpageSections(final Context_ ctx){
		return this.getFrontpageSectionsProperty().getSections(ctx);
	}
	
	public final String getMailboxAddress(){
		// Trimmed to empty, so callers test for a missing address with isEmpty or isBlank instead
		// of a null check.
		return StringUtils.trimToEmpty(SimpleProperties.loadString(this.getPropertiesWithDefaults(), "mailaddr"));
	}
	
	public final String getMailboxFriendlyName(){
		return StringUtils.trimToEmpty(SimpleProperties.loadString(this.getPropertiesWithDefaults(), "mailfriendly"));
	}
	
	private final boolean appearsToHavePublishedEmailAddress(){
		return !this.getMailboxAddress().isEmpty();
	}
	
	public final boolean hasEnabledAndPublishedMailbox(){
		// Needs mail reading to be allowed and a non-empty address.
		return shouldTryToReadMailbox() && appearsToHavePublishedEmailAddress();
	}
	
	public final boolean shouldTryToReadMailbox(){
		// Checks run in order: the server-wide email switch overrides everything, then a blank
		// address stops reading, and only then does the journal's mailactive flag (default false)
		// decide.
		if (ServerAdmin.getServerDataInterpreter().getEmailDisabled()){
			return false;
		} else {
			if (StringUtils.isBlank(getMailboxAddress())){
				return false;
			} else {
				return SimpleProperties.loadBoolean(this.getPropertiesWithDefaults(), "mailactive", false);
			}
		}
	}
	
	public final Project_ getTrackbackProject(){
		// A trackbackprojid below zero, including the default -1, or an id whose project is not
		// valid, falls back to Engine.atoms.getInvalidProject(). For example, id 12 whose project
		// is invalid returns the invalid project, not null.
		int useId = SimpleProperties.loadInt(this.getPropertiesWithDefaults(), "trackbackprojid", -1);
		if (useId>=0){
			final Project_ forId = Engine.atoms.getProject(useId);
			if (forId.isValid()){
				return forId;
			}
		}
		return Engine.atoms.getInvalidProject();
	}
	
	public final AclProperty getAclProperty(){
		// Reads the journal ACL from the data key of the acl namespace in the read-only store,
		// parsed with the server-type ACL loader.
		return readOnlyWithDefaults.getNamespace("acl").<AclProperty>getProperty("data", AclProperty.Type.SERVER.getPropertyLoader(), true);
	}
	
	public final GroupsProperty getGroupsProperty(){
		return readOnlyWithDefaults.getNamespace("groups").getProperty("data", GroupsProperty.JOURNAL_GROUPS_PROPERTY_LOADER, true);
	}
	
	public final AclProperty getNewProjectAclProperty(){
		// Builds a fresh project-type ACL on each call from the new_project_acl namespace.
		final AclProperty newProjectAcl = AclProperty.createInstanceForProject();
		newProjectAcl.loadInstance(this.getPropertiesWithDefaults().getNamespace("new_project_acl"));
		return newProjectAcl;
	}
	
	public final GroupsProperty getNewProjectGroupsProperty(){
		// Builds a fresh GroupsProperty on each call from the new_project_groups namespace.
		final GroupsProperty newProjectGroups = new GroupsProperty();
		newProjectGroups.loadInstance(this.getPropertiesWithDefaults().getNamespace("new_project_groups"));
		return newProjectGroups;
	}
	
	public final List<StandardMailEntryRoutingRule> getStandardMailEntryRoutingRules(){
		final List<StandardMailEntryRoutingRule> mailRoutingRules = new ArrayList<StandardMailEntryRoutingRule>();
		final String mailRoutingRulesSerialization = SimpleProperties.loadString(this.getPropertiesWithDefaults(), "mail_routing", null);
		// A missing mail_routing value gives an empty list rather than null; otherwise the
		// serialized list is parsed into StandardMailEntryRoutingRule objects.
		if (mailRoutingRulesSerialization!=null){
			mailRoutingRules.addAll(ComplexPropertyList.getListFromSerialization(mailRoutingRulesSerialization, StandardMailEntryRoutingRule.class));
		}
		return mailRoutingRules;
	}

	public final Set<MailFilter> getMailFilters(){
		return ConfigurationManager.getMailFilters().getFilters(SimpleProperties.loadSet(getPropertiesWithDefaults(), "mailfilters"));
	}
	
	public final List<? extends HeaderLabelRule> getMailboxHeaderLabelRules(){
		@SuppressWarnings({ "unchecked", "rawtypes" })
		XMLTagPropertyList<XMLTagProperty> headerLabelRule = new XMLTagPropertyList(new ArrayList(), XMLTagProperty.class);
		headerLabelRule.loadInstance(getPropertiesWithDefaults().getNamespace("mailheadermatchers"));
		return headerLabelRule.toComplexPropertyList(HeaderLabelRule_.class).getList();
	}
	
	public final List<? extends AliasLabelRule> getMailboxAliasLabelRules(){
		GetProperty store = this.getPropertiesWithDefaults();
		// mailto is one property holding a list of aliases, while mailcats is a namespace of tag
		// properties converted to RsProjectTypeValue labels.
		final List<String> mailTo = SimpleProperties.loadListSingleProperty(store, "mailto");
		final List<XMLTagProperty> mailCatsPropList = new ArrayList<>();
		final XMLTagPropertyList<XMLTagProperty> mailCatsProp = new XMLTagPropertyList<>(mailCatsPropList, XMLTagProperty.class);
		mailCatsProp.loadInstance(store.getNamespace("mailcats"));
		final List<RsProjectTypeValue> mailCats = mailCatsProp.toComplexPropertyList(RsProjectTypeValue.class).getList();
		// For example, three mailto aliases and two mailcats entries give two rules, pairing the
		// first two aliases with the two labels in order.
		final List<AliasLabelRule> aliasLabelRules=new ArrayList<>();
		// aliases and labels are paired by position; unmatched trailing entries are ignored
		for (int i=0,sz=Math.min(mailTo.size(), mailCats.size());i<sz;i++){
			aliasLabelRules.add(new SimpleAliasLabelRule(mailTo.get(i), mailCats.get(i)));
		}
		return aliasLabelRules;
	}
	
	public final String getMailboxAdminAddress(){
		return SimpleProperties.loadString(this.getPropertiesWithDefaults(), "mailadminaddr");
	}
	
	public final TractionLocale getLocale(){
		String locale_ = SimpleProperties.loadString(this.getPropertiesWithDefaults(), "locale");
		return ConfigurationManager.getI18nFactory().getLocale(locale_);
	}
	
	public final ProjectTemplate getDefaultProjectTemplate(){
		return ConfigurationManager.getProjectTemplates().getTemplate(SimpleProperties.loadString(this.getPropertiesWithDefaults(), "projecttemplate"));
	}

	public final PropEditingInterface getAclEditingInterface(){
		return createSinglePropertyTable("acl", getAclProperty().getAclEditingInterface());
	}

	public final PropEditingInterface getNewProjectAclEditingInterface(){
		// Publishes the new-project groups in request state under groups_for_acls before the ACL
		// editor is built, so the value is in place when the editor is created.
		requestState().setValue("groups_for_acls", this.getNewProjectGroupsProperty().getGroups());
		return createSinglePropertyTable("new_project_acl", getNewProjectAclProperty().getAclEditingInterface());
	}

	public final PropEditingInterface getNewProjectGroupEditingInterface(){
		return createSinglePropertyTable("new_project_groups", getNewProjectGroupsProperty().getEditingInterface());
	}

	public final PropEditingInterface getGroupEditingInterface(){
		return createSinglePropertyTable("groups", getGroupsProperty().getEditingInterface());
	}

	public final String getRebuildWarningMessage(){
		return SimpleProperties.loadString(this.getPropertiesNoDefaults(), "rebuild_warning");
	}
	
	public final MailStoreSessionSettings getMailboxSettings(){
		// Passes the combined mailbox switch along with the defaulted store, so a server with
		// email disabled gets settings created with reading switched off.
		return DefaultConfiguredMailStoreSessionSettings.createInstance(shouldTryToReadMailbox(),getPropertiesWithDefaults());
	}

}
