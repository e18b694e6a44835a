/*
 * Implements the SDK factory as one shared instance that turns ids, names, encodings and strings
 * into users, projects, ids, label names, URLs, search expressions, pending edits, admin changes,
 * mail messages, temp files and icons. Most methods downcast the SDK interfaces (Context, Project,
 * User) to the engine classes (Context_, Project_, User_) and delegate to Engine.atoms,
 * Engine.files or static creators. Lookups that must not throw hide objects the caller may not see
 * by returning the engine's invalid placeholder or null. The X-suffixed methods and most edit and
 * admin creators instead let the security manager throw AuthenticationException. The class keeps
 * no mutable state; its two static fields are built once when the class loads.
 */
package tsi.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.FileTooLargeMessageException;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.Invitation;
import com.bralatix.sdk.InvitationMessage;
import com.bralatix.sdk.InvitationNotAllowedException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LiveBlogRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.PersistentQueueManager;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.RequestData;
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
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.edit.NewUnlock;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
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
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UnloadedIconFileForUrl;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.view.ContextMenu;
import com.bralatix.sdk.view.Section;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.file.FileFactory;
import core.traction.list.ListContext_;
import core.traction.sdk.DefaultLiveBlogRequest;
import core.traction.sdk.InviteUsers;
import core.traction.sdk.UrlRequestData;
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
import core.traction.sdk.util.ExternalResourceCaptureTest;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.config.ConfigurationManager;
import tsi.io.TsiOutputStream;
import tsi.sdk.admin.AdminRecord_;
import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.props.ClassicSectionProperty;
import tsi.sdk.settings.containers.ExportSetup;
import tsi.sdk.settings.containers.ProjectSettings;
import tsi.sdk.settings.containers.UserSettings;
import tsi.sdk.view.contextmenu.ContextMenu_;
import tsi.view.URLspec;

public final class SdkFactory_ extends SdkFactory {

	/**
	 * Built eagerly when the class loads. getUniversalInstance hands out this same object, so the
	 * class needs no locking.
	 */
	private static final SdkFactory_ universalInstance_ = new SdkFactory_();
	/**
	 * One shared invalid icon for external images. Every rejected external URL returns this same
	 * object: empty, unparseable, missing or unsupported scheme, or failing the capture test.
	 * Callers should ask it whether it is valid rather than compare it against null.
	 */
	private final static IconFile NO_ICON_FILE_EXTERNAL = new IconFile.InvalidIconFile(Icon.ImageResourceType.EXTERNAL);

	/**
	 * Only one prefix is removed: "::::a" becomes "::a", and a name without the prefix is returned
	 * as is. Null passes through so the lookup decides what a null name means. Both the visible
	 * and the throwing project lookups by name go through here.
	 */
	private final static String stripDoubleColonPrefix(String projectname) {
		// Drop a leading "::" from the project name.
		if (projectname != null && projectname.startsWith("::")) {
			return projectname.substring(2);
		}
		return projectname;
	}

	/**
	 * This cast is why every Context given to this factory must be a Context_. Any other
	 * implementation fails with ClassCastException here or at the similar casts below.
	 */
	private final static TractionSecurityManager_ security(Context context) {
		return ((Context_)context).security();
	}

	/**
	 * The throwing counterpart of createProject. It does not test validity or substitute the
	 * invalid project. If checkAccessX raises AuthenticationException for the project, that
	 * exception reaches the caller. Otherwise the same object is returned.
	 */
	private final static Project getProjectX(Context context, Project project) throws AuthenticationException {
		security(context).checkAccessX(project);
		return project;

	}
	
	/**
	 * Yields the singleton instance.
	 */
	static public final SdkFactory_ getUniversalInstance() {
		return universalInstance_ ;
	}

	/**
	 * Returns whatever the engine's atom table gives for the id. No visibility or validity check
	 * is made here, so callers test isValid themselves.
	 */
	@Override public final User createUser(int id) {
		return Engine.atoms. getUser(id) ;
	}

	@Override
	public final User createUser(String username) {
		return Engine.atoms. getUser(username) ;
	}

	@Override public final User createUserVisitor() {
		return Engine.atoms.getVisitorUser() ;
	}

	@Override public final User createUserOwner() {
		return Engine.atoms.getOwnerUser() ;
	}

	@Override public final User createUserSuper() {
		return Engine.atoms.getSuperUser() ;
	}

	@Override public final User createUserInvalid() {
		return Engine.atoms.getInvalidUser() ;
	}

	@Override
	public final User[] createUsersFromIds(String userids) {
		ArrayList<String> ids = new ArrayList<>();
		NativeTypeConversion.string2list(userids, ids);
		ArrayList<User> userlist = new ArrayList<>();
		for (String id : ids) {
			// Integer.MIN_VALUE is passed as the fallback and read as "no id", so entries for
			// which it comes back are skipped silently rather than failing the whole list.
			int userid = NativeTypeConversion.string2int(id, Integer.MIN_VALUE);
			if (userid != Integer.MIN_VALUE) {
				// Ids that parse but name no valid user are dropped as well. The result keeps
				// input order, keeps repeated ids, and is an empty array when nothing qualifies.
				User user = createUser(userid);
				if (user.isValid()) {
					userlist.add(user);
				}
			}
		}
		return userlist.toArray(new User[userlist.size()]);
	}

