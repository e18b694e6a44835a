package tsi.sdk.settings;

import com.google.common.collect.Iterables;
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

import java.util.Set;

import tsi.auth.AuthProvider;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.settings.containers.MigratePrincipals;

/**
 * A Setting that holds a Reference Replace Principal.  The user can browse existing users.
 *
 */
public final class ReplacePrincipalReferenceSetting extends AbstractPrincipalSetting
{
	/**
	 * a simple editor that allows creating a user by user login or by New User Request
	 */
	private final class Editor extends AbstractPrincipalSettingEditor
	{
		//directory is set in super's init method, or by initForMigration
		
		
		private Editor (boolean guessAtMatchingPrincipal)
		{
			// The flag decides whether modifyScope asks the directory for a matching principal.
			super(guessAtMatchingPrincipal);
		}
		
		
		public final void init (ReplacePrincipalReferenceSetting setting, SettingContainer container)
		{
			init(setting);
			// Only a MigratePrincipals container replaces the directory set by init with the
			// container's user directory.
			if (container instanceof MigratePrincipals)
			{
				initForMigration(setting, (MigratePrincipals) container);
			}
		}
		
		
		private final void initForMigration (ReplacePrincipalReferenceSetting setting, MigratePrincipals container)
		{
			this.directory = container.getUserDirectory();
		}
		
		
		@Override
		public final boolean process(GetProperty form, GetPutProperty store)
		{
			String encoding = SimpleProperties.loadString(form, (String) null);
			// A null encoding means no submitted value; nothing is stored or removed.
			if (encoding == null) return true; //no value. we are skipping defaults

			if(SimpleProperties.loadBoolean(form, "remove",false))
			{
				// The remove flag clears the stored value before any principal lookup.
				store.removeProperty(null);
				return true;
			}
			Debug.auth.println("Asking ", this.directory.getName(), " to create principal from encoding ", encoding);
			Principal principal = Principal_.create(directory,encoding);
			// Saved before the null check, so an unknown encoding is still kept and process
			// returns false.
			SimpleProperties.saveString(store, null, encoding);

			//we store the encoding even if we don't know who we are talking to so we can detect we are not talking to anyone during the audit.

			if (principal == null)
			{
				this.mainErrorMessage = i18n.core("principal_error_message_invalid_encoding", new String[]{encoding});
				return false;
			}
			return true;
		}
		
		@Override
		public final boolean modifyScope (Scope scope, GetProperty store)
		{
			if (!super.modifyScope(scope, store)) return false;

			Context context = scope.getContext();
			// guess at a matching principal if we have been asked to
			PrincipalType.UniquePrincipalLookupResult guess = this.getGuess(context);

			// Always set, even when no lookup was tried, so the search field is filled.
			scope.setVariable("searchText",guess.getSearch());
			
			boolean guessed;
			boolean hasGuess;
			Principal guessPrincipal;
			
			// guessed means a lookup ran; hasGuess means it found a match. With no match, the
			// target principal is shown instead.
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
					guessPrincipal = ReplacePrincipalReferenceSetting.this.targetPrincipal;
				}
			}
			else
			{
				guessed = false;
				hasGuess = false;
				guessPrincipal = ReplacePrincipalReferenceSetting.this.targetPrincipal;
			}
			scope.putBooleanProperty("guessed",guessed);
			
			scope.putBooleanProperty("hasGuess",hasGuess);
			scope.setVariable("guess",guessPrincipal);
			// Dereferences the guess, so when no match is found targetPrincipal must be non-null;
			// the no-argument constructor leaves it null.
			scope.setVariable("setting.value", guessPrincipal.getEncoding());
			scope.setVariable("directoryName", this.directory.getName());
			
			scope.setVariable("currentDirectoryName", AuthProvider.getCurrentUserDirectory().getName());
			
			scope.setCurrent(Principal.class, targetPrincipal);
			
			//clear out the default value so we don't auto save it
			SimpleProperties.saveString(scope, "setting.default","");

			return true;
		}
		
		
		private final PrincipalType.UniquePrincipalLookupResult getGuess (Context context)
		{
			Set<String> searches = targetPrincipal.getMigrationSearches(context);
			// A lookup runs only when guessing is enabled and the target has at least one search;
			// otherwise the first search, or "" when there are none, is only shown.
			if(guessAtMatchingPrincipal && !searches.isEmpty())
			{
				return directory.getSuggestedPrincipalForMigration(context,targetPrincipal,searches);
			}
			else
			{
				// we don't have any searches to lookup, so let's just treat this is a not tried guess.
				//we will pass the first search value here just so the search field is populated a little bit nicer on screen. We won't search though because we aren't being forced to guess right now.
				return PrincipalType.UniquePrincipalLookupResult.createInstanceForNotTried(Iterables.getFirst(searches,""));
			}
		}
	}
	
	
	//---------------------------------------------------------------------------------------------------
	
	private final Principal targetPrincipal; // may be null
	
	
	/**
	 * used only for getting a homeless setting (one that has no editor and isn't tied to a directory)
	 */
	public ReplacePrincipalReferenceSetting ()
	{
		this(null);
	}
	
	
	/**
	 * Create a new setting.
	 */
	private ReplacePrincipalReferenceSetting (Principal targetPrincipal)
	{
		super();
		this.targetPrincipal = targetPrincipal;
	}
	
	
	// ================ accessible public methods ====================================
	
	/**
	 * returns a simple editor that allows creating a user by user login or by New User Request.
	 */
	@Override
	public final SettingEditor getEditor (SettingContainer container)
	{
		Editor ret = new Editor(defaultGuessAtMatchingPrincipal(container));
		ret.init(this, container);
		return ret;
	}
	
	
	public final ReplacePrincipalReferenceSetting getCopyForMigration (Principal principal, String settingName)
	{
		// The copy keeps this setting's configuration under a new name and targets the given
		// principal.
		ReplacePrincipalReferenceSetting copy = new ReplacePrincipalReferenceSetting(principal);
		copy.setConfiguration(this.getConfiguration().withNewName(settingName));
		return copy;
	}
}
