/*
 * Reads one project's settings from a property store that falls back to defaults and turns raw
 * keys into typed answers: newspage text, publishing and naming flags, mail setup, ACL, groups,
 * skin and label settings. Instances come only from the two factories, one over a given project's
 * read-only store and one over the project-defaults record, and the base class supplies data,
 * readOnlyWithDefaults and getPropertiesWithDefaults. Most getters read one key with a fallback
 * value, while writes go through getPropStoreForReadWrite, which picks the store by isDefault.
 * Several answers build on others, such as hasEnabledAndPublishedMailbox over
 * shouldTryToReadMailbox and getMailboxAddress.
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
import com.bralatix.sdk.view.Section;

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

/**
 * Provides a concrete data interpretter for ProjectData.
 *
 */
public final class ProjectDataInterpreter extends NamedAtomDataInterpreter<Integer, ProjectData>
{
	/**
	 * Wraps the given project with its read-only store from MasterPropStore, so every read sees
	 * that project's values with defaults behind them.
	 */
	public static final ProjectDataInterpreter getInstance(ProjectData proj)
	{
		return new ProjectDataInterpreter(proj, MasterPropStore.getProjectStoreReadOnly(proj));
	}

	/**
	 * Builds an interpreter whose data and property source are both the project-defaults record,
	 * for editing settings that apply to all projects.
	 */
	public static final ProjectDataInterpreter getInstanceForProjectDefaults()
	{
		return new ProjectDataInterpreter
			(ProjectData.DEFAULT_PROJECT_DATA, ProjectData.DEFAULT_PROJECT_DATA.getProperties());
	}

	/**
	 * Private so callers must go through the two factories, which pair each data object with its
	 * matching property source.
	 */
	private ProjectDataInterpreter(ProjectData projectData, GetProperty readOnlyWithDefaults)
	{
		super(projectData, readOnlyWithDefaults);
	}

	@Override
	public final PropStore getPropStoreForReadWrite(UserContext ctx)
	{
		// The defaults record has no project store of its own, so edits go to the project-defaults
		// store held in the journal data.
		if (isDefault())
		{
			return MasterPropStore.getProjectDefaultsReadWrite
				(ServerAdmin.getJournalInfo().getJournalData(), ctx);
		}
		else
		{
			return MasterPropStore.getProjectStoreReadWrite(data, ctx);
		}
	}

	public final boolean isDefault()
	{
		// Compares the id with a fixed sentinel; getPropStoreForReadWrite, getProject and, through
		// it, getNewspageTitle and getDefaultProjectForComments all branch on this result.
		return(data.getId().intValue() == -200);
	}

	public final Project_ getProject()
	{
		if (isDefault())
		{
			return null; //no project exists in the journal for this
		}

		// Looks up the live project by the same numeric id the data carries.
		return Engine.atoms.getProject(data.getId().intValue());
	}

	public final boolean isModerated()
	{
		return data.isModerated();
	}

	public final String getDisplayName()
	{
		return data.getDisplayName();
	}

	public final ProjectSettingsChange getProjectSettingChanges(Context_ ctx)
	{
		return MasterPropStore.getProjectSettingChanges(ctx, data);
	}

	public final LogoImageProperty getLogoImageProperty()
	{
		return LogoImageProperty.fromProjectProperties(getPropertiesWithDefaults());
	}

	public final boolean isSkinOverride()
	{
		return getSkinProperty().isOverride();
	}

	public final TractionId getSidebarEntryId()
	{
		// An id that fails to load or is not valid yields null rather than an invalid id, so
		// callers need to test only for null.
		TractionId tid = Engine.atoms.loadId(getPropertiesWithDefaults().getNamespace("sidebarid"));

		if (tid == null || !tid.isValid())
		{
			return null;
		}
		else
		{
			return tid;
		}
	}

	public final boolean hasRoots()
	{
		// Any non-blank 'roots' value counts, while an empty or whitespace-only value counts as
		// none.
		if (StringUtils.isNotBlank(getPropertiesWithDefaults().getProperty("roots")))
		{
			return true;
		}
		return false;
	}

	private final ClassicSectionListProperty getNewspageSectionsProperty()
	{
		// The section list is rebuilt from the 'newspagesections' namespace on each call; for the
		// defaults record getProject() is null and is passed on as is.
		return ClassicSectionListProperty.createInitializedInstance
			(Section.PropertyType.NEWSPAGE,
			 getPropertiesWithDefaults().getNamespace("newspagesections"),
			 getProject(), null, null);
	}