	@Override
	public final User createUserFromIdOrName(String userIdOrNameSpec) {
		return Engine.atoms.getUserFromIdOrName(userIdOrNameSpec);
	}

	
	@Override
	public final User createUserFromPrincipalEncoding(String principalEncoding) {
		// The principal is built by whichever user directory is current at call time, so the same
		// encoding can resolve differently once the directory changes.
		Principal principal = AuthProvider.getCurrentUserDirectory().createPrincipal(principalEncoding);
		if (principal == null) {
			// Each failure below logs a warning with a freshly built exception, for its stack
			// trace, and returns null rather than throwing. The checks run in a fixed order: no
			// principal, invalid principal, principal that is not a user, user principal without a
			// linked account. The first one that fails decides which warning is logged.
			Debug.logWarning(Debug.sdk, new NullPointerException(), "No principal encoding provided? (" + principalEncoding + ")");
			return null;
		} else if (!principal.isValid()) {
			Debug.logWarning(Debug.sdk, new ConfigurationException("Invalid principal " + principal + "."), "Invalid/unrecognized principal encoding '" + principalEncoding + "'");
			return null;
		} else if (!principal.isUser()) {
			Debug.logWarning(Debug.sdk, new ConfigurationException("The principal " + principal + " is not a user principal."), "Not a user principal");
			return null;
		} else {
			User tractionUser = principal.getTractionUser();
			if (tractionUser == null) {
				Debug.logWarning(Debug.sdk, new ConfigurationException("The principal " + principal + " is not associated with a TeamPage user account."), "User principal not associated with a TeamPage account");
				return null;
			} else {
				return tractionUser;
			}
		}
	}
	
	@Override
	public final User[] createUsersFromIdsOrNames(String userIdsOrNamesListSpec) {
		// Like createUsersFromIds, but each item may be a numeric id or a name and goes through
		// createUserFromIdOrName. Invalid results are left out and input order is kept.
		ArrayList<String> userIdOrNameSpecs = new ArrayList<>();
		NativeTypeConversion.string2list(userIdsOrNamesListSpec, userIdOrNameSpecs);
		ArrayList<User> userlist = new ArrayList<>();
		for (String userIdOrNameSpec : userIdOrNameSpecs) {
			User user = createUserFromIdOrName(userIdOrNameSpec);
				if (user.isValid()) {
					userlist.add(user);
				}
		}
		return userlist.toArray(new User[userlist.size()]);
	}
	
	/**
	 * As in createUserFromPrincipalEncoding, a null principal from the directory returns null
	 * after a warning. Invalid or invisible principals return null after a
	 * warning.
	 */
	@Override public final Principal createPrincipal(Context context, String principalEncoding) {
		// Same sequence as createUserFromPrincipalEncoding, except that the third test is
		// visibility to the context's user instead of being a user principal. A principal the
		// caller may not see is logged with an access-denied exception and returned as null.
		Principal principal = AuthProvider.getCurrentUserDirectory().createPrincipal(principalEncoding);
		if (principal == null) {
			Debug.logWarning(Debug.sdk, new NullPointerException(), "No principal encoding provided? (" + principalEncoding + ")");
			return null;
		} else if (!principal.isValid()) {
			Debug.logWarning(Debug.sdk, new ConfigurationException("Invalid principal " + principal + "."), "Invalid/unrecognized principal encoding '" + principalEncoding + "'");
			return null;
		} else if (!principal.isVisible(context)) {
			Debug.logWarning(Debug.sdk, SecurityExceptionUtil.accessDeniedException(context.getUser()), "The principal " + principal + " is not visible to the requesting user.");
			return null;
		} else {
			return principal;
		}
	}



	/**
	 * Delegates to the overload taking the security manager, so callers already holding one can
	 * skip the Context.
	 */
	@Override public final Project createProject(Context context, String projectname) {
		return createProject(security(context), projectname) ;
	}

	public final Project createProject(TractionSecurityManager_ security, String projectname) {
		// Looks up the name after the prefix is stripped. A project the security manager cannot
		// see is replaced by the invalid project, so callers cannot tell whether it is missing or
		// hidden.
		projectname = stripDoubleColonPrefix(projectname);
		Project_ project = Engine.atoms.getProject(projectname);
		if (project.userCanSee(security)) {
			return project;
		}
		return Engine.atoms.getInvalidProject();
	}

	@Override public final Project createProject(Context context, int id) {
		Project_ project = Engine.atoms.getProject(id);
		// This overload tests validity and visibility against the context's user context, whereas
		// the name overload asks userCanSee with the security manager. Either way a hidden project
		// becomes the invalid project.
		if (project.isValid() && project.userCanSee(((Context_)context).getUserContext())) {
			return project;
		}
		return Engine.atoms.getInvalidProject();
	}

