/*
 * Edits a setting that holds a principal's encoding. The public constructor leaves targetPrincipal
 * null, and getCopyForMigration builds a renamed copy bound to a given principal. Its editor looks
 * principals up in the new directory when the container is a MigratePrincipals, and otherwise in
 * the current user directory. process checks a submitted encoding by creating a principal from it
 * in that directory. modifyScope offers a guessed replacement and falls back to the target
 * principal when no match is found.
 */
package tsi.sdk.settings;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.Debug;

import java.util.Set;

import tsi.auth.AuthProvider;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.settings.containers.MigratePrincipals;

public final class ReplacePrincipalReferenceSetting
		extends AbstractPrincipalSetting {

	private final class Editor extends AbstractPrincipalSettingEditor {

		private Editor(
				final SettingContainer container,
				final ReplacePrincipalReferenceSetting setting,
				final UserDirectory directory,
				final boolean guessAtMatchingPrincipal) {
			super(container, setting, directory, guessAtMatchingPrincipal);
		}

		@Override
		public final boolean process(final GetProperty form, final GetPutProperty store) {
			final String encoding = SimpleProperties.loadString(form, null);
			// A missing encoding means nothing was submitted, so the stored value is kept as it
			// is.
			if (encoding == null) return true;

			// With the remove flag set, the stored value is deleted and the submitted encoding is
			// ignored.
			if (SimpleProperties.loadBoolean(form, EditorFields.REMOVE, false)) {
				store.removeProperty(null);
				return true;
			}

			Debug.auth.println("Asking ", directory.getName(), " to create principal from encoding ", encoding);
			final Principal principal = Principal_.create(directory, encoding);
			// The encoding is saved before the null check, so the store keeps the submitted text
			// even when the error message below is reported.
			SimpleProperties.saveString(store, null, encoding);

			if (principal == null) {
				this.mainErrorMessage = i18n.core("principal_error_message_invalid_encoding",
						new String[] { encoding });
				return false;
			} else {
				return true;
			}
		}

		@Override
		public final boolean modifyScope(final Scope scope, final GetProperty store) {
			if (!super.modifyScope(scope, store)) return false;

			final var guess = getGuess(scope.getContext());
			scope.setVariable(VariableNames.SEARCH_TEXT, guess.getSearch());
			final boolean guessed;
			final boolean hasGuess_;
			final Principal guessPrincipal;
			// There are three cases: no lookup attempted, a lookup with a match, and a lookup
			// without one. GUESSED records whether a lookup ran and HAS_GUESS whether it matched.
			// Only a match replaces targetPrincipal as the preselected principal whose encoding
			// becomes setting.value.
			if (guess.triedToFindMatch()) {
				guessed = true;
				if (guess.hasMatch()) {
					hasGuess_ = true;
					guessPrincipal = guess.getPrincipal();
				} else {
					hasGuess_ = false;
					guessPrincipal = targetPrincipal;
				}
			} else {
				guessed = false;
				hasGuess_ = false;
				guessPrincipal = targetPrincipal;
			}
			scope.putBooleanProperty(EditorFields.GUESSED, guessed);
			scope.putBooleanProperty(EditorFields.HAS_GUESS, hasGuess_);

			scope.setVariable(VariableNames.GUESS, guessPrincipal);
			scope.setVariable(VariableNames.SETTING_VALUE, guessPrincipal.getEncoding());
			scope.setVariable(VariableNames.DIRECTORY_NAME, directory.getName());
			scope.setVariable(VariableNames.CURRENT_DIRECTORY_NAME, AuthProvider.getCurrentUserDirectory().getName());
			// targetPrincipal is set as the scope's current Principal, separately from the guess
			// variable set above.
			scope.setCurrent(Principal.class, targetPrincipal);

			SimpleProperties.saveString(scope, "setting.default", "");

			return true;
		}

		private final PrincipalType.UniquePrincipalLookupResult getGuess(final Context context) {
			final Set<String> searches = targetPrincipal.getMigrationSearches(context);
			//	try to find only if we have some guess information
			if (guessAtMatchingPrincipal && !searches.isEmpty()) {
				return directory.getSuggestedPrincipalForMigration(
						context, targetPrincipal, searches);
			} else {
				return PrincipalType.UniquePrincipalLookupResult.createInstanceForNotTried(
						Iterables.getFirst(searches, ""));
			}
		}

	}

	/*
	 * Field names
	 */

	private static final class EditorFields {
		private static final String REMOVE = "remove";
		private static final String HAS_GUESS = "hasGuess";
		private static final String GUESSED = "guessed";
	}

	private static final class VariableNames {
		private static final String SEARCH_TEXT = "searchText";
		private static final String SETTING_VALUE = "setting.value";
		private static final String CURRENT_DIRECTORY_NAME = "currentDirectoryName";
		private static final String GUESS = "guess";
		private static final String DIRECTORY_NAME = "directoryName";
	}

	/*
	 * Instance fields
	 */

	private final Principal targetPrincipal;

	/**
	 * Creates an instance.
	 * @param config not null.
	 */
	public ReplacePrincipalReferenceSetting(final Configuration config) {
		this(config, null);
	}

	private ReplacePrincipalReferenceSetting(final Configuration config, final Principal targetPrincipal) {
		super(config);
		this.targetPrincipal = targetPrincipal;
	}

	@Override
	public final SettingEditor getEditor(final SettingContainer container) {
		return new Editor(
				container,
				this,
				this.getUserDirectory(container),
				defaultGuessAtMatchingPrincipal(container));
	}

	public final ReplacePrincipalReferenceSetting getCopyForMigration(
			final Principal principal, final String settingName) {
		// The copy gets the configuration renamed to settingName and is bound to principal, so
		// each principal can have its own named setting instance.
		return new ReplacePrincipalReferenceSetting(
				this.getConfiguration().withNewName(settingName),
				principal);
	}

	/**
	 * Gets the new user directory when migrating principals, otherwise the
	 * current user directory.
	 * @param container not null.
	 * @return the user directory to look principals up in.
	 */
	private final UserDirectory getUserDirectory(
			final SettingContainer container) {
		// Migration containers look principals up in the directory being migrated to rather than
		// the current one.
		if (container instanceof MigratePrincipals) {
			return ((MigratePrincipals)container).getNewUserDirectory();
		} else {
			return AuthProvider.getCurrentUserDirectory();
		}
	}

}