	public final List<? extends Section> getNewspageSections(Context_ ctx)
	{
		return getNewspageSectionsProperty().getSections(ctx);
	}

	public final String getNewspageName()
	{
		// An empty or whitespace-only 'newspage_name' falls back to the localized 'Newspage'
		// string.
		String res = SimpleProperties.loadTrimmedOrEmpty
			(getPropertiesWithDefaults(), "newspage_name");

		if (res.isEmpty())
		{
			return i18n.core("Newspage");
		}
		else
		{
			return res;
		}
	}

	public final String getNewspageTitle()
	{
		String res = SimpleProperties.loadTrimmedOrEmpty
			(getPropertiesWithDefaults(), "newspage_title");

		// The stored title is a MessageFormat pattern with the display name as {0}: 'News of {0}'
		// for 'Docs' gives 'News of Docs'. With no stored title, a valid project gets the
		// localized default title and an invalid one gets getNewspageName(); the defaults record
		// returns the raw text unformatted, possibly empty.
		Project_ proj = getProject();
		if (proj == null)
		{
			//for project defaults...
			return res;
		}
		else if (res.isEmpty())
		{
			if (proj.isValid())
			{
				res = i18n.core("psetup_newspage_newspage_title_default", new String[]{proj.getDisplayName()});
			}
			else
			{
				return getNewspageName();
			}
		}
		else
		{
			// MessageFormat treats single quotes and braces as syntax, so a stored title with an
			// apostrophe loses it and an unmatched brace makes format throw
			// IllegalArgumentException.
			res = MessageFormat.format(res, proj.getDisplayName());
		}

		return res;
	}

