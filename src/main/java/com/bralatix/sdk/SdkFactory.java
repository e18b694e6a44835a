package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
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
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.search.SearchFilterSet;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.view.ContextMenu;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.io.function.IOSupplier;

/**
 *
 * Factory for the objects of the SDK layer.
 *
 */
public abstract class SdkFactory {

    public abstract Project createProject(String projectName);

    public abstract Project createProject(int projectId);

    public abstract Project createProjectFromIdOrName(final String idOrName);

    public abstract Project createProjectX(String projectName) throws AuthenticationException;

    public abstract Project createProjectX(final int projectId) throws AuthenticationException;

    public abstract Project createProjectInvalid();

    public abstract SequencedSet<? extends Project> createProjectsForJournalRequest(String cgiParamStr);

    public abstract SequencedSet<? extends Project> createProjectsForJournalRequest(final String cgiParamStr,
                                                                                    Predicate<? super Project> filter);

    public final SequencedSet<? extends Project> createProjectsFromIdsOrNames(String projsSpec) {
        // A null filter is passed on to the two-argument overload, so its implementation has to
        // treat null as accepting every project.
        return createProjectsFromIdsOrNames(projsSpec, null);
    }

    public abstract SequencedSet<? extends Project> createProjectsFromIdsOrNames(String projsSpec, Predicate<? super Project> filter);

    public final SequencedSet<? extends Project> createProjectsFromIds(String projectIdListSpec) {
        // Same as the ids-or-names overload: null stands for no filter, and the abstract overload
        // must accept it.
        return createProjectsFromIds(projectIdListSpec, null);
    }

    public abstract SequencedSet<? extends Project> createProjectsFromIds(final String projectIdListSpec, final Predicate<? super Project> filter);

    public abstract User createUser(String userName);

    public abstract User createUser(int userId);

    public abstract User createUserFromIdOrName(final String idOrName);

    public abstract User createUserFromPrincipalEncoding(final String principalEncoding);

    public abstract User createUserVisitor();

    public abstract User createUserOwner();

    public abstract User createUserSuper();

    public abstract User createUserInvalid();

    public abstract SequencedSet<? extends User> createUsersFromIds(String userIdListSpec);

    public abstract SequencedSet<? extends User> createUsersFromIdsOrNames(final String userSpec);

    public abstract SequencedSet<? extends User> createUsersFromNames(String userNameListSpec);

    public abstract Principal createPrincipal(final String principalEncoding);

    /**
     * Factory method to craft a TractionId for an entry in a project,
     * with entry version -1 and entry part 0.
     *
     * @see TractionId
     */
    public TractionId createTractionId(final Project project, final int entry) {
        // Version -1 and part 0 are the fixed defaults for this shortcut; for entry 12 the result
        // equals createTractionId(project, 12, -1, 0).
        return createTractionId(project, entry, -1, 0);
    }

    public abstract TractionId createTractionId(final Project project, final int entry, final int entryVersion, int entryPart);

    /**
     * Return a traction id for a given global identifier.
     *
     * @return a TractionId instance
     */
    public abstract TractionId createTractionId(long globalidentifier);

    /**
     * Create a traction id for a given global identifier, an id and version.
     */
    public abstract TractionId createTractionId(long globalidentifier, int id, int version);

    public abstract LabelName createLabelName(Project project, String name);

    public abstract LabelName createLabelName(long labelName);

    /**
     * Returns the reference type for the given type id.
     */
    public abstract ReferenceType createReferenceType(final long typeid);

    /**
     *
     * Returns a TractionUrl
     *
     */
    public abstract TractionUrl createUrl(boolean absolute);

    /**
     *
     * Returns a TractionUrl for given "wiki-text".
     *
     */
    public abstract TractionUrl createUrl(final String text);

    /**
     * Parses the given url spec into a TractionUrl.
     */
    public abstract TractionUrl parseUrl(final String typeAndId);

    // simple encapsulation of various ways you can construct a search expression
    // most simple one first - just an expression with the default implied operator and no project
    public final SearchExpression createInfixExpression(String exp) throws InvalidSearchException {
        // No project context is an empty set rather than null, so implementations of the set
        // overload never get a null set from this path.
        return createInfixExpression(exp, SearchExpression.IMPLIED_DEFAULT, ImmutableSet.of());
    }

    // expression with an optional project context
    public final SearchExpression createInfixExpression(String exp, int impliedOperator, Project project) throws InvalidSearchException {

        // ImmutableSet.of rejects null elements, so a null project has to be mapped to the empty
        // set here instead of being wrapped.
        if (project == null) {
            return createInfixExpression(exp, impliedOperator, ImmutableSet.of());
        }

        return createInfixExpression(exp, impliedOperator, ImmutableSet.of(project));
    }

