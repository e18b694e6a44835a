package com.bralatix.sdk.util;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.JournalProperties;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.ProjectCreationException;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.DocumentTrackerOperations;
import com.bralatix.sdk.search.SearchAdminUtil;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * utility methods for the admin service
 *
 */
public final class AdminServiceUtil {

	/**
	 * specification for the default template to use for notifications on creation of new user accounts
	 */
	private static final String NEW_ACCOUNT_EMAIL_SDL_TEMPLATE_SPEC = "com.bralatix.sdl.misc.newaccountmail";

	/**
	 * tracks the default properties for creating new user accounts
	 *
	 */
	public final static class NewUserAccountDefaults {

		/**
		 * @param ctx the operation context
		 * @return a new instance initialized with the appropriate default properties
		 */
		public final static NewUserAccountDefaults createInstance(final Context ctx) {
			// The server settings and the default preferences are captured once, but each getter
			// reads its property at call time.
			return new NewUserAccountDefaults(ctx.getServer().getSettings(),
					ctx.getJournal().getJournalProperties().getDefaultUserPreferences(ctx));
		}

		private final ServerSettings serverSettings;
		private final UserPreferences defaultUserPrefs;

		private NewUserAccountDefaults(final ServerSettings serverSettings, final UserPreferences defaultUserPrefs) {
			this.serverSettings = serverSettings;
			this.defaultUserPrefs = defaultUserPrefs;
		}

		/**
		 * @return <code>true</code> if new users should be sent a welcome message
		 * by default
		 */
		public final boolean sendWelcomeMessageByDefault() {
			// When the property is absent, the result is whatever loadBoolean's default is.
			return SimpleProperties.loadBoolean(this.serverSettings, "newaccount_send_email_notification");
		}

		/**
		 * @return <code>true</code> if new users should be opted into server-sent digests by default
		 */
		public final boolean enableServerDigestsByDefault() {
			return SimpleProperties.loadBoolean(this.defaultUserPrefs.getProperties(), "serverdigestson_initial");
		}

		/**
		 * @return <code>true</code> if password change should be required by default
		 */
		public final boolean requirePasswordChange() {
			return SimpleProperties.loadBoolean(this.serverSettings, "newaccount_require_password_change");
		}

		/**
		 * @return the name of the default group to which new accounts from self-registration should belong
		 */
		public final String defaultAddToGroupIdForSelfCreation() {
			return SimpleProperties.loadString(this.serverSettings, "selfreg_group");
		}
	}

	/**
	 * tracks the default properties for creating new projects
	 *
	 */
	public final static class NewProjectDefaults {

		/**
		 * @param ctx the operation context
		 * @return a new instance initialized with the appropriate default properties
		 */
		public final static NewProjectDefaults createInstance(final Context ctx) {
			return new NewProjectDefaults(ctx.getJournal().getJournalProperties(),
					ctx.getServer().getDefaultProjectSettings());
		}

		private final JournalProperties journalProps;
		private final ProjectSettings defaultProjectSettings;

		private NewProjectDefaults(final JournalProperties journalProps, final ProjectSettings defaultProjectSettings) {
			this.journalProps = journalProps;
			this.defaultProjectSettings = defaultProjectSettings;
		}

		/**
		 * @return the default ProjectTemplate instance (if any)
		 */
		public final ProjectTemplate getDefaultProjectTemplate() {
			return this.journalProps.getDefaultProjectTemplate();
		}
	}

	/**
	 * hidden default constructor to block instantiation
	 */
	private AdminServiceUtil() {
		// not used
	}

	/**
	 * Creates a new space/project.
	 *
	 * @param ctx the operation context
	 * @param name the name of the space
	 * @param displayName the display name of the space
	 * @param active <code>true</code> if the space should be marked as active
	 * @param projectTemplate the template (if any) on which to base the settings of the new space
	 * @param projectTemplateLocale the locale to use for the new space
	 * @param sectionsFromTemplate <code>true</code> if the new space should inherit sections from a template
	 * @param permsFromTemplate <code>true</code> if the new space should inherit permissions from a template
	 * @return the newly-created Project
	 * @throws AuthenticationException On failed authentication
	 * @throws ProjectCreationException On failure to create project
	 * @see #getProjectTemplateFromNameOrProjectName(Context,String)
	 */
	public final static Project createNewProject(final Context ctx,
			final String name, final String displayName, final boolean active,
			final ProjectTemplate projectTemplate, final TractionLocale projectTemplateLocale,
			final boolean sectionsFromTemplate, final boolean permsFromTemplate)
					throws AuthenticationException, ProjectCreationException {
		return createNewProject(ctx, name, displayName, active, projectTemplate, projectTemplateLocale, sectionsFromTemplate, permsFromTemplate, Collections.emptyMap());
	}

