package tsi.sdk.admin.principal;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.Replacement;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.admin.ProfilePictureManager;
import core.traction.journal.admin.event.BatchUserPrincipalChangeEvent;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.atom.data.ProjectDataInterpreter;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.UserContext;
import core.traction.sdk.util.SecurityExceptionUtil;
import core.traction.sdk.util.UserLookup;
import core.traction.util.task.RequestTaskService;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;
import tsi.sdk.admin.AdminRecord_;
import tsi.sdk.admin.acl.AclEntry_;
import tsi.sdk.props.AclProperty;
import tsi.sdk.props.GroupProperty;
import tsi.sdk.props.GroupsProperty;
import tsi.sdk.props.ProfilePictureProperty;

/**
 * Utility class providing functionality for working with principals.
 */
public final class PrincipalUtil {

	public static final void migratePrincipals(final Context_ ctx,
	                                           final JournalInfo.NewUserDirectoryPrincipalMigrationProcedure migration,
	                                           final Function<User_, Replacement<Principal>> user2principal,
	                                           final Map<Principal, Principal> group2replacement) {
		Debug.logImportantInfo("Starting " + migration + ".");

		// Maps each old principal to its replacement and is handed to every groups and ACL update
		// below. Insertion order follows the order of the user loop, and a group mapping added
		// later overwrites a user mapping with the same key.
		final Map<Principal, Principal> original2updated = new LinkedHashMap<>();
		// Holds only the user mappings that were submitted successfully. It is kept apart from the
		// map above so the final event never carries group replacements.
		final Map<Principal, Principal> user2updated = new LinkedHashMap<>();
		for (final User_ user : Engine.atoms.getUsers()) {
			final Replacement<Principal> replacement = user2principal.apply(user);
			final Principal newPrincipal = replacement.getNew();
			// A replacement with no new principal means this user is left alone.
			if (newPrincipal == null) {
				continue;
			}
			final Principal currentPrincipal = replacement.getCurrent();
			// Users whose principal is unchanged are skipped, so they never enter either map and
			// cause no rewrites.
			if (newPrincipal.equals(currentPrincipal)) {
				continue;
			}
			try {
				final UserSettingsChange change = ctx.getSdkFactory().createUserSettingsChange(user);
				change.setPrincipal(newPrincipal);
				change.submit();

				Debug.logImportantInfo("Migrated principal for user " + user.getName() + ": " + currentPrincipal + " -> "
				                       + newPrincipal);
				// Mappings are recorded only after submit() returns. If the change fails, the
				// user's old principal stays referenced in groups and ACLs and is never rewritten.
				original2updated.put(currentPrincipal, newPrincipal);
				user2updated.put(currentPrincipal, newPrincipal);
			}
			catch (final AuthenticationException | SettingsChangeException e) {
				Debug.logError(e, "Failed to migrate principal for user " + user.getName() + ": " + currentPrincipal
				                  + " -> " + newPrincipal);
			}
		}

		// Group replacements are optional. When the map is null, only user principals are
		// rewritten.
		if (group2replacement != null) {
			original2updated.putAll(group2replacement);
		}

		final JournalDataInterpreter journalData = Engine.journal.getJournalDataInterpreter();
		// The journal store is opened with the super context rather than the caller's, so the
		// server-level rewrite does not depend on what the caller may edit.
		final PropStore jpropstore = journalData.getPropStoreForReadWrite(OtherUserContext.forSuper());
		final GetPutProperty jrw = jpropstore.toReadWrite();
		final GroupsProperty serverGroups = journalData.getGroupsProperty();
		// Groups and ACLs are rewritten in memory and saved into their own "groups" and "acl"
		// namespaces. Nothing is persisted until the commit below.
		serverGroups.updatePrincipals(original2updated);
		serverGroups.saveInstance(jrw.getNamespace("groups"));

		final AclProperty serverACL = journalData.getAclProperty();
		serverACL.updatePrincipals(original2updated);
		serverACL.saveInstance(jrw.getNamespace("acl"));

		// A commit result of 1 is treated as failure. The error is logged and is not thrown, so
		// project stores are still processed even when the journal commit fails.
		int commitResult = jpropstore.commitChanges(ctx.getSdkFactory().createAdminRecord());
		if (commitResult == 1) {
			Debug.logError(new SettingsChangeException("Commit failed."),
			               "Failed to save journal property changes for ACLs/groups migration");
		}

		final UserContext userContext = ctx.getUserContext();
		for (final Project_ project : Engine.atoms.getProjects()) {
			final ProjectDataInterpreter projData = project.getProjectDataInterpreter();
			// Project stores, unlike the journal store, are opened with the caller's user context.
			final PropStore propstore = projData.getPropStoreForReadWrite(userContext);
			final GetPutProperty rw = propstore.toReadWrite();

			final GroupsProperty projectGroups = projData.getGroupsProperty();
			projectGroups.updatePrincipals(original2updated);
			projectGroups.saveInstance(rw.getNamespace("groups"));

			final AclProperty projectACL = projData.getAclProperty();
			projectACL.updatePrincipals(original2updated);
			projectACL.saveInstance(rw.getNamespace("acl"));

			commitResult = propstore.commitChanges(ctx.getSdkFactory().createAdminRecord());
			// Each project commits separately, so one failed project leaves the others migrated.
			if (commitResult == 1) {
				Debug.logError(new SettingsChangeException("Commit failed."),
				               "Failed to save " + project + " property changes for ACLs/groups migration");
			}
		}

		Debug.logImportantInfo(migration + " complete.");
		// The event carries only user principal changes and is posted even if some commits above
		// failed.
		Engine.events.post(new BatchUserPrincipalChangeEvent(user2updated));
	}