    // expression with a set of projects as context
    public abstract SearchExpression createInfixExpression(final String exp, final int impliedOperator, final Set<? extends Project> projects)
            throws InvalidSearchException;

    /**
     * create a search expression from a prefix expression
     */
    public final SearchExpression createPrefixExpression(final String exp) throws InvalidSearchException {
        // The empty immutable set means no project context and keeps the set argument non-null.
        return createPrefixExpression(exp, ImmutableSet.of());
    }

    // prefix expression with an optional project context
    public final SearchExpression createPrefixExpression(final String exp, final Project project) throws InvalidSearchException {

        // Same guard as the infix variant: a null project becomes the empty set, because
        // ImmutableSet.of(null) would throw.
        if (project == null) {
            return createPrefixExpression(exp, ImmutableSet.of());
        }

        return createPrefixExpression(exp, ImmutableSet.of(project));
    }

    // prefix expression with a set of projects as context
    public abstract SearchExpression createPrefixExpression(final String exp, final Set<? extends Project> projects) throws InvalidSearchException;

    /**
     * create a no-op search expression
     */
    public abstract SearchExpression createNoOpSearchExpression();

    public abstract SearchFilterSet createSearchFilterSet(final String filterName);

    /**
     * Create a new Entry to publish into project.
     */
    public abstract NewEntry createNewEntry(final Project project) throws AuthenticationException;

    /**
     *
     * Create a new Entry to publish into project,
     * pre-filled with the contents of the entry
     * identified by the template parameter.
     *
     * @param project to publish entry into
     * @param template that is starting point to publish a new entry
     */
    public abstract NewEntry createNewEntryFromEntry(Project project, final RequestedTemplate template)
            throws AuthenticationException, JournalException;

    /**
     * Create a new Entry to append a comment to entry in project.
     *
     * @param project to add comment
     * @param entry that is being commented
     */
    public abstract NewEntry createNewComment(Project project, TractionId entry) throws AuthenticationException;

    /**
     *
     * Create a new Entry to append a comment to entry in project,
     * pre-filled with the contents of the entry
     * identified by the template parameter.
     *
     * @param project to add comment
     * @param entry that is being commented
     * @param template that is starting point to publish a new entry
     */
    public abstract NewEntry createNewCommentFromEntry(Project project, TractionId entry, final RequestedTemplate template)
            throws AuthenticationException, JournalException;

    /**
     *
     * Create a new Entry to publish a page with a given name.
     *
     * @param name The title of the page.
     */
    public abstract NewEntry createNewNamedPage(final PageName name) throws AuthenticationException, NamingCollisionException;

    /**
     *
     * Create a new Entry to publish a page with a given
     * name into project.
     *
     * @param project to publish entry into
     * @param name The title of the page to be put into the project.
     */
    public abstract NewEntry createNewNamedPage(final Project project, final PageName name) throws AuthenticationException, NamingCollisionException;

    /**
     *
     * Create a new Entry to publish a page with a given name,
     * pre-filled with the contents of the entry
     * identified by the template parameter.
     *
     * @param pageName The title of the page
     * @param template that is starting point to publish a new entry
     */
    public abstract NewEntry createNewNamedPageFromEntry(PageName pageName, final RequestedTemplate template)
            throws AuthenticationException, NamingCollisionException, JournalException;

    /**
     *
     * Create a new Entry to publish a page with a given name into project,
     * pre-filled with the contents of the entry
     * identified by the template parameter.
     *
     * @param project to publish entry into
     * @param pageName The title of the page
     * @param template that is starting point to publish a new entry
     */
    public abstract NewEntry createNewNamedPageFromEntry(
            Project project, PageName pageName, final RequestedTemplate template)
            throws AuthenticationException, NamingCollisionException, JournalException;

    /**
     * Load a new Entry from a draft
     */
    public abstract NewNormalContentEntry loadDraft(String key)
            throws AuthenticationException, PersonalDraftLoadFailedException;

    /**
     * Create a new Entry Edit to allow entry to be edited
     */
    public abstract NewEdit createNewEntryEdit(TractionId entry) throws AuthenticationException;

    /**
     * Create a new Entry Edit to allow entry to be edited
     */
    public abstract NewEdit createNewEntryEdit(TractionId entry, NewContentEntry.ContentFormat outputFormat) throws AuthenticationException;

    /**
     * Create a new Entry Edit to allow entry to be edited
     */
    public abstract NewEdit createNewEntryEdit(TractionId entry, NewContentEntry.ContentFormat outputFormat, boolean allowBinaryFile) throws AuthenticationException;

    /**
     * Create a new mail reply
     *
     *
     * @param entries that are being replied to
     * @param project to add reply into
     */
    public abstract MailReply createMailReply(Collection<? extends TractionId> entries, Project project) throws AuthenticationException;

