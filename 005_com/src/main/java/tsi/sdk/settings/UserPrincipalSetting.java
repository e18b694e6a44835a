package tsi.sdk.settings;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;

import java.util.Set;

import tsi.auth.AuthProvider;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionType;
import tsi.sdk.admin.principal.TractionUser;
import tsi.sdk.settings.containers.MigratePrincipals;
import tsi.sdk.settings.containers.ModifyPrincipal;

/**
 * A setting to hold a principal for a user.
 */
public final class UserPrincipalSetting extends AbstractPrincipalSetting
{
	/**
	 * Null unless we are editing this so it can be migrated to a specific user.
	 */
	private final User_ migrationTargetUser;

	/**
	 * Create a normal user principal setting.
	 */
	public UserPrincipalSetting()
	{
		// A null target marks the setting as not set up for migration, so the editor falls back to
		// the user from a ModifyPrincipal container.
		this(null);
	} // ctor

	/**
	 * Create a setting.
	 * @param migrationTargetUser
	 * If non-null set up for migration.
	 */
	private UserPrincipalSetting(User_ migrationTargetUser)
	{
		this.migrationTargetUser = migrationTargetUser;
	} // ctor

	@Override
	public final SettingEditor getEditor(SettingContainer container)
	{
		// The guess flag is fixed when the editor is built, before init, so the container choice
		// of guessing applies to every later modifyScope call.
		Editor ret = new Editor(defaultGuessAtMatchingPrincipal(container));
		ret.init(this, container);
		return ret;
	} // getEditor

	/**
	 * Given an existing migration setting, create a copy set up to migrate to the target user.
	 * 
	 * @param migrationTargetUser
	 * The user to migrate to
	 * @param settingName
	 * The name for the setting
	 * @return
	 * A copy of the other migration setting.
	 */
	public final UserPrincipalSetting getCopyForMigration(User_ migrationTargetUser, String settingName)
	{
		// Only the new copy carries the target user; this setting is unchanged, and the copy
		// shares the configuration apart from its new name.
		UserPrincipalSetting copy = new UserPrincipalSetting(migrationTargetUser);
		copy.setConfiguration(getConfiguration().withNewName(settingName));
		return copy;
	} // getCopyForMigration

	/**
	 * An editor for the principal
	 */
	public static class Editor extends AbstractPrincipalSettingEditor
	{
		/**
		 * The user whose principal is being modified or migrated.
		 */
		private User_ targetUser;

		/**
		 * Create an editor
		 * @param guessAtMatchingPrincipal
		 * If this value is true it checks if there is an unambiguous match to an existing principal
		 * that can be used and tries to find that;
		 * if the value is false the current principal for the user gets used automatically
		 */
		private Editor(boolean guessAtMatchingPrincipal)
		{
			super(guessAtMatchingPrincipal);
		} // ctor

		/**
		 * Initialize the editor for the type of setting container
		 * 
		 * @param setting
		 * The setting we are editing
		 * @param container
		 * The container we are using to edit the setting.
		 */
		public final void init(UserPrincipalSetting setting, SettingContainer container)
		{
			// Base init runs first so the container-specific steps below can override directory
			// and target user; for any other container both stay unset and modifyScope returns
			// false on the null target.
			init(setting);
			if (container instanceof ModifyPrincipal)
			{
				initForModification((ModifyPrincipal) container);
			} // ModifyPrincipal
			else if (container instanceof MigratePrincipals)
			{
				initForMigration(setting, (MigratePrincipals) container);
			} // MigratePrincipals
		} // init

		/**
		 * Initialize the editor for modification of a principal for a user.
		 * 
		 * @param container
		 * The container we are using to edit the setting.
		 */
		private final void initForModification(ModifyPrincipal container)
		{
			directory = container.getUserDirectory();
			// The cast assumes a ModifyPrincipal container always hands back a User_.
			targetUser = (User_) container.getUser();
		} // initForModification

		/**
		 * Initialize the editor for migration to a user.
		 * 
		 * @param setting
		 * The setting we are editing
		 * @param container
		 * The container we are using to edit the setting.
		 */
		private final void initForMigration(UserPrincipalSetting setting, MigratePrincipals container)
		{
			directory = container.getUserDirectory();
			// Comes from the setting, not the container, because one MigratePrincipals container
			// can serve several users, each with its own copied setting.
			targetUser = setting.migrationTargetUser;
		} // initForMigration

