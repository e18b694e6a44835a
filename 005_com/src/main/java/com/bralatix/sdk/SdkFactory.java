package com.bralatix.sdk;

import com.google.common.annotations.Beta;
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
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.search.SearchFilterSet;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.view.ContextMenu;
import com.bralatix.sdk.view.Section;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

/**
 * Abstract base class for the SDK's public factory.
 */

public abstract class SdkFactory {
    /**
     * Construct a User from a string id.
     *
     * @param id the user's ID
     * @return a User instance
     */
    public abstract User createUser(String id);

    /**
     * Construct a User from a numeric id.
     *
     * @param id the user's ID
     * @return a User instance
     */
    public abstract User createUser(int id);

    /**
     * Construct a User from a name or id.
     *
     * @param idOrName the username or ID
     * @return a User instance
     */
    public abstract User createUserFromIdOrName(String idOrName);

    /**
     * Construct a user from the string encoding of her principal.
     *
     * @param encoding the encoding of a user's Principal
     * @return the user instance associated with the Principal
     */
    @Beta
    public abstract User createUserFromPrincipalEncoding(String encoding);

    /**
     * Construct special-case User instances.
     *
     * @return anonymous User instance
     */
    public abstract User createUserVisitor();

    /**
     * Construct special-case User instances, for use by the server.
     *
     * @return owner User instance
     */
    public abstract User createUserOwner();

    /**
     * Construct special-case User instances, for use by the server.
     *
     * @return the superuser User instance
     */
    public abstract User createUserSuper();

    /**
     * Construct special-case User instances, for use by the server.
     *
     * @return invalid User instance
     */
    public abstract User createUserInvalid();

    /**
     * Convert a string of user id numbers into an array of User instances.
     *
     * @param ids a collection of user id numbers in string form
     * @return array of User instances
     */
    public abstract User[] createUsersFromIds(String ids);

    /**
     * Convert a string of user ids or names into an array of User instances.
     *
     * @param idsOrNames a collection of user ids or names in string form
     * @return array of User instances
     */
    public abstract User[] createUsersFromIdsOrNames(String idsOrNames);

    /**
     * Construct a Principal.
     *
     * @param context the context in which resolution should take place
     * @param name the principal's name
     */
    public abstract Principal createPrincipal(Context context, String name);

    /**
     * Construct a project instance.
     *
     * @param context The context of the new object
     * @param nameOrId the project name or numeric project id
     * @return the project instance
     */
    public abstract Project createProject(Context context, String nameOrId);

    /**
     * Construct a project instance.
     *
     * @param context The context of the new object
     * @param projectId the numeric project id
     * @return the project instance
     */
    public abstract Project createProject(Context context, int projectId);

    /**
     * Construct a project instance from an id or a name.
     *
     * @param context the context in which the Project is fetched
     * @param idOrName the project id or name
     * @return the project instance
     */
    public abstract Project createProjectFromIdOrName(Context context, String idOrName);

    /**
     * Construct a project instance, checking access.
     *
     * @param context the Context in which the request is made
     * @param nameOrId the project name or numeric project id
     * @return the valid Project object
     * @throws AuthenticationException when access is denied
     */
    public abstract Project createProjectX(Context context, String nameOrId)
            throws AuthenticationException;

    /**
     * Construct a project instance, checking access.
     *
     * @param context the Context in which the request is made
     * @param projectId the numeric project id
     * @return the valid Project object
     * @throws AuthenticationException when access is denied
     */
    public abstract Project createProjectX(Context context, int projectId)
            throws AuthenticationException;

    /**
     * Construct an array of projects.
     *
     * @param context The context for the project array
     * @param names One or more project names
     * @return the array of Projects
     */
    public abstract Project[] createProjects(Context context, String names);

    /**
     * Construct an array of projects.
     *
     * @param context The context for the project array
     * @param names One or more project names
     * @param userIsNotAuthor the flag passed on to the implementation
     * @return the array of Projects
     */
    public abstract Project[] createProjects(
            Context context,
            String names,
            boolean userIsNotAuthor);