	@Override
	public final Project createProjectFromIdOrName(Context context, String projectIdOrNameSpec) {
		// Numeric text is tried as an id first. If that gives no visible valid project, the same
		// text is then looked up as a name. For example, "42" with no visible project 42 falls
		// through to a project literally named "42". The -1 fallback only matters if the numeric
		// text cannot be converted.
		if (StringUtil.isNonNegativeNumber(projectIdOrNameSpec)) {
			Project fromId = createProject(context, NativeTypeConversion.stringToInt(projectIdOrNameSpec, -1));
			if (fromId.isValid()) {
				return fromId;
			}
		}
		return createProject(context, projectIdOrNameSpec);
	}

	@Override
	public final Project createProjectX(Context context, String projectname) throws AuthenticationException {
		// Unlike createProject, an inaccessible project raises AuthenticationException instead of
		// becoming the invalid project.
		return getProjectX(context, Engine.atoms.getProject(stripDoubleColonPrefix(projectname)));
	}

	@Override
	public final Project createProjectX(Context context, int id) throws AuthenticationException {
		return getProjectX(context, Engine.atoms.getProject(id));
	}

	@Override public final Project[] createProjects(Context context, String proj) {
		return createProjects(context, proj, true);
	}
	/**
	 * The one-argument form passes true, so by default an unresolved spec may fall back to the
	 * context's default project. The actual resolution lives in the context.
	 */
	@Override public final Project[] createProjects(Context context, String proj, boolean fallbackToDefaultProject) {
		return ((Context_) context).getProjectsForSdkFactory(proj, fallbackToDefaultProject);
	}
	
	@Override public final TractionId createTractionId(Project project, int entry, int id, int type) {
		// Builds the id straight from the project with no access check, unlike the fqid overloads
		// below, which hide ids from inaccessible projects.
		return ((Project_) project).getId(entry, id, type) ;
	}

	@Override public final TractionId createTractionId(Context context, long fqid) {
		return getInvalidIfNoAccess((Context_) context, Engine.atoms.getEntryId(fqid)) ;
	}

	@Override public final TractionId createTractionId(Context context, long fqid, int id, int type) {
		return getInvalidIfNoAccess((Context_) context, Engine.atoms.getId(fqid, id, type)) ;
	}
	
	/**
	 * Reduces to the invalid id in two cases: the id itself is invalid, or the caller lacks access
	 * to its project and is not a server administrator. Server admins therefore see ids from
	 * projects they cannot otherwise read. Both checks use the quiet Q forms, so nothing is
	 * thrown.
	 */
	private final TractionId getInvalidIfNoAccess(Context_ ctx, TractionId id) {
		if (!id.isValid()) return Engine.atoms.getInvalidId() ;
		if (!ctx.security().checkAccessQ(id.getProject())) {
			if (!ctx.security().checkServerAdminQ()) return Engine.atoms.getInvalidId() ;
		}
		return id ;
	}

	@Override public final LabelName createLabelName(Context context, Project project, String labelViewFormatted) {
		return getInvalidIfCantSee((Context_) context, ((Project_) project).getLabelName(labelViewFormatted)) ;
	}
	
	@Override public final LabelName createLabelName(Context context, long id) {
		return getInvalidIfCantSee((Context_) context, Engine.atoms.getLabelName(id)) ;
	}
	
	/**
	 * A label the context may not see becomes the engine's invalid label name. The caller
	 * therefore gets an invalid object, never an exception, for both the project/text and the
	 * numeric-id lookups.
	 */
	private final LabelName getInvalidIfCantSee(Context_ ctx, LabelName candidate) {
		if (!ctx.security().checkSeeLabelQ(candidate)) {
			return Engine.atoms.getInvalidLabelName() ;
		} else {
			return candidate ;
		}
	}

	@Override public final ReferenceType createReferenceType(Context context, long uniqueid) {
		// The context is not consulted; reference types resolve by unique id alone.
		return Engine.atoms.getReferenceType(uniqueid) ;
	}
	
	@Override public final TractionUrl createUrl(boolean fullyQualify, Context context) {
		// With a null url, getURLspec returns an empty spec bound to the caller's user context.
		// The fully-qualified flag decides whether the rendered URL carries scheme and host.
		URLspec ret = getURLspec(null, (Context_) context);
		ret.setFullyQualified(fullyQualify);
		return new TractionUrl_((Context_) context, ret);
	}

	@Override public final TractionUrl createUrl(String url, Context context) {
		Context_ ctx = (Context_) context;
		// The parsed URL is turned into request data layered over the current request. A fresh
		// form parser is built from it, so the resulting URL behaves as if that URL had been
		// requested.
		URLspec parsed = getURLspec(url, ctx);
		RequestData reqdata = new UrlRequestData(ctx.formparser.reqdata, parsed);
		FormParser fm = ConfigurationManager.getFormFactory().getFormParser(reqdata);
		URLspec urlspec = new URLspec(fm, reqdata);
		// copy over parameters of the parsed URL that the form parser did not already supply
		for (String name : parsed.getAllParams()) {
			// Parameters the form parser supplied win. A parsed parameter is copied only when the
			// new spec has no value of that name, so nothing already set is overwritten.
			if (urlspec.getParam(name) == null) {
				urlspec.setParam(name, parsed.getParam(name)) ;
			}
		}
		urlspec.setViewAssembly(ctx.getViewAssembly());
		return new TractionUrl_(ctx, urlspec, fm);
	}

