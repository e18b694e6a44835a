package com.bralatix.sdk.util;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * static utility methods to help with AdminService implementations
 *
 */
public final class AdminServiceUtil {

    private static final String NEW_ACCOUNT_EMAIL_SDL_TEMPLATE_SPEC = "com.bralatix.sdl.misc.newaccountmail";
    
    private AdminServiceUtil()
    {
        
    }

    /**
     * utility class for getting defaults for new user accounts
     */
    public static final class NewUserAccountDefaults
    {
        public static final NewUserAccountDefaults createInstance(Context context)
        {
            return new NewUserAccountDefaults(
                    context.getServer().getSettings(),
                    context.getJournal().getJournalProperties().getDefaultUserPreferences(context));
        }
        
        private final ServerSettings serverSettings;
        private final UserPreferences defaultUserPrefs;
        
        private NewUserAccountDefaults(ServerSettings serverSettings, UserPreferences defaultUserPrefs)
        {
            this.serverSettings = serverSettings;
            this.defaultUserPrefs = defaultUserPrefs;
        }
        
        /**
         * Should we send the welcome message by default? 
         * 
         * @return boolean the current server setting for this configuration property
         */
        public final boolean sendWelcomeMessageByDefault()
        {
            return SimpleProperties.loadBoolean(serverSettings, "newaccount_send_email_notification");
        }
        
        /**
         * Should server-wide digests be enabled by default? 
         * 
         * @return boolean the current default user preference for this property
         */
        public final boolean enableServerDigestsByDefault()
        {
            return SimpleProperties.loadBoolean(defaultUserPrefs.getProperties(), "serverdigestson_initial");
        }
        
        /**
         * Should the user be required to change their password at next login? 
         * 
         * @return boolean the current server setting for this configuration property
         */
        public final boolean requirePasswordChange()
        {
            return SimpleProperties.loadBoolean(serverSettings, "newaccount_require_password_change");
        }

        /**
         * ID of the group a new user should be added to by default
         * when they self-register for an account.
         * 
         * @return String group ID or null if none
         */
        public final String defaultAddToGroupIdForSelfCreation()
        {
            return SimpleProperties.loadString(serverSettings, "selfreg_group");
        }
    }
    
    /**
     * utility class for getting defaults for new projects
     */
    public static final class NewProjectDefaults
    {
        public static final NewProjectDefaults createInstance(Context context)
        {
            return new NewProjectDefaults(
                    context.getJournal().getJournalProperties(),
                    context.getServer().getDefaultProjectSettings());
        }
        
        private final JournalProperties journalProps;
        private final ProjectSettings defaultProjectSettings;
        
        private NewProjectDefaults(JournalProperties journalProps, ProjectSettings defaultProjectSettings)
        {
            this.journalProps = journalProps;
            this.defaultProjectSettings = defaultProjectSettings;
        }
        
        /**
         * get the default project template (if any) to use when creating
         * a new space or null if none should be used. 
         */
        public final ProjectTemplate getDefaultProjectTemplate()
        {
            return journalProps.getDefaultProjectTemplate();
        }
    }
    
    public static final Project createNewProject(
            Context context, String projectName, String displayName, boolean active, 
            ProjectTemplate projectTemplate, TractionLocale projectTemplateLocale,
            boolean sectionsFromTemplate, boolean permsFromTemplate) 
                    throws AuthenticationException, ProjectCreationException
    {
        return createNewProject(context, projectName, displayName, active, 
                projectTemplate, projectTemplateLocale,
                sectionsFromTemplate, permsFromTemplate, Collections.emptyMap());
    }
    