	/**
	 * Creates a new space/project.
	 *
	 * @param ctx the operation context
	 * @param name the name of the space
	 * @param displayName the display name of the space
	 * @param active <code>true</code> if the space should be marked as active
	 * @param projectTemplate the template (if any) on which to base the settings of the new space
	 * @param projectTemplateLocale the locale to use for the new space
	 * @param sectionsFromTemplate <code>true</code> if the new space should inherit sections from a template
	 * @param permsFromTemplate <code>true</code> if the new space should inherit permissions from a template
	 * @param otherProperties other properties
	 * @return the newly-created Project
	 * @throws AuthenticationException On failed authentication
	 * @throws ProjectCreationException On failure to create project
	 * @see #getProjectTemplateFromNameOrProjectName(Context,String)
	 */
	public final static Project createNewProject(final Context ctx,
			final String name, final String displayName, final boolean active,
			final ProjectTemplate projectTemplate, final TractionLocale projectTemplateLocale,
			final boolean sectionsFromTemplate, final boolean permsFromTemplate,
			final Map<String,String> otherProperties)
					throws AuthenticationException, ProjectCreationException {
		final Map<String,String> settingsMap = new HashMap<>();

		final GetPutProperty settings = SimpleProperties.asGetPutProperty(settingsMap);

		// The caller's properties go in first so that the display name written below always wins
		// over any "displayname" key they contain.
		if (!CollectionsUtil.isNullOrEmpty(otherProperties))
		{
			settingsMap.putAll(otherProperties);
		}

		// This put happens after the copy on purpose. Moving it before the putAll would let
		// otherProperties override the display name.
		settings.putProperty("displayname", displayName);

		Debug.setup.println("Creating new space ", name, " with template ", projectTemplate == null? "(NONE)" : projectTemplate.getDisplayName());

		// Settings go to the factory as a read-only view. The project is created only when
		// submit() runs.
		final Project newspace = ctx.getSdkFactory()
				.createNewProject(name, projectTemplate, projectTemplateLocale,
						sectionsFromTemplate, permsFromTemplate, active, settings.toReadOnly())
				.submit();

		return newspace;
	}

	/**
	 * @param ctx the operation context
	 * @param projectTemplateNameOrProjectSpec a System project template name
	 * or the name or ID of a project from which to use settings as a template
	 * @return the specified ProjectTemplate or <code>null</code> if no template/space
	 * was specified
	 * @throws AuthenticationException if the user does not have sufficient privileges
	 * @throws GenericNotFoundMessageException if no project matched the provided spec
	 */
	public final static ProjectTemplate getProjectTemplateFromNameOrProjectName(final Context ctx,
			final String projectTemplateNameOrProjectSpec) throws AuthenticationException {

		// A null, empty or whitespace-only spec means no template, and the caller then creates the
		// space without one.
		if(StringUtils.isBlank(projectTemplateNameOrProjectSpec)) {
			return null;
		}

		// A leading "::" marks a space whose settings are copied as the template. For example,
		// "::marketing" looks up the space named "marketing". Any other non-blank value is treated
		// as a System template name, so such a name can never start with "::".
		if(projectTemplateNameOrProjectSpec.startsWith("::")) {
			final String sourceProjectName = projectTemplateNameOrProjectSpec.substring(2);
			final Project fromProject = ctx.getSdkFactory().createProject(sourceProjectName);
			if(! fromProject.isValid()) {
				// An unknown source space is an error rather than a null return, because null here
				// already means "no template was requested".
				throw new GenericNotFoundMessageException("Can't find a space named '" + sourceProjectName + "' from which settings settings should be copied.");
			}
			return ctx.getSdkFactory().createTemplateFromProject(fromProject);
		}
		else {
			return ServerConfiguration.getInstance().getProjectTemplateFactory()
					.getTemplate(projectTemplateNameOrProjectSpec);
		}
	}