    /**
     * Construct a TractionId object for the given entry, passing -1 as revision and 0 as variant.
     *
     * @param project the project of the entry
     * @param entryId the entry id
     * @return TractionId object
     */
    public TractionId createTractionId(Project project, int entryId) {
        // Delegates to the four-argument form with revision -1 and variant 0, the values the
        // javadoc above names for an entry-level id. Only the entry id varies here, so every
        // TractionId built this way for one project and entry gets the same revision and variant.
        return createTractionId(project, entryId, -1, 0);
    }

    /**
     * Construct a TractionId object, which identifies an entry or revision.
     *
     * @param project the project of the entry
     * @param entryId the entry id
     * @param revisionSpec the revision number
     * @param variantNumber the variant number
     * @return TractionId object
     */
    public abstract TractionId createTractionId(
            Project project, int entryId, int revisionSpec, int variantNumber);

    /**
     * Construct a TractionId object for an entry.
     *
     * @param context the context to be assigned to the TractionId value
     * @param tractionId the id for the entry
     * @return TractionId object based on the arguments
     */
    public abstract TractionId createTractionId(Context context, long tractionId);

    /**
     * Construct a TractionId object, which identifies an entry or revision.
     *
     * @param context the context to be assigned to the TractionId value
     * @param entryId the entry id
     * @param revisionSpec the revision number
     * @param variantNumber the variant number
     * @return TractionId object based on the arguments
     */
    public abstract TractionId createTractionId(
            Context context,
            long entryId,
            int revisionSpec,
            int variantNumber);

    /**
     * Construct a new LabelName instance.
     *
     * @param context the context of the LabelName
     * @param project the labelname's project
     * @param name the short name for the labelname
     * @return the labelname object
     */
    public abstract LabelName createLabelName(Context context, Project project, String name);

    /**
     * Construct a LabelName instance from its id.
     *
     * @param context the context for the labelname
     * @param oid the labelname id number
     * @return the labelname object
     */
    public abstract LabelName createLabelName(Context context, long oid);

    /**
     * Construct a ReferenceType object.
     *
     * @param context the context for the reference type instance
     * @param id the id for the reference type
     * @return the reference type instance
     */
    public abstract ReferenceType createReferenceType(Context context, long id);

    /**
     * Construct a TractionUrl.
     *
     * @param isLink the flag passed on to the implementation
     * @param context the context for the TractionUrl
     * @return the Url instance
     */
    public abstract TractionUrl createUrl(boolean isLink, Context context);

    /**
     * Construct a TractionUrl object.
     *
     * @param form the url spec
     * @param context the context for the instance
     * @return the appropriate subclass instance
     */
    public abstract TractionUrl createUrl(String form, Context context);

    /**
     * Construct an appropriate TractionUrl subclass from the given string encoding.
     *
     * @param form the string encoding
     * @param arena the context for the instance
     * @return a newly-constructed instance
     */
    public abstract TractionUrl parseUrl(String form, Context arena);

    /**
     * Parse an infix notation querystring.
     *
     * @param form the search box text
     * @param defaultExpr the term joining algorithm, see {@link SearchExpression#IMPLIED_OR}
     * and {@link SearchExpression#IMPLIED_AND}
     * @param searchContext the list where searching should be performed
     * @param arena the context of the current activity
     * @return the search expression
     * @throws InvalidSearchException when the text cannot be parsed as a querystring
     */
    public abstract SearchExpression createInfixExpression(
            String form,
            int defaultExpr,
            Project searchContext,
            Context arena)
            throws InvalidSearchException;