    /**
     * Builds the settings map and hands a read-only view to the SDK factory, then submits. The map
     * starts from otherProperties, so an entry there named "displayname" is always replaced by the
     * displayName argument.
     */
    public static final Project createNewProject(
            Context context, String projectName, String displayName, boolean active, 
            ProjectTemplate projectTemplate, TractionLocale projectTemplateLocale,
            boolean sectionsFromTemplate, boolean permsFromTemplate, Map<String, String> otherProperties) 
                    throws AuthenticationException, ProjectCreationException
    {
        // The GetPutProperty wraps this map, so the putAll below and the later putProperty calls
        // all land in the same map.
        Map<String, String> settingsMap = new HashMap<>();
        GetPutProperty settings = SimpleProperties.asGetPutProperty(settingsMap);
        // A null or empty otherProperties is allowed and just adds nothing.
        if (!CollectionsUtil.isNullOrEmpty(otherProperties))
        {
            settingsMap.putAll(otherProperties);
        }
        
        // Written after the caller's properties so the explicit display name wins over any copy in
        // otherProperties.
        settings.putProperty("displayname", displayName);
        // The template may be null, in which case "(NONE)" is logged instead of a display name.
        Debug.setup.println("Creating new space ",projectName," with template ",(projectTemplate == null ? "(NONE)" : projectTemplate.getDisplayName()));

        // The project is only created once submit() is called; the settings passed are a read-only
        // snapshot taken at this point.
        return context.getSdkFactory().createNewProject(context, 
                projectName, projectTemplate, projectTemplateLocale, 
                sectionsFromTemplate, permsFromTemplate, active, 
                settings.toReadOnly()).submit();
    }
    
    /**
     * get a project template from its name or return null if not found.
     * 
     * @param context Context to use
     * @param projectTemplateNameOrProjectSpec space template name or "::space name" reference to use settings from
     * @return ProjectTemplate instance or null if not found. 
     * @throws AuthenticationException 
     */
    public static final ProjectTemplate getProjectTemplateFromNameOrProjectName(Context context, String projectTemplateNameOrProjectSpec) throws AuthenticationException
    {
        // A blank or null spec means "no template", not an error.
        if (StringUtils.isBlank(projectTemplateNameOrProjectSpec))
        {
            return null;
        }
        else if (projectTemplateNameOrProjectSpec.startsWith("::"))
        {
            // Drops the two-character "::" prefix; "::" alone gives an empty space name, which is
            // then looked up like any other.
            String sourceProjectName = projectTemplateNameOrProjectSpec.substring(2);
            Project fromProject = context.getSdkFactory().createProject(context, sourceProjectName);
            
            // An unknown source space is an error here, unlike an unknown template name, which
            // returns null below.
            if (!fromProject.isValid())
            {
                throw new MessageException("Can't find a space named '" + sourceProjectName + "' from which settings settings should be copied.");
            }
            
            return context.getSdkFactory().createTemplateFromProject(context, fromProject);
        }
        else
        {
            // Plain names go to the server's template factory; whatever it returns for an unknown
            // name is passed back as is.
            return ServerConfiguration.getInstance().getProjectTemplateFactory().getTemplate(projectTemplateNameOrProjectSpec);
        }
    }
    
    /**
     * given the parameters make a new user
     * @param context Context to use
     * @param userName login user name to set
     * @param password login password to set (or null)
     * @param fullName full name of the user
     * @param emailAddress email address of user
     * @param active is new user account active
     * @param forcePasswordChange require password change at next login?
     * @param addToGroupID optional group ID of a group to add the user to or null
     * @param serverDigestsOn should the user be individually subscribed to server digest events? note that this is NOT the current preference, just the initial flag. 
     * @return new User object
     * @throws AuthenticationException 
     * @throws UserCreationException  on failure
     */
    public static final User createNewUser(Context context, String userName, String password, String fullName, String emailAddress, boolean active, boolean forcePasswordChange, String addToGroupID, boolean serverDigestsOn) throws AuthenticationException, UserCreationException
    {
        // Delegates with null first and last names and null extra properties, so only the standard
        // profile keys are set.
        return AdminServiceUtil.createNewUser(context, userName, password, 
                null, null, fullName, emailAddress, active, forcePasswordChange,
                addToGroupID, serverDigestsOn, null);
    }
    