    /**
     * Create a new mail reply
     *
     *
     * @param entry that is being replied to
     * @param project to add reply into
     */
    public abstract MailReply createMailReply(TractionId entry, Project project) throws AuthenticationException;

    /**
     * Create a new mail reply from a template entry
     *
     * @param entries that are being replied to
     * @param project to add reply into
     */
    public abstract MailReply createMailReplyFromEntry(Collection<? extends TractionId> entries, Project project,
                                                       final RequestedTemplate template)
            throws AuthenticationException, JournalException;

    /**
     * Create a new mail reply from a template entry
     *
     *
     * @param entry that is being replied to
     * @param project to add reply into
     */
    public abstract MailReply createMailReplyFromEntry(
            TractionId entry, Project project, final RequestedTemplate template)
            throws AuthenticationException, JournalException;

    /**
     * Create a new Mail Out Entry
     *
     * @param recipientIds that are the recipients of the Mail
     * @param project to add Mail Out Entry in
     */
    public abstract NewMailOutEntry createNewMailOutEntry(Set<? extends TractionId> recipientIds, Project project, boolean doesReasonRequire,
                                                          Set<? extends TractionId> cclist) throws AuthenticationException;

    /**
     * Create a new Mail Out Entry from a template entry
     *
     *
     * @param recipientIds that are the recipients of the Mail
     * @param project to add Mail Out Entry in
     */
    public abstract NewMailOutEntry createNewMailOutEntryFromEntry(Set<? extends TractionId> recipientIds, Project project, boolean doesReasonRequire,
                                                                   Set<? extends TractionId> cclist, final RequestedTemplate template)
            throws AuthenticationException, JournalException;

    /**
     * Erasure builder
     */
    public abstract NewErasure createNewErasure(Project project) throws AuthenticationException;

    /**
     * Single Entry Reclassify Entry builder
     */
    public abstract NewSingleReclassify createNewSingleReclassify(TractionId entry)
            throws AuthenticationException, EntryOutOfRangeException;

    /**
     * Multi Select Entry Reclassify Entry builder
     */
    public abstract NewMultiReclassify createNewMultiReclassify(Project project) throws AuthenticationException;

    /**
     * Entry Lock builder
     * @return Entry Lock builder
     */
    public abstract NewLock createNewLock(Project project) throws AuthenticationException;

    /**
     * Entry Unlock builder
     * @return Entry Unlock builder
     */
    public abstract NewUnlock createNewUnlock(Project project) throws AuthenticationException;

    /**
     * Create new StatusChange for the given action in project
     */
    public abstract NewStatusChange createNewStatusChange(NewStatusChange.StatusChangeAction action, Project project);

    /**
     * @see NewEntry
     */
    public abstract NewEntry createNewTemplate(Project project) throws AuthenticationException;

    public final Move createMove(final TractionId entryToMove, final Project destProject) throws AuthenticationException, JournalException,
                                                                                                NamingCollisionException {
        // Checked here so a null entry fails with the "move target" message before
        // ImmutableSet.of, which would also reject it, just without that message.
        Objects.requireNonNull(entryToMove, "move target");
        // A single move goes through the collection overload, so the one-element case follows the
        // same rules and exceptions as a batch.
        return createMove(ImmutableSet.of(entryToMove), destProject);
    }

    public abstract Move createMove(final Collection<? extends TractionId> entriesToMove, final Project destProject)
            throws AuthenticationException, JournalException, NamingCollisionException;

    /**
     * Create a new NewRelationship
     */
    public abstract NewRelationship createNewRelationship(final String source, final String target);

    /**
     * Automatic messages need no signed-in user, so unlike the personal message this throws no
     * AuthenticationException.
     */
    public abstract SmtpMessage createAutomaticallyGeneratedSmtpMessage() throws MailConfigurationException;
    public abstract SmtpMessage createPersonalSmtpMessage() throws AuthenticationException, MailConfigurationException;

    public abstract TractionOutputStream createOutputStream(OutputStream out);

    public abstract ProjectTemplate createTemplateFromProject(final Project project) throws AuthenticationException;

    public abstract SettingContainer createUserSettingsContainer(final Configuration configuration, final String userSettingsJson);

    public abstract SettingContainer createProjectSettingsContainer(final Configuration configuration, final String projSettingsJson);

    public abstract AdminRecord createAdminRecord();

    public abstract NewUser createNewUser(final String name, final String password, final boolean active,
                                          final boolean locked, final Principal principal, final String eula,
                                          final GetProperty settings);

    public abstract NewProject createNewProject(final String name, final ProjectTemplate template, final TractionLocale locale,
                                                final boolean priorityEnabled, final boolean estimateEnabled, final boolean purgeEnabled,
                                                final GetProperty settings);

