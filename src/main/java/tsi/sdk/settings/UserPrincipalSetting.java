package tsi.sdk.settings;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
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
 * Setting for a user to decode a Traction Principal.  This is a specialization of an 
 * {@link AbstractPrincipalSetting} which knows how to convert to and from a Traction User object
 * and to take the container's target user and directory into account.
 * 
 */
public final class UserPrincipalSetting extends AbstractPrincipalSetting
{
	/**
	 * The target user to use for the migration if there is one specified from the outside.
	 */
	private final User_ migrationTargetUser;

	
	
	/**
	 * Inner class for an editor specific to a user.  This has to have a special editor because when decoding a principal
	 * we have to guard against  principal for a specific (another) user. 
	 */
	public static class Editor extends AbstractPrincipalSetting.AbstractPrincipalSettingEditor
	{
		/** 
		 * The target user either provided by the container or it is the current user.  This is used to protect from
		 * creating the principal of another user.
		 */
		private final User_ targetUser;
		private Editor(SettingContainer container, Setting setting, UserDirectory directory, boolean guessAtMatchingPrincipal, User_ targetUser)
		{
			super(container, setting, directory, guessAtMatchingPrincipal);
			this.targetUser = targetUser;
			
		}

		/**
		 * @see Editor#process(GetProperty, GetPutProperty)
		 */
		@Override 
		public final boolean process(GetProperty form, GetPutProperty store)
		{
			// A missing form value is accepted as-is and nothing is stored, so leaving the field
			// out keeps the previous value.
			String encoding = SimpleProperties.loadString(form, null);
			if(encoding == null) return true;
			
			Debug.auth.println("Asking ", directory.getName(), " to create principal from encoding ", encoding);
			Principal principal = Principal_.create(directory, encoding);
			// The raw encoding is stored even when it fails the checks below, so the form can
			// redisplay what was typed alongside the error.
			SimpleProperties.saveString(store, null, encoding);
			
			if(principal == null)
			{
				this.mainErrorMessage = i18n.core("principal_error_message_invalid_encoding", new String[] { encoding });
				return false;
			}
			else if(TractionType.isInvalidTractionUserPrincipalForUser(principal, targetUser))
			{
				this.mainErrorMessage = i18n.core("principal_error_message_reserved_encoding", new String[] { encoding });
				return false;
			}
			else
			{
				return true;
			}
		}

		/**
		 * @see AbstractPrincipalSettingEditor#modifyScope(Scope, GetProperty)
		 */
		@Override 
		public final boolean modifyScope(Scope scope, GetProperty store)
		{
			// The base class sets up the shared variables first; if that fails, nothing below is
			// set and the editor is not shown.
			if(!super.modifyScope(scope, store)) return false; //something unexpected and very wrong

			// The target user comes from the container or the migration copy, and without one no
			// principal can be checked or shown.
			if(targetUser == null) return false; //This is *REALLY* very unexpected.
			Principal currentPrincipal = targetUser.getPrincipalImpl();
			if(currentPrincipal == null)
			{
				String message = "The user " + targetUser + " does not have a principal.";
				Debug.logError(new ConfigurationException(message), "This is an unexpected condition and suggests a problem with this user or a bug or other condition");
				return false;
			}

			//These are all the variables we wish to set based upon the logic below. 
			boolean guessed;
			boolean hasGuess;
			Principal guessPrincipal;
			
			Context context = scope.getContext();
			PrincipalType.UniquePrincipalLookupResult guess = getGuess(context, currentPrincipal);
			// There are three outcomes: no guess attempted (the current principal is shown), an
			// attempt that found a match, and an attempt that found nothing.
			if(guess.triedToFindMatch())
			{
				guessed = true;
				if(guess.hasMatch())
				{
					hasGuess = true;
					guessPrincipal = guess.getPrincipal();
				}
				else
				{
					hasGuess = false;
					// A native principal is kept as the fallback; otherwise the user's default
					// native principal is offered in place of an unmatched external one.
					guessPrincipal = currentPrincipal.getType().isNative() ? currentPrincipal : getDefaultPrincipalForUser();
				}
			}
			else
			{
				guessed = false;
				hasGuess = false;
				guessPrincipal = currentPrincipal;
			}

			//Set all the variables we wish scripts to have access to:
			scope.putBooleanProperty("guessed", guessed);
			scope.putBooleanProperty("hasGuess", hasGuess);
			scope.setVariable("guess", guessPrincipal);
			// The field's initial value is the guessed principal's encoding, not necessarily the
			// one the user holds now.
			scope.setVariable("setting.value", guessPrincipal.getEncoding());
			scope.setVariable("searchText", guess.getSearch());
			scope.setVariable("directoryName", directory.getName());
			scope.setVariable("currentDirectoryName", AuthProvider.getCurrentUserDirectory().getName());

			// The target user is set as the scope's current user, so scripts render the user being
			// edited or migrated rather than the logged-in one.
			scope.setCurrentUser(targetUser);
			scope.setCurrent(Principal.class, currentPrincipal);
			scope.setVariable("principal", currentPrincipal.toArray(context));
			SimpleProperties.saveString(scope, "setting.default", getDefaultPrincipalEncodingForUser());
			return true;
		}
		