	/**
	 * Rewrites one principal everywhere: server groups and ACL, every project's groups and ACL,
	 * and then the permission cache entry for the given user. The context must be a Context_,
	 * because it is cast.
	 */
	public static final void updateGroupsAndAclsForNewPrincipal(final Context context,
	                                                            final Principal originalPrincipal,
	                                                            final Principal newPrincipal,
	                                                            final User_ user) {

		final JournalDataInterpreter journalData = Engine.journal.getJournalDataInterpreter();
		final PropStore journalPropStore =
				journalData.getPropStoreForReadWrite(((Context_)context).getUserContext());
		final GroupsProperty serverGroups = journalData.getGroupsProperty();
		serverGroups.updatePrincipal(originalPrincipal, newPrincipal);
		serverGroups.saveInstance(journalPropStore.toReadWrite().getNamespace("groups"));
		final AclProperty serverACL = journalData.getAclProperty();
		serverACL.updatePrincipal(originalPrincipal, newPrincipal);
		serverACL.saveInstance(journalPropStore.toReadWrite().getNamespace("acl"));
		// Commit results here are ignored, unlike in migratePrincipals.
		journalPropStore.commitChanges(new AdminRecord_());
		
		for (final Project_ project : Engine.atoms.getProjects()) {
			final ProjectDataInterpreter projData = project.getProjectDataInterpreter();
			final PropStore propStore = projData.getPropStoreForReadWrite(((Context_)context).getUserContext());
			final GroupsProperty projectGroups = projData.getGroupsProperty();
			projectGroups.updatePrincipal(originalPrincipal, newPrincipal);
			projectGroups.saveInstance(propStore.toReadWrite().getNamespace("groups"));
			final AclProperty projectACL = projData.getAclProperty();
			projectACL.updatePrincipal(originalPrincipal, newPrincipal);
			projectACL.saveInstance(propStore.toReadWrite().getNamespace("acl"));
			propStore.commitChanges(new AdminRecord_());
		}
		
		// The user is optional. When it is null, only the groups and ACLs are rewritten.
		if (user != null) {
			ServerAdmin.getJournalInfo().getPermissionsCache().setPrincipalForUser(user, newPrincipal);
		}
		
	}

	public static final void replacePrincipals(final Context_ ctx,
	                                           final JournalInfo<?>.PrincipalReplacementMigrationProcedure principalReplacementMigrationProcedure,
	                                           final Map<Principal, Principal> target2replacement) {
	}

	/**
	 * Returns a lazy view. Each iteration re-reads the collection, drops duplicate encodings
	 * before parsing, and drops encodings for which Principal_.create returns null.
	 */
	public static final Iterable<Principal> encodings2principals(final Collection<String> encodings) {
		Objects.requireNonNull(encodings, "encodings");
		// Duplicates are removed on the raw strings, so two different strings that parse to the
		// same principal both appear.
		return () -> encodings.stream().distinct().map(Principal_::create).filter(Objects::nonNull).iterator();
	}

	public static final Iterable<String> principals2encodings(
	                                                          final Collection<? extends Principal> principals) {
		Objects.requireNonNull(principals, "principals");
		// Here duplicates are removed after mapping to encodings, and principals without an
		// encoding are dropped.
		return () -> principals.stream().map(Principal::getEncoding).filter(Objects::nonNull).distinct().iterator();
	}

	/**
	 * Collects principals from every ACL entry and every group member, on the server and on all
	 * projects including inactive ones, with duplicates removed. A null filter keeps everything.
	 */
	public static final Stream<Principal> getPrincipalsFromAclsAndGroups(
	                                                                     final Predicate<? super Principal> filter) {
		Stream<Principal> all = Streams.concat(
				principalsFromAcls(),
				principalMembersFromTractionGroups()
		).distinct();
		if (filter != null) {
			all = all.filter(filter);
		}
		return all;
	}

	public static final Stream<Principal> getInvalidPrincipalsFromAclsAndGroups() {
		return getInvalidPrincipalsFromAclsAndGroups(null);
	}

	public static final Stream<Principal> getInvalidPrincipalsFromAclsAndGroups(
	                                                                            final Predicate<? super Principal> filter) {

		// Invalid principals are kept. The caller's filter is applied only to principals that are
		// already invalid.
		final Predicate<Principal> invalidFilter = principal -> !principal.isValid();
		final Predicate<? super Principal> mergedFilter;
		if (filter == null) {
			mergedFilter = invalidFilter;
		}
		else {
			mergedFilter = invalidFilter.and(filter);
		}
		return getPrincipalsFromAclsAndGroups(mergedFilter);
	}

	/**
	 * Looks up principals in the named user directory, or in the current one when the name is null
	 * or whitespace. A name that differs from the current directory is resolved through the
	 * testing lookup. If it is not found, GenericNotFoundMessageException is thrown.
	 */
	public static final Map<PrincipalType, Set<Principal>> lookup(final Context context,
	                                                              final Project project,
	                                                              String userDirectoryName,
	                                                              final Set<String> typeNames,
	                                                              final PrincipalType.LookupType lookupType,
	                                                              final Set<String> searches,
	                                                              final LookupOptions options)
	                                                                      throws AuthenticationException {

		// Whitespace-only and empty names are treated the same as no name.
		if (StringUtils.isWhitespace(userDirectoryName)) {
			userDirectoryName = null;
		}

		UserDirectory directory = AuthProvider.getCurrentUserDirectory();
		// Naming the current directory takes the fast path without a second lookup.
		if (userDirectoryName != null && !directory.getName().equals(userDirectoryName)) {
			directory = ConfigurationManager.getUserDirectories().getUserDirectoryForTesting(userDirectoryName);
			if (directory == null) {
				throw new GenericNotFoundMessageException(userDirectoryName);

			}
		}
		return directory.lookup(context, project, typeNames, lookupType, searches, options);
	}

	/**
	 * The default picture file name is the principal type's name. Removal compares it with the
	 * stored file name with the extension stripped.
	 */
	public static final String getDefaultFileNameForProfilePicture(final Principal_ principal) {
		return principal.getType().getName();
	}