    /**
     * given the parameters make a new user
     * @param context Context to use
     * @param userName login user name to set
     * @param password login password to set (or null)
     * @param firstName first name of the user or null
     * @param lastName last name of the user or null
     * @param fullName full name of the user
     * @param emailAddress email address of user
     * @param active is new user account active
     * @param forcePasswordChange require password change at next login?
     * @param addToGroupID optional group ID of a group to add the user to or null
     * @param serverDigestsOn should the user be individually subscribed to server digest events? note that this is NOT the current preference, just the initial flag. 
     * @param otherProperties optional set of other properties associated with the user or null
     * @return new User object
     * @throws AuthenticationException 
     * @throws UserCreationException  on failure
     */
    public static final User createNewUser(Context context, String userName, String password, 
            String firstName, String lastName, String fullName, String emailAddress, 
            boolean active, boolean forcePasswordChange, String addToGroupID, boolean serverDigestsOn, 
            Map<String, String> otherProperties) 
                    throws AuthenticationException, UserCreationException
    {
        // Caller properties are copied first so the standard keys written below overwrite any
        // entry with the same name.
        Map<String, String> profileMap = new HashMap<>();
        if (!CollectionsUtil.isNullOrEmpty(otherProperties))
        {
            profileMap.putAll(otherProperties);
        }
        
        // All puts below go into profileMap through this wrapper.
        GetPutProperty profile = SimpleProperties.asGetPutProperty(profileMap);
        profile.putProperty("emails", emailAddress);
        profile.putProperty("longname", fullName);
        profile.putBooleanProperty("serverdigestson_initial", serverDigestsOn);

        // First and last names may be null; they are put as given.
        profile.putProperty("profile_firstname", firstName);
        profile.putProperty("profile_lastname", lastName);
        
        // The profile is logged with the user name; the password is not part of it.
        Debug.setup.println("New user profile for ",userName,": ",profile);
        
        // The null argument sits between forcePasswordChange and addToGroupID; the user exists
        // only after submit().
        return context.getSdkFactory().createNewUser(
                context, userName, password, 
                active, forcePasswordChange, null, addToGroupID, 
                profile.toReadOnly()).submit();
    }    

    /**
     * Get the list of ALL security principals
     * 
     * @param context Context
     * @param includeServer include server principals
     * @param projectNamesSpec star ('*') for all administered projects or a specification of project names to include
     * @return List of Principal or an empty list
     */
    public static final List<Principal> getSecurityPrincipalGroups(Context context, boolean includeServer, String projectNamesSpec)
    {
        return getSecurityPrincipalGroups(context, includeServer, projectNamesSpec, true);
    }
    
    /**
     * Get the list of ALL security principals
     * 
     * @param context Context
     * @param includeServer include server principals
     * @param projectNamesSpec star ('*') for all administered projects or a specification of project names to include
     * @param includeInactive should inactive projects be included?
     * @return List of Principal or an empty list
     */
    public static final List<Principal> getSecurityPrincipalGroups(Context context, boolean includeServer, String projectNamesSpec, boolean includeInactive)
    {
        // Failures for single sources are logged and skipped, so the result can be partial or
        // empty but is never null.
        List<Principal> groups = new ArrayList<>();
        
        // A server-group failure does not stop the per-space groups from being collected.
        if (includeServer)
        {
            try
            {
                groups.addAll(context.getJournal().getJournalProperties().getServerPrincipalGroups(context));
            }
            catch (AuthenticationException e)
            {
                Debug.logWarning(Debug.setup, e, "Failed to load server principal groups");
            }
        }
        
        // Each space is tried on its own; one space that fails authentication does not drop the
        // others.
        for (Project proj : getSecurityPrincipalGroupProjects(context, projectNamesSpec, includeInactive))
        {
            try
            {
                groups.addAll(proj.getSettings().getPrincipalGroups(context));
            }
            catch (AuthenticationException e)
            {
                Debug.logWarning(Debug.setup, e, "Failed to load " + proj + " space's principal groups");
            }
        }
        
        return groups;
    }
    