	@Override public final TractionUrl parseUrl(String url, Context context) {
		Context_ ctx = (Context_) context;
		// Cheaper than createUrl(String, Context): no form parser is rebuilt, and the context's
		// existing parser is attached to the parsed spec.
		URLspec urlspec = getURLspec(url, ctx);
		urlspec.setViewAssembly(ctx.getViewAssembly());
		return new TractionUrl_(ctx, urlspec, context.getFormParser());
	}

	private final URLspec getURLspec(String url, Context_ ctx) {
		// A null url means "no URL given" and yields an empty spec that still carries the caller's
		// user context.
		if (url == null) {
			URLspec ret = new URLspec();
			ret.setUserContext(ctx.getUserContext());
			return ret;
		}
		try {
			URLspec ret = new URLspec(url, true);
			ret.setUserContext(ctx.getUserContext());
			return ret;
		} catch (MalformedURLException e) {
			Debug.logWarning(Debug.sdk, e, "Unable to produce URLspec from " + url);
			return new URLspec();
		}
	}

	@Override public final SearchExpression createInfixExpression(String exp, int impliedOperator, Project project, Context context) throws InvalidSearchException {
		// The infix and prefix creators come in single-project and project-array forms. Parse
		// errors surface as InvalidSearchException from SearchExpression_. impliedOperator is
		// passed through unchanged.
		return SearchExpression_.createInstanceFromInfix((Context_) context, project, exp, impliedOperator) ;
	}
	
	@Override public final SearchExpression createInfixExpression(String exp, int impliedOperator, Project[] projects, Context context) throws InvalidSearchException {
		return SearchExpression_.createInstanceFromInfix((Context_) context, projects, exp, impliedOperator) ;
	}
	
	@Override public final SearchExpression createPrefixExpression(String exp, Project project, Context context) throws InvalidSearchException {
		return SearchExpression_.createInstanceFromPrefix((Context_) context, project, exp) ;
	}
	
	@Override public final SearchExpression createPrefixExpression(String exp, Project[] projects, Context context) throws InvalidSearchException {
		return SearchExpression_.createInstanceFromPrefix((Context_) context, projects, exp) ;
	}

	@Override public final SearchExpression createNoOpSearchExpression(Context context) {
		return SearchExpression_.createNoOpInstance((Context_) context) ;
	}

	@Override public final SearchFilterSet createSearchFilterSet(String filters) {
		// Needs no context; the filter string is handed to SimpleSearchFilterSet as is.
		return new SimpleSearchFilterSet(filters) ;
	}

	@Override public final NewEntry createNewEntry(Project project, Context context) throws AuthenticationException {
		return NewEntry_.createNewNormalEntry(context, project);
	}
	@Override public final NewEntry createNewComment(Project project, TractionId target, Context context) throws AuthenticationException {
		NewEntry_ ret = NewEntry_.createNewCommentEntry(target, context, project);
		return ret;
	}
	@Override public final NewEntry createNewCommentFromEntry(Project project, TractionId target, Context context, RequestedTemplate template) throws AuthenticationException, JournalException {
		// Template-based creators pass TemplateOptions.DEFAULT, except the named-page one below,
		// which uses the forward-link option set.
		NewEntry_ ret = TemplateEntryLoader.newCommentFromEntry(context, project, template, TemplateOptions.DEFAULT, target);
		return ret;
	}
	@Override
	public final NewContentEntry createDraft(String id, Context context) throws IOException, AuthenticationException {
		return PersonalDraftUtil.loadFromDraft(id, (Context_) context);
	}

	@Override
	public final NewMultiReclassify createNewMultiReclassify(Project project, Context context) throws AuthenticationException {
		return new NewMultiReclassify_(context, context.getUser(), project);
	}
	@Override
	public final NewEdit createNewEntryEdit(TractionId target, Context context) throws AuthenticationException {
		// Defaults the content format to null and exactEntry to false, through the three-argument
		// overload, before NewEdit_.createInstance is called.
		return createNewEntryEdit(target, context, null) ;
	}
	@Override
	public final NewEdit createNewEntryEdit(TractionId target, Context context, NewContentEntry.ContentFormat contentFormat) throws AuthenticationException {
		return createNewEntryEdit(target, context, contentFormat, false);
	}
	
	@Override
	public final NewEdit createNewEntryEdit(TractionId target, Context context, NewContentEntry.ContentFormat contentFormat, boolean exactEntry) throws AuthenticationException {
		return NewEdit_.createInstance(context, context.getUser(), target, contentFormat, exactEntry);
	}
	
	@Override
	public final NewErasure createNewErasure(Project project, Context context) throws AuthenticationException {
		return NewErasure_.createInstance(context, project);
	}
	@Override
	public final NewSingleReclassify createNewSingleReclassify(TractionId target, Context context) throws AuthenticationException, EntryOutOfRangeException {
		Context_ ctx = (Context_) context;
		return NewSingleReclassify_.createInstance(ctx, ctx.user(), target);
	}
	
	@Override public final MailReply createMailReply(TractionId target, Project project, Context context) throws AuthenticationException {
		// Wraps the single target in a one-element array so the single-target and multi-target
		// forms share one code path; the template form below does the same.
		return createMailReply(new TractionId[] {target}, project, context) ;
	}
	