    /**
     * Parse an infix notation querystring.
     *
     * @param form the search box text
     * @param defaultExpr the term joining algorithm, see {@link SearchExpression#IMPLIED_OR}
     * and {@link SearchExpression#IMPLIED_AND}
     * @param searchContexts the lists where searching should be performed
     * @param arena the context of the current activity
     * @return the search expression
     * @throws InvalidSearchException when the text cannot be parsed as a querystring
     */
    public abstract SearchExpression createInfixExpression(
            String form,
            int defaultExpr,
            Project[] searchContexts,
            Context arena)
            throws InvalidSearchException;

    /**
     * Construct a SearchExpression from a prefix expression.
     *
     * @param form the prefix form of the search expression
     * @param searchContext the list where searching should be performed
     * @param arena the context of the current activity
     * @return the search expression instance
     * @throws InvalidSearchException when the prefix expression cannot be parsed
     */
    public abstract SearchExpression createPrefixExpression(
            String form,
            Project searchContext,
            Context arena)
            throws InvalidSearchException;

    /**
     * Construct a SearchExpression from a prefix expression, for searching multiple lists.
     *
     * @param form the prefix form of the search expression
     * @param searchContexts the lists where searching should be performed
     * @param arena the context of the current activity
     * @return the search expression instance
     * @throws InvalidSearchException when the prefix expression cannot be parsed
     */
    public abstract SearchExpression createPrefixExpression(
            String form,
            Project[] searchContexts,
            Context arena)
            throws InvalidSearchException;

    /**
     * Construct a SearchExpression instance that applies no filtering.
     *
     * @return a no-op expression instance
     */
    public abstract SearchExpression createNoOpSearchExpression(Context context);

    /**
     * Construct a SearchFilterSet from the given string.
     *
     * @param data the filter data
     * @return the SearchFilterSet object
     */
    public abstract SearchFilterSet createSearchFilterSet(String data);

    /**
     * Construct a NewRelationship instance.
     *
     * @param name the relationship name
     * @param value the relationship value
     * @return the new relationship instance
     */
    public abstract NewRelationship createNewRelationship(String name, String value);

    /**
     * Construct a NewEntry instance for a given Project
     * @param project the Project of the new entry
     * @param context the Context to which the NewEntry instance will be connected
     * @return the new NewEntry instance
     */
    public abstract NewEntry createNewEntry(Project project, Context context)
            throws AuthenticationException;

    /**
     * Construct a NewEntry instance from an existing entry, possibly a template
     * @param project the Project of the new entry
     * @param context the Context to which the NewEntry instance will be connected
     * @param contentSource the entry whose content initializes the new entry
     * @return the new NewEntry instance
     */
    public abstract NewEntry createNewEntryFromEntry(
            Project project,
            Context context,
            RequestedTemplate contentSource)
            throws AuthenticationException, JournalException;

    /**
     * Construct a NewEntry instance for a given Project replying to an entry
     * @param project the Project of the new entry
     * @param replyto the entry to reply to
     * @param context the Context to which the NewEntry instance will be connected
     * @return the new NewEntry instance
     */
    public abstract NewEntry createNewComment(Project project, TractionId replyto, Context context)
            throws AuthenticationException;

    /**
     * Construct a NewEntry instance from an existing entry, possibly a template, replying
     * to an entry
     *
     * @param project the Project of the new entry
     * @param replyto the entry to reply to
     * @param context the Context to which the NewEntry instance will be connected
     * @param contentSource the entry whose content initializes the new entry
     * @return the new NewEntry instance
     */
    public abstract NewEntry createNewCommentFromEntry(
            Project project,
            TractionId replyto,
            Context context,
            RequestedTemplate contentSource)
            throws AuthenticationException, JournalException;

    /**
     * Construct a draft entry.
     *
     * @param draftKey the draft identifier
     * @param context the Context to which the NewContentEntry instance will be connected
     * @return the new NewContentEntry instance
     */
    public abstract NewContentEntry createDraft(String draftKey, Context context)
            throws IOException, AuthenticationException;

    /**
     * Construct a NewEdit instance based on the given entry revision.
     *
     * @param entryid the entry to be edited
     * @param arena the Context of the edit
     * @return the new NewEdit instance
     */
    public abstract NewEdit createNewEntryEdit(TractionId entryid, Context arena)
            throws AuthenticationException;