    /**
     * "*" means every space the context user administers; any other value is parsed as a
     * space-name spec. When inactive spaces are excluded, a lazy filtered Iterable is returned
     * that rechecks isActive on each iteration.
     */
    private static final Iterable<? extends Project> getSecurityPrincipalGroupProjects(Context context, String projectNamesSpec, boolean includeInactive)
    {
        if ("*".equals(projectNamesSpec))
        {
            List<Project> allAdmin = Arrays.asList(context.getProjects().getAdminister());
            if (includeInactive)
            {
                return allAdmin;
            }
            else
            {
                return ()->allAdmin.stream().filter(Project::isActive).iterator();
            }
        }
        else
        {
            Project[] parsedProjects = context.getSdkFactory().createProjects(context, projectNamesSpec, false);
            // A spec that cannot be parsed yields null from the factory; it is treated as no
            // spaces.
            if (parsedProjects == null)
            {
                return Collections.emptyList();
            }
            else
            {
                List<Project> allParsed = Arrays.asList(parsedProjects);
                if (includeInactive)
                {
                    return allParsed;
                }
                else
                {
                    return ()->allParsed.stream().filter(Project::isActive).iterator();
                }
            }
        }
    }
    
    /**
     * Returns true only when send() completed; a messaging failure is logged and reported as false
     * rather than thrown.
     */
    public static final boolean notifyAccountCreation(Context context, User user, String password) throws AuthenticationException
    {
        Message msg = context.getSdkFactory().createAutomaticallyGeneratedSmtpMessage(context);

        // The same variables feed both the HTML and the text body so the two stay consistent.
        Map<String, Object> variables = getNotifyAccountCreationVariables(context, user, password);

        // build the html version
        String htmlBody = SdkServiceUtil.getEvaluatedSdl(context, NEW_ACCOUNT_EMAIL_SDL_TEMPLATE_SPEC + "#html", variables);

        // build the plain text version
        String textBody = SdkServiceUtil.getEvaluatedSdl(context, NEW_ACCOUNT_EMAIL_SDL_TEMPLATE_SPEC + "#text", variables);
        
        // set the subject line
        String subject = SimpleProperties.loadString(context.getServer().getSettings(), "newaccount_email_confirmation_subject", 
                i18n.core("setting_server_newaccount_email_confirmation_subject_default", "Welcome to Traction TeamPage!"));

        // Both text and HTML bodies are set so the message can be sent as a multipart alternative.
        msg.setSubject(subject);
        msg.setBodyText(textBody);
        msg.setBodyHtml(htmlBody);

        // Stays false unless both adding the recipient and sending succeed.
        boolean ret = false;
        String toAddr = user.getPreferredEmail(context);
        try
        {
            msg.addRecipient(toAddr, Message.SupportedRecipientType.TO);
            msg.send();
            ret = true;
        }
        catch (MessagingException e)
        {
            Debug.logWarning(Debug.setup, e, "Unable to send welcome message to new user " + user + " (mailto:" + toAddr + ")");
        }
        
        return ret;
    }

    /**
     * get the standard variables to use when making the token substitution strings
     */
    private static final Map<String, Object> getNotifyAccountCreationVariables(Context context, User user, String password)
    {
        // ImmutableMap.Builder rejects null values at put time, so each value here must be
        // non-null; the password is defaulted to "" for that reason.
        ImmutableMap.Builder<String, Object> variables = ImmutableMap.builder();
        variables.put("username", user.getName());
        // A null password becomes an empty string in the message.
        variables.put("password", StringUtils.defaultString(password));
        variables.put("fullname", user.getDisplayName());
        // The admin name comes from the user running this call, not from the new account.
        variables.put("adminname", context.getUser().getDisplayName());
        return variables.build();
    }