	/**
	 * Creates a new user account.
	 *
	 * @param ctx the operation context
	 * @param name the username of the user account
	 * @param password the password (may be <code>null</code>)
	 * @param fullName the user's display and full name
	 * @param emailAddress an email address for the user
	 * @param active <code>true</code> if the account should be active
	 * @param forcePasswordChange <code>true</code> if the user should be required to change password at next logon
	 * @param addToGroupID a group to which the new user should immediately belong (may be <code>null</code>)
	 * @param serverDigestsOn <code>true</code> if the user wants to receive server-generated email reports
	 * @return the newly-created user's User object
	 * @throws AuthenticationException On failed authentication
	 * @throws UserCreationException On failure to create the new user
	 */
	public final static User createNewUser(final Context ctx,
			final String name, final String password,
			final String fullName, final String emailAddress,
			final boolean active, final boolean forcePasswordChange,
			final String addToGroupID, final boolean serverDigestsOn)
					throws AuthenticationException, UserCreationException {
		return createNewUser(ctx, name, password, null, null, fullName, emailAddress, active, forcePasswordChange, addToGroupID, serverDigestsOn, null);
	}

	/**
	 * Creates a new user account.
	 *
	 * @param ctx the operation context
	 * @param name the username of the user account
	 * @param password the password (may be <code>null</code>)
	 * @param firstname the user's first name (may be <code>null</code>)
	 * @param lastname the user's last name (may be <code>null</code>)
	 * @param fullName the user's display and full name
	 * @param emailAddress an email address for the user
	 * @param active <code>true</code> if the account should be active
	 * @param forcePasswordChange <code>true</code> if the user should be required to change password at next logon
	 * @param addToGroupID a group to which the new user should immediately belong (may be <code>null</code>)
	 * @param serverDigestsOn <code>true</code> if the user wants to receive server-generated email reports
	 * @param otherProperties other properties to set on the new account
	 * @return the newly-created user's User object
	 * @throws AuthenticationException On failed authentication
	 * @throws UserCreationException On failure to create the new user
	 */
	public final static User createNewUser(final Context ctx,
			final String name, final String password,
			final String firstname, final String lastname,
			final String fullName, final String emailAddress,
			final boolean active, final boolean forcePasswordChange,
			final String addToGroupID, final boolean serverDigestsOn,
			final Map<String,String> otherProperties)
					throws AuthenticationException, UserCreationException {

		final Map<String,String> profileMap = new HashMap<>();

		// Extra properties are copied first, and the fixed keys below overwrite them. A caller
		// cannot override "emails", "longname", "serverdigestson_initial" or the first and last
		// name keys through otherProperties.
		if (!CollectionsUtil.isNullOrEmpty(otherProperties))
		{
			profileMap.putAll(otherProperties);
		}

		final GetPutProperty profile = SimpleProperties.asGetPutProperty(profileMap);

	    profile.putProperty("emails", emailAddress);
	    profile.putProperty("longname", fullName);
	    profile.putBooleanProperty("serverdigestson_initial", serverDigestsOn);

	    // First and last name may be null. Both the four-argument overload and the nine-argument
	    // overload pass null for them.
	    profile.putProperty("profile_firstname", firstname);
	    profile.putProperty("profile_lastname", lastname);

		Debug.setup.println("New user profile for ", name, ": ", profile);

		// The profile is handed over read-only, so the factory sees a fixed view of these values.
		return ctx.getSdkFactory()
				.createNewUser(name, password, active, forcePasswordChange, null, addToGroupID, profile.toReadOnly())
				.submit();
	}

	/**
	 * @param ctx the operation context
	 * @param includeServer <code>true</code> if the server groups are desired
	 * @param projectNamesSpec A space IDs/names specification
	 * @return the set of all principal groups from the server and specified spaces
	 * @see #getSecurityPrincipalGroupProjects(Context, String, boolean)
	 */
	public final static List<Principal> getSecurityPrincipalGroups(final Context ctx,
			final boolean includeServer,
			final String projectNamesSpec) {
		// This overload includes inactive spaces by default.
		return getSecurityPrincipalGroups(ctx, includeServer, projectNamesSpec, true);
	}