    /**
     * Construct a NewEntry instance for a named page.
     *
     * @param name the page name
     * @param arena the Context where the NewEntry instance will be saved
     * @see #createNewNamedPage(Project, PageName, Context)
     */
    public abstract NewEntry createNewNamedPage(PageName name, Context arena)
            throws AuthenticationException, NamingCollisionException;

    /**
     * Construct a NewEntry instance for a named page.
     *
     * @param project the Project to be associated with the page
     * @param pageName the name of the page within the Project
     * @param arena the Context where the NewEntry instance will be saved
     * @see #createNewNamedPage(PageName, Context)
     */
    public abstract NewEntry createNewNamedPage(Project project, PageName pageName, Context arena)
            throws AuthenticationException, NamingCollisionException;

    /**
     * Construct a NewEntry instance for a named page, initializing with data from the given
     * entry.
     *
     * @param name the page name
     * @param arena the Context where the NewEntry instance will be saved
     * @param contentSource the entry whose content initializes the new entry
     * @see #createNewNamedPageFromEntry(Project, PageName, Context, RequestedTemplate)
     */
    public abstract NewEntry createNewNamedPageFromEntry(
            PageName name,
            Context arena,
            RequestedTemplate contentSource)
            throws AuthenticationException, NamingCollisionException, JournalException;

    /**
     * Construct a NewEntry instance for a named page, initializing with data from the given
     * entry.
     *
     * @param project the Project to be associated with the page
     * @param pageName the name of the page within the Project
     * @param arena the Context where the NewEntry instance will be saved
     * @param sourceEntry the entry whose content initializes the new entry
     * @see #createNewNamedPageFromEntry(PageName, Context, RequestedTemplate)
     */
    public abstract NewEntry createNewNamedPageFromEntry(
            Project project,
            PageName pageName,
            Context arena,
            RequestedTemplate sourceEntry)
            throws AuthenticationException, NamingCollisionException, JournalException;

    /**
     * Construct a NewEdit instance based on the given entry revision, in the given
     * content format.
     *
     * @param entryid the entry to be edited
     * @param arena the Context of the edit
     * @param contentFormat the content format of the edit
     * @return the new NewEdit instance
     */
    public abstract NewEdit createNewEntryEdit(
            TractionId entryid,
            Context arena,
            NewContentEntry.ContentFormat contentFormat)
            throws AuthenticationException;

    /**
     * Construct a NewEdit instance based on the given entry revision, in the given
     * content format.
     *
     * @param entryid the entry to be edited
     * @param arena the Context of the edit
     * @param requiredContentFormat the content format of the edit
     * @param useCurrentTemplateIfEmpty the flag passed on to the implementation
     * @return the new NewEdit instance
     */
    public abstract NewEdit createNewEntryEdit(
            TractionId entryid,
            Context arena,
            NewContentEntry.ContentFormat requiredContentFormat,
            boolean useCurrentTemplateIfEmpty)
            throws AuthenticationException;

    //
    //      MailReply Methods
    //

    /**
     * Construct a MailReply object, to reply to the given set of entries.
     *
     * @param replyto the entries to reply to
     * @param arena the Project of the reply
     * @param context the Context in which the reply is created
     * @return the new MailReply instance
     */
    public abstract MailReply createMailReply(
            TractionId[] replyto,
            Project arena,
            Context context)
            throws AuthenticationException;

    /**
     * Construct a MailReply object, to reply to the given entry.
     *
     * @param replyto the id of the entry to reply to
     * @param arena the Project of the reply
     * @param context the Context in which the reply is created
     * @return the new MailReply instance
     */
    public abstract MailReply createMailReply(
            TractionId replyto,
            Project arena,
            Context context)
            throws AuthenticationException;