		/**
		 * Process the form elements into the results object.
		 * Return false if there is an issue processing them.
		 * 
		 * @param form
		 * The form the user just submitted with the editable elements of the setting.
		 * @param store
		 * The place to store the results of processing the form.
		 * @return
		 * True if there is no problem with the result and it can be saved.
		 */
		public final boolean process(GetProperty form, GetPutProperty store)
		{
			// A missing value counts as success with nothing stored, so an untouched form does not
			// block saving.
			String encoding = SimpleProperties.loadString(form, null);
			if (encoding == null)
			{
				return true;
			} // no value
			Debug.auth.println("Asking ", directory.getName(), " to create principal from encoding ", encoding);
			Principal principal = Principal_.create(directory, encoding);
			// The raw encoding is stored even when it fails below, so the form can show back what
			// was entered next to the error.
			SimpleProperties.saveString(store, null, encoding);
			if (principal == null)
			{
				mainErrorMessage = i18n.core("principal_error_message_invalid_encoding", encoding);
				return false;
			} // invalid
			// A well-formed principal can still be rejected when it is reserved for a different
			// user than the target.
			if (TractionType.isInvalidTractionUserPrincipalForUser(principal, targetUser))
			{
				mainErrorMessage = i18n.core("principal_error_message_reserved_encoding", encoding);
				return false;
			} // reserved type of principal
			return true;
		} // process

		/**
		 * Modify the scope to set up the variables needed for editing the setting.
		 * 
		 * @param scope
		 * The scope with the results of processing the form elements and now
		 * an opportunity to be augmented.
		 * @param store
		 * The stored values of the setting.
		 * @return
		 * True if the modification is complete without errors and can be used.
		 * False if there is an issue modifying it.
		 */
		public final boolean modifyScope(Scope scope, GetProperty store)
		{
			if (!super.modifyScope(scope, store))
			{
				return false;
			} // had an issue superclass
			// Without a target user there is nothing to show, so the editor reports it cannot be
			// used.
			if (targetUser == null)
			{
				return false;
			} // no target user
			Principal currentPrincipal = targetUser.getPrincipalImpl();
			if (currentPrincipal == null)
			{
				Debug.logError(new ConfigurationException("The user " + targetUser + " does not have a principal."),
						"This is an unexpected condition and suggests a problem with this user or a bug or other condition");
				return false;
			} // unexpected
			Context context = scope.getContext();
			PrincipalType.UniquePrincipalLookupResult guess = getGuess(context, currentPrincipal);
			boolean guessed;
			boolean hasGuess;
			Principal guessPrincipal;
			// Three outcomes: a unique match is offered; no match falls back to the current
			// principal when native, or to the built-in default when foreign; when no lookup ran,
			// the current principal stays.
			if (guess.triedToFindMatch())
			{
				guessed = true;
				if (guess.hasMatch())
				{
					hasGuess = true;
					guessPrincipal = guess.getPrincipal();
				} // has a match
				else
				// no match
				{
					hasGuess = false;
					if (currentPrincipal.getType().isNative())
					{
						guessPrincipal = currentPrincipal;
					}// native
					else
					// foreign
					{
						guessPrincipal = getDefaultPrincipalForUser();
					} // foreign
				} // no match
			} // tried to guess
			else
			// no guess
			{
				guessed = false;
				hasGuess = false;
				guessPrincipal = currentPrincipal;
			} // no guess
			scope.putBooleanProperty("guessed", guessed);
			scope.putBooleanProperty("hasGuess", hasGuess);
			scope.setVariable("guess", guessPrincipal);
			// The preselected value is the guess, not the stored setting, so the form opens on the
			// suggested principal.
			scope.setVariable("setting.value", guessPrincipal.getEncoding());
			scope.setVariable("searchText", guess.getSearch());
			scope.setVariable("directoryName", directory.getName());
			scope.setVariable("currentDirectoryName", AuthProvider.getCurrentUserDirectory().getName());
			scope.setCurrentUser(targetUser);
			scope.setCurrent(Principal.class, currentPrincipal);
			scope.setVariable("principal", currentPrincipal.toArray(context));
			// The default encoding is saved separately so the form can offer a reset to the
			// built-in principal.
			SimpleProperties.saveString(scope, "setting.default", getDefaultPrincipalEncodingForUser());
			return true;
		} // modifyScope