    public abstract ProjectDeletion createProjectDeletion(final Project project, final Project renameTo);

    public abstract LabelNameManagement createLabelNameManagement(final Project project);

    public abstract UserSettingsChange createUserSettingsChange() throws AuthenticationException;

    public abstract UserSettingsChange createUserSettingsChange(final User user) throws AuthenticationException;

    public abstract ProjectSettingsChange createProjectSettingsChange(final Project project) throws AuthenticationException;

    public abstract JournalSettingsChange createJournalSettingsChange() throws AuthenticationException;

    public abstract ServerSettingsChange createServerSettingsChange() throws AuthenticationException;

    public abstract TempFile getExistingTempFile(final IFileData data);

    public final TempFile createNewEmptyTransientTempFile(final IFileData data, final NamedLogWriter log) {
        // A null content supplier is how an empty file is asked for; the abstract overload must
        // accept null and create the file with no content.
        return createNewTransientTempFile(null, data, log);
    }

    public abstract TempFile createNewTransientTempFile(
            final IOSupplier<InputStream> contentSupplier, final IFileData data, final NamedLogWriter log);

    public final TempFile tryToCreateNewEmptyTransientTempFile(final IFileData data, final NamedLogWriter log) throws IOException {
        // Same null-supplier convention as createNewEmptyTransientTempFile, but I/O failures
        // surface as IOException instead of being handled by the implementation.
        return tryToCreateNewTransientTempFile(null, data, log);
    }

    public abstract TempFile tryToCreateNewTransientTempFile(
            final IOSupplier<InputStream> contentSupplier, final IFileData data, final NamedLogWriter log) throws IOException;

    public final TempFile createNewEmptyTempFile(final IFileData data) {
        // Non-transient variant of the empty-file shortcut; null stands for no content.
        return createNewTempFile(null, data);
    }

    public abstract TempFile createNewTempFile(final IOSupplier<InputStream> contentSupplier, final IFileData data);

    public final TempFile tryToCreateNewEmptyTempFile(final IFileData data) throws IOException {
        // Throwing counterpart of createNewEmptyTempFile, passing null for the content supplier.
        return tryToCreateNewTempFile(null, data);
    }

    public abstract TempFile tryToCreateNewTempFile(
            final IOSupplier<InputStream> contentSupplier, final IFileData data) throws IOException;

    public abstract FollowListChanges createFollowListChanges() throws AuthenticationException;

    public abstract FollowListChanges createFollowListChanges(final User user) throws AuthenticationException;

    public abstract ActivityRegistry getActivityRegistry();

    public abstract TargetFactory getTargetFactory();

    public abstract PersistentQueueManager getQueueManager();

    public abstract Invitation inviteUsers(
            final Set<User> admins, final Set<String> emails, final Set<Project> projects, final InvitationMessage message) throws
            AuthenticationException, InvitationNotAllowedException, MessagingException;

    public abstract PasswordResetRequest createPasswordResetRequest(final User user, final String message) throws AuthenticationException,
                                                                                                                  AddressException;

    /**
     * The token pairs with a reset request for the same user; a token that does not match is
     * reported as InvalidPasswordResetRequestException.
     */
    public abstract PasswordResetOperation createPasswordResetOperation(final User user, final String token) throws InvalidPasswordResetRequestException;

    @Beta
    public abstract OneTimePasswordLoginRequest createOtpLoginRequest(final User user, final String clientLocale) throws
            AuthenticationException, AddressException;

    public abstract SectionList createSections(GetProperty settings, SectionList.Type type, Project project, User user, TractionId entryId);

    public abstract SectionList createSections(String typenameSpec, SectionList.Type type, Project project, User user, TractionId entryId);

    public abstract Section createSection(GetProperty settings, SectionList.Type type, Project project, User user, TractionId entryId);

    public abstract TokenRendererSet getTokenRendererSet(String serializedTypenameSpec);

    public abstract ListContext createListContext(ListType listType, String query);

    public abstract ListContext createListContext(String listspec);

    public abstract Worklist createWorklist(User user);

    public abstract ContextMenu createContextMenu();

    public final IconFile getIconFileForUrl(final String url) {
        // Defaults to the small icon and to non-strict lookup.
        return getIconFileForUrl(url, false, false);
    }

    public abstract IconFile getIconFileForUrl(final String url, boolean useLargeIcon, boolean strict);

    public abstract PropStore getEditableEntryProperties(TractionId entryId, boolean reload) throws AuthenticationException;

    public abstract LiveBlogRequest createLiveBlogRequest(CJournalRequest request);

    public abstract LabelsQuery.Builder createLabeledEntryQueryBuilder(Label.Status status);
}