    /**
     * Construct a MailReply object, to reply to the given set of entries, preset with the
     * contents of the given template.
     *
     * @param replyto the entries to reply to
     * @param arena the Project of the reply
     * @param context the Context in which the reply is created
     * @param template the template for the reply
     * @return the new MailReply instance
     */
    public abstract MailReply createMailReplyFromEntry(
            TractionId[] replyto,
            Project arena,
            Context context,
            RequestedTemplate template)
            throws AuthenticationException, JournalException;

    /**
     * Construct a MailReply object, to reply to the given entry, preset with the
     * contents of the given template.
     *
     * @param replyTo the id of the entry to reply to
     * @param arena the Project of the reply
     * @param context the Context in which the reply is created
     * @param sourceEntry the template for the reply
     * @return the new MailReply instance
     */
    public abstract MailReply createMailReplyFromEntry(
            TractionId replyTo,
            Project arena,
            Context context,
            RequestedTemplate sourceEntry)
            throws AuthenticationException, JournalException;

    //
    //      NewMailOutEntry Methods
    //

    /**
     * Construct a NewMailOutEntry instance based on the given set of entries.
     *
     * @param replys the entries to send
     * @param arena the Project in which the entry will be created
     * @param context the Context where the instance will be used
     * @param updateData the flag passed on to the implementation
     * @param replyto the related entries
     * @return the new NewMailOutEntry instance
     */
    public abstract NewMailOutEntry createNewMailOutEntry(
            Set<? extends TractionId> replys,
            Project arena,
            Context context,
            boolean updateData,
            Set<? extends TractionId> replyto)
            throws AuthenticationException;

    /**
     * Construct a NewMailOutEntry instance based on the given set of entries, initialized
     * from the given template.
     *
     * @param replys the entries to send
     * @param project the Project in which the entry will be created
     * @param context the Context where the instance will be used
     * @param updateData the flag passed on to the implementation
     * @param replyto the related entries
     * @param contentSource the entry whose data initializes the new entry
     * @return the new NewMailOutEntry instance
     */
    public abstract NewMailOutEntry createNewMailOutEntryFromEntry(
            Set<? extends TractionId> replys,
            Project project,
            Context context,
            boolean updateData,
            Set<? extends TractionId> replyto,
            RequestedTemplate contentSource)
            throws AuthenticationException, JournalException;

    //
    //      Erasure Methods
    //

    /**
     * Construct a NewErasure instance.
     *
     * @param arena the Project where the erasure will be made
     * @param context the Context where the NewErasure instance will be saved
     * @return the new NewErasure instance
     */
    public abstract NewErasure createNewErasure(Project arena, Context context)
            throws AuthenticationException;

    //
    //      SingleReclassify Methods
    //

    /**
     * Construct a NewSingleReclassify instance for an entry.
     *
     * @param id the id of the entry
     * @param context the Context where the NewSingleReclassify instance will be saved
     * @return the new NewSingleReclassify instance
     */
    public abstract NewSingleReclassify createNewSingleReclassify(
            TractionId id,
            Context context)
            throws AuthenticationException, EntryOutOfRangeException;

    //
    //      MultiReclassify Methods
    //

    /**
     * Construct a NewMultiReclassify instance.
     *
     * @param arena the Project where the reclassify will be made
     * @param context the Context where the NewMultiReclassify instance will be saved
     * @return the new NewMultiReclassify instance
     */
    public abstract NewMultiReclassify createNewMultiReclassify(Project arena, Context context)
            throws AuthenticationException;

    //
    //      Lock Methods
    //

    /**
     * Construct a NewLock instance.
     *
     * @param arena the Project where the lock will be made
     * @param context the Context where the NewLock instance will be saved
     * @return the new NewLock instance
     */
    public abstract NewLock createNewLock(Project arena, Context context)
            throws AuthenticationException;

    //
    //      Unlock Methods
    //