	/**
	 * Copies the custom profile picture of the given user's external principal to
	 * that {@link User}.
	 * 
	 * @param user
	 *            the User
	 * @return {@code true} if the user's principal is external and has a custom
	 *         profile picture, or {@code false} otherwise
	 */
	public static final boolean addAndSetProfilePictureForAssociatedUser(final User_ user)
	        throws IOException {
		// The user's principal must be a Principal_, because it is cast.
		final Principal_ principal = (Principal_)user.getPrincipalImpl();
		if (principal == null) {
			return false;
		}
		if (principal.getType().isExternal()) {
			final ProfilePictureProperty prop = principal.getCustomProfilePicture();
			if (prop != null) {
				// Passing false means a different valid custom picture that the user already has
				// is kept.
				PrincipalUtil.addAndSetProfilePictureForAssociatedUser(principal,
				                                                       prop.getStoredPicture(),
				                                                       false,
				                                                       user);
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies a custom profile picture instance for a linked {@link User}, doing
	 * nothing if the principal is not a user principal or is not associated with
	 * a named User account.
	 * 
	 * @param principal
	 *            the Principal
	 * @param stored
	 *            the profile picture
	 * @param overrideCurrentCustomPicture
	 *            whether to add (and set) the profile picture if its filename
	 *            differs from the user's current profile picture
	 */
	public static final void addAndSetProfilePictureForAssociatedUser(final Principal_ principal,
	                                                                  final ProfilePictureManager.StoredPicture stored,
	                                                                  final boolean overrideCurrentCustomPicture)
	        throws IOException {
		// Only user principals linked to a named account get the picture. Group principals and
		// principals without a linked user are ignored.
		if (!principal.isUser()) {
			return;
		}
		final User_ user = (User_)principal.getTractionUser();
		if (user == null || !user.isNamedAccount()) {
			return;
		}
		addAndSetProfilePictureForAssociatedUser(principal, stored, overrideCurrentCustomPicture, user);
	}

	/**
	 * Removes the filed profile picture instance for a linked {@link User}, doing
	 * nothing for external non-user principals or if the given principal is not
	 * associated with a named User account.
	 * 
	 * @param principal
	 *            the Principal to delete the profile picture for
	 */
	public static final void removeProfilePictureForAssociatedUser(final Principal_ principal) {
		// Only external non-user principals are excluded here. Non-external principals of any kind
		// continue to the user lookup.
		if (principal.getType().isExternal() && !principal.isUser()) {
			return;
		}
		final User_ user = (User_)principal.getTractionUser();
		if (user == null || !user.isNamedAccount()) {
			return;
		}
		removeProfilePictureForUser(principal, user);
	}

	/**
	 * Synchronizes a user's profile picture after a principal change, removing
	 * the picture of the old principal if it was external, and then installing
	 * the custom picture of the new principal if it is external.
	 * 
	 * @param user the User
	 * @param oldPrincipal the old Principal
	 * @param newPrincipal the new Principal
	 * @throws IOException on error
	 */
	public static final void syncProfilePictures(final User_ user,
	                                             final Principal_ oldPrincipal,
	                                             final Principal_ newPrincipal)
	        throws IOException {
		// Removal only deletes the user's picture when its stripped file name matches the old
		// principal's type name, so a user's own upload survives.
		if (oldPrincipal.getType().isExternal()) {
			// always update the picture (if previous was external)
			PrincipalUtil.removeProfilePictureForUser(oldPrincipal, user);
		}
		if (newPrincipal.getType().isExternal()) {
			// always update the picture (if new is external)
			final ProfilePictureProperty prop = newPrincipal.getCustomProfilePicture();
			if (prop != null) {
				PrincipalUtil.addAndSetProfilePictureForAssociatedUser(newPrincipal,
				                                                       prop.getStoredPicture(),
				                                                       false,
				                                                       user);
			}
		}
	}

	/**
	 * Returns {@code true} if the given User is eligible for an external profile
	 * picture update, and {@code false} otherwise.
	 * <p>
	 * In essence, this checks if the current UserDirectory allows external user
	 * profile pictures and the user is associated with an external
	 * {@link Principal}.
	 * 
	 * @param user
	 *            the User
	 * @return {@code true} if the user account is eligible for an external profile
	 *         picture update
	 */
	public static final boolean checkExternalProfilePictureEligibleQ(final User_ user) {
		return checkExternalProfilePictureEligibleQ(null, user);
	}

	/**
	 * Returns {@code true} if the given User is eligible for an external profile
	 * picture update, and {@code false} otherwise.
	 * <p>
	 * In essence, this checks if the given UserDirectory allows external user
	 * profile pictures and the user is associated with an external
	 * {@link Principal}.
	 * 
	 * @param directory
	 *            the current UserDirectory for the given principal (optional - if
	 *            {@code null} is provided then {@link AuthProvider} is consulted)
	 * @param user
	 *            the User
	 * @return {@code true} if the user account is eligible for an external profile
	 *         picture update
	 */
	public static final boolean checkExternalProfilePictureEligibleQ(final UserDirectory directory,
	                                                                 final User_ user) {
		// The user is required here even though the directory may be null.
		Objects.requireNonNull(user, "User");
		if (!checkDirectoryExternalUserProfilePicturesAllowedQ(directory)) {
			return false;
		}

		// A missing principal counts as not eligible. The X variant throws in this case.
		final Principal principal = user.getPrincipalImpl();
		if (principal == null) {
			return false;
		}
		if (principal.getType().isExternal()) {
			return true;
		}
		return false;
	}

	/**
	 * Throws an exception if the given user is not eligible for an external
	 * profile picture update. Otherwise, this method simply returns without any
	 * exception.
	 * <p>
	 * In essence, this checks if the current UserDirectory allows external user
	 * profile pictures and the user is associated with an external
	 * {@link Principal}.
	 * 
	 * @param user
	 *            the User
	 */
	public static final void checkExternalProfilePictureEligibleX(final User_ user) {
		checkExternalProfilePictureEligibleX(null, user);
	}

	/**
	 * Throws a {@link ForbiddenException} if the UserDirectory disallows external
	 * user profile pictures, a {@link ConfigurationException} if the user's
	 * principal cannot be resolved, and a {@link MessageException} if the user is
	 * not associated with an external {@link Principal}. Otherwise, this method
	 * simply returns without any exception.
	 * 
	 * @param directory
	 *            the current UserDirectory for the given principal (optional - if
	 *            {@code null} is provided then {@link AuthProvider} is consulted)
	 * @param user
	 *            the User
	 */
	public static final void checkExternalProfilePictureEligibleX(final UserDirectory directory,
	                                                              final User_ user) {
		Objects.requireNonNull(user, "User");
		// The directory check runs first, so a disallowing directory reports ForbiddenException
		// even for users without an external principal.
		checkDirectoryExternalUserProfilePicturesAllowedX(directory);

		final Principal principal = user.getPrincipalImpl();
		if (principal == null) {
			// this would be unexpected
			throw new ConfigurationException(i18n.core("error_message_failed_user_principal_resolution",
			                                           new String[] { user.getName() + " (" + user.getId() + ")" }));
		}
		if (!principal.getType().isExternal()) {
			throw new MessageException(i18n.core("error_message_ext_user_profile_pictures_no_external_user"));
		}
	}

	/**
	 * Returns {@code true} if the current UserDirectory allows external user
	 * profile pictures, and {@code false} otherwise.
	 * 
	 * @param directory
	 *            the current UserDirectory for the given principal (optional - if
	 *            {@code null} is provided then {@link AuthProvider} is consulted)
	 * @return {@code true} if the current user directory supports external user
	 *         profile pictures
	 */
	public static final boolean checkDirectoryExternalUserProfilePicturesAllowedQ(final UserDirectory directory) {
		// A null directory falls back to the current directory from AuthProvider.
		return (directory == null ? AuthProvider.getCurrentUserDirectory() : directory)
		        .useExternalUserProfilePictures();
	}

	/**
	 * Throws a {@link ForbiddenException} if the current UserDirectory does not
	 * allow external user profile pictures. Otherwise, this method simply
	 * returns without any exception.
	 * 
	 * @param directory
	 *            the current UserDirectory for the given principal (optional - if
	 *            {@code null} is provided then {@link AuthProvider} is consulted)
	 */
	public static final void checkDirectoryExternalUserProfilePicturesAllowedX(final UserDirectory directory) {
		if (!(directory == null ? AuthProvider.getCurrentUserDirectory() : directory)
		        .useExternalUserProfilePictures()) {
			throw new ForbiddenException(i18n.core("error_message_ext_user_profile_pictures_directory_disallowed"));
		}
	}

	/**
	 * Returns {@code true} if external user profile pictures are allowed for the
	 * given user account, and {@code false} otherwise.
	 * 
	 * @param user
	 *            the User
	 * @return {@code true} if the user account supports external user profile
	 *         pictures
	 */
	public static final boolean checkExternalProfilePictureAllowedQ(final User_ user) {
		return checkExternalProfilePictureAllowedQ(null, user);
	}

	/**
	 * Returns {@code true} if external user profile pictures are allowed for the
	 * given user account, and {@code false} otherwise.
	 * 
	 * @param directory
	 *            the current UserDirectory for the given principal (optional - if
	 *            {@code null} is provided then {@link AuthProvider} is consulted)
	 * @param user
	 *            the User
	 * @return {@code true} if the user account supports external user profile
	 *         pictures
	 */
	public static final boolean checkExternalProfilePictureAllowedQ(final UserDirectory directory,
	                                                                final User_ user) {
		// Both conditions are needed: eligibility (directory setting plus external principal) and
		// the user's own allow flag.
		if (checkExternalProfilePictureEligibleQ(directory, user)) {
			if (user.getUserDataInterpreter().allowExternalPrincipalProfilePicture()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Throws an exception if external user profile pictures are not allowed for
	 * the given user account, and simply returns without doing anything
	 * otherwise.
	 * 
	 * @param user
	 *            the User
	 */
	public static final void checkExternalProfilePictureAllowedX(final User_ user) {
		checkExternalProfilePictureAllowedX(null, user);
	}

	/**
	 * Throws an exception if external user profile pictures are not allowed for
	 * the given user account, and simply returns without doing anything
	 * otherwise. A {@link ForbiddenException} is thrown if the user account
	 * disallows external profile pictures.
	 * 
	 * @param directory
	 *            the current UserDirectory for the given principal (optional - if
	 *            {@code null} is provided then {@link AuthProvider} is consulted)
	 * @param user
	 *            the User
	 */
	public static final void checkExternalProfilePictureAllowedX(final UserDirectory directory,
	                                                             final User_ user) {
		// Eligibility failures surface with their own exception types before the per-user
		// ForbiddenException.
		checkExternalProfilePictureEligibleX(directory, user);
		if (!user.getUserDataInterpreter().allowExternalPrincipalProfilePicture()) {
			throw new ForbiddenException(i18n.core("error_message_ext_user_profile_picture_user_disallowed"));
		}
	}

	/**
	 * Returns {@code true} if external user profile pictures are allowed for the
	 * given principal, and {@code false} otherwise. Group principals are always
	 * allowed; user principals require a linked User for which
	 * {@link #checkExternalProfilePictureAllowedQ(User_)} holds.
	 * 
	 * @param principal
	 *            the Principal
	 * @return {@code true} if the principal allows external user profile pictures
	 */
	public static final boolean checkExternalProfilePictureAllowedQ(final Principal_ principal) {
		return checkExternalProfilePictureAllowedQ(null, principal);
	}

	/**
	 * Returns {@code true} if external user profile pictures are allowed for the
	 * given principal, and {@code false} otherwise. Group principals are always
	 * allowed; user principals require a linked User for which
	 * {@link #checkExternalProfilePictureAllowedQ(UserDirectory, User_)} holds.
	 * 
	 * @param directory
	 *            the current UserDirectory for the given principal (optional - if
	 *            {@code null} is provided then {@link AuthProvider} is consulted)
	 * @param principal
	 *            the Principal
	 * @return {@code true} if the principal allows external user profile pictures
	 */
	public static final boolean checkExternalProfilePictureAllowedQ(final UserDirectory directory,
	                                                                final Principal_ principal) {
		Objects.requireNonNull(principal, "Principal");
		// Groups return true even when the directory disallows external pictures.
		if (principal.isGroup()) {
			// account type doesn't apply to groups
			return true;
		}
		// A user principal without a linked User is not allowed.
		final User_ user = (User_)principal.getTractionUser();
		if (user == null) {
			return false;
		}
		return checkExternalProfilePictureAllowedQ(directory, user);
	}

	/**
	 * Throws an exception if external user profile pictures are not allowed for
	 * the given principal, and simply returns without doing anything otherwise.
	 * 
	 * @param principal
	 *            the Principal
	 */
	public static final void checkExternalProfilePictureAllowedX(final Principal_ principal) {
		checkExternalProfilePictureAllowedX(null, principal);
	}

	/**
	 * Returns {@code true} if external principal settings can be managed for the
	 * given principal, and {@code false} otherwise.
	 * <p>
	 * This check includes checking if the given principal is external (bound to an
	 * external User or Group), the user directory is for use, and the given user
	 * security context is authorized to manage the user associated with the given
	 * principal or a group-based principal.
	 * 
	 * @param directory
	 *            the UserDirectory for the given principal
	 * @param targetPrincipal
	 *            the targeted Principal
	 */
	public static final boolean checkManageExternalProfileQ(final Context context,
	                                                        final UserDirectory directory,
	                                                        final Principal targetPrincipal) {
		// Unlike the X variant, this does not check that the directory is the current one.
		if (!targetPrincipal.isExternal() || !directory.isForUse()) {
			return false;
		}

		// visitors do not have Administer abilities
		final User requestingUser = context.getUser();
		// The visitor check comes before any admin check, so visitors are refused even if a
		// security check would pass.
		if (requestingUser.isVisitor()) {
			return false;
		}

		if (targetPrincipal.isGroup()) {
			// requires admin rights
			return context.getSecurityManager().checkAdminQ(null);
		}

		final User principalUser = targetPrincipal.getTractionUser();
		if (principalUser == null) {
			// requires admin rights
			return context.getSecurityManager().checkAdminQ(null);
		}

		// requires user admin rights for the linked user
		return context.getSecurityManager().checkUserAdminQ(principalUser);
	}

	/**
	 * Throws an exception if external principal settings cannot be managed for
	 * the given principal.
	 * <p>
	 * This check includes checking if the given directory is the current one,
	 * the user directory is for use, the given principal is external (bound to
	 * an external User or Group), and the given user security context is
	 * authorized to manage the user associated with the given principal or a
	 * group-based principal.
	 * 
	 * @param directory
	 *            the UserDirectory for the given principal
	 * @param targetPrincipal
	 *            the targeted Principal
	 */
	public static final void checkManageExternalProfileX(final Context context,
	                                                     final UserDirectory directory,
	                                                     final Principal targetPrincipal)
	        throws AuthenticationException {
		// The checks run in this order so the caller gets the most specific message first:
		// directory, readiness, externality, then rights.
		if (!isCurrentDirectory(directory)) {
			throw new MessageException(
					"This principal is not associated with the current UserDirectory.");
		}
		if (!directory.isForUse()) {
			throw new MessageException(
					"This user directory is not set up for active usage.");
		}
		if (!targetPrincipal.isExternal()) {
			throw new MessageException(
					"This principal is not bound to an external " +
							targetPrincipal.getObjectType().getDisplayName() +
							".");
		}

		// visitors do not have Administer abilities
		final User requestingUser = context.getUser();
		if (requestingUser.isVisitor()) {
			throw SecurityExceptionUtil.accessDeniedException(requestingUser);
		}

		if (targetPrincipal.isGroup()) {
			// requires admin rights
			context.getSecurityManager().checkAdminX(null);
		}
		else {
			final User principalUser = targetPrincipal.getTractionUser();
			if (principalUser == null) {
				// requires admin rights
				context.getSecurityManager().checkAdminX(null);
			}
			else {
				// requires user admin rights for the linked user
				context.getSecurityManager().checkUserAdminX(principalUser);
			}
		}
	}

	/**
	 * Returns {@code true} if there is a current journal and the provided
	 * UserDirectory is either {@code null} or the current one, and
	 * {@code false} otherwise.
	 * 
	 * @param directory the UserDirectory to check (optional)
	 * @return {@code true} if the provided UserDirectory matches the current one,
	 * 			otherwise {@code false}
	 */
	public static final boolean isCurrentDirectory(final UserDirectory directory) {
		if (!ServerAdmin.hasCurrentJournal()) {
			return false;
		}
		// A null directory counts as current, as long as a journal exists.
		if (directory != null && !directory.equals(AuthProvider.getCurrentUserDirectory())) {
			// this principal is from a different UserDirectory than the current one
			return false;
		}
		return true;
	}

	/**
	 * Throws a {@link ForbiddenException} if external user profile pictures are
	 * not allowed for the given principal, and simply returns without doing
	 * anything otherwise. A check of the linked user is also done.
	 * 
	 * @param directory
	 *            the current UserDirectory for the given principal (optional - if
	 *            {@code null} is provided then {@link AuthProvider} is consulted)
	 * @param principal
	 *            the Principal
	 */
	public static final void checkExternalProfilePictureAllowedX(final UserDirectory directory,
	                                                             final Principal_ principal) {
		Objects.requireNonNull(principal, "Principal");
		// Group principals pass without any check in this variant, matching the Q variant where
		// groups are always allowed.
		if (principal.isUser()) {
			final User_ user = (User_)principal.getTractionUser();
			if (user == null) {
				// no linked user, so only the directory can be checked
				checkDirectoryExternalUserProfilePicturesAllowedX(directory);
			}
			else {
				checkExternalProfilePictureAllowedX(directory, user);
			}
		}
	}

	/**
	 * A task for refreshing the outdated profiles of all external principals.
	 */
	private static final class OutdatedProfileRefreshTask implements RequestTask {

		/**
		 * The flag is static and shared by every task instance, so at most one refresh runs per
		 * JVM.
		 */
		private static final AtomicBoolean running = new AtomicBoolean(false);

		public static final boolean isRunning() {
			return running.get();
		}

		@Override
		public final void execute(final Context context) {
			// compareAndSet closes the race left by the isRunning() pre-check in
			// requestOutdatedProfileRefresh. A second task that slips through returns at once.
			if (!running.compareAndSet(false, true)) {
				return;
			}
			try {
				updateOutdatedProfiles();
			}
			catch (final InterruptedException e) {
				Debug.logInfo("Outdated principal profile refresh aborted (cancelled during shutdown or UserDirectory modification/switch).");
				// A short pause after interruption, before the flag is released in finally.
				ThreadsUtil.tryToSleep(250L);
			}
			finally {
				// The flag is always released, including after runtime errors, so later requests
				// can run.
				running.set(false);
			}
		}

		@Override
		public final void onError(final Exception e) {
			Debug.logError(e, "OutdatedProfileRefreshTask stopped with error?");
		}

		@Override
		public final String getId() {
			return "outdated-profile-refresh";
		}
	}

	/**
	 * Requests an asynchronous task that refreshes the outdated profiles of
	 * external principals. Only one such task runs at a time.
	 * 
	 * @return true if the refresh was requested to be scheduled, and false if
	 * 			there is already a request being executed
	 */
	public static final boolean requestOutdatedProfileRefresh() {
		// This pre-check is only advisory. Two callers can both pass it, and the compareAndSet in
		// execute decides which one runs.
		if (OutdatedProfileRefreshTask.isRunning()) {
			Debug.logInfo("Profile update task is already running.");
			return false;
		}
		// The task runs as the super user in its own thread, so the caller returns at once.
		RequestTaskService.runInSeparateThreadAsUser(new OutdatedProfileRefreshTask(), Engine.atoms.getSuperUser());
		return true;
	}

	/** Used to cache some information if needed multiple times per User. */
	public static final class MappedUserInfo {

		/** Simple data holder to support lazy fetching. */
		private static final class Data {

			/**
			 * Resolves the user for an encoding. The preferred email is null when there is no
			 * user, and also when reading it throws a TractionRuntimeException.
			 */
			public static final Data load(final String encoding) {
				final User_ user = UserLookup.findUserByPrincipalInternal(encoding);
				String preferredAddress;
				if (user != null) {
					try {
						// user-specified
						preferredAddress = user.getUserDataInterpreter().getPreferredEmail();
					}
					catch (final TractionRuntimeException e) {
						preferredAddress = null;
					}
				}
				else {
					preferredAddress = null;
				}
				return new Data(user, preferredAddress);
			}

			private final User_ user;
			private final String preferredAddress;

			private Data(final User_ user, final String preferredAddress) {
				this.user = user;
				this.preferredAddress = preferredAddress;
			}
		}

		public static final MappedUserInfo createInstance(final Supplier<String> getEncoding) {
			return new MappedUserInfo(getEncoding);
		}

		private final Supplier<String> getEncoding;
		/**
		 * Loaded on first access and then reused. There is no locking, so instances are meant for
		 * one thread.
		 */
		private Data data;

		private MappedUserInfo(final Supplier<String> getEncoding) {
			this.getEncoding = getEncoding;
		}

		public final User_ getUser() {
			return data().user;
		}

		public final String getPreferredAddress() {
			return data().preferredAddress;
		}

		private final Data data() {
			if (data == null) {
				// The supplier is called only once, on the first getUser or getPreferredAddress
				// call.
				data = Data.load(getEncoding.get());
			}
			return data;
		}
	}

	/**
	 * Exposed for use in auto-complete operation. This is a helper method for adding any email completion
	 * matches that are present in the given email addresses based on the given query text. The given set
	 * of completions is the output data written to during this method.
	 */
	public static final void addEmailCompletionMatches(final String queryText,
	                                                   final LookupOptions options,
	                                                   final Set<EmailCompletion> completions,
	                                                   final MappedUserInfo info,
	                                                   final Set<String> addresses,
	                                                   final String displayName) {

		// stays null until the first address has been seen
		String primaryAddress = null;

		// Iteration order of the set decides which address counts as primary, so callers should
		// pass an ordered set.
		for (final String address : addresses) {
			if (TextSearchMatchType.CONTAINS_IN_ORDER.matches(address, queryText)) {

				// this tracks a weighted completion ranking for this specific completion
				int bonus = 0;
				final User_ tractionUser = info.getUser();
				// prioritize user completions
				if (tractionUser != null) {
					// weight users above groups
					bonus += 10;
				}

				// weight any preferred addresses over others
				final String preferred = info.getPreferredAddress();
				if (preferred != null) {
					if (address.equalsIgnoreCase(preferred)) {
						bonus++;
					}
				}
				else if (primaryAddress == null) {
					// the first address is still the preferred one
					bonus++;
				}

				// The key is lower-cased, while the original case is kept for display.
				completions.add(new EmailCompletion(address.toLowerCase(), address, displayName, bonus));
			}

			// remember the first address as the primary one
			if (primaryAddress == null) {
				primaryAddress = address;
			}
		}

		// also include matches for principal display names
		if (primaryAddress != null && TextSearchMatchType.CONTAINS_IN_ORDER.matches(displayName, queryText)) {

			// the display name should be slightly weighted above addresses
			int bonus = 1;

			final String preferredAddress;
			final String preferred = info.getPreferredAddress();
			if (preferred == null) {
				preferredAddress = primaryAddress;
			}
			else {
				preferredAddress = preferred;
			}

			// prioritize user completions
			if (info.getUser() != null) {
				// weight users above groups
				bonus += 10;
			}

			completions.add(new EmailCompletion(displayName.toLowerCase(), preferredAddress, displayName, bonus));
		}
	}

	/**
	 * Returns a list of server-level groups if any exist.
	 * 
	 * @return a list of server-level groups if any exist
	 */
	public static final List<GroupProperty> getServerGroupProperties() {
		return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getGroupsProperty().getGroups();
	}

	/**
	 * Returns a list of project-level groups if any exist, including for the given project only. 
	 * 
	 * @return a list of project-level groups if any exist
	 */
	public static final List<GroupProperty> getProjectGroupProperties(final Project project) {
		// Invalid projects yield an empty immutable list rather than an error.
		if (project.isValid()) {
			return ((Project_)project).getProjectDataInterpreter().getGroupsProperty().getGroups();
		}
		return ImmutableList.of();
	}

	/**
	 * Returns a stream of all server-level ACL entries.
	 * 
	 * @return the stream of AclEntry instances
	 */
	private static final Stream<AclEntry_> serverAclEntries() {
		return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getAclProperty().getAclEntries().stream();
	}

	/**
	 * Returns a stream of all Project-level ACL entries, including inactive ones.
	 * 
	 * @return the stream of AclEntry instances
	 */
	private static final Stream<AclEntry_> allProjectAclEntries() {
		return projectAclEntries(ActiveStatusFilter.EITHER);
	}

	/**
	 * Returns a stream of all Project-level ACL entries.
	 * 
	 * @param activeStatusFilter the filter for which Projects' AclEntry lists to use
	 * @return the stream of AclEntry instances
	 */
	private static final Stream<AclEntry_> projectAclEntries(final ActiveStatusFilter activeStatusFilter) {
		return Engine.atoms.getProjects(activeStatusFilter).stream()
				.map(Project_::getProjectDataInterpreter)
				.flatMap(PrincipalUtil::projectDataInterpreterToAclEntries);

	}

	/**
	 * Returns a stream of AclEntry instances for the given ProjectDataInterpreter.
	 * 
	 * @param data the ProjectDataInterpreter to use the AclProperty from
	 * @return the stream of AclEntry instances
	 */
	private static final Stream<AclEntry_> projectDataInterpreterToAclEntries(final ProjectDataInterpreter data) {
		return data.getAclProperty().getAclEntries().stream();
	}

	/**
	 * Returns a stream of all principals from all ACL entries, including all those that reside on inactive Projects.
	 * This includes both users and groups -- simply filter the result to keep what is desired.
	 * 
	 * @return the stream of all principals bound to any authorization object
	 */
	private static final Stream<Principal> principalsFromAcls() {
		return Streams.concat(serverAclEntries(), allProjectAclEntries()).map(AclEntry_::getPrincipal);
	}

	/**
	 * Returns a stream of all principals from the children of all groups, including all those that reside on inactive Projects.
	 * This includes both users and groups -- simply filter the result to keep what is desired.
	 * 
	 * @return the stream of all principals bound to TractionGroup instances
	 */
	private static final Stream<Principal> principalMembersFromTractionGroups() {
		// Only direct members are included. Nested group contents are not expanded.
		return Streams.concat(serverGroups(), allProjectGroups()).flatMap(group -> group.getDirectMembers().stream());
	}

	/**
	 * Returns a stream of all server-level groups.
	 * 
	 * @return the stream of all TractionGroup instances bound to the server-level group.
	 */
	private static final Stream<TractionGroup> serverGroups() {
		return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getGroupsProperty().getGroups().stream().map(GroupProperty::getPrincipal);
	}

	/**
	 * Returns a stream of all Project-level groups, including those that reside on inactive Projects.
	 * 
	 * @return the stream of all TractionGroup instances bound to any Project-level group.
	 */
	private static final Stream<TractionGroup> allProjectGroups() {
		return projectGroups(ActiveStatusFilter.EITHER);
	}

	/**
	 * Returns a stream of Project-level groups of active and/or inactive Projects.
	 * 
	 * @return the stream of all TractionGroup instances bound to any Project-level group.
	 */
	private static final Stream<TractionGroup> projectGroups(final ActiveStatusFilter filter) {
		return Engine.atoms.getProjects(filter).stream()
				.map(Project_::getProjectDataInterpreter)
				.map(ProjectDataInterpreter::getGroupsProperty)
				.flatMap(groupsProp -> groupsProp.getGroups().stream())
				.map(GroupProperty::getPrincipal);
	}

	/**
	 * Returns a stream of all principals from server-level ACL entries and the ACL entries of all Projects,
	 * which includes both users and groups.
	 * 
	 * @return the stream of all principals bound to any authorization object
	 */
	private static final Stream<Principal> principalsFromActiveAclEntries() {
		// Despite the method name, EITHER includes inactive projects' ACL entries, unlike
		// principalsFromActiveGroups.
		return Streams.concat(serverAclEntries(), projectAclEntries(ActiveStatusFilter.EITHER)).
				map(AclEntry_::getPrincipal);
	}

	/**
	 * Returns a stream of all principals from server-level groups and the groups of active Projects,
	 * which includes both users and groups.
	 * 
	 * @return the stream of all member principals of these groups.
	 */
	private static final Stream<Principal> principalsFromActiveGroups() {
		// Only groups on active projects contribute here.
		return Streams.concat(serverGroups(), projectGroups(ActiveStatusFilter.ACTIVE)).
				flatMap(group -> group.getDirectMembers().stream());
	}

	/**
	 * Returns a stream of user principals, for the given ActiveStatusFilter.
	 * 
	 * @return the stream of all Principal instances bound to Users
	 */
	private static final Stream<Principal> userPrincipals(final ActiveStatusFilter filter) {
		// Users whose principal cannot be resolved are skipped.
		return Engine.atoms.getUsers(filter).stream().map(User_::getPrincipalImpl).filter(Objects::nonNull);
	}

	/** 
	 * Stores profile picture instance for a linked {@link User}.
	 */
	private static final void addAndSetProfilePictureForAssociatedUser(final Principal_ principal,
	                                                                   final ProfilePictureManager.StoredPicture stored,
	                                                                   final boolean overrideCurrentCustomPicture,
	                                                                   final User_ user)
	        throws IOException {

		// The principal argument is not used here. The user is passed explicitly.
		Objects.requireNonNull(stored, "stored profile picture");
		Objects.requireNonNull(user, "user");
		// copy the picture into the user's own picture store
		final ProfilePictureManager.StoredPicture copy = user.getProfilePictureManager().copyPicture(stored);

		final UserDataInterpreter userData = user.getUserDataInterpreter();
		// Without override, a valid custom picture with a different file name wins. An equal file
		// name, or an invalid or absent picture, is replaced.
		if (!overrideCurrentCustomPicture) {
			// keep a different valid custom picture the user already has
			final ProfilePictureProperty customPic = userData.getCustomProfilePicture();
			if (customPic != null && customPic.isValid()) {
				if (!customPic.getFileName().equals(copy.getFileName())) {
					return;
				}
			}
		}

		final PropStore userStore = userData.getPropStoreForReadWrite(OtherUserContext.forSuper());

		final ProfilePictureProperty prop = ProfilePictureProperty.createInstance(user, copy);
		// An invalid property is logged and nothing is written.
		if (prop.isValid()) {
			// this overwrites the previous picture
			userStore.putProperty("profile_picture", prop.getEncoding());
			final int result = userStore.commitChanges(new AdminRecord_());
			// A result of 1 means the commit failed. It is logged, not thrown.
			if (result == 1) {
				Debug.logError("Failed to update the user profile picture data for a new or updated picture "
				               + stored);
			}
		}
		else {
			Debug.logError("Failed to update the user profile picture data for a new or updated picture "
			               + stored);
		}
	}

	/** 
	 * Removes the filed profile picture instance for a linked {@link User}.
	 */
	private static final void removeProfilePictureForUser(final Principal_ principal,
	                                                      final User_ user) {
		Objects.requireNonNull(principal, "principal");
		Objects.requireNonNull(user, "user");
		final String fileName = getDefaultFileNameForProfilePicture(principal);
		final UserDataInterpreter userData = user.getUserDataInterpreter();
		final ProfilePictureProperty customPic = userData.getCustomProfilePicture();
		// The comparison ignores the file extension, so for example "ldap.png" matches the type
		// name "ldap".
		if (customPic != null
		    && JavaFileUtil.stripExtension(customPic.getFileName()).equals(fileName)) {
			final PropStore userStore = userData.getPropStoreForReadWrite(OtherUserContext.forSuper());
			userStore.removeProperty("profile_picture");
			final int result = userStore.commitChanges(new AdminRecord_());
			if (result == 1) {
				Debug.logError("Failed to update the user profile picture data");
			}
		}
	}

	/**
	 * Returns the external principals to consider for a profile refresh: the principals of active users,
	 * followed by the distinct group principals from ACL entries and active groups.
	 * 
	 * @return an iterable of external principals
	 */
	private static final Iterable<Principal_> getProfileRefreshCandidates() {
		// Lazy: candidates are recomputed on each iteration. User principals come first. Group
		// principals drawn from ACLs and groups have duplicates removed among themselves, but not
		// against the user principals.
		return () -> Streams.concat(
				userPrincipals(ActiveStatusFilter.ACTIVE),
				Streams.concat(
						principalsFromActiveAclEntries().filter(Principal::isGroup),
						principalsFromActiveGroups().filter(Principal::isGroup)
						).distinct()
				).filter(Principal::isExternal).map(Principal_.class::cast).iterator();
	}

	/**
	 * Iterates over the external principal candidates and refreshes each profile that is outdated,
	 * logging how many were refreshed.
	 * 
	 * @throws InterruptedException if the thread is interrupted during the refresh
	 */
	private static final void updateOutdatedProfiles() throws InterruptedException {
		Debug.logInfo("Refreshing outdated external principal profiles...");

		// Wall-clock start time, used only for the duration in the log.
		final long start = System.currentTimeMillis();
		int count = 0;
		// used to track if complete
		boolean complete = false;
		try {
			for (final Principal_ principal : getProfileRefreshCandidates()) {
				// Interruption is checked once per principal, so cancellation takes effect between
				// refreshes and not during one. Thread.interrupted() also clears the flag.
				if (Thread.interrupted()) {
					throw new InterruptedException(
							"Outdated external principal profile refresh operation has been cancelled.");
				}
				try {
					if (principal.refreshProfileIfOutdated()) {
						count++;
					}
				}
				catch (final IOException e) {
					Debug.logWarning(Debug.extidentity, e,
					                 "There was a problem refreshing the profile for the principal " + principal);
				}
				catch (final RuntimeException e) {
					Debug.logError(e, "There was an unexpected problem refreshing the profile for the principal "
					                  + principal);
				}
			}
			// This is reached only if the loop finishes. On interruption the finally block logs
			// the partial count as incomplete.
			complete = true;
		}
		finally {
			final long end = System.currentTimeMillis();
			if (complete) {
				Debug.logInfo("Refreshed " + count + " outdated external principal profiles in " + DurationFormats.getFormattedDuration(end - start)
				              + ".");
			}
			else {
				Debug.logInfo("Refreshed " + count + " outdated external principal profiles in " + DurationFormats.getFormattedDuration(end - start)
				              + " (operation incomplete).");
			}
		}
	}

}