	@Override public final MailReply createMailReply(TractionId[] targets, Project project, Context context) throws AuthenticationException {
		MailReply ret = MailReply_.createNormalMailReply(context, project, targets) ;
		return ret ;
	}
	@Override public final MailReply createMailReplyFromEntry(TractionId[] targets,	Project project, Context context,	RequestedTemplate template) throws AuthenticationException, JournalException {
		MailReply ret = TemplateEntryLoader.newMailReplyFromTemplate(context, project, template, TemplateOptions.DEFAULT, targets);
		return ret ;
	}
	@Override public final MailReply createMailReplyFromEntry(TractionId target,	Project project, Context context,	RequestedTemplate template) throws AuthenticationException, JournalException {
		return createMailReplyFromEntry(new TractionId[] {target}, project, context, template);
	}
	@Override public final NewMailOutEntry createNewMailOutEntry(Set<? extends TractionId> targets, Project project, Context context, boolean logMessageIfAllowed, Set<? extends TractionId> omitEntryIdsFromRelated) throws AuthenticationException {
		return NewMailOutEntry_.createNewMailOutEntry(context, targets, project, logMessageIfAllowed, omitEntryIdsFromRelated);
	}
	@Override public final NewMailOutEntry createNewMailOutEntryFromEntry(Set<? extends TractionId> targets, Project project, Context context, boolean logMessage, Set<? extends TractionId> omitEntryIdsFromRelated, RequestedTemplate template) throws AuthenticationException, JournalException {
		NewMailOutEntry_ ret = TemplateEntryLoader.newMailOutEntryFromTemplate(context, project, template, TemplateOptions.DEFAULT, targets, logMessage, omitEntryIdsFromRelated);
		return ret;
	}

	@Override public final NewEntry createNewEntryFromEntry(Project project, Context context,	RequestedTemplate template) throws AuthenticationException, JournalException {
		return createNewEntryFromTemplate(project, context, template, TemplateOptions.DEFAULT);
	}

	public final	NewEntry createNewEntryFromTemplate(Project project, Context context, RequestedTemplate template, TemplateOptions options) throws AuthenticationException, JournalException {
		NewEntry_ ret = TemplateEntryLoader.newEntryFromTemplate(context, project, template, options);
		return ret;
	}

	@Override public final NewEntry createNewNamedPage(PageName pageName, Context context) throws AuthenticationException, NamingCollisionException {
		return createNewNamedPage(pageName.getProject(), pageName, context);
	}
	@Override public final NewEntry createNewNamedPage(Project project, PageName pageName, Context context) throws AuthenticationException, NamingCollisionException {
		// Both security checks run before any entry object is built. A name the caller may not
		// create, or a project the caller may not author in, raises AuthenticationException with
		// nothing created.
		context.getSecurityManager().checkCreateNamedPageX(pageName);
		context.getSecurityManager().checkAuthorX(project);
		return NewEntry_.createNewNamedPage(context, project, pageName);
	}

	@Override
	public final NewEntry createNewNamedPageFromEntry(PageName pageName, Context context, RequestedTemplate template) throws AuthenticationException, NamingCollisionException, JournalException {
		return createNewNamedPageFromEntry(pageName.getProject(), pageName, context, template);
	}

	@Override
	public final NewEntry createNewNamedPageFromEntry(Project project, PageName pageName, Context context, RequestedTemplate template) throws AuthenticationException, NamingCollisionException, JournalException {
		context.getSecurityManager().checkCreateNamedPageX(pageName);
		context.getSecurityManager().checkAuthorX(project);
		// Uses FOR_FORWARD_LINK_TEMPLATE rather than DEFAULT, so a page started from a link is
		// built from its template with the forward-link option set.
		NewEntry_ ret = TemplateEntryLoader.newNewNamedPageFromEntry(context, project, template, TemplateOptions.FOR_FORWARD_LINK_TEMPLATE, pageName);
		return ret;
	}
	