		/**
		 * Determines the best possible principal which we can hope to match based upon the current one in the user.
		 * This has a number of different behaviors based upon whether guessing is enabled and whether this is an
		 * active user.
		 * 
		 * @param context the traction context.
		 * @param userPrincipal  Principal to the user's current decoded principal loaded from the traction DB.
		 * 
		 * @return {@link PrincipalType.UniquePrincipalLookupResult} instance to the best guess principal.
		 */
		private final PrincipalType.UniquePrincipalLookupResult getGuess(Context context, Principal userPrincipal)
		{
			// With guessing off, a "not tried" result is returned with the user name as its search
			// text, and modifyScope then shows the current principal.
			if(!guessAtMatchingPrincipal) return PrincipalType.UniquePrincipalLookupResult.createInstanceForNotTried(targetUser.getName());

			//If possible, query the directory and see what matches. If not enough or nothing found, use the encoding
			//or if the encoding is for a native user, support that as well.
			return targetUser.isActive() ? getGuessForActiveUser(context, userPrincipal) : getGuessForInactiveUser(userPrincipal);
		}
		
		
		/**
		 * Asks the directory for a suggested principal based upon the migration searches for the user.
		 * 
		 * @param context the context.
		 * @param userPrincipal Principal for the user's currently active traction principal.
		 *
		 * @return {@link PrincipalType.UniquePrincipalLookupResult} instance for the migrated principal from the authentication directory.
		 */
		private final PrincipalType.UniquePrincipalLookupResult getGuessForActiveUser(Context context, Principal userPrincipal)
		{
			//for an active user, we are trying to migrate, so get a list of migration searches. 
			Set<String> searches;
			// A valid principal supplies its own migration searches; otherwise the user's name and
			// email addresses are used, with duplicates removed by the set.
			if(userPrincipal.isValid())
			{
				searches = userPrincipal.getMigrationSearches(context);
			}
			else
			{
				ImmutableSet.Builder<String> builder = ImmutableSet.builder();
				builder.add(targetUser.getName());
				builder.addAll(targetUser.getEmailAddresses(context));
				searches = builder.build();
			}
			
			// An empty search set skips the directory query entirely; the "" fallback only covers
			// the empty case for the search text.
			if(!searches.isEmpty()) return directory.getSuggestedPrincipalForMigration(context, userPrincipal, searches);
			return PrincipalType.UniquePrincipalLookupResult.createInstanceForNotTried(Iterables.getFirst(searches, ""));
		}
		
		/**
		 * Determines the current user principal and matching that for the current Auth method.
		 * 
		 * @param userPrincipal Principal for the currently decoded / active principal.
		 * @return {@link PrincipalType.UniquePrincipalLookupResult} instance for the principal which is the best match.
		 */
		private final PrincipalType.UniquePrincipalLookupResult getGuessForInactiveUser(Principal userPrincipal)
		{
			//for the inactive user, external principals fall back to the default traction principal,
			//all others keep their current principal.
			Principal currentOrNativePrincipal;
			// Every branch counts as a match, so an inactive user always reports hasGuess true
			// with either the current principal or the default one.
			PrincipalType.ManagementScope managementScope = userPrincipal.getType().getManagementScope();
			switch(managementScope)
			{
				case EXTERNAL:
					//external users fall back to the default traction principal.
					currentOrNativePrincipal = getDefaultPrincipalForUser();
				break;
				case TRACTION:
					//Traction users are native and should be tied to their (native) user.
					currentOrNativePrincipal = userPrincipal;
				break;
				case SYSTEM:
					//system users should be tied to some valid native user, so it doesn't really matter.
					currentOrNativePrincipal = userPrincipal;
					// SYSTEM and unknown scopes keep the current principal but log a warning, so
					// the form still renders.
					Debug.logWarning(Debug.auth, new IllegalArgumentException("SYSTEM"), 
						"Unexpected management scope / type for " + targetUser + " principal "+userPrincipal);
				break;
				default:
					//This should never happen within Traction itself but could if a new or custom scope was created.
						currentOrNativePrincipal = userPrincipal;
					Debug.logWarning(Debug.auth, new IllegalArgumentException(managementScope.toString()), 
						"Unknown/unexpected management scope / type for " + targetUser + " principal "+userPrincipal);
				break;
			}
			
			//All still "match" the native user (so just use it.)
			return PrincipalType.UniquePrincipalLookupResult.createInstanceForMatch(targetUser.getName(), currentOrNativePrincipal);
		}
		