		/**
		 * Get the guess if we are set to get it
		 * @param context
		 * The context
		 * @param userPrincipal
		 * The principal for the user
		 * @return
		 * The result of guessing (which might not be a valid/possible principal).
		 */
		private final PrincipalType.UniquePrincipalLookupResult getGuess(Context context, Principal userPrincipal)
		{
			// When guessing is off, the result is marked not tried under the user name, and
			// modifyScope keeps the current principal.
			if (!guessAtMatchingPrincipal)
			{
				return PrincipalType.UniquePrincipalLookupResult.createInstanceForNotTried(targetUser.getName());
			} // not guessing
			if (targetUser.isActive())
			{
				return getGuessForActiveUser(context, userPrincipal);
			} // active
			else
			// inactive
			{
				return getGuessForInactiveUser(userPrincipal);
			} // inactive
		} // getGuess

		/**
		 * Get the guess if we are set to get it and the user is active
		 * @param context
		 * The context
		 * @param userPrincipal
		 * The principal for the user
		 * @return
		 * The result of guessing (which might not be a valid/possible principal).
		 */
		private final PrincipalType.UniquePrincipalLookupResult getGuessForActiveUser(Context context, Principal userPrincipal)
		{
			Set<String> searches;
			// An invalid principal gives no migration searches, so the user name and e-mail
			// addresses are used as search terms instead.
			if (userPrincipal.isValid())
			{
				searches = userPrincipal.getMigrationSearches(context);
			} // valid
			else
			{
				ImmutableSet.Builder<String> builder = ImmutableSet.builder();
				builder.add(targetUser.getName());
				builder.addAll(targetUser.getEmailAddresses(context));
				searches = builder.build();
			} // invalid: search by user name and e-mail addresses
			// An empty set is never passed to the directory lookup.
			if (!searches.isEmpty())
			{
				return directory.getSuggestedPrincipalForMigration(context, userPrincipal, searches);
			} // can search
			// Reached only when searches is empty, so the search text is always "".
			return PrincipalType.UniquePrincipalLookupResult.createInstanceForNotTried(Iterables.getFirst(searches, ""));
		} // getGuessForActiveUser

		/**
		 * Get the guess if we are set to get it and the user is inactive
		 * @param userPrincipal
		 * The principal for the user
		 * @return
		 * An effective result of guessing: the current principal or the native default one.
		 */
		private final PrincipalType.UniquePrincipalLookupResult getGuessForInactiveUser(Principal userPrincipal)
		{
			Principal currentOrNativePrincipal;
			PrincipalType.ManagementScope managementScope = userPrincipal.getType().getManagementScope();
			// Inactive users are not looked up in the directory; the result is always reported as
			// a match so modifyScope treats it as the chosen principal.
			switch (managementScope)
			{
			case SYSTEM:
				currentOrNativePrincipal = userPrincipal;
				Debug.logWarning(Debug.auth, new IllegalArgumentException("SYSTEM"), "Unexpected management scope / type for " + targetUser
						+ " principal " + userPrincipal);
				break;

			case TRACTION:
				currentOrNativePrincipal = userPrincipal;
				break;

			case EXTERNAL:
				// Externally managed principals are swapped for the built-in default, as an
				// inactive user cannot be matched outside.
				currentOrNativePrincipal = getDefaultPrincipalForUser();
				break;

			default:
				currentOrNativePrincipal = userPrincipal;
				Debug.logWarning(Debug.auth, new IllegalArgumentException(managementScope.toString()),
						"Unknown/unexpected management scope / type for " + targetUser + " principal " + userPrincipal);
				break;
			}
			return PrincipalType.UniquePrincipalLookupResult.createInstanceForMatch(targetUser.getName(), currentOrNativePrincipal);
		} // getGuessForInactiveUser

		/**
		 * Get the default principal encoding for the user.
		 * @return
		 * The encoding of the principal that would be the default if none is selected
		 */
		private final String getDefaultPrincipalEncodingForUser()
		{
			return TractionUser.getEncoding(targetUser);
		} // getDefaultPrincipalEncodingForUser

		/**
		 * Get the standard principal for the user.
		 * @return
		 * The corresponding principal that would be the default if none is selected
		 */
		private final Principal getDefaultPrincipalForUser()
		{
			// The default principal is keyed by the user id as a string, e.g. id 42 gives "42",
			// with the encoding from TractionUser.
			return directory.getTractionPrincipalType().createPrincipal(Principal.StandardObjectType.USER, String.valueOf(targetUser.getId()),
					getDefaultPrincipalEncodingForUser());
		} // getDefaultPrincipalForUser
	} // class Editor
} // class setting
