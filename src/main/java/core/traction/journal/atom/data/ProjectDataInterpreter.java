/*
 * Reads one project's settings through the read-only property view handed to the superclass and
 * turns raw property keys into typed answers: mail reading, newspage naming, ACLs and groups,
 * skins, publishing and comment-moderation defaults. Two factories build instances, one for a real
 * project's data backed by the master read-only project store, one for the shared default project
 * data backed by its own properties. Most getters read getPropertiesWithDefaults() again on each
 * call and substitute a fallback when a key is blank or missing. Writes go through
 * getPropStoreForReadWrite, which picks the journal-level defaults store or the project store
 * according to isDefault().
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.ProjectSettingsChange;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.edit.EntryFilter;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.mail.MailStoreSessionSettings;
import com.bralatix.sdk.mail.input.AliasLabelRule;
import com.bralatix.sdk.mail.input.HeaderLabelRule;
import com.bralatix.sdk.props.GenericComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropEditingInterface;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.XMLTagProperty;
import com.bralatix.sdk.props.XMLTagPropertyList;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.SectionList;

import core.traction.Engine;
import core.traction.journal.admin.acl.AclProvider;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.sdk.LabelNameProperties;
import core.traction.sdk.UserContext;
import core.traction.sdk.mail.DefaultConfiguredMailStoreSessionSettings;
import core.traction.sdk.mail.input.HeaderLabelRule_;
import core.traction.sdk.mail.input.SimpleAliasLabelRule;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.config.ConfigurationManager;
import tsi.rs.RsProjectTypeValue;
import tsi.sdk.Context_;
import tsi.sdk.admin.principal.Everyone;
import tsi.sdk.props.AclEntryProperty;
import tsi.sdk.props.AclProperty;
import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.props.GroupsProperty;
import tsi.sdk.props.LogoImageProperty;
import tsi.sdk.props.MasterPropStore;
import tsi.sdk.props.PropertyTable;
import tsi.sdk.props.SkinProperty;

// project properties interpreting
public final class ProjectDataInterpreter extends NamedAtomDataInterpreter<Integer, ProjectData>
{
	/**
	 * Pairs the project's data with its read-only store from MasterPropStore, so every getter
	 * below reads that store.
	 */
	public static final ProjectDataInterpreter getInstance(final ProjectData data)
	{
		return new ProjectDataInterpreter(data, MasterPropStore.getProjectStoreReadOnly(data));
	}

	public static final ProjectDataInterpreter getInstanceForProjectDefaults()
	{
		// Reads the properties carried on the default project data itself rather than going
		// through a master store.
		return new ProjectDataInterpreter(ProjectData.DEFAULT_PROJECT_DATA, ProjectData.DEFAULT_PROJECT_DATA.getProperties());
	}

	private ProjectDataInterpreter(final ProjectData data, final GetProperty readOnlyWithDefaults)
	{
		super(data, readOnlyWithDefaults);
	}

	@Override
	public final PropStore getPropStoreForReadWrite(final UserContext adminUserContext)
	{
		// For the defaults instance, edits go to the project-defaults store taken from the journal
		// data instead of a per-project store.
		if(this.isDefault())
		{
			return MasterPropStore.getProjectDefaultsReadWrite(ServerAdmin.getJournalInfo().getJournalData(), adminUserContext);
		}

		return MasterPropStore.getProjectStoreReadWrite(data, adminUserContext);
	}

	public final boolean isDefault()
	{
		// The id -200 is the only one treated as the defaults; getProject and
		// getPropStoreForReadWrite both branch on this test.
		return data.getId().intValue() == -200;
	}

	public final Project_ getProject()
	{
		if(this.isDefault())
		{
			// The defaults have no project atom, so callers such as getNewspageTitle,
			// getNewspageSectionsProperty and getDefaultProjectForComments receive null here.
			return null;
		}
		return Engine.atoms.getProject(data.getId().intValue());
	}

	public final boolean isModerated()
	{
		return this.data.isModerated();
	}

	public final String getDisplayName()
	{
		return this.data.getDisplayName();
	}

	public final ProjectSettingsChange getProjectSettingChanges(final Context_ ctx)
	{
		return MasterPropStore.getProjectSettingChanges(ctx, this.data);
	}

	public final LogoImageProperty getLogoImageProperty()
	{
		return LogoImageProperty.fromProjectProperties(this.getPropertiesWithDefaults());
	}

	public final boolean isSkinOverride()
	{
		return this.getSkinProperty().isOverride();
	}

	public final TractionId getSidebarEntryId()
	{
		// Both a null id and an invalid id come back as null, so callers only need to test for
		// null.
		final TractionId sidebarEntryId = Engine.atoms.loadId(this.getPropertiesWithDefaults().getNamespace("sidebarid"));
		if(sidebarEntryId != null && sidebarEntryId.isValid())
		{
			return sidebarEntryId;
		}
		return null;
	}

	public final boolean hasRoots()
	{
		// A value made only of whitespace counts as having no roots.
		if(StringUtils.isNotBlank(this.getPropertiesWithDefaults().getProperty("roots")))
		{
			return true;
		}
		return false;
	}

	private final ClassicSectionListProperty getNewspageSectionsProperty()
	{
		// For the defaults instance getProject() is null and is handed on as it is.
		return ClassicSectionListProperty.loadInstance(SectionList.Type.NEWSPAGE, this.getPropertiesWithDefaults().getNamespace("newspagesections"), this.getProject(), null, null);
	}

	public final SectionList getNewspageSections(final Context_ ctx)
	{
		return this.getNewspageSectionsProperty().getSections(ctx);
	}

	public final String getNewspageName()
	{
		final String name = SimpleProperties.loadTrimmedOrEmpty(this.getPropertiesWithDefaults(), "newspage_name");
		// Because the value is trimmed, a name of only spaces also falls back to the localized
		// "Newspage" label.
		if(name.isEmpty())
		{
			return i18n.core("Newspage");
		}
		else
		{
			return name;
		}
	}

	public final String getNewspageTitle()
	{
		final String title = SimpleProperties.loadTrimmedOrEmpty(this.getPropertiesWithDefaults(), "newspage_title");
		final Project_ proj = this.getProject();

		// The defaults instance returns the stored title raw, without pattern formatting, and it
		// may be empty.
		if(proj == null)
		{
			return title;
		}

		if(title.isEmpty())
		{
			// With no stored title, a valid project gets a localized default built from its
			// display name, and an invalid project falls back to the newspage name.
			if(proj.isValid())
			{
				return i18n.core("psetup_newspage_newspage_title_default", new String[]{proj.getDisplayName()});
			}
			else
			{
				return this.getNewspageName();
			}
		}
		else
		{
			// The stored title is a MessageFormat pattern whose argument {0} is the project
			// display name, e.g. "News for {0}" on project "Sales" gives "News for Sales"; single
			// quotes in the stored title act as MessageFormat quoting.
			return MessageFormat.format(title, proj.getDisplayName());
		}
	}

	public final boolean getShowNewspageTitle()
	{
		return SimpleProperties.loadBoolean(this.getPropertiesWithDefaults(), "show_newspage_title", true);
	}

	public final boolean hasMembers()
	{
		if(StringUtils.isNotBlank(this.getPropertiesWithDefaults().getProperty("project_members")))
		{
			return true;
		}
		return false;
	}

	public final String getMembersPrincipalGroupEncoding()
	{
		final String membersGroupId = this.getPropertiesWithDefaults().getProperty("project_members");
		if(StringUtils.isNotBlank(membersGroupId))
		{
			// The stored group id gets a fixed prefix, e.g. "17" becomes "traction:g:17"; a blank
			// id gives null, matching hasMembers().
			return "traction:g:" + membersGroupId;
		}
		else
		{
			return null;
		}
	}

	public final Set<EntryFilter> getEntryFilters()
	{
		// The LinkedHashSet keeps the order in which the configured filters are returned and drops
		// duplicates.
		return new java.util.LinkedHashSet<>(java.util.Arrays.asList(ConfigurationManager.getEntryFilters().getFilters(SimpleProperties.loadString(this.getPropertiesWithDefaults(), "entryfilters"))));
	}

	public final boolean requiresNamedArticles()
	{
		return SimpleProperties.loadBoolean(this.getPropertiesWithDefaults(), "link_by_names_required");
	}

	public final boolean nameArticlesByDefault()
	{
		return SimpleProperties.loadBoolean(this.getPropertiesWithDefaults(), "link_by_names_default");
	}

	public final boolean publishEntriesByDefault()
	{
		return SimpleProperties.loadBoolean(this.getPropertiesWithDefaults(), "publish_immediately_default");
	}

	public final boolean authorsCanChangePublishStatus()
	{
		return SimpleProperties.loadBoolean(this.getPropertiesWithDefaults(), "publish_choose_pubstatus");
	}

	public final String getDefaultEntryStyle()
	{
		// When unset, this falls back to the lowercased name of the ARTICLE display style, i.e.
		// "article".
		return SimpleProperties.loadString(this.getPropertiesWithDefaults(), "defaultentrystyle", Entry.DisplayStyle.ARTICLE.name().toLowerCase());
	}

	/**
	 * Checks the mail address.
	 *
	 * @return {@value true} if the mail address is published, {@value false}
	 * otherwise.
	 */
	private final boolean appearsToHavePublishedEmailAddress()
	{
		// getMailboxAddress trims the value and defaults to an empty string, so an address of only
		// spaces counts as unpublished.
		return !this.getMailboxAddress().isEmpty();
	}

	/**
	 * Checks if mail reading is enabled <b>and</b> there is a mail address.
	 *
	 * @return {@value true} if mail has seems to be set up for this project,
	 * {@value false} otherwise.
	 */
	public final boolean hasEnabledAndPublishedMailbox()
	{
		// The mailbox switch is checked first, so the address is read only when reading is
		// enabled.
		return shouldTryToReadMailbox() && appearsToHavePublishedEmailAddress();
	}

	/**
	 * Checks if the project is active, e-mail is not disabled for the server
	 * and mail reading is switched on for this project.
	 *
	 * @return {@value true} if the mailbox should be read, {@value false}
	 * otherwise.
	 */
	public final boolean shouldTryToReadMailbox()
	{

		// An inactive project or a server-wide email switch overrides the project's own mailactive
		// flag, which itself defaults to false.
		if(!this.isActive())
		{
			return false;
		}
		if(ServerAdmin.getServerDataInterpreter().getEmailDisabled())
		{
			return false;
		}
		return SimpleProperties.loadBoolean(this.getPropertiesWithDefaults(), "mailactive", false);
	}

	public final String getMailboxAddress()
	{
		return SimpleProperties.loadString(this.getPropertiesWithDefaults(), "mailaddr", "").trim();
	}

	public final String getMailboxAdminAddress()
	{
		return SimpleProperties.loadString(this.getPropertiesWithDefaults(), "mailadminaddr", "").trim();
	}

	public final List<HeaderLabelRule> getHeaderLabelRules()
	{
		final List<XMLTagProperty> headerMatcherPropList = new ArrayList<XMLTagProperty>();
		// The wrapper fills the backing list from the mailheadermatchers namespace, and each tag
		// is then converted to a HeaderLabelRule_ and copied into a fresh list.
		final XMLTagPropertyList<XMLTagProperty> headerMatcherProp = new XMLTagPropertyList<XMLTagProperty>(headerMatcherPropList, XMLTagProperty.class);
		headerMatcherProp.loadInstance(this.getPropertiesWithDefaults().getNamespace("mailheadermatchers"));
		return new ArrayList<HeaderLabelRule>(headerMatcherProp.toComplexPropertyList(HeaderLabelRule_.class).getCollection());
	}

	public final List<AliasLabelRule> getAliasLabelRules()
	{
		final List<AliasLabelRule> aliasLabelRules = new ArrayList<AliasLabelRule>();
		final ArrayList<String> mailTo = new ArrayList<String>();
		SimpleProperties.loadList(this.getPropertiesWithDefaults(), "mailto", mailTo, 1);
		final ArrayList<XMLTagProperty> categoriesPropList = new ArrayList<XMLTagProperty>();
		final XMLTagPropertyList<XMLTagProperty> categoriesProp = new XMLTagPropertyList<XMLTagProperty>(categoriesPropList, XMLTagProperty.class);
		categoriesProp.loadInstance(this.getPropertiesWithDefaults().getNamespace("mailcats"));
		final ArrayList<RsProjectTypeValue> mailCats = new ArrayList<RsProjectTypeValue>(categoriesProp.toComplexPropertyList(RsProjectTypeValue.class).getCollection());
		// The mailto addresses and mailcats categories are parallel lists paired by index, and
		// entries beyond the shorter list are dropped, e.g. 3 addresses and 2 categories yield 2
		// rules.
		final int sz = Math.min(mailTo.size(), mailCats.size());
		for(int i = 0; i < sz; ++i)
		{
			aliasLabelRules.add(new SimpleAliasLabelRule(mailTo.get(i), mailCats.get(i)));
		}
		return aliasLabelRules;
	}

	public final Set<MailFilter> getMailFilters()
	{
		return ConfigurationManager.getMailFilters().getFilters(SimpleProperties.loadSet(this.getPropertiesWithDefaults(), "mailfilters"));
	}

	/**
	 * A catch all project has no ACL entry denying permission 'e' and allows
	 * it to everyone.
	 *
	 * @return {@value true} if this is a good source project for articles that
	 * do not match any project and {@value false} otherwise.
	 */
	public final boolean isSuitableCatchAllProject()
	{
		// Any entry that denies 'e' rejects the project at once, even before Everyone is seen, and
		// an Everyone entry must allow 'e'. With no Everyone entry the result is false, e.g. only
		// [Everyone allows "re"] gives true and only [Everyone allows "r"] gives false.
		boolean foundEveryone = false;
		for(final AclEntryProperty prop : this.getAclProperty().getAclEntryProperties())
		{
			if(prop.getDenyString().indexOf('e') != -1)
			{
				return false;
			}
			if(prop.getPrincipal().equals(Everyone.getInstance()))
			{
				foundEveryone = true;
				if(prop.getAllowString().indexOf('e') == -1)
				{
					return false;
				}
			}
		}

		return foundEveryone;
	}

	/**
	 * Loads the ACL of this project from the AuthProvider's ACL provider if
	 * there is one, otherwise from the project properties.
	 *
	 * @return a Permission List for this project
	 */
	public final Acl getAccessControlList()
	{
		final AclProvider aclprovider = AuthProvider.getAclProvider();
		// An ACL provider from the auth provider takes precedence over the stored acl property;
		// for the defaults instance it receives a null project.
		if(aclprovider != null)
		{
			return aclprovider.getProjectAcl(this.getProject());
		}

		else
		{
			Debug.err.println("*** getAccessControlList() retuning getAclProperty().getPropBasedAcl() ***");
			return this.getAclProperty().getPropBasedAcl();
		}
	}

	public final List<Principal> getPrincipalGroups(final Context context) throws AuthenticationException
	{
		// require to be an administrator for this project to list groups
		context.getSecurityManager().checkAdminX(this.getProject());

		return this.getGroupsProperty().getPrincipals();
	}

	private final SkinProperty getSkinProperty()
	{
		// A fresh SkinProperty is built and loaded on each call, so isSkinOverride and getSkin
		// each reload the skin namespace.
		final SkinProperty skinprop = new SkinProperty(3);
		skinprop.loadInstance(this.getPropertiesWithDefaults().getNamespace("skin"));
		return skinprop;
	}

	public final AclProperty getAclProperty()
	{
		// Unlike most getters, this reads readOnlyWithDefaults directly and parses the acl
		// namespace's data property with the project ACL loader.
		return readOnlyWithDefaults.getNamespace("acl").getProperty("data", AclProperty.Type.PROJECT.getPropertyLoader(), true);
	}

	public final GroupsProperty getGroupsProperty()
	{
		// The groups loader is bound to this project's integer id, so parsed groups belong to this
		// project.
		return readOnlyWithDefaults.getNamespace("groups").getProperty("data", GroupsProperty.projectGroupsPropertyLoader(data.getId().intValue()), true);
	}

	/*  defaults to -1  */
	public final Entry.MetadataDisplayVolume getDefaultEmailHeaderVolume()
	{
		return Entry.MetadataDisplayVolume.fromCode(SimpleProperties.loadInt(this.getPropertiesWithDefaults(), "mailhdrvol", -1), Entry.MetadataDisplayVolume.NONE);
	}

	public final boolean getAutoVersionControlAttachments()
	{
		return SimpleProperties.loadBoolean(this.getPropertiesWithDefaults(), "autovc_attachments", true);
	}

	public final PropEditingInterface getAclEditingInterface()
	{
		return new PropertyTable().add("acl", this.getAclProperty().getAclEditingInterface());
	}

	public final PropEditingInterface getGroupEditingInterface()
	{
		return new PropertyTable().add("groups", this.getGroupsProperty().getEditingInterface());
	}

	public final Skin getSkin(final Context_ ctx)
	{
		final String projectSkinName = this.getSkinProperty().getSkinName();
		// The skin name is read once and used for both the factory lookup and the read-only skin
		// store, with PROJECT_SETTING recorded as the selection source.
		return ConfigurationManager.getNormalSkinFactory().getSkinOrDefault(ctx, projectSkinName, Skin.SelectionSource.PROJECT_SETTING, this.getSkinStore(ctx, projectSkinName).toReadOnly());
	}

	public final PropStore getSkinStore(final Context_ ctx, final String curskin)
	{
		return MasterPropStore.getProjectSkinStore(this.data, ctx, curskin);
	}

	public final String getShortDescription()
	{
		return SimpleProperties.loadString(this.getPropertiesWithDefaults(), "sdesc", null);
	}

	public final String getLongDescription()
	{
		return SimpleProperties.loadString(this.getPropertiesWithDefaults(), "ldesc", null);
	}

	public final boolean isInDigest()
	{
		return SimpleProperties.loadBoolean(this.getPropertiesWithDefaults(), "isindigest", true);
	}

	public final boolean getCommentsOnlyToModeration()
	{
		return SimpleProperties.loadBoolean(this.getPropertiesWithDefaults(), "conlytomod", false);
	}

	public final Project_ getDefaultProjectForComments()
	{
		// A value of -1 means unset; only non-negative ids are looked up, and an invalid target
		// falls back to this project, which is null for the defaults instance.
		final int useId = SimpleProperties.loadInt(this.getPropertiesWithDefaults(), "moderationprojid", -1);

		if(useId >= 0)
		{
			final Project_ forId = Engine.atoms.getProject(useId);
			if(forId.isValid())
			{
				return forId;
			}
		}

		return this.getProject();
	}

	public final boolean invitationsEnabled()
	{
		return SimpleProperties.loadBoolean(this.getPropertiesWithDefaults(), "invitations_allowed");
	}

	public final Set<Permission> getMinimumPermissionsForInvitations()
	{
		// When unset, the permission string "arwCR" is parsed into Permission values and copied
		// into an EnumSet.
		final String permsStr = SimpleProperties.loadString(this.getPropertiesWithDefaults(), "invitations_minimum_permissions", "arwCR");
		return EnumSet.copyOf(Permission.getPermissions(permsStr));
	}

	public final LabelNameProperties getLabelNameProperties(final LabelName_ ln)
	{
		// The label name must belong to this project, otherwise an IllegalArgumentException with
		// no message is thrown.
		if(ln.getProject().getId() != data.getId().intValue())
		{
			throw new IllegalArgumentException();
		}

		final long lnId = ln.getId();

		// The specialcats entries are scanned in order and the first whose id equals the label
		// name's id wins; an entry without an id loads as -1. With no match, a no-properties
		// instance for that id is returned.
		for(final GenericComplexProperty cat : this.getXmlTagPropertyList2ComplexPropertyList("specialcats", GenericComplexProperty.class))
		{
			if(SimpleProperties.loadLong(cat, "id", -1L) == lnId)
			{
				return LabelNameProperties.getInstance(cat);
			}
		}

		return LabelNameProperties.getNoPropertiesInstance(lnId);
	}

	/**
	 * Gets the default way to display a date for an article in this project.
	 *
	 * @return a valid {@code StandardIntrinsicDateType}, if specified, or
	 * {@code StandardIntrinsicDateType.CREATED}.
	 */
	public final Entry.StandardIntrinsicDateType getDefaultEntryDateDisplayType()
	{
		final Entry.StandardIntrinsicDateType ret = Entry.StandardIntrinsicDateType.fromString(SimpleProperties.loadString(this.getPropertiesWithDefaults(), "entry_date_display_type"), Entry.StandardIntrinsicDateType.CREATED);
		// A stored PUBLISHED_VERSION_LAST_PUBLISHED is replaced by PUBLISHED_DISPLAY, so that
		// value is never returned, while missing or unrecognised strings give CREATED.
		if(ret == Entry.StandardIntrinsicDateType.PUBLISHED_VERSION_LAST_PUBLISHED)
		{
			return Entry.StandardIntrinsicDateType.PUBLISHED_DISPLAY;
		}
		else
		{
			return ret;
		}
	}

	/**
	 * Gets the default way to display the author of an article in this project.
	 *
	 * @return a valid {@code AttributionDisplayType}, if specified, or
	 * {@code AttributionDisplayType.ORIGINAL}.
	 */
	public final Entry.AttributionDisplayType getDefaultEntryAttributionDisplayType()
	{
		return Entry.AttributionDisplayType.fromString(SimpleProperties.loadString(this.getPropertiesWithDefaults(), "entry_attribution_display_type"), Entry.AttributionDisplayType.ORIGINAL);
	}

	public final MailStoreSessionSettings getMailboxSettings()
	{
		// The settings carry the shouldTryToReadMailbox result together with the raw project
		// properties.
		return DefaultConfiguredMailStoreSessionSettings.createInstance(shouldTryToReadMailbox(), this.getPropertiesWithDefaults());
	}
}