	/**
	 * @param ctx the operation context
	 * @param includeServer <code>true</code> if the server groups are desired
	 * @param projectNamesSpec A space IDs/names specification
	 * @param includeInactive when <code>true</code>, inactive entries will be included
	 * in the result set.
	 * @return the set of all principal groups from the server and specified spaces
	 * @see #getSecurityPrincipalGroupProjects(Context, String, boolean)
	 */
	public final static List<Principal> getSecurityPrincipalGroups(final Context ctx,
			final boolean includeServer,
			final String projectNamesSpec,
			final boolean includeInactive) {

		// Failures are collected per source and only logged. An authentication failure on the
		// server or on one space skips that source's groups but keeps the rest, so the list can be
		// partial.
		final List<Principal> groups = new ArrayList<>();
		if (includeServer) {
			try {
				groups.addAll(ctx.getJournal().getJournalProperties().getServerPrincipalGroups(ctx));
			}
			catch (final AuthenticationException e) {
				Debug.logWarning(Debug.setup, e, "Failed to load server principal groups");
			}
		}

		for (final Project proj : getSecurityPrincipalGroupProjects(ctx, projectNamesSpec, includeInactive)) {
			try {
				groups.addAll(proj.getSettings().getPrincipalGroups(ctx));
			}
			catch (final AuthenticationException e) {
				Debug.logWarning(Debug.setup, e, "Failed to load " + proj + " space's principal groups");
			}
		}
		return groups;
	}

	/**
	 * @param ctx the operation context
	 * @param projectNamesSpec the spec to match and realize into a set of spaces
	 * @param includeInactive when <code>true</code>, inactive entries will be included
	 * in the result set.
	 * @return the matching set of spaces
	 */
	private static final Set<? extends Project> getSecurityPrincipalGroupProjects(final Context ctx,
			final String projectNamesSpec,
			final boolean includeInactive) {
		// includeInactive=false keeps only active spaces. true places no active-status
		// restriction.
		final ActiveStatusFilter status = ActiveStatusFilter.get(includeInactive);
		// The literal "*" selects every space the user can administer. Any other spec is resolved
		// as IDs or names.
		if ("*".equals(projectNamesSpec))
		{
			return ctx.getProjects().getAdminister(status);
		}
		else
		{
			return ctx.getSdkFactory().createProjectsFromIdsOrNames(projectNamesSpec, status);
		}
	}

	/**
	 * Notifies the user of the account's creation.
	 *
	 * @param ctx the operation context
	 * @param newUser the user's new account information
	 * @param newPwd the user's new password
	 * @return <code>true</code> if the account creation confirmation mail was sent
	 * successfully
	 * @throws AuthenticationException on insufficient privileges
	 */
	public final static boolean notifyAccountCreation(final Context ctx, final User newUser, final String newPwd)
			throws AuthenticationException {
		final Message msg = ctx.getSdkFactory().createAutomaticallyGeneratedSmtpMessage();

		final Map<String, Object> variables = getNotifyAccountCreationVariables(ctx, newUser, newPwd);
		// The same variables are rendered through the "#html" and "#text" parts of one template
		// spec, so both mail bodies show the same data.
		final String htmlBody = SdkServiceUtil.getEvaluatedSdl(ctx, NEW_ACCOUNT_EMAIL_SDL_TEMPLATE_SPEC + "#html", variables);
		final String textBody = SdkServiceUtil.getEvaluatedSdl(ctx, NEW_ACCOUNT_EMAIL_SDL_TEMPLATE_SPEC + "#text", variables);

		final String subject = SimpleProperties.loadString(ctx.getServer().getSettings(), "newaccount_email_confirmation_subject",
						 i18n.core("setting_server_newaccount_email_confirmation_subject_default", "Welcome to Traction TeamPage!"));
		msg.setSubject(subject);
		msg.setBodyText(textBody);
		msg.setBodyHtml(htmlBody);

		// Returns false only when addressing or sending fails. Errors while building the body or
		// loading the subject are not caught here.
		boolean ret = false;
		final String toAddr = newUser.getPreferredEmail(ctx);
		try {
			msg.addRecipient(toAddr, Message.SupportedRecipientType.TO);
			msg.send();
			ret = true;
		}
		catch (final MessagingException e) {
			Debug.logWarning(Debug.setup, e, "Unable to send welcome message to new user " + newUser + " (mailto:" + toAddr + ")");
		}

		return ret;
	}