    /**
     * Construct a NewUnlock instance.
     *
     * @param arena the Project where the unlock will be made
     * @param context the Context where the NewUnlock instance will be saved
     * @return the new NewUnlock instance
     */
    public abstract NewUnlock createNewUnlock(Project arena, Context context)
            throws AuthenticationException;

    //
    //      StatusChange Methods
    //

    /**
     * Construct a new NewStatusChange instance.
     *
     * @param action the status change action
     * @param arena the Project of the status change
     * @param context the Context where the NewStatusChange instance will be saved
     * @return the new NewStatusChange instance
     */
    public abstract NewStatusChange createNewStatusChange(
            NewStatusChange.StatusChangeAction action,
            Project arena,
            Context context);

    //
    //      Template Methods
    //

    /**
     * Construct a NewEntry instance for a given Project, to be created as a template.
     *
     * @param project the Project of the template
     * @param context the Context of the NewEntry instance
     * @return the new NewEntry instance
     */
    public abstract NewEntry createNewTemplate(Project project, Context context)
            throws AuthenticationException;

    //
    //      MoveEntry Methods
    //

    /**
     * Construct a Move instance for a single entry.
     *
     * @param firstid the entry to move
     * @param newParent the destination Project
     * @param arena the Context of the move
     * @return a Move instance
     */
    @Beta
    public final Move createMove(TractionId firstid, Project newParent, Context arena)
            throws AuthenticationException, JournalException, NamingCollisionException {
        // Wraps the single id in a one-element array so that all moves go through the abstract
        // array form. This method is final, so subclasses change move behavior only in that
        // overload; an override here would be rejected by the compiler. A null firstid is not
        // rejected: it reaches the array overload as an array holding one null element.
        return createMove(new TractionId[]{firstid}, newParent, arena);
    }

    /**
     * Construct a Move instance for the given entries.
     *
     * @param tractionIds the entries to move
     * @param newParent the destination Project
     * @param context the Context of the move
     * @return the new Move instance
     */
    public abstract Move createMove(
            TractionId[] tractionIds,
            Project newParent,
            Context context)
            throws AuthenticationException, JournalException, NamingCollisionException;

    //
    //      Message creation
    //

    /**
     * Get a new SMTP message instance that is marked as auto-generated
     *
     * @param arena the Context of the message
     * @return a new instance of type SMTP message
     */
    public abstract SmtpMessage createAutomaticallyGeneratedSmtpMessage(Context arena)
            throws MailConfigurationException;

    /**
     * Get a new personal SMTP message object.
     *
     * @param arena the Context of the message
     * @return a new instance of type SMTP message
     */
    public abstract SmtpMessage createPersonalSmtpMessage(Context arena)
            throws AuthenticationException, MailConfigurationException;

    //
    //      Generic Out channel
    //

    public abstract TractionOutputStream createOutputStream(OutputStream os);

    //
    //      Configuration file
    //

    /**
     * Create a project template from the configuration of the given project.
     *
     * @param context the Context of the request
     * @param project the Project whose settings are used
     * @return a new ProjectTemplate instance
     */
    public abstract ProjectTemplate createTemplateFromProject(Context context, Project project)
            throws AuthenticationException;

    //
    //      Settings manipulation
    //

    /**
     * @return a User settings container
     */
    public abstract SettingContainer createUserSettingsContainer();

    /**
     * Counterpart of createUserSettingsContainer for project-level settings.
     */
    public abstract SettingContainer createProjectSettingsContainer();

    /**
     * Construct an Admin Record
     */
    public abstract AdminRecord createAdminRecord();

    /**
     * Construct a NewUser instance.
     *
     * @param context the Context to which the NewUser instance will be connected
     * @param username the name of the user to be created
     * @param password the password for the account
     * @param allowUserToChangePassword whether the user may change her password
     * @param userMustChangePassword whether the user must change her password
     * @param principal the user's Principal
     * @param email the additional string value passed on to the implementation
     * @param properties the property values for the user
     */
    public abstract NewUser createNewUser(
            Context context,
            String username,
            String password,
            boolean allowUserToChangePassword,
            boolean userMustChangePassword,
            Principal principal,
            String email,
            GetProperty properties);