	public final boolean getShowNewspageTitle()
	{
		// The title is shown when the key is absent.
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "show_newspage_title", true);
	}

	public final boolean hasMembers()
	{
		if (StringUtils.isNotBlank(getPropertiesWithDefaults().getProperty("project_members")))
		{
			return true;
		}
		return false;
	}

	public final String getMembersPrincipalGroupEncoding()
	{
		// The same 'project_members' key drives hasMembers, so this returns null exactly when
		// hasMembers is false.
		String gid = getPropertiesWithDefaults().getProperty("project_members");

		if (StringUtils.isNotBlank(gid))
		{
			// The stored group id becomes a principal encoding: '42' gives 'traction:g:42'.
			return "traction:g:" + gid;
		}
		else
		{
			return null;
		}
	}

	public final EntryFilter[] getEntryFilters()
	{
		// A missing key passes null to the configured entry-filter registry, which decides what
		// filters that yields.
		String filterList = SimpleProperties.loadString
			(getPropertiesWithDefaults(), "entryfilters", null);

		return ConfigurationManager.getEntryFilters().getFilters(filterList);
	}

	public final boolean requiresNamedArticles()
	{
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "link_by_names_required");
	}

	public final boolean nameArticlesByDefault()
	{
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "link_by_names_default");
	}

	public final boolean publishEntriesByDefault()
	{
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "publish_immediately_default");
	}

	public final boolean authorsCanChangePublishStatus()
	{
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "publish_choose_pubstatus");
	}

	public final String getDefaultEntryStyle()
	{
		// Without a stored style the default is the lowercase name of the ARTICLE display style.
		return SimpleProperties.loadString(getPropertiesWithDefaults(),
			"defaultentrystyle", Entry.DisplayStyle.ARTICLE.name().toLowerCase());
	}

	public final String getDefaultEmailReplySubject()
	{
		String str = SimpleProperties.loadString(getPropertiesWithDefaults(), "defaultmailsubject");

		// A blank subject becomes null so callers can tell an unset subject from a real one; set
		// values are trimmed.
		if (StringUtils.isBlank(str))
		{
			return null;
		}
		else
		{
			return str.trim();
		}
	}

	public final String getDefaultEmailReplyFromAddress(Context context)
	{
		String str = SimpleProperties.loadString(getPropertiesWithDefaults(), "defaultmailfrom");

		// A blank project sender falls back to the server-wide default sender taken from the
		// context.
		if (StringUtils.isBlank(str))
		{
			return context.getServer().getSettings().getDefaultEmailFrom();
		}
		else
		{
			return str.trim();
		}
	}

	private final boolean appearsToHavePublishedEmailAddress()
	{
		// Depends on getMailboxAddress never returning null, which holds because it trims a value
		// that defaults to an empty string.
		return !getMailboxAddress().isEmpty();
	}

	public final boolean hasEnabledAndPublishedMailbox()
	{
		// The && short-circuits, so the address is read only when the mailbox may be read at all.
		return shouldTryToReadMailbox() && appearsToHavePublishedEmailAddress();
	}

	public final boolean shouldTryToReadMailbox()
	{
		// An inactive project and then the server-wide email switch each veto reading before the
		// project's own 'mailactive' flag is consulted; that flag is false when absent.
		if (!isActive())
		{
			return false;
		}
		else if (ServerAdmin.getServerDataInterpreter().getEmailDisabled())
		{
			return false;
		}
		else
		{
			return SimpleProperties.loadBoolean
				(getPropertiesWithDefaults(), "mailactive", false);
		}
	}

	public final String getMailboxAddress()
	{
		return SimpleProperties.loadString(getPropertiesWithDefaults(), "mailaddr", "").trim();
	}

	public final String getMailboxAdminAddress()
	{
		return SimpleProperties.loadString(getPropertiesWithDefaults(), "mailadminaddr", "").trim();
	}

	public final List<HeaderLabelRule> getHeaderLabelRules()
	{
		List<XMLTagProperty> headerMatcherPropList = new ArrayList<XMLTagProperty>();
		XMLTagPropertyList<XMLTagProperty> headerMatcherProp = new XMLTagPropertyList<>
			(headerMatcherPropList, XMLTagProperty.class);

		// Header rules are stored as a list of XML-tag properties under 'mailheadermatchers'; each
		// is converted to HeaderLabelRule_ and copied into a fresh list the caller may change.
		headerMatcherProp.loadInstance(getPropertiesWithDefaults().getNamespace("mailheadermatchers"));

		return new ArrayList<HeaderLabelRule>(headerMatcherProp.toComplexPropertyList(HeaderLabelRule_.class).getList());
	}

	public final List<AliasLabelRule> getAliasLabelRules()
	{
		// Pairs the i-th 'mailto' address with the i-th 'mailcats' label value; the two are
		// separate stored lists, so a rule exists only for positions present in both.
		List<AliasLabelRule> aliasLabelRules = new ArrayList<AliasLabelRule>();
		ArrayList<String> mailTo = new ArrayList<String>();
		SimpleProperties.loadList(getPropertiesWithDefaults(), "mailto", mailTo, 1);
		ArrayList<XMLTagProperty> categoriesPropList = new ArrayList<XMLTagProperty>();
		XMLTagPropertyList<XMLTagProperty> categoriesProp = new XMLTagPropertyList<>
			(categoriesPropList, XMLTagProperty.class);

		categoriesProp.loadInstance(getPropertiesWithDefaults().getNamespace("mailcats"));

		ArrayList<RsProjectTypeValue> mailCats = new ArrayList<RsProjectTypeValue>
			(categoriesProp.toComplexPropertyList(RsProjectTypeValue.class).getList());

		// Extra entries on the longer list are dropped: three addresses and two label values give
		// two rules.
		int sz = Math.min(mailTo.size(), mailCats.size());
		for (int i = 0; i < sz; i++)
		{
			aliasLabelRules.add(new SimpleAliasLabelRule(mailTo.get(i), mailCats.get(i)));
		}

		return aliasLabelRules;
	}

	/**
	 * Gets the mail filters for this projectdata.
	 *
	 * @return  the mail filters
	 */
	public final MailFilter[] getMailFilters()
	{
		// A missing key passes null to the configured mail-filter registry.
		String filterList = SimpleProperties.loadString
			(getPropertiesWithDefaults(), "mailfilters", null);

		return ConfigurationManager.getMailFilters().getFilters(filterList);
	}

	/**
	 * Is this a suitable "catch-all" project?
	 *
	 * A "catch-all" project grants everyone the 'e' permission and
	 * has no entry denying the 'e' permission.
	 *
	 * @return  true if it is suitable for catch-all usage
	 */
	public final boolean isSuitableCatchAllProject()
	{
		// eClaus records that an Everyone entry allows 'e'; good turns false at the first veto.
		boolean eClaus = false;
		boolean good = true;

		AclProperty aclProp = getAclProperty();

		// Walks the entries in stored order and stops at the first veto: any entry denying 'e', or
		// an Everyone entry whose allow string lacks it. So [Everyone allows 'er', another
		// principal denies 'w'] passes, while [Everyone allows 'r', ...] fails at once, whatever
		// later entries grant.
		for (AclEntryProperty entry : aclProp.getAclEntryProperties())
		{
			if (entry.getDenyString().indexOf('e') != -1)
			{
				good = false;
				break;
			}

			if (entry.getPrincipal().equals(Everyone.getInstance()))
			{
				if (entry.getAllowString().indexOf('e') != -1)
				{
					eClaus = true;
				}
				else
				{
					good = false;
					break;
				}
			}
		}

		// Both flags are required, so an ACL with no entries, or with no Everyone entry, is not
		// catch-all.
		if (good && eClaus)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final Acl getAccessControlList()
	{
		// A configured ACL provider is the source; otherwise the ACL built from the stored 'acl'
		// property is returned and an error line is logged. For the defaults record getProject()
		// passes null to the provider.
		AclProvider aclprovider = AuthProvider.getAclProvider();

		if (aclprovider != null)
		{
			return aclprovider.getProjectAcl(getProject());
		}
		else
		{
			// no AclProvider available: fall back to the property based ACL
			com.bralatix.sdk.util.log.Debug.err.println
				("*** getAccessControlList() retuning getAclProperty().getPropBasedAcl() ***");
			return getAclProperty().getPropBasedAcl();
		}
	}

	/**
	 * @throws AuthenticationException if cannot do this operation
	 */
	public final List<Principal> getPrincipalGroups(Context context)
		throws AuthenticationException
	{
		// The security check runs first, so a failing check ends the call before any group data is
		// read.
		context.getSecurityManager().checkAdminX(getProject());

		return getGroupsProperty().getPrincipals();
	}

	private final SkinProperty getSkinProperty()
	{
		SkinProperty skinprop = new SkinProperty(3);
		// Loaded fresh from the 'skin' namespace on each call; getSkin and isSkinOverride each get
		// their own copy.
		skinprop.loadInstance(getPropertiesWithDefaults().getNamespace("skin"));
		return skinprop;
	}

	public final AclProperty getAclProperty()
	{
		// Loads the 'data' key of the 'acl' namespace through the project ACL loader, reading
		// readOnlyWithDefaults directly.
		return(readOnlyWithDefaults.getNamespace("acl")
			.getProperty("data", AclProperty.Type.PROJECT.getPropertyLoader(), true));
	}

	public final GroupsProperty getGroupsProperty()
	{
		// The groups loader is given this data's numeric id.
		return (readOnlyWithDefaults.getNamespace("groups")
			.getProperty("data", GroupsProperty.projectGroupsPropertyLoader
						 (data.getId().intValue()), true));
	}

	public final Entry.MetadataDisplayVolume getDefaultEmailHeaderVolume()
	{
		// A missing 'mailhdrvol' is read as -1 and handed to fromCode together with NONE as the
		// fallback.
		return Entry.MetadataDisplayVolume.fromCode
			(SimpleProperties.loadInt(getPropertiesWithDefaults(), "mailhdrvol", -1),
			 Entry.MetadataDisplayVolume.NONE);
	}

	public final boolean getAutoVersionControlAttachments()
	{
		return SimpleProperties.loadBoolean
			(getPropertiesWithDefaults(), "autovc_attachments", true);
	}

	public final PropEditingInterface getAclEditingInterface()
	{
		// Publishes the ACL editor under the 'acl' key, the same namespace getAclProperty reads.
		return (new PropertyTable().add("acl", getAclProperty().getAclEditingInterface()));
	}

	public final PropEditingInterface getGroupEditingInterface()
	{
		// Publishes the groups editor under the 'groups' key, the namespace getGroupsProperty
		// reads.
		return (new PropertyTable().add("groups", getGroupsProperty().getEditingInterface()));
	}

	public final Skin getSkin(Context_ ctx)
	{
		String curskin = getSkinProperty().getSelected();
		// The factory may substitute its default skin, but the settings loaded into it still come
		// from the project store for the selected name curskin.
		Skin skin = ConfigurationManager.getNormalSkinFactory().getSkinOrDefault(curskin);

		skin.loadInstance(getSkinStore(ctx, curskin).toReadOnly());

		return skin;
	}

	public final PropStore getSkinStore(Context_ ctx, String curskin)
	{
		return MasterPropStore.getProjectSkinStore(data, ctx, curskin);
	}

	public final String getShortDescription()
	{
		return SimpleProperties.loadString(getPropertiesWithDefaults(), "sdesc", null);
	}

	public final String getLongDescription()
	{
		return SimpleProperties.loadString(getPropertiesWithDefaults(), "ldesc", null);
	}

	public final boolean isInDigest()
	{
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "isindigest", true);
	}

	public final boolean getCommentsOnlyToModeration()
	{
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "conlytomod", false);
	}

	public final Project_ getDefaultProjectForComments()
	{
		// Besides a negative id, a stored id naming no valid project also falls back to this
		// project; for the defaults record that fallback is null.
		int useId = SimpleProperties.loadInt(getPropertiesWithDefaults(), "moderationprojid", -1);

		//use the default (which is this project) if the project identifier set
		//is -1 or does not exist
		if (useId >= 0)
		{
			Project_ forId = Engine.atoms.getProject(useId);
			if (forId.isValid())
			{
				return forId;
			}
		}
		return getProject();
	}

	public final boolean invitationsEnabled()
	{
		return SimpleProperties.loadBoolean(getPropertiesWithDefaults(), "invitations_allowed");
	}

	public final Set<Permission> getMinimumPermissionsForInvitations()
	{
		final String permsStr = SimpleProperties.loadString
			(getPropertiesWithDefaults(), "invitations_minimum_permissions", "arwCR");

		// Without a stored value a fixed permission string is parsed; EnumSet.copyOf yields a new
		// set, and by its contract an empty collection that is not itself an EnumSet makes it
		// throw IllegalArgumentException.
		return EnumSet.copyOf(Permission.getPermissions(permsStr));
	}

	public final LabelNameProperties getLabelNameProperties(LabelName_ ln)
	{
		// Only labels of this same project are accepted; any other label throws
		// IllegalArgumentException.
		if (ln.getProject().getId() != data.getId().intValue())
		{
			throw new IllegalArgumentException();
		}

		final long lnId = ln.getId();

		// Scans the 'specialcats' list and returns the first entry whose 'id' equals the label's
		// id; with no match, an instance carrying only the label id is returned.
		for (GenericComplexProperty cat :
			 getXmlTagPropertyList2ComplexPropertyList("specialcats", GenericComplexProperty.class))
		{
			if (SimpleProperties.loadLong(cat, "id", -1L) == lnId)
			{
				return LabelNameProperties.getInstance(cat);
			}
		}

		return LabelNameProperties.getNoPropertiesInstance(lnId);
	}

	public final Entry.StandardIntrinsicDateType getDefaultEntryDateDisplayType()
	{
		// A missing value falls back to CREATED through fromString.
		final Entry.StandardIntrinsicDateType ret = Entry.StandardIntrinsicDateType.fromString
			(SimpleProperties.loadString(getPropertiesWithDefaults(), "entry_date_display_type"),
			 Entry.StandardIntrinsicDateType.CREATED);

		// PUBLISHED_VERSION_LAST_PUBLISHED is swapped for PUBLISHED_DISPLAY, so callers never
		// receive that value from here.
		if (ret == Entry.StandardIntrinsicDateType.PUBLISHED_VERSION_LAST_PUBLISHED)
		{
			return Entry.StandardIntrinsicDateType.PUBLISHED_DISPLAY;
		}
		else
		{
			return ret;
		}
	}

	public final Entry.AttributionDisplayType getDefaultEntryAttributionDisplayType()
	{
		// ORIGINAL is the fallback handed to fromString when the key is missing.
		return Entry.AttributionDisplayType.fromString
			(SimpleProperties.loadString(getPropertiesWithDefaults(), "entry_attribution_display_type"),
			 Entry.AttributionDisplayType.ORIGINAL);
	}

	public final MailStoreSessionSettings getMailboxSettings()
	{
		// Hands over the computed read decision with the raw settings, so the session settings
		// carry the vetoes for inactive projects and disabled server email.
		return DefaultConfiguredMailStoreSessionSettings.createInstance
			(shouldTryToReadMailbox(), getPropertiesWithDefaults());
	}
}