	@Override public final Move createMove(TractionId[] entriesToMove, Project destination, Context context) throws AuthenticationException, NamingCollisionException {
		return Move_.createInstance((Context_) context, entriesToMove, destination);
	}
	@Override public final NewLock createNewLock(Project project, Context context) throws AuthenticationException {
		// Routes through createNewStatusChange with LOCK and downcasts the result; createNewUnlock
		// does the same with UNLOCK.
		return (NewLock) createNewStatusChange(NewStatusChange.StatusChangeAction.LOCK, project, context);
	}
	@Override public final NewUnlock createNewUnlock(Project project, Context context) throws AuthenticationException {
		return (NewUnlock) createNewStatusChange(NewStatusChange.StatusChangeAction.UNLOCK, project, context);
	}
	@Override public final NewStatusChange createNewStatusChange(NewStatusChange.StatusChangeAction action, Project project, Context context) {
		Objects.requireNonNull(action, "action");
		final NewStatusChange_ change_;
		// A switch expression over the enum with no default has to cover every constant to
		// compile. Adding a StatusChangeAction constant therefore means adding a case here. The
		// hide, publish and unpublish actions pick draft, published or exact targeting through
		// their static creators. HIDE_ALL, SHOW_EXACT, LOCK and UNLOCK construct their classes
		// directly.
		change_ = switch (action) {
			case HIDE_DRAFT -> NewHide_.createForDraftTargets(context, context.getUser(), project);
			case HIDE_PUBLISHED -> NewHide_.createForPublishedTargets(context, context.getUser(), project);
			case HIDE_EXACT -> NewHide_.createForExactTargets(context, context.getUser(), project);
			case HIDE_ALL -> new NewHideAll_(context, context.getUser(), project);
			case PUBLISH_DRAFT -> NewPublish_.createForDraftTargets(context, context.getUser(), project);
			case PUBLISH_EXACT -> NewPublish_.createForExactTargets(context, context.getUser(), project);
			case UNPUBLISH_PUBLISHED -> NewUnpublish_.createForPublishedTargets(context, context.getUser(), project);
			case UNPUBLISH_EXACT -> NewUnpublish_.createForExactTargets(context, context.getUser(), project);
			case SHOW_EXACT -> new NewShow_(context, context.getUser(), project);
			case LOCK -> new NewLock_(context, context.getUser(), project);
			case UNLOCK -> new NewUnlock_(context, context.getUser(), project);
		};
		return change_;
	}
	
	
	@Override public final NewEntry createNewTemplate(Project project, Context context) throws AuthenticationException {
		// Only authors of the project may start a template entry; the check throws before anything
		// is created.
		context.getSecurityManager().checkAuthorX(project);
		NewEntry_ ret = NewEntry_.createNewTemplateEntry(context, project);
		return ret;
	}
	@Override public final SmtpMessage createAutomaticallyGeneratedSmtpMessage(Context context) throws MailConfigurationException {
		return createSmtpMessage(context, MailMessage.Type.AUTOMATICALLY_GENERATED) ;
	}

	@Override public final SmtpMessage createPersonalSmtpMessage(Context context) throws AuthenticationException, MailConfigurationException {
		// Personal mail needs a named account, so visitor-type users get AuthenticationException
		// here. Automatically generated mail skips this check.
		context.getSecurityManager().checkNamedAccountX();
		return createSmtpMessage(context, MailMessage.Type.PERSONAL) ;
	}
	
	final public SmtpMessage createSmtpMessage(Context context, MailMessage.Type type) throws MessageException, MailConfigurationException {
		return MailMessage.createInstance(context, type) ;
	}
	
	@Override public final NewRelationship createNewRelationship(String verb, String object) {
		return new NewRelationship_(verb, object);
	}

	@Override
	public final TractionOutputStream createOutputStream(OutputStream output) {
		return new TsiOutputStream(output);
	}

	@Override public final ProjectTemplate createTemplateFromProject(Context context, Project fromProject) throws AuthenticationException {
		// Requires admin rights on the source project before its structure is captured into a
		// template.
		context.getSecurityManager().checkAdminX(fromProject);
		return ProjectTemplateUtil.createTemplateFromProject(context, (Project_) fromProject);
	}

	@Override public final SettingContainer createUserSettingsContainer() {
		return new UserSettings();
	}

	@Override public final SettingContainer createProjectSettingsContainer() {
		return new ProjectSettings();
	}

	@Override public final AdminRecord createAdminRecord() {
		return AdminRecord_.createInstance();
	}
	
	@Override
	public final NewUser createNewUser(Context context, final String userName, String password, boolean active, boolean forcePasswordChange, Principal customPrincipal, String addToGroupId, GetProperty profile) {
		// Builds a pending user creation for an administrator. The arguments go to NewUser_
		// unchanged and no permission check is made here.
		return NewUser_.createForAdministrator(
				(Context_) context,
				userName,
				password,
				active,
				forcePasswordChange,
				customPrincipal,
				addToGroupId,
				profile);
	}

	@Override public final NewProject createNewProject(Context context, String projectName, ProjectTemplate projectTemplate, TractionLocale templateLocale, boolean sectionsFromTemplate, boolean permsFromTemplate, boolean active, GetProperty settings) {
		return NewProject_.createForAdministrator((Context_) context, projectName, projectTemplate, templateLocale, sectionsFromTemplate, permsFromTemplate, active, settings);
	}

	@Override public final ProjectDeletion createProjectDeletion(Context context, Project target, Project transplantAdminDestination) {
		return new ProjectDeletion_((Context_) context, (Project_) target, (Project_) transplantAdminDestination);
	}

	@Override public final LabelNameManagement createLabelNameManagement(Context context, Project project) {
		return LabelNameManagement_.createInstance((Context_) context, (Project_)project);
	}

	@Override
	public final UserSettingsChange createUserSettingsChange(Context context, User user) throws AuthenticationException {
		Objects.requireNonNull(user, "user");
		// A user changing their own settings, or settings of an account that is not a named
		// account, needs no extra right. For example, user A editing user B, a named account, must
		// pass checkUserAdminX(B).
		if (user.isNamedAccount() && !user.equals(context.getUser())) {
			// changing another named account requires user admin rights over it
			context.getSecurityManager().checkUserAdminX(user);
		}
		return ((User_) user).getUserDataInterpreter().getUserSettingChanges((Context_) context);
	}
	