    /**
     * Construct a NewProject instance.
     *
     * @param context the user context
     * @param projectName the name of the project to be created
     * @param template the template for the project
     * @param locale the locale of the project
     * @param adminCanAlsoAuthor the flag passed on to the implementation
     * @param importFirstJournalEntries the flag passed on to the implementation
     * @param addAllUsersAsAuthors the flag passed on to the implementation
     * @param properties the property values for the project
     */
    public abstract NewProject createNewProject(
            Context context,
            String projectName,
            ProjectTemplate template,
            TractionLocale locale,
            boolean adminCanAlsoAuthor,
            boolean importFirstJournalEntries,
            boolean addAllUsersAsAuthors,
            GetProperty properties);

    /**
     * Construct a ProjectDeletion instance.
     *
     * @param context the context
     * @param projectToDelete the project to be deleted
     * @param replacementLabelProject the project to which label names are moved
     */
    public abstract ProjectDeletion createProjectDeletion(
            Context context,
            Project projectToDelete,
            Project replacementLabelProject);

    /**
     * Construct a LabelNameManagement instance.
     *
     * @param context the context
     * @param labelProject the project where the operation will be performed
     */
    public abstract LabelNameManagement createLabelNameManagement(
            Context context,
            Project labelProject);

    /**
     * Builds a pending change to the settings of the given user in the given context. It declares
     * AuthenticationException, so a caller must be ready for the request to be refused when the
     * object is built.
     */
    public abstract UserSettingsChange createUserSettingsChange(Context context, User user)
            throws AuthenticationException;

    /**
     * Builds a pending change to the settings of the given project. It declares
     * AuthenticationException, so a caller must be ready for the request to be refused when the
     * object is built.
     */
    public abstract ProjectSettingsChange createProjectSettingsChange(
            Context context,
            Project project)
            throws AuthenticationException;

    /**
     * Builds a pending change to journal-wide settings. Unlike the user and project variants it
     * takes no target, only the context, and it declares AuthenticationException.
     */
    public abstract JournalSettingsChange createJournalSettingsChange(Context context)
            throws AuthenticationException;

    /**
     * Builds a pending change to server-wide settings. It takes only the context and declares
     * AuthenticationException.
     */
    public abstract ServerSettingsChange createServerSettingsChange(Context context)
            throws AuthenticationException;

    //
    //      File caching and management
    //

    /**
     * Construct a new transient temporary file instance.
     *
     * @param context the server and user context
     * @param in the data for the new file
     * @param fileData the file description
     * @param status the log writer for the operation
     * @return the temporary file instance
     */
    public abstract TempFile createNewTransientTempFile(
            Context context,
            InputStream in,
            IFileData fileData,
            NamedLogWriter status)
            throws IOException;

    /**
     * Try to create a new temporary file instance.
     *
     * @param context the server and user context
     * @param in the data for the new file
     * @param values the file description
     * @return the temporary file instance
     */
    public abstract TempFile tryToCreateNewTempFile(
            Context context,
            InputStream in,
            IFileData values);

    /**
     * Construct a temporary file instance.
     *
     * @param context the server and user context
     * @param data the file description
     * @return the new TempFile object
     */
    public abstract TempFile createTempFile(Context context, IFileData data);

    //
    //      Follow instances
    //

    public abstract FollowListChanges createFollowListChanges(Context context, User author)
            throws AuthenticationException;

    //----------------------------------------------------------------------------------
    //
    //      Server-wide objects
    //
    //----------------------------------------------------------------------------------

    /**
     * @return the live activity registry instance
     */
    public abstract ActivityRegistry getActivityRegistry();

    /**
     * @return the factory for live-activity targets
     */
    public abstract TargetFactory getTargetFactory();

    /**
     * @return the persistent queue manager
     */
    public abstract PersistentQueueManager getQueueManager();