    /**
     * perform administrative operations on a search engine's index
     * 
     * @param context Context to use
     * @param engineName name of the engine to manipulate
     * @param operation name of the operation (must be a valid engine DocumentTrackerOperations.Type)
     * @param desiredState one of 'start', 'pause', 'resume', or 'cancel'
     * @throws AuthenticationException 
     */
    public static final void extSearchIndexAdmin(Context context, String engineName, String operation, String desiredState) throws AuthenticationException
    {
        // Shared by every desiredState, so an unknown engine fails before the operation or state
        // is checked.
        SearchEngine<?,?> engine = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
        if (engine == null)
        {
            throw new MessageException("No such search engine "+engineName+".");
        }
        
        // The operation name must match a DocumentTrackerOperations.Type constant; anything else,
        // including null, maps to null here and is rejected.
        DocumentTrackerOperations.Type opType = ObjectsUtil.enumFromString(DocumentTrackerOperations.Type.class, operation, null);
        if (opType == null)
        {
            throw new MessageException("Unrecognized search engine index admin operation type "+operation+".");
        }

        // defaultString turns a null state into "", which falls to the default branch and is
        // reported as unrecognized.
        switch (StringUtils.defaultString(desiredState))
        {
        case "start":
            // "start" builds a new operation and runs it right away in the current thread.
            engine.getTrackerOperations(context).setUpOperation(opType).run();
            break;
        case "cancel":
            engine.getTrackerOperations(context).cancel(opType);
            break;
        case "pause":
            engine.getTrackerOperations(context).pause(opType);
            break;
        case "resume":
            engine.getTrackerOperations(context).resume(opType);
            break;
        default:
            throw new MessageException("Unrecognized search engine index admin state "+desiredState+".");
        }
    }
    
    /**
     * perform administrative operations on a search document using the search engine
     * 
     * @param context Context to use
     * @param engineName name of the engine to manipulate
     * @param operation one of 'reset', 'verify', 'add', 'update', or 'remove'
     * @param documentId unique ID of the document to operate on
     * @throws AuthenticationException 
     */
    public static final void extSearchDocumentAdmin(Context context, String engineName, String operation, String documentId) throws AuthenticationException
    {
        // The engine is checked before the operation name, so a bad engine name is reported even
        // when the operation is also invalid.
        SearchEngine<?,?> engine = ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
        if (engine == null)
        {
            throw new MessageException("No such search engine "+engineName+".");
        }
        
        // A null operation becomes "" and ends in the default branch error.
        switch (StringUtils.defaultString(operation))
        {
        case "reset":
            // Every branch uses an all-dates range ending at today and a set holding only this one
            // document ID.
            SearchAdminUtil.reset(context, engine, StandardDateRange.createSimpleAllInstance(context.getTodaysDate()), ImmutableSet.of(documentId), null, null);
            break;
        case "verify":
            SearchAdminUtil.verify(context, engine, StandardDateRange.createSimpleAllInstance(context.getTodaysDate()), ImmutableSet.of(documentId), null, null);
            break;
        case "add":
            SearchAdminUtil.enqueueForAdd(context, engine, StandardDateRange.createSimpleAllInstance(context.getTodaysDate()), ImmutableSet.of(documentId), null, null);
            break;
        case "update":
            SearchAdminUtil.enqueueForUpdate(context, engine, StandardDateRange.createSimpleAllInstance(context.getTodaysDate()), ImmutableSet.of(documentId), null, null);
            break;
        case "remove":
            SearchAdminUtil.enqueueForRemove(context, engine, StandardDateRange.createSimpleAllInstance(context.getTodaysDate()), ImmutableSet.of(documentId), null, null);
            break;
        default:
            throw new MessageException("Unrecognized search engine document admin operation "+operation+".");
        }
        
    }
}