	/**
	 * @param ctx the operation context
	 * @param newAccount a user created by a call to {@link #createNewUser(Context, String, String, String, String, boolean, boolean, String, boolean)}
	 * @param newPwd the corresponding new password
	 * @return the variables to render into a notification email SDL template
	 */
	private final static Map<String, Object> getNotifyAccountCreationVariables(final Context ctx, final User newAccount, final String newPwd)
	{
		// The keys here are the variable names that the new-account SDL template expects. Renaming
		// one breaks the rendered mail.
		final ImmutableMap.Builder<String, Object> variables = ImmutableMap.builder();
		variables.put("username", newAccount.getName());
		// A null password becomes an empty string, because ImmutableMap rejects null values.
		variables.put("password", StringUtils.defaultString(newPwd));
		variables.put("fullname", newAccount.getDisplayName());
		variables.put("adminname", ctx.getUser().getDisplayName());
		return variables.build();
	}

	/**
	 * Administers an server-wide index
	 *
	 * @param ctx the operation context
	 * @param engineName the name of the search engine
	 * @param operation the operation to perform
	 * @param desiredState the desired state, to be interpreted in
	 * the context of the indicated operation
	 * @throws AuthenticationException on insufficient privileges
	 */
	public final static void extSearchIndexAdmin(final Context ctx,
			final String engineName,
			final String operation,
			final String desiredState)
			throws AuthenticationException {
		final SearchEngine engine = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
		if (engine == null)
		{
			throw new MessageException("No such search engine " + engineName + ".");
		}
		else
		{
			// An operation name that matches no Type constant yields null, which is reported as a
			// MessageException.
			final DocumentTrackerOperations.Type opType = ObjectsUtil.<DocumentTrackerOperations.Type>enumFromString(DocumentTrackerOperations.Type.class, operation, null);
			if (opType == null)
			{
				throw new MessageException("Unrecognized search engine index admin operation type " + operation + ".");
			}
			else
			{
				// A null state is mapped to "" so that the string switch does not throw a
				// NullPointerException. It then falls to the default error branch.
				switch (StringUtils.defaultString(desiredState))
				{
				case "start":
					engine.getTrackerOperations(ctx).setUpOperation(opType).run();
					break;
				case "cancel":
					engine.getTrackerOperations(ctx).cancel(opType);
					break;
				case "pause":
					engine.getTrackerOperations(ctx).pause(opType);
					break;
				case "resume":
					engine.getTrackerOperations(ctx).resume(opType);
					break;
				default:
					throw new MessageException("Unrecognized search engine index admin state " + desiredState + ".");
				}
			}
		}
	}

	/**
	 * Administers a document
	 *
	 * @param ctx the operation context
	 * @param engineName the name of the search engine
	 * @param operation the operation to perform
	 * @param documentId the ID of the document upon which to operate (ID
	 * in accordance with the indicated engine's nomenclature, if any
	 * @throws AuthenticationException on insufficient privileges
	 */
	public final static void extSearchDocumentAdmin(final Context ctx,
			final String engineName,
			final String operation,
			final String documentId)
			throws AuthenticationException {
		final SearchEngine engine = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
		if (engine == null)
		{
			throw new MessageException("No such search engine " + engineName + ".");
		}
		else
		{
			// A null operation is mapped to "" so the switch is safe, and it is then rejected as
			// unrecognized.
			switch (StringUtils.defaultString(operation))
			{
			case "reset":
				// Every operation uses an all-dates range built from today's date and touches only
				// the single given document ID.
				SearchAdminUtil.reset(ctx, engine, StandardDateRange.createSimpleAllInstance(ctx.getTodaysDate()), ImmutableSet.of(documentId), null, null);
				break;
			case "verify":
				SearchAdminUtil.verify(ctx, engine, StandardDateRange.createSimpleAllInstance(ctx.getTodaysDate()), ImmutableSet.of(documentId), null, null);
				break;
			case "add":
				SearchAdminUtil.enqueueForAdd(ctx, engine, StandardDateRange.createSimpleAllInstance(ctx.getTodaysDate()), ImmutableSet.of(documentId), null, null);
				break;
			case "update":
				SearchAdminUtil.enqueueForUpdate(ctx, engine, StandardDateRange.createSimpleAllInstance(ctx.getTodaysDate()), ImmutableSet.of(documentId), null, null);
				break;
			case "remove":
				SearchAdminUtil.enqueueForRemove(ctx, engine, StandardDateRange.createSimpleAllInstance(ctx.getTodaysDate()), ImmutableSet.of(documentId), null, null);
				break;
			default:
				throw new MessageException("Unrecognized search engine document admin operation " + operation + ".");
			}
		}
	}
}