    //----------------------------------------------------------------------------------
    //
    //      Admin functionality
    //
    //----------------------------------------------------------------------------------

    /**
     * Invite users, optionally adding them to one or more projects.
     *
     * @param context the current context
     * @param invitedUsers the users to invite
     * @param emailAddresses the email addresses to invite
     * @param folders the projects to share with the invited users
     * @param message the invitation message
     * @return the invitation
     * @throws AuthenticationException if the current user lacks the needed permissions
     * @throws InvitationNotAllowedException if the invitation is not allowed
     * @throws MessagingException if the invitation message fails
     */
    public abstract Invitation inviteUsers(
            Context context,
            Set<User> invitedUsers,
            Set<String> emailAddresses,
            Set<Project> folders,
            InvitationMessage message)
            throws AuthenticationException, InvitationNotAllowedException, MessagingException;

    /**
     * Construct a {@link PasswordResetRequest} for the given user and recipient.
     */
    public abstract PasswordResetRequest createPasswordResetRequest(
            Context context,
            User userToReset,
            String to)
            throws AuthenticationException, AddressException;

    /**
     * Construct a {@link PasswordResetOperation} instance, given the user whose password
     * should change and the token of the reset request.
     */
    public abstract PasswordResetOperation createPasswordResetOperation(
            Context context,
            User user,
            String token)
            throws InvalidPasswordResetRequestException;

    /**
     * Construct a {@link OneTimePasswordLoginRequest} instance for the given user and recipient.
     */
    public abstract OneTimePasswordLoginRequest createOtpLoginRequest(
            Context context,
            User userToLogin,
            String to)
            throws AuthenticationException, AddressException;

    /**
     * Create section instances according to the given properties.
     */
    public abstract List<? extends Section> createSections(
            Context attention,
            GetProperty viewName,
            Section.PropertyType lineType,
            Project selectedContext,
            User sectionPage,
            TractionId selectedEntry);

    /**
     * Create section instances according to the given {@code viewName}.
     */
    public abstract List<? extends Section> createSections(
            Context attention,
            String viewName,
            Section.PropertyType lineType,
            Project selectedContext,
            User sectionPage,
            TractionId selectedEntry);

    /**
     * Create a single section instance according to the given properties.
     */
    public abstract Section createSection(
            Context attention,
            GetProperty sectionProps,
            Section.PropertyType lineType,
            Project selectedContext,
            User sectionUser,
            TractionId selectedEntry);

    /**
     * @return the requested TokenRendererSet
     */
    public abstract TokenRendererSet getTokenRendererSet(String handlerName);

    /**
     * Construct a list context of the given type.
     *
     * @param type identifies which type of list should be fetched
     * @param context the list specification
     * @return a new ListContext instance
     */
    public abstract ListContext createListContext(ListType type, String context);

    /**
     * Construct a list context for a particular name
     * @param qualifiedName for the required list
     * @return a new ListContext instance
     */
    public abstract ListContext createListContext(String qualifiedName);

    /**
     * Context menu instance
     */
    public abstract ContextMenu createContextMenu(Context arena);

    /**
     * Resolves the icon file for an absolute URL. The two flags are passed through to the
     * implementation unchanged. Marked Beta, so the signature may still change.
     */
    @Beta
    public abstract IconFile getIconFileForUrl(
            Context arena,
            String absoluteUrl,
            boolean isDecorated,
            boolean forExternalUrl);

    /**
     * Fetches the editable property store for an entry. It declares AuthenticationException. The
     * parentDataNotNeeded flag is passed through to the implementation.
     */
    @Beta
    public abstract PropStore getEditableEntryProperties(
            Context attention,
            TractionId topic,
            boolean parentDataNotNeeded)
            throws AuthenticationException;

    /**
     * Construct an instance describing a live blog request for a journal request
     */
    @Beta
    public abstract LiveBlogRequest createLiveBlogRequest(CJournalRequest journalRequest);
}
