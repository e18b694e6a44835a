/*
 * Resolves and builds SDK objects for one request context (projects, users, principals, entry ids,
 * label names, URLs, search expressions, edit and admin operations, temp files, icons), binding
 * each created operation to the Context_ kept in ctx. Project, id and label lookups go to
 * Engine.atoms and then through private helpers that return the engine's invalid object when the
 * requesting user may not see the result. The X variants instead run an access check that can
 * raise AuthenticationException. Static helpers turn comma or list specs into ordered sets that
 * hold only valid objects. Many methods cast SDK interface arguments to engine implementation
 * classes, so callers must pass objects this engine produced.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.Invitation;
import com.bralatix.sdk.InvitationMessage;
import com.bralatix.sdk.InvitationNotAllowedException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelsQuery;
import com.bralatix.sdk.LiveBlogRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.PersistentQueueManager;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.admin.FollowListChanges;
import com.bralatix.sdk.admin.InvalidPasswordResetRequestException;
import com.bralatix.sdk.admin.JournalSettingsChange;
import com.bralatix.sdk.admin.LabelNameManagement;
import com.bralatix.sdk.admin.NewProject;
import com.bralatix.sdk.admin.NewUser;
import com.bralatix.sdk.admin.OneTimePasswordLoginRequest;
import com.bralatix.sdk.admin.PasswordResetOperation;
import com.bralatix.sdk.admin.PasswordResetRequest;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.ProjectDeletion;
import com.bralatix.sdk.admin.ProjectSettingsChange;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.admin.ServerSettingsChange;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.Move;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewErasure;
import com.bralatix.sdk.edit.NewLock;
import com.bralatix.sdk.edit.NewMailOutEntry;
import com.bralatix.sdk.edit.NewMultiReclassify;
import com.bralatix.sdk.edit.NewNormalContentEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.edit.NewUnlock;
import com.bralatix.sdk.edit.PersonalDraftLoadFailedException;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.http.RequestData;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.list.Worklist;
import com.bralatix.sdk.live.ActivityRegistry;
import com.bralatix.sdk.live.TargetFactory;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.search.SearchFilterSet;
import com.bralatix.sdk.search.SimpleSearchFilterSet;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.SequencedSetUtil;
import com.bralatix.sdk.util.UnloadedIconFileForUrl;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.view.ContextMenu;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;

import core.traction.Engine;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import core.traction.list.ListContext_;
import core.traction.list.Worklist_;
import core.traction.sdk.DefaultLiveBlogRequest;
import core.traction.sdk.InviteUsers;
import core.traction.sdk.LabelsQueryImpl;
import core.traction.sdk.UrlRequestData;
import core.traction.sdk.VisibleProjectsImpl;
import core.traction.sdk.admin.FollowListChanges_;
import core.traction.sdk.admin.LabelNameManagement_;
import core.traction.sdk.admin.NewProject_;
import core.traction.sdk.admin.NewUser_;
import core.traction.sdk.admin.ProjectDeletion_;
import core.traction.sdk.edit.EditableEntryPropStore;
import core.traction.sdk.edit.MailReply_;
import core.traction.sdk.edit.Move_;
import core.traction.sdk.edit.NewEdit_;
import core.traction.sdk.edit.NewEntry_;
import core.traction.sdk.edit.NewErasure_;
import core.traction.sdk.edit.NewHideAll_;
import core.traction.sdk.edit.NewHide_;
import core.traction.sdk.edit.NewLock_;
import core.traction.sdk.edit.NewMailOutEntry_;
import core.traction.sdk.edit.NewMultiReclassify_;
import core.traction.sdk.edit.NewPublish_;
import core.traction.sdk.edit.NewRelationship_;
import core.traction.sdk.edit.NewShow_;
import core.traction.sdk.edit.NewSingleReclassify_;
import core.traction.sdk.edit.NewStatusChange_;
import core.traction.sdk.edit.NewUnlock_;
import core.traction.sdk.edit.NewUnpublish_;
import core.traction.sdk.edit.TemplateEntryLoader;
import core.traction.sdk.edit.TemplateOptions;
import core.traction.sdk.edit.draft.PersonalDraftUtil;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.live.ActivityRegistry_;
import core.traction.sdk.live.TargetFactory_;
import core.traction.sdk.mail.MailMessage;
import core.traction.sdk.util.IconFileFromUrl;
import core.traction.sdk.util.ProjectTemplateUtil;
import core.traction.sdk.util.SecurityExceptionUtil;
import core.traction.sdk.util.TempFileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.function.IOSupplier;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.config.ConfigurationManager;
import tsi.io.TsiOutputStream;
import tsi.sdk.admin.AdminRecord_;
import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.props.ClassicSectionProperty;
import tsi.sdk.settings.containers.ProjectSettings;
import tsi.sdk.settings.containers.UserSettings;
import tsi.sdk.view.contextmenu.ContextMenu_;
import tsi.view.URLspec;

final public class SdkFactory_ extends SdkFactory
{

	/**
	 * Shared invalid icon of the external resource type, returned by getIconFileForUrl whenever a
	 * URL is blank, cannot be parsed as a URI, or uses a scheme it does not handle.
	 */
	final private static IconFile NO_ICON_FILE_EXTERNAL = new IconFile.InvalidIconFile(Icon.ImageResourceType.EXTERNAL);

	/**
	 * Request context that every instance method draws its user, security manager, form parser and
	 * view assembly from; it is fixed at construction, so one factory serves exactly one context.
	 */
	final private Context_ ctx;
	
	/**
	 * The only way to obtain an instance, because the constructor is private; a null context fails
	 * here with a NullPointerException whose message is "Context", before any factory method can
	 * hit it.
	 */
	public static final SdkFactory_ createInstance(Context_ ctx) {
		Objects.requireNonNull(ctx, "Context");
		return new SdkFactory_(ctx);
	}

	/**
	 * Strings.CS compares case-sensitively and removes the prefix at most once: "::Docs" becomes
	 * "Docs", "::::Docs" becomes "::Docs", and a name without the prefix is returned unchanged.
	 */
	private static final String stripDoubleColonPrefix(String projectname) {
		return Strings.CS.removeStart(projectname, "::");
	}


	/**
	 * Names are first gathered into a LinkedHashSet, so repeated names collapse and the order of
	 * first appearance is kept; for example "p1, p1, p2" yields at most two lookups. Blank names
	 * are skipped before conversion, and objects that report themselves invalid are dropped after
	 * it.
	 */
	private static final <T extends HasBasicProperties> SequencedSet<T> createHasBasicPropertiesFromNames(String namesStr, Function<String,T> toObject) {
		Set<String> names = new LinkedHashSet<String>();
		NativeTypeConversion.stringToList(namesStr, names);

		// Returns early with the shared empty set from SequencedSetUtil instead of allocating a
		// new LinkedHashSet through the stream.
		if (names.isEmpty()) {
			return SequencedSetUtil.emptySequencedSet();
		}

		return names.stream()
			.filter(StringUtils::isNotBlank)
			.map(toObject)
			.filter(HasBasicProperties::isValid)
			.collect(Collectors.toCollection(LinkedHashSet::new));
	}


	/**
	 * Unlike the name variant, ids go into an ArrayList, so repeated ids are each converted;
	 * duplicates only collapse at the end when equal objects meet in the resulting LinkedHashSet.
	 */
	private static final <T extends HasBasicProperties> SequencedSet<T> createHasBasicPropertiesFromIds(String idsStr, IntFunction<T> toObject) {
		List<Integer> ids = ids(idsStr);

		if (ids.isEmpty()) {
			return SequencedSetUtil.emptySequencedSet();
		}

		// Entries equal to Integer.MIN_VALUE are dropped before conversion; the remaining ints are
		// mapped through toObject and only objects whose isValid is true are collected, in list
		// order.
		return ids.stream()
			.filter(id -> id != Integer.MIN_VALUE)
			.mapToInt(Integer::intValue)
			.mapToObj(toObject)
			.filter(HasBasicProperties::isValid)
			.collect(Collectors.toCollection(LinkedHashSet::new));
	}


	/**
	 * Convenience overload that applies no extra filter; invalid objects are still turned into
	 * null by the main overload.
	 */
	private static final <T extends HasBasicProperties> SequencedSet<T> createHasBasicPropertiesFromIdsOrNames(String idsOrNamesStr, final Function<String,T> toObject) {
		return createHasBasicPropertiesFromIdsOrNames(idsOrNamesStr, toObject, null);
	}
	

	/**
	 * Builds one conversion function and hands it to NativeTypeConversion.stringToList, which
	 * splits the spec on "," and feeds each token to it. Both an invalid object and one the filter
	 * rejects are turned into null instead of an object, so invalid and filtered objects never
	 * appear as elements in the result.
	 */
	private static final <T extends HasBasicProperties> SequencedSet<T> createHasBasicPropertiesFromIdsOrNames(String idsOrNamesStr, final Function<String,T> toObject, final Predicate<? super T> filter) {
		LinkedHashSet<T> objects = new LinkedHashSet<T>();

		// invalidToNull runs before the filter so the filter never sees an invalid object.
		Function<String,T> use = toObject
			.andThen(HasBasicProperties::invalidToNull);

		// With a filter, a null from the previous step stays null and a rejected object also
		// becomes null; for example with a filter accepting only active projects, an inactive but
		// valid project maps to null.
		if (filter != null) {
			use = use.andThen((obj) -> (obj == null ? null : (filter.test(obj) ? obj : null)));
		}

		// The false argument and "," separator are passed as given; the result set's insertion
		// order follows the order in which stringToList adds the converted objects.
		NativeTypeConversion.stringToList(idsOrNamesStr, objects, false, use, ",");

		return objects;
	}

	/**
	 * Parses a comma separated list of integers through STRING2INTEGER into a mutable list,
	 * keeping duplicates and order; an empty spec gives an empty list, which the callers check
	 * before streaming.
	 */
	private static final List<Integer> ids(String str) {
		List<Integer> ids = new ArrayList<Integer>();

		NativeTypeConversion.stringToList(str, ids, false, NativeTypeConversion.STRING2INTEGER, ",");

		return ids;
	}
	
	private SdkFactory_(Context_ ctx) {
		this.ctx = ctx;
	}

	/**
	 * Strips one leading "::" before the name lookup, then replaces the project with the invalid
	 * project if it is invalid or the current user cannot see it, so callers get a non-null result
	 * they must test with isValid.
	 */
	@Override
		public final Project createProject(String projectName) {
			return invalidIfNotVisible(Engine.atoms.getProject(stripDoubleColonPrefix(projectName)));
		}

	@Override
		public final Project createProject(int id) {
			return invalidIfNotVisible(Engine.atoms.getProject(id));
		}


	/**
	 * The id-or-name spec is passed to the engine unchanged, so no "::" prefix is stripped here,
	 * unlike createProject(String).
	 */
	@Override
		public final Project createProjectFromIdOrName(String projectIdOrNameSpec) {
			return invalidIfNotVisible(Engine.atoms.getProjectFromIdOrName(projectIdOrNameSpec));
		}

	/**
	 * Returns the looked-up project as is after checkAccessX, which is declared to raise
	 * AuthenticationException; there is no substitution of the invalid project as in
	 * createProject.
	 */
	@Override
		public final Project createProjectX(String projectname) throws AuthenticationException {
			Project_ project = Engine.atoms.getProject(stripDoubleColonPrefix(projectname));
			security().checkAccessX(project);
			return project;
		}

	@Override
		public final Project createProjectX(int id) throws AuthenticationException {
			Project_ project = Engine.atoms.getProject(id);
			security().checkAccessX(project);
			return project;
		}

	@Override
		public final Project createProjectInvalid() {
			return Engine.atoms.getInvalidProject();
		}

	@Override
		public final SequencedSet<? extends Project> createProjectsForJournalRequest(String projsSpec) {
			return createProjectsForJournalRequest(projsSpec, null);
		}

	/**
	 * A spec of exactly "*" returns null rather than a set, so callers must handle null as a
	 * distinct result from an empty or defaulted set.
	 */
	@Override
		public final SequencedSet<? extends Project> createProjectsForJournalRequest(String projectIdsOrNamesListSpec, Predicate<? super Project> filter) {
			if ("*".equals(projectIdsOrNamesListSpec)) {
				return null;
			}

			// Each token resolves through createProjectFromIdOrName, so unknown or invisible
			// projects come back invalid and are dropped together with those the filter rejects.
			SequencedSet<Project> projects = createProjectsFromIdsOrNames(projectIdsOrNamesListSpec, filter);

			// When nothing usable remains, for example for an empty spec or one naming only
			// projects the user cannot see, the user's default active visible project (subject to
			// the same filter) is returned as a one-element set, or an empty set if there is none.
			if (projects.isEmpty()) {
				return VisibleProjectsImpl.singletonOrEmptySequencedSet(RequestedProjects.getDefaultActiveVisibleProject(ctx.getUserContext(), filter));
			}

			return projects;
		}

	/**
	 * Ids and names may be mixed in one spec; visibility and validity filtering happen per token
	 * through createProjectFromIdOrName and the helper.
	 */
	@Override
		public final SequencedSet<Project> createProjectsFromIdsOrNames(String projectIdsOrNamesListSpec, Predicate<? super Project> filter) {
			return createHasBasicPropertiesFromIdsOrNames(projectIdsOrNamesListSpec, this::createProjectFromIdOrName, filter);
		}

	/**
	 * Invalid and non-visible projects are removed, as are projects the filter rejects when a
	 * filter is given.
	 */
	@Override
		public final SequencedSet<? extends Project> createProjectsFromIds(String projIds, Predicate<? super Project> filter) {
			// Each id is resolved with createProject, so invisible projects are already replaced
			// by the invalid project before the filter is consulted.
			return createHasBasicPropertiesFromIds(projIds, (int id) -> {
				Project project = createProject(id);
				// Invalid projects skip the filter and pass through unchanged, while rejected
				// valid projects become the invalid project; either way the helper's isValid
				// filter removes them. For ids "4,7" where 7 fails the filter, only project 4 is
				// returned.
				return (filter == null || !project.isValid() || filter.test(project)) ? project : createProjectInvalid();
			});
		} 

	/**
	 * User lookups go straight to Engine.atoms with no visibility substitution, unlike the project
	 * lookups above.
	 */
	@Override
	public final User createUser(int userId) {
		return Engine.atoms.getUser(userId);
	}


	@Override
	public final User createUser(String userName) {
		return Engine.atoms.getUser(userName);
	}

	@Override
		public final User createUserVisitor() {
			return Engine.atoms.getVisitorUser();
		}

	@Override
		public final User createUserOwner() {
			return Engine.atoms.getOwnerUser();
		}

	@Override
		public final User createUserSuper() {
			return Engine.atoms.getSuperUser();
		}	
	@Override
	public final User createUserInvalid() {
		return Engine.atoms.getInvalidUser();
	}

	/**
	 * Users are resolved by numeric id through createUser, and only valid users are kept, in list
	 * order.
	 */
	@Override
		public final SequencedSet<? extends User> createUsersFromIds(String userIdsListSpec) {
			return createHasBasicPropertiesFromIds(userIdsListSpec, this::createUser);
		}


	/**
	 * Blank names are ignored and repeated names collapse before lookup; only valid users are
	 * kept.
	 */
	@Override
		public final SequencedSet<? extends User> createUsersFromNames(String userNamesListSpec) {
			return createHasBasicPropertiesFromNames(userNamesListSpec, this::createUser);
		}


	@Override
		public final User createUserFromIdOrName(String userIdOrNameSpec) {
			return Engine.atoms.getUserFromIdOrName(userIdOrNameSpec);
		}


	/**
	 * Returns null in three cases, each logged: no usable principal from createPrincipal, a
	 * principal that is not a user principal, and a user principal without an associated user
	 * account.
	 */
	@Override
		public final User createUserFromPrincipalEncoding(String principalEncoding) {
			Principal principal = createPrincipal(principalEncoding);

			// createPrincipal has already logged why the encoding was rejected, so no further
			// warning is written here.
			if (principal == null) {
				return null;
			}

			// A valid but non-user principal, such as a group, yields null with a
			// ConfigurationException logged as the warning's cause; nothing is thrown to the
			// caller.
			if (!principal.isUser()) {
				Debug.logWarning(Debug.sdk, new ConfigurationException("The principal " + principal + " is not a user principal."), "Not a user principal");
				return null;
			}

			User tractionUser = principal.getTractionUser();

			// getTractionUser can return null for a user principal; the result is checked here so
			// callers never receive a principal-derived null without a warning in the log.
			if (tractionUser == null) {
				Debug.logWarning(Debug.sdk, new ConfigurationException("The principal " + principal + " is not associated with a TeamPage user account."), "User principal not associated with a TeamPage account");
				return null;
			}

			return tractionUser;
		}


	/**
	 * Each token may be an id or a name; invalid users become null in the helper and are not added
	 * as elements.
	 */
	@Override
		public final SequencedSet<? extends User> createUsersFromIdsOrNames(String userIdsOrNamesListSpec) {
			return createHasBasicPropertiesFromIdsOrNames(userIdsOrNamesListSpec, this::createUserFromIdOrName);
		}


	/**
	 * The current user directory from AuthProvider decodes the string; the result is then accepted
	 * only if it is non-null, valid and visible to the requesting context, otherwise null is
	 * returned after a logged warning.
	 */
	@Override
		public final Principal createPrincipal(String principalEncoding) {
			Principal principal = AuthProvider.getCurrentUserDirectory().createPrincipal(principalEncoding);

			// A null principal from the directory is logged with a NullPointerException as cause;
			// the message includes the encoding to show what was passed.
			if (principal == null) {
				Debug.logWarning(Debug.sdk, new NullPointerException(), "No principal encoding provided? (" + principalEncoding + ")");
				return null;
			}

			// An unrecognised encoding yields an invalid principal rather than null, so it is
			// rejected separately here.
			if (!principal.isValid()) {
				Debug.logWarning(Debug.sdk, new ConfigurationException("Invalid principal " + principal + "."), "Invalid/unrecognized principal encoding '" + principalEncoding + "'");
				return null;
			}

			// The visibility check uses the whole request context; failure is logged with an
			// access-denied exception built for the current user but is not thrown.
			if (!principal.isVisible(ctx)) {
				Debug.logWarning(Debug.sdk, SecurityExceptionUtil.accessDeniedException(ctx.getUser()), "The principal " + principal + " is not visible to the requesting user.");
				return null;
			}

			return principal;
		}


	/**
	 * With a null project the id is built on the engine's invalid project, giving an object rather
	 * than a NullPointerException; a non-null project must be a Project_ or the cast fails. No
	 * visibility check is applied on this path.
	 */
	@Override
		public final TractionId createTractionId(Project project, int entry, int id, int type) {
			if (project == null) {
				return Engine.atoms.getInvalidProject().getId(entry, id, type);
			}
			
			return ((Project_)project).getId(entry, id, type);
		}

	/**
	 * Looks up the entry id for the fully qualified id and returns the invalid id unless the
	 * caller can access the entry's project or is a server administrator.
	 */
	@Override
		public final TractionId createTractionId(long fqid) {
			return getInvalidIfNotAccessible(Engine.atoms.getEntryId(fqid));
		}

	/**
	 * Same access rule as the single-argument form, for a sub-id with the given id and type within
	 * the entry.
	 */
	@Override
		public final TractionId createTractionId(long fqid, int id, int type) {
			return getInvalidIfNotAccessible(Engine.atoms.getId(fqid, id, type));
		}

	/**
	 * With a null project the label name is built on the invalid project and returned without a
	 * visibility check; otherwise the label is replaced by the invalid label name when the user
	 * may not see it.
	 */
	@Override
		public final LabelName createLabelName(Project project, String labelViewFormatted) {
			if (project == null) {
				return Engine.atoms.getInvalidProject().getLabelName(labelViewFormatted);
			}

			return getInvalidIfNotVisible(((Project_)project).getLabelName(labelViewFormatted));
		}

	/**
	 * The label name found by unique id passes through the same visibility check as the
	 * project-based lookup.
	 */
	@Override
		public final LabelName createLabelName(long id) {
			return getInvalidIfNotVisible(Engine.atoms.getLabelName(id));
		}

	@Override
	public final ReferenceType createReferenceType(long uniqueid) {
		return Engine.atoms.getReferenceType(uniqueid);
	}


	/**
	 * Starts from a blank URLspec bound to the current user context and sets only the fully
	 * qualified flag before wrapping it.
	 */
	@Override
		public final TractionUrl createUrl(boolean fullyQualify) {
			URLspec ret = getURLspec(null, ctx);
			ret.setFullyQualified(fullyQualify);
			return new TractionUrl_(ctx, ret);
		}


	/**
	 * Builds a URL that combines the current request data with the parsed URL, using the request's
	 * data parser for form handling.
	 */
	@Override
		public final TractionUrl createUrl(String url) {
			URLspec parsed = getURLspec(url, ctx);
			// UrlRequestData layers the parsed URL over the live request data, and the new URLspec
			// reads its parameters from that combination.
			final RequestData reqdata = new UrlRequestData(ctx.req.getRequestData(), parsed);
			final FormParser fm = ConfigurationManager.getFormFactory().getFormParser(ctx.req.getDataParser());
			final URLspec urlspec = new URLspec(fm, reqdata);

			// Parameters the combined URLspec does not report are copied from the parsed URL; a
			// name it already has keeps its value. For example if the parsed URL has a=1 and b=2
			// and the combined spec already reports a=5, the result has a=5 and b=2.
			for (String name : parsed.getAllParams()) {
				if (urlspec.getParam(name) == null) {
					urlspec.setParam(name, parsed.getParam(name));
				}
			}

			// The view assembly is set last, after all parameters are settled.
			urlspec.setViewAssembly(ctx.getViewAssembly());

			return new TractionUrl_(ctx, urlspec, fm);
		}


	/**
	 * Unlike createUrl(String), the URL is not merged with request data; only the parsed
	 * parameters are used, with the context's own form parser.
	 */
	@Override
	public final TractionUrl parseUrl(String url) {
		URLspec urlspec = getURLspec(url, ctx);
		urlspec.setViewAssembly(ctx.getViewAssembly());
		return new TractionUrl_(ctx, urlspec, ctx.getFormParser());
	}


	/**
	 * A null url gives a blank URLspec tied to the user context; a parsed url is also tied to it.
	 * A MalformedURLException is logged and yields a blank URLspec on which no user context is
	 * set.
	 */
	private final URLspec getURLspec(String url, Context_ ctx) {
		if (url == null) {
			final URLspec ret = new URLspec();
			ret.setUserContext(ctx.getUserContext());
			return ret;
		}

		try {
			final URLspec ret = new URLspec(url, true);
			ret.setUserContext(ctx.getUserContext());
			return ret;

		} catch (MalformedURLException e) {
			Debug.logWarning(Debug.sdk, e, "Unable to produce URLspec from " + url);
			return new URLspec();
		}
	}


	/**
	 * Parsing and validation happen in SearchExpression_, scoped to the given projects and the
	 * request context; an InvalidSearchException from the parse reaches the caller.
	 */
	@Override
		public final SearchExpression createInfixExpression(String exp, int impliedOperator, Set<? extends Project> projects) throws InvalidSearchException {
			return SearchExpression_.createInstanceFromInfix(ctx, projects, exp, impliedOperator);
		}


	@Override
		public final SearchExpression createPrefixExpression(String exp, Set<? extends Project> projects) throws InvalidSearchException {
			return SearchExpression_.createInstanceFromPrefix(ctx, projects, exp);
		}


	@Override
		public final SearchExpression createNoOpSearchExpression() {
			return SearchExpression_.createNoOpInstance(ctx);
		}


	/**
	 * The filter string goes directly to SimpleSearchFilterSet; no request context is involved.
	 */
	@Override
		public final SearchFilterSet createSearchFilterSet(String filters) {
			return new SimpleSearchFilterSet(filters);
		}



	/**
	 * Passes a null draft id, so the new entry is not linked to an existing personal draft.
	 */
	@Override
		public final NewEntry createNewEntry(Project project) throws AuthenticationException {
			return createNewEntry(project, null);
		}

	@Override
		public final NewEntry createNewComment(Project project, TractionId target) throws AuthenticationException {
			return createNewComment(project, target, null);
		}

	/**
	 * Template-based comment creation uses TemplateOptions.DEFAULT; project and target must be the
	 * engine implementation classes because both are cast.
	 */
	@Override
		public final NewEntry createNewCommentFromEntry(Project project, TractionId target, RequestedTemplate template) throws AuthenticationException, JournalException {
			return TemplateEntryLoader.newCommentFromEntry(ctx, (Project_)project, template, TemplateOptions.DEFAULT, (TractionId_)target);
		}


	/**
	 * Loads a personal draft by id for the current context; failure surfaces as
	 * PersonalDraftLoadFailedException.
	 */
	@Override
		public final NewNormalContentEntry loadDraft(String id) throws AuthenticationException, PersonalDraftLoadFailedException {
			return PersonalDraftUtil.loadFromDraft(id, ctx);
		}


	/**
	 * The project is cast to Project_, so a null project reaches the implementation as null.
	 */
	@Override
		public final NewMultiReclassify createNewMultiReclassify(Project project) throws AuthenticationException {
			return NewMultiReclassify_.createInstance(ctx, (Project_)project);
		}


	@Override
		public final NewEdit createNewEntryEdit(TractionId target) throws AuthenticationException {
			return createNewEntryEdit(target, null);
		}


	@Override
		public final NewEdit createNewEntryEdit(TractionId target, NewContentEntry.ContentFormat contentFormat) throws AuthenticationException {
			return createNewEntryEdit(target, contentFormat, false);
		}


	@Override
		public final NewEdit createNewEntryEdit(TractionId target, NewContentEntry.ContentFormat contentFormat, boolean exactEntry) throws AuthenticationException {
			return createNewEntryEdit(target, contentFormat, exactEntry, null);
		}


	@Override
		public final NewErasure createNewErasure(Project project) throws AuthenticationException {
			return NewErasure_.createInstance(ctx, project);
		}


	@Override
		public final NewSingleReclassify createNewSingleReclassify(TractionId target) throws AuthenticationException, EntryOutOfRangeException {
			return NewSingleReclassify_.createInstance(ctx, (TractionId_)target);
		}


	/**
	 * A null target becomes an empty collection because ImmutableSet.of rejects null elements; a
	 * non-null target becomes a one-element set.
	 */
	@Override
		public final MailReply createMailReply(TractionId target, Project project) throws AuthenticationException {
			if (target == null) {
				return createMailReply(ImmutableSet.of(), project);
			} else {
				return createMailReply(ImmutableSet.of(target), project);
			}
		}


	@Override
		public final MailReply createMailReply(Collection<? extends TractionId> targets, Project project) throws AuthenticationException {
			return createMailReply(targets, project, null);
		}


	/**
	 * Uses TemplateOptions.DEFAULT and passes the targets collection to the template loader as
	 * given.
	 */
	@Override
		public final MailReply createMailReplyFromEntry(Collection<? extends TractionId> targets, Project project, RequestedTemplate template) throws AuthenticationException, JournalException {
			return TemplateEntryLoader.newMailReplyFromTemplate(ctx, (Project_)project, template, TemplateOptions.DEFAULT, targets);
		}


	@Override
		public final MailReply createMailReplyFromEntry(TractionId target, Project project, RequestedTemplate template) throws AuthenticationException, JournalException {
			if (target == null) {
				return createMailReplyFromEntry(ImmutableSet.of(), project, template);
			} else {
				return createMailReplyFromEntry(ImmutableSet.of(target), project, template);
			}
		}


	/**
	 * Forwards with a null draft id, so the mail-out entry starts fresh.
	 */
	@Override
		public final NewMailOutEntry createNewMailOutEntry(Set<? extends TractionId> targets, Project project, boolean logMessageIfAllowed, Set<? extends TractionId> omitEntryIdsFromRelated) throws AuthenticationException {
			return createNewMailOutEntry(targets, project, logMessageIfAllowed, omitEntryIdsFromRelated, null);
		}


	@Override
		public final NewMailOutEntry createNewMailOutEntryFromEntry(Set<? extends TractionId> targets, Project project, boolean logMessage, Set<? extends TractionId> omitEntryIdsFromRelated, RequestedTemplate template) throws AuthenticationException, JournalException {
			return TemplateEntryLoader.newMailOutEntryFromTemplate(ctx, (Project_)project, template, TemplateOptions.DEFAULT, targets, logMessage, omitEntryIdsFromRelated);
		}


	/**
	 * Equivalent to createNewEntryFromTemplate with TemplateOptions.DEFAULT.
	 */
	@Override
		public final NewEntry createNewEntryFromEntry(Project project, RequestedTemplate template) throws AuthenticationException, JournalException {
			return createNewEntryFromTemplate(project, template, TemplateOptions.DEFAULT);
		}


	/**
	 * Public but not part of the SDK interface; it lets engine callers choose the template
	 * options.
	 */
	public final NewEntry createNewEntryFromTemplate(Project project, RequestedTemplate template, TemplateOptions options) throws AuthenticationException, JournalException {
		return TemplateEntryLoader.newEntryFromTemplate(ctx, (Project_)project, template, options);
	}


	/**
	 * Takes the project from the page name, so pageName must not be null.
	 */
	@Override
		public final NewEntry createNewNamedPage(PageName pageName) throws AuthenticationException, NamingCollisionException {
			return createNewNamedPage(pageName.getProject(), pageName);
		}


	/**
	 * Two security checks run before creation: first that a page with this name may be created,
	 * then that the user may author in the project. Either may raise AuthenticationException, and
	 * no entry is built if one does.
	 */
	@Override
		public final NewEntry createNewNamedPage(Project project, PageName pageName) throws AuthenticationException, NamingCollisionException {
			ctx.getSecurityManager().checkCreateNamedPageX(pageName);
			ctx.getSecurityManager().checkAuthorX(project);

			return NewEntry_.createNewNamedPage(ctx, (Project_)project, pageName);
		}


	@Override
		public final NewEntry createNewNamedPageFromEntry(PageName pageName, RequestedTemplate template) throws AuthenticationException, NamingCollisionException, JournalException {
			return createNewNamedPageFromEntry(pageName.getProject(), pageName, template);
		}


	/**
	 * Same two checks as createNewNamedPage, but the template is loaded with
	 * FOR_FORWARD_LINK_TEMPLATE instead of the DEFAULT options used by the other template methods.
	 */
	@Override
		public final NewEntry createNewNamedPageFromEntry(Project project, PageName pageName, RequestedTemplate template) throws AuthenticationException, NamingCollisionException, JournalException {
			ctx.getSecurityManager().checkCreateNamedPageX(pageName);
			ctx.getSecurityManager().checkAuthorX(project);

			return TemplateEntryLoader.newNewNamedPageFromEntry(ctx, (Project_)project, template, TemplateOptions.FOR_FORWARD_LINK_TEMPLATE, pageName);
		}


	/**
	 * Creation and any naming collision at the destination are left to Move_.createInstance.
	 */
	@Override
		public final Move createMove(Collection<? extends TractionId> entriesToMove, Project destination) throws AuthenticationException, NamingCollisionException {
			return Move_.createInstance(ctx, entriesToMove, destination);
		}


	/**
	 * The cast holds because the LOCK branch of createNewStatusChange creates a NewLock_.
	 */
	@Override
		public final NewLock createNewLock(Project project) throws AuthenticationException {
			return (NewLock)createNewStatusChange(NewStatusChange.StatusChangeAction.LOCK, project);
		}


	@Override
		public final NewUnlock createNewUnlock(Project project) throws AuthenticationException {
			return (NewUnlock)createNewStatusChange(NewStatusChange.StatusChangeAction.UNLOCK, project);
		}


	/**
	 * Maps each action to the matching status change implementation, bound to this context and
	 * project. This method performs no security check itself, and the project cast lets a null
	 * project through.
	 */
	@Override
		public final NewStatusChange createNewStatusChange(NewStatusChange.StatusChangeAction action, Project project) {
			// A null action is rejected here with a NullPointerException naming "action", before
			// the switch could reach it.
			Objects.requireNonNull(action, "action");

			final Project_ proj = (Project_)project;

			final NewStatusChange_ change_;

			// DRAFT, PUBLISHED and EXACT variants choose which targets the change applies to via
			// separate factory methods, while the all, show, lock and unlock actions use direct
			// constructors.
			switch (action) {
				case HIDE_DRAFT:
					change_ = NewHide_.createForDraftTargets(ctx, proj);
					break;
				case HIDE_PUBLISHED:
					change_ = NewHide_.createForPublishedTargets(ctx, proj);
					break;
				case HIDE_EXACT:
					change_ = NewHide_.createForExactTargets(ctx, proj);
					break;
				case HIDE_ALL:
					change_ = new NewHideAll_(ctx, proj);
					break;
				case PUBLISH_DRAFT:
					change_ = NewPublish_.createForDraftTargets(ctx, proj);
					break;
				case PUBLISH_EXACT:
					change_ = NewPublish_.createForExactTargets(ctx, proj);
					break;
				case UNPUBLISH_PUBLISHED:
					change_ = NewUnpublish_.createForPublishedTargets(ctx, proj);
					break;
				case UNPUBLISH_EXACT:
					change_ = NewUnpublish_.createForExactTargets(ctx, proj);
					break;
				case SHOW_EXACT:
					change_ = new NewShow_(ctx, proj);
					break;
				case LOCK:
					change_ = new NewLock_(ctx, proj);
					break;
				case UNLOCK:
					change_ = new NewUnlock_(ctx, proj);
					break;
				default:
					throw new MatchException(null, null);
			}

			return change_;
		}


	@Override
		public final NewEntry createNewTemplate(Project project) throws AuthenticationException {
			return createNewTemplate(project, null);
		}


	/**
	 * No user check is made for automatically generated mail, unlike createPersonalSmtpMessage.
	 */
	@Override
		public final SmtpMessage createAutomaticallyGeneratedSmtpMessage() throws MailConfigurationException {
			return createSmtpMessage(MailMessage.Type.AUTOMATICALLY_GENERATED);
		}


	/**
	 * Personal mail requires a named account; the check runs before any message object is created.
	 */
	@Override
		public final SmtpMessage createPersonalSmtpMessage() throws AuthenticationException, MailConfigurationException {
			ctx.getSecurityManager().checkNamedAccountX();
			return createSmtpMessage(MailMessage.Type.PERSONAL);
		}


	@Override
		public final NewRelationship createNewRelationship(String verb, String object) {
			return new NewRelationship_(verb, object);
		}


	@Override
		public final TractionOutputStream createOutputStream(OutputStream output) {
			return new TsiOutputStream(output);
		}


	/**
	 * Requires administrator rights on the source project before the template is built from it.
	 */
	@Override
		public final ProjectTemplate createTemplateFromProject(Project fromProject) throws AuthenticationException {
			ctx.getSecurityManager().checkAdminX(fromProject);
			return ProjectTemplateUtil.createTemplateFromProject(ctx, (Project_)fromProject);
		}


	/**
	 * The settings container sees only the namespace of config named by name, renamed to that same
	 * name, and is bound to this context.
	 */
	@Override
		public final SettingContainer createUserSettingsContainer(Configuration config, final String name) {
			return new UserSettings(ctx, config.getNamespace(name).withNewName(name));
		}


	@Override
		public final SettingContainer createProjectSettingsContainer(Configuration config, final String name) {
			return new ProjectSettings(ctx, config.getNamespace(name).withNewName(name));
		}


	@Override
		public final AdminRecord createAdminRecord() {
			return AdminRecord_.createInstance();
		}


	/**
	 * Creation is delegated to the administrator path of NewUser_; all arguments are passed as
	 * given.
	 */
	@Override
		public final NewUser createNewUser(
				String userName,
				String password, boolean active, boolean forcePasswordChange, Principal customPrincipal, String addToGroupId, GetProperty profile) {
			return NewUser_.createForAdministrator(ctx, userName, password, active, forcePasswordChange, customPrincipal, addToGroupId, profile);
		}


	@Override
		public final NewProject createNewProject(
				String projectName,
				ProjectTemplate projectTemplate,
				TractionLocale templateLocale,
				boolean sectionsFromTemplate,
				boolean permsFromTemplate,
				boolean active,
				GetProperty settings) {
			return NewProject_.createForAdministrator(ctx, projectName, projectTemplate, templateLocale, sectionsFromTemplate, permsFromTemplate, active, settings);
		}


	/**
	 * Both projects are cast to Project_; the transplant destination is passed as given, including
	 * null.
	 */
	@Override
		public final ProjectDeletion createProjectDeletion(Project target, Project transplantAdminDestination) {
			return new ProjectDeletion_(ctx, (Project_)target, (Project_)transplantAdminDestination);
		}


	@Override
		public final LabelNameManagement createLabelNameManagement(Project project) {
			return LabelNameManagement_.createInstance(ctx, (Project_)project);
		}


	/**
	 * Targets the context's current user.
	 */
	@Override
		public final UserSettingsChange createUserSettingsChange() throws AuthenticationException {
			return createUserSettingsChange(ctx.user());
		}


	/**
	 * A check is needed only when the target is a named account other than the current user; then
	 * user administrator rights are required. Editing one's own settings, or a user that is not a
	 * named account, skips the check.
	 */
	@Override
		public final UserSettingsChange createUserSettingsChange(User user) throws AuthenticationException {
			Objects.requireNonNull(user, "user");

			if (user.isNamedAccount() && ! user.equals(ctx.getUser())) {
				ctx.getSecurityManager().checkUserAdminX(user);
			}

			return ((User_)user).getUserDataInterpreter().getUserSettingChanges(ctx);
		}


	/**
	 * The project must be non-null and the user must administer it; only then are its setting
	 * changes read through the project's data interpreter.
	 */
	@Override
		public final ProjectSettingsChange createProjectSettingsChange(Project project) throws AuthenticationException, MessageException {
			Objects.requireNonNull(project, "project");
			ctx.getSecurityManager().checkAdminX(project);

			return ((Project_)project).getProjectDataInterpreter().getProjectSettingChanges(ctx);
		}


	/**
	 * Journal-wide settings require server administrator rights.
	 */
	@Override
		public final JournalSettingsChange createJournalSettingsChange() throws AuthenticationException {
			ctx.getSecurityManager().checkServerAdminX();

			return Engine.journal.getJournalDataInterpreter().getJournalSettingChanges(ctx);
		}


	/**
	 * Server settings also require server administrator rights, then come from the server data
	 * interpreter.
	 */
	@Override
		public final ServerSettingsChange createServerSettingsChange() throws AuthenticationException {
			ctx.getSecurityManager().checkServerAdminX();

			return ServerAdmin.getServerDataInterpreter().getServerSettingsChanges(ctx);
		}


	/**
	 * Returns null both when no temp file matches the metadata and when one exists but this
	 * context may not claim it.
	 */
	@Override
		public final TempFile getExistingTempFile(IFileData metadata) {
			final AbstractTempFile ret = Engine.files.getExistingTempFile(metadata);

			if (ret == null) {
				return null;
			}

			if (ret.canBeClaimed(ctx)) {
				return ret;
			}

			return null;
		}


	/**
	 * The temp file is created for the current user and returned even if it reports an error; only
	 * error-free files are registered with the context for cleanup.
	 */
	@Override
		public final TempFile createNewTransientTempFile(IOSupplier<InputStream> input, IFileData metadata, NamedLogWriter log) {
			final AbstractTempFile tempFile = TempFileUtil.createNewTempFile(input, metadata, true, ctx.user());

			if (! tempFile.hadError()) {
				if (log != null && log.enabled()) {
					// With an enabled logger the file is kept for inspection instead of being cleaned up with the request.
					log.println("Created temporary file " + tempFile + " which will not be automatically deleted at the end of this request because this logger is enabled. Clean it up manually.");
				} else {
					ctx.addTransientTempFile(tempFile);
				}
			}

			return tempFile;
		}


	/**
	 * Same registration rule as createNewTransientTempFile, but creation failures can surface as
	 * IOException from the try variant.
	 */
	@Override
		public final TempFile tryToCreateNewTransientTempFile(IOSupplier<InputStream> input, IFileData metadata, NamedLogWriter log) throws IOException {
			final AbstractTempFile tempFile = TempFileUtil.tryToCreateNewTempFile(input, metadata, true, ctx.user());

			if (! tempFile.hadError()) {
				if (log != null && log.enabled()) {
					// With an enabled logger the file is kept for inspection instead of being cleaned up with the request.
					log.println("Created temporary file " + tempFile + " which will not be automatically deleted at the end of this request because this logger is enabled. Clean it up manually.");
				} else {
					ctx.addTransientTempFile(tempFile);
				}
			}

			return tempFile;
		}

	/**
	 * Not registered with the context, so the file is not cleaned up with the request; its
	 * lifetime is left to the caller.
	 */
	@Override
		public final TempFile createNewTempFile(IOSupplier<InputStream> input, IFileData metadata) {
			return TempFileUtil.createNewTempFile(input, metadata, true, ctx.user());
		}

	/**
	 * Like createNewTempFile but lets creation fail with IOException; the file is likewise not
	 * registered with the context.
	 */
	@Override
		public TempFile tryToCreateNewTempFile(IOSupplier<InputStream> input, IFileData metadata) throws IOException  {
			return TempFileUtil.tryToCreateNewTempFile(input, metadata, true, ctx.user());
		}


	/**
	 * Uses the context's current user as the follower.
	 */
	@Override
		public final FollowListChanges createFollowListChanges() throws AuthenticationException {
			return createFollowListChanges(ctx.getUser());
		}


	/**
	 * Editing one's own follow list requires a named account; editing another user's requires user
	 * administrator rights over that user. The user is then cast to User_.
	 */
	@Override
		public final FollowListChanges createFollowListChanges(User userFollowing) throws AuthenticationException {
			Objects.requireNonNull(userFollowing, "user following");

			if (userFollowing.equals(ctx.getUser())) {
				ctx.getSecurityManager().checkNamedAccountX();
			} else {
				ctx.getSecurityManager().checkUserAdminX(userFollowing);
			}

			return new FollowListChanges_(ctx, (User_)userFollowing);
		}


	@Override
		public final ActivityRegistry getActivityRegistry() {
			return ActivityRegistry_.getInstance();
		}


	@Override
		public final TargetFactory getTargetFactory() {
			return TargetFactory_.getInstance();
		}


	@Override
		public final PersistentQueueManager getQueueManager() {
			return Engine.admin.getJournalManager().getQueueManager();
		}


	/**
	 * Copies users and projects into insertion-ordered sets of the implementation classes, then
	 * runs the invitation through InviteUsers in one call; any listed exception raised by invite
	 * reaches the caller.
	 */
	@Override
		public final Invitation inviteUsers(Set<User> users, Set<String> newUserEmailAddresses, Set<Project> inviteToProjects, InvitationMessage message) throws InvitationNotAllowedException, AuthenticationException, MailConfigurationException, MessagingException {
			// Each element is cast to User_, so a user object not created by this engine fails
			// here with a ClassCastException before anything is sent.
			final Set<User_> useUsers = new LinkedHashSet<User_>();
			
			for (User reqUser : users) {
				useUsers.add((User_)reqUser);
			}
			
			final Set<Project_> useProjects = new LinkedHashSet<Project_>();
			
			for (Project reqProj : inviteToProjects) {
				useProjects.add((Project_)reqProj);
			}
			
			return InviteUsers.getInstance(ctx, useUsers, newUserEmailAddresses, useProjects, message).invite();
		}


	/**
	 * The user is cast to User_ and the request is built by that user's data interpreter for this
	 * context and address.
	 */
	@Override
		public final PasswordResetRequest createPasswordResetRequest(User forUser, String sendToAddress) throws AuthenticationException, AddressException {
			return ((User_)forUser).getUserDataInterpreter().getPasswordResetRequest(ctx, sendToAddress);
		}
	

	/**
	 * The key is handed to the user's data interpreter, which raises
	 * InvalidPasswordResetRequestException when it rejects it.
	 */
	@Override
		public final PasswordResetOperation createPasswordResetOperation(User forUser, String passwordKey) throws InvalidPasswordResetRequestException {
			return ((User_)forUser).getUserDataInterpreter().getPasswordResetOperation(ctx, passwordKey);
		}


	/**
	 * Like createPasswordResetRequest, the one-time password login request comes from the user's
	 * data interpreter.
	 */
	@Override
		public final OneTimePasswordLoginRequest createOtpLoginRequest(User forUser, String sendToAddress) throws AuthenticationException, AddressException {
			return ((User_)forUser).getUserDataInterpreter().getOtpLoginRequest(ctx, sendToAddress);
		}


	/**
	 * Loads the section list property of the given type from the store for the project, user and
	 * section id, then materialises it for this context.
	 */
	@Override
		public final SectionList createSections(GetProperty store, SectionList.Type propType, Project project, User user, TractionId sectionId) {
			return ClassicSectionListProperty.loadInstance(propType, store, project, user, sectionId).getSections(ctx);
		}

	/**
	 * Same as the store form but reads the section list from its serialized string.
	 */
	@Override
		public final SectionList createSections(String sectionListSerialization, SectionList.Type propType, Project project, User user, TractionId sectionId) {
			return ClassicSectionListProperty.loadInstance(propType, sectionListSerialization, project, user, sectionId).getSections(ctx);
		}


	/**
	 * Returns null when the section property cannot be loaded from the store; otherwise the
	 * section is created for this context.
	 */
	@Override
		public final Section createSection(GetProperty store, SectionList.Type propType, Project project, User user, TractionId sectionId) {
			ClassicSectionProperty property = new ClassicSectionProperty(propType, project, user, sectionId);

			if (property.loadInstance(store)) {
				return property.createSection(ctx);
			}

			return null;
		}


	@Override
		public final TokenRendererSet getTokenRendererSet(String name) {
			return ConfigurationManager.getTokenFactory().getSet(name, null);
		}


	@Override
		public final ListContext createListContext(ListType type, String id) {
			return ListContext_.createInstanceFromTypeAndId(type, id);
		}


	/**
	 * Rebuilds a list context from its encoded string form; no request context is used.
	 */
	@Override
		public final ListContext createListContext(String encoding) {
			return ListContext_.createInstanceFromEncoding(encoding);
		}


	@Override
		public final Worklist createWorklist(User user) {
			return new Worklist_(ctx, user);
		}


	@Override
		public final ContextMenu createContextMenu() {
			return new ContextMenu_(ctx);
		}


	/**
	 * Trims the URL and chooses by kind: empty gives the shared invalid icon; a data URL is always
	 * loaded; an HTTP URL is loaded only when retrieval is requested and the context allows
	 * capturing that URI, otherwise an unloaded placeholder for the URL is returned; anything else
	 * logs a warning and gives the invalid icon.
	 */
	@Override
		public final IconFile getIconFileForUrl(String urlSpec, boolean shouldRetrieve, boolean allowCaching) {
			// trimToEmpty also turns null into "", so a null spec takes the empty branch.
			urlSpec = StringUtils.trimToEmpty(urlSpec);

			if (urlSpec.isEmpty()) {
				return NO_ICON_FILE_EXTERNAL;
			}

			// Data URLs carry their content inline, so neither shouldRetrieve nor
			// canCaptureExternalResource is consulted.
			if (UrlUtil.isDataUrl(urlSpec)) {
				return IconFileFromUrl.createInstance(urlSpec, "image", allowCaching);
			}

			if (UrlUtil.isHttpUrl(urlSpec)) {
				final URI externalUri;

				// The URI is built only to pass to canCaptureExternalResource; a syntax error logs
				// and returns the invalid icon even when retrieval was not requested.
				try {
					externalUri = new URI(urlSpec);					
				} catch(URISyntaxException e) {
					Debug.logWarning(Debug.sdk, e, "getIconFileForUrl Ignoring improper external URL spec");
					return NO_ICON_FILE_EXTERNAL;
				}

				// A disallowed retrieval is logged and then falls through to the unloaded
				// placeholder rather than returning the invalid icon.
				if (shouldRetrieve) {
					if (ctx.canCaptureExternalResource(externalUri)) {
						return IconFileFromUrl.createInstance(urlSpec, "image", allowCaching);
					} else {
						Debug.logWarning(Debug.sdk, new IllegalArgumentException(urlSpec), "getIconFileForUrl ignoring request to retrieve disallowed image URL");
					}
				}

				return UnloadedIconFileForUrl.createInstanceForUrl(urlSpec, "image");
			}

			// Reached by any URL that is neither a data URL nor accepted by isHttpUrl.
			Debug.logWarning(Debug.sdk, new IllegalArgumentException(urlSpec), "getIconFileForUrl ignoring disallowed image URL (missing or unsupported scheme)");

			return NO_ICON_FILE_EXTERNAL;
		}


	/**
	 * The exact flag is passed through to EditableEntryPropStore along with the entry id and this
	 * context.
	 */
	@Override
		public final PropStore getEditableEntryProperties(TractionId entryId, boolean exact) throws AuthenticationException {
			return EditableEntryPropStore.createInstance(ctx, entryId, exact);
		}


	@Override
		public final LiveBlogRequest createLiveBlogRequest(CJournalRequest jrequest) {
			return DefaultLiveBlogRequest.createInstance(jrequest);
		}


	/**
	 * The builder is given the label name type from the journal's SDK implementation along with
	 * the requested status.
	 */
	@Override
		public final LabelsQuery.Builder createLabeledEntryQueryBuilder(Label.Status status) {
			return LabelsQueryImpl.builder(ctx, status, Engine.journal.getSdkJournalImpl().getLabelNameType());
		}


	/**
	 * Public, not an override; both SMTP factory methods above route through it with a fixed
	 * message type.
	 */
	public final SmtpMessage createSmtpMessage(MailMessage.Type type) throws MessageException, MailConfigurationException {
		return MailMessage.createInstance(ctx, type);
	}


	/**
	 * Draft-aware overloads follow; the SDK-facing methods above call them with a null draft id.
	 */
	public final NewEntry createNewEntry(Project project, UUID draftId) throws AuthenticationException {
		return NewEntry_.createNewNormalEntry(ctx, (Project_)project, draftId);
	}


	public final NewEntry createNewComment(Project project, TractionId target, UUID draftId) throws AuthenticationException {
		return NewEntry_.createNewCommentEntry(ctx, (Project_)project, (TractionId_)target, draftId);
	}


	/**
	 * Edit creation, including handling of exactEntry, is left to NewEdit_.
	 */
	public final NewEdit createNewEntryEdit(TractionId target, NewContentEntry.ContentFormat contentFormat, boolean exactEntry, UUID draftId) throws AuthenticationException {
		return NewEdit_.createInstance(ctx, target, contentFormat, exactEntry, draftId);
	}

	public final MailReply createMailReply(Collection<? extends TractionId> targets, Project project, UUID draftId) throws AuthenticationException {
		return MailReply_.createNormalMailReply(ctx, (Project_)project, targets, draftId);
	}


	public final NewMailOutEntry createNewMailOutEntry(Set<? extends TractionId> targets, Project project, boolean logMessageIfAllowed, Set<? extends TractionId> omitEntryIdsFromRelated, UUID draftId) throws AuthenticationException {
		return NewMailOutEntry_.createNewMailOutEntry(ctx, targets, (Project_)project, logMessageIfAllowed, omitEntryIdsFromRelated, draftId);
	}


	/**
	 * Checks authoring rights on the project before a template entry is created; the project is
	 * passed uncast.
	 */
	public final NewEntry createNewTemplate(Project project, UUID draftId) throws AuthenticationException {
		ctx.getSecurityManager().checkAuthorX(project);

		return NewEntry_.createNewTemplateEntry(ctx, project, draftId);
	}


	/**
	 * Shortcut to the context's security manager, used by the visibility and X lookups.
	 */
	private final TractionSecurityManager_ security() {
		return ctx.security();
	}

	/**
	 * Keeps the project only if it is valid and the user can see it; otherwise returns the
	 * engine's invalid project. The project argument must not be null.
	 */
	private final Project_ invalidIfNotVisible(Project_ project) {
		if (project.isValid() && project.userCanSee(security())) {
			return project;
		}
		
		return Engine.atoms.getInvalidProject();
	}

	/**
	 * Only the label visibility check is applied; the candidate's own validity is not tested here.
	 */
	private final LabelName getInvalidIfNotVisible(LabelName_ candidate) {
		if (ctx.security().checkSeeLabelQ(candidate)) {
			return candidate;
		}
		
		return Engine.atoms.getInvalidLabelName();
	}

	/**
	 * Returns the id only when it is valid and the user can access its project or is a server
	 * administrator; otherwise the engine's invalid id.
	 */
	private final TractionId getInvalidIfNotAccessible(TractionId_ id) {
		// Server administrators pass even without project access, and the project check runs
		// first.
		if (id.isValid() && (ctx.security().checkAccessQ(id.getProject()) || ctx.security().checkServerAdminQ())) {
			return id;
		} else {
			return Engine.atoms.getInvalidId();
		}
	}

}