	@Override
	public final ProjectSettingsChange createProjectSettingsChange(Context context, Project project) throws AuthenticationException, MessageException {
		Objects.requireNonNull(project, "project");
		// Project settings need admin rights on that project. Journal and server settings below
		// need server-admin rights instead.
		context.getSecurityManager().checkAdminX(project);
		return ((Project_) project).getProjectDataInterpreter().getProjectSettingChanges((Context_) context);
	}
	
	@Override
	public final JournalSettingsChange createJournalSettingsChange(Context context) throws AuthenticationException {
		context.getSecurityManager().checkServerAdminX();
		return ((Journal_) context.getJournal()).getJournalDataInterpreter().getJournalSettingChanges((Context_) context);
	}

	@Override
	public final ServerSettingsChange createServerSettingsChange(Context context) throws AuthenticationException {
		context.getSecurityManager().checkServerAdminX();
		return ServerAdmin.getServerDataInterpreter().getServerSettingsChanges((Context_) context);
	}

	
	/**
	 * Creates a temporary file. If log param is null or log.enabled() returns false,
	 * the file will be deleted at request end. Else, the file is not automatically
	 * deleted and you must delete it manually.
	 */
	@Override public final TempFile createNewTransientTempFile(Context context, InputStream input, IFileData metadata, NamedLogWriter log) throws IOException, FileTooLargeMessageException {
		Context_ ctx = (Context_) context;
		// The request's user is recorded as the file's owner. The remaining constructor arguments
		// are passed as fixed values.
		AbstractTempFile tempFile = Engine.files.createNewTempFile(new FileFactory.SimpleTempFileParameters(input, metadata, true, (User_) context.getUser(), null, null));
		if (log == null || !log.enabled()) {
			// Registering the file with the context ties its lifetime to the request.
			ctx.addTransientTempFile(tempFile);
		} else {
			log.println("Created temporary file " + tempFile + " which will not be automatically deleted at the end of this request because this logger is enabled. Clean it up manually.");
		}
		return tempFile;
	}

	@Override public final TempFile tryToCreateNewTempFile(Context context, InputStream input, IFileData metadata) {
		// Not registered with the context here, unlike createNewTransientTempFile. Creation
		// failures are left for TempFileUtil to report through the returned object, since this
		// method declares no checked exceptions.
		return TempFileUtil.createNewTempFileWithPossibleError(input, metadata, true, (User_) context.getUser());
	}

	@Override public final TempFile createTempFile(Context context, IFileData metadata) {
		// Returns null both when no temp file matches the metadata and when the context may not
		// claim it. Callers cannot distinguish the two cases.
		AbstractTempFile ret = Engine.files.getExistingTempFile(metadata);
		if (ret == null) return null;
		if (ret.canBeClaimed(context)) {
			return ret;
		}
		return null;
	}