		/**
		 * @return String for the default encoding for the target user.
		 */
		private final String getDefaultPrincipalEncodingForUser()
		{
			return TractionUser.getEncoding(targetUser);
		}
		
		
		/**
		 * @return Principal for the default principal of the target user.
		 */
		private final Principal getDefaultPrincipalForUser()
		{
			// The default principal is a native USER principal, keyed by the target user's numeric
			// id and carrying the user's default encoding.
			return directory.getTractionPrincipalType().createPrincipal(Principal.StandardObjectType.USER, String.valueOf(targetUser.getId()), getDefaultPrincipalEncodingForUser());
		}
	}
	
	
	/**
	 * Regular constructor for a standard user principal setting when there is no migration in play.
	 * 
	 * @param config {@link Configuration} instance for the creation of this setting.
	 */
	public UserPrincipalSetting(Configuration config)
	{
		this(config, null);
	}


	/**
	 * Private constructor for a user principal setting for normal use or for when there is migraton in play.
	 * @param config  {@link Configuration} instance for the creation of this setting.
	 * @param migrationTargetUser The migration target user if there is one present.
	 */
	private UserPrincipalSetting(Configuration config, User_ migrationTargetUser)
	{
		super(config);
		this.migrationTargetUser = migrationTargetUser;
	}

	/**
	 * @see Setting#getEditor(SettingContainer)
	 */
	@Override
	public final SettingEditor getEditor(SettingContainer container)
	{
		// Directory and target user are resolved per container, so the same setting edits either
		// the current user or the user being modified or migrated.
		return new Editor(container, this, getUserDirectory(container), defaultGuessAtMatchingPrincipal(container), getTargetUser(container));
	}
	
	/**
	 * Makes a renamed copy bound to one migration target, since a MigratePrincipals container
	 * supplies no user of its own.
	 */
	public final UserPrincipalSetting getCopyForMigration(User_ migrationTargetUser, String settingName)
	{
		return new UserPrincipalSetting(getConfiguration().withNewName(settingName), migrationTargetUser);
	}
	
	/**
	 * Gets the usr directory for the editor which is either the current user directory if not specified or the
	 * directory given by the container when a principal is being modified or migrated.
	 * 
	 * @param container {@link SettingContainer} instance which holds the setting.
	 * @return {@link UserDirectory} instance wherein the principal is to be decoded.
	 */
	private final UserDirectory getUserDirectory(SettingContainer container)
	{
		// Modify is checked before migrate, and any other container falls back to the current user
		// directory.
		if(container instanceof ModifyPrincipal)
		{
			return ((ModifyPrincipal)container).getUserDirectory();
		}
		if(container instanceof MigratePrincipals)
		{
			return ((MigratePrincipals)container).getNewUserDirectory();
		}
		
		return AuthProvider.getCurrentUserDirectory();
	}
	
	/**
	 * Gets the potential target user being modified or migrated, or the user of the container.
	 * 
	 * @param container {@link SettingContainer} instance containing this setting.
	 * @return {@link User_} instance being edited or the current user.
	 */
	private final User_ getTargetUser(SettingContainer container)
	{
		if(container instanceof ModifyPrincipal)
		{
			return (User_)((ModifyPrincipal)container).getUser();
		}
		if(container instanceof MigratePrincipals)
		{
			// Under migration the target is the user given to getCopyForMigration; on an instance
			// built with the public constructor this is null, and modifyScope then returns false.
			return migrationTargetUser;
		}
		return (User_)container.getUser();
	}
}