	@Override public final FollowListChanges createFollowListChanges(Context context, User userFollowing) throws AuthenticationException {
		// Any user other than the context's own needs user-admin rights. Unlike settings changes,
		// this holds whether or not the target is a named account.
		if (!userFollowing.equals(context.getUser())) context.getSecurityManager().checkUserAdminX(userFollowing);
		return new FollowListChanges_((Context_) context, (User_) userFollowing);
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

	@Override
	public final Invitation inviteUsers(Context context, Set<User> users, Set<String> newUserEmailAddresses, Set<Project> inviteToProjects, InvitationMessage message) throws InvitationNotAllowedException, AuthenticationException, MailConfigurationException, MessagingException {
		// The SDK sets are copied into LinkedHashSets of the engine classes so their iteration
		// order is kept. Any element that is not a User_ or Project_ fails the cast before any
		// invitation is sent.
		Set<User_> useUsers = new LinkedHashSet<>();
		for (User reqUser : users) {
			useUsers.add((User_) reqUser);
		}
		Set<Project_> useProjects = new LinkedHashSet<>();
		for (Project reqProj : inviteToProjects) {
			useProjects.add((Project_) reqProj);
		}
		return InviteUsers.getInstance((Context_) context, useUsers, newUserEmailAddresses, useProjects, message).invite();
	}

	@Override
	public final PasswordResetRequest createPasswordResetRequest(Context context, User forUser, String sendToAddress) throws AuthenticationException, AddressException {
		// The three password and one-time-login creators delegate to the target user's data
		// interpreter, which decides validity and access. No check is made here.
		return ((User_) forUser).getUserDataInterpreter().getPasswordResetRequest((Context_) context, sendToAddress);
	}

	@Override
	public final PasswordResetOperation createPasswordResetOperation(Context context, User forUser, String passwordKey) throws InvalidPasswordResetRequestException {
		return ((User_) forUser).getUserDataInterpreter().getPasswordResetOperation((Context_) context, passwordKey);
	}

	@Override
	public final OneTimePasswordLoginRequest createOtpLoginRequest(Context context, User forUser, String sendToAddress) throws AuthenticationException, AddressException {
		return ((User_) forUser).getUserDataInterpreter().getOtpLoginRequest((Context_) context, sendToAddress);
	}

	@Override
	public final List<? extends Section> createSections(Context context, GetProperty store, Section.PropertyType propType, Project project, User user, TractionId sectionId) {
		// The two list overloads differ only in their source: a property store or a serialized
		// section list. Both build a ClassicSectionListProperty and return the sections as seen by
		// the context.
		return ClassicSectionListProperty.createInitializedInstance(propType, store, project, user, sectionId).getSections(context);
	}

	@Override
	public final List<? extends Section> createSections(Context context, String sectionListSerialization, Section.PropertyType propType, Project project, User user, TractionId sectionId) {
		return ClassicSectionListProperty.createInitializedInstance(propType, sectionListSerialization, project, user, sectionId).getSections(context);
	}

	@Override
	public final Section createSection(Context context, GetProperty store, Section.PropertyType propType, Project project, User user, TractionId sectionId) {
		ClassicSectionProperty property = new ClassicSectionProperty(propType, project, user, sectionId);
		// Returns null when the store holds no loadable section, rather than an empty or invalid
		// section.
		if (property.loadInstance(store)) {
			return property.createSection(context);
		} else {
			return null;
		}
	}

	@Override
	public final TokenRendererSet getTokenRendererSet(String name) {
		return ConfigurationManager.getTokenFactory().getSet(name, null);
	}

	@Override
	public final ListContext createListContext(ListType type, String id) {
		return ListContext_.createInstanceFromTypeAndId(type, id);
	}
	
	@Override
	public final ListContext createListContext(String encoding) {
		return ListContext_.createInstanceFromEncoding(encoding);
	}
	
	@Override
	public final ContextMenu createContextMenu(Context context) {
		return new ContextMenu_(context);
	}


	@Override
	public final IconFile getIconFileForUrl(Context context, String externalUrl, boolean shouldRetrieve, boolean allowCaching) {
		// Trimming to empty turns both null and blank input into the same rejected case.
		externalUrl = StringUtils.trimToEmpty(externalUrl);
		if (externalUrl.isEmpty()) {
			return NO_ICON_FILE_EXTERNAL;
		}
		URI uri;
		try {
			uri = new URI(externalUrl);
		} catch (URISyntaxException e) {
			Debug.logWarning(Debug.sdk, e, "getIconFileForUrl Ignoring improper external URL spec");
			return NO_ICON_FILE_EXTERNAL;
		}
		final IconFile file;
		// The scheme is lowercased so "HTTPS" and "https" match alike. StringUtils.lowerCase
		// passes a null scheme through as null, and a relative URL such as "/icons/a.png" has
		// none, so it lands in case null instead of throwing.
		switch(StringUtils.lowerCase(uri.getScheme())) {
			case "data": // embedded image by definition.
				// A data URL carries its image inline, so it skips the capture test that http and
				// https URLs may face.
				file = IconFileFromUrl.createInstance(externalUrl, allowCaching);
				break;
			case "http":
			case "https":
				file = getIconFileForHttpUrl(context, externalUrl, shouldRetrieve, allowCaching, uri);
				break;
			// Anything else, such as "ftp" or "file", is rejected with a warning and gets the
			// shared invalid icon.
			case null, default:
				Debug.logWarning(Debug.sdk, new IllegalArgumentException(externalUrl), "getIconFileForUrl ignoring disallowed image URL (missing or unsupported scheme)");
				file = NO_ICON_FILE_EXTERNAL;
		}
		return file;
	}
	

	@Beta
	@Override
	public final PropStore getEditableEntryProperties(Context context, TractionId entryId, boolean exact) throws AuthenticationException {
		// Builds the property store through EditableEntryPropStore.createInstance. The exact flag
		// is passed through unchanged.
		return EditableEntryPropStore.createInstance(context, entryId, exact);
	}

	@Beta
	@Override
	public final LiveBlogRequest createLiveBlogRequest(CJournalRequest jrequest) {
		return DefaultLiveBlogRequest.createInstance(jrequest);
	}


	private final IconFile getIconFileForHttpUrl(Context context, String externalUrl, boolean retrievalRequested, boolean allowCaching, URI uri) {
		// The capture test runs only when the image would actually be fetched: retrieval was
		// requested, the request is self-induced, or an export is running. Otherwise
		// short-circuiting skips the test and the URL is kept unloaded. For example,
		// retrievalRequested false on an ordinary request goes straight to the unloaded branch.
		if ((retrievalRequested || context.isSelfInduced() || ExportSetup.getCurrentExporter(context) != null) 
				&& !ExternalResourceCaptureTest.createInstance(context, Debug.sdk).test(uri))
		{
			Debug.logWarning(Debug.sdk, new IllegalArgumentException(externalUrl), "getIconFileForUrl ignoring disallowed image URL");
			return NO_ICON_FILE_EXTERNAL;
		} else {
			// Past the test, only an explicit retrieval request loads the image. Self-induced and
			// export contexts that did not ask for retrieval still get an unloaded icon that only
			// records the URL.
			if (retrievalRequested) {
				return IconFileFromUrl.createInstance(externalUrl, allowCaching);
			} else {
				return UnloadedIconFileForUrl.createInstanceForUrl(externalUrl);
			}
		}
	}

}
