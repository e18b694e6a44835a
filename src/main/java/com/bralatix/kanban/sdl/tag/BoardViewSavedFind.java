package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

/**
 * Automatic remembering of find in a board on a user basis.
 * The way this works on load, in order:
 * <ul>
 * <li>Is there a search being applied?
 * <ul>
 * <li>Yes (save it)</li>
 * <li>Cleared (remove the saved find, if any)</li>
 * </ul>
 * </li>
 * <li>Otherwise, is there a saved find?
 * <ul>
 * <li>Yes (re-apply it by redirecting)</li>
 * <li>No (nothing to do)</li>
 * </ul>
 * </ul>
 * The find is stored in the user preferences, under a namespace keyed by the board entry, as the 'find' property.
 * If the loading of a saved query results in an invalid expression, this is ignored (the user property is <em>not</em> cleared automatically).
 * When a saved find is restored, this sets the variable <code>redirectUrl</code> in the current scope to the URL on which a redirect should occur and returns <code>true</code>.
 */
public final class BoardViewSavedFind extends BooleanScopeTag {
	public BoardViewSavedFind(Configuration config) {
		super(config);
	}

	
	// ====== Configuration ======
	
	private static final String ATTR_KEY = "key";
	
	// ====== Implementation ======
	
	private static final String PARAM_NAME_RESTORED_FIND = "resf";
	
	/**
	 * The board's original id keys the namespace, so every view of one board shares a single saved
	 * find per user.
	 */
	private static final String getUserPropertyKey(Entry entry)
	{
		return "kanban_board_saved_" + entry.getOriginalId().getFqid();
	}
	
	/**
	 * True only when the URL carries a find parameter that is blank or the bare "(f )" form; a
	 * missing parameter is not a clear.
	 */
	private static final boolean clearedSearch(Context context) {
		final String findFromUrl = context.getOriginalUrl().getProperty("find");
		if (findFromUrl != null) {
			return StringUtils.isBlank(findFromUrl) || "(f )".equals(findFromUrl);
		}
		return false;
	}
	
	private static final String loadOrStoreFind(Context context, String userPropertyKey) {
		final CJournalRequest jrequest = context.getDefaultJournalRequest();
		final SearchExpression activeSearchFromDefault = jrequest.getSearchActive() ? jrequest.getSearch() : null;
		// Load only when there is neither an active search nor an explicit clear; otherwise the
		// current state overwrites or removes what was saved.
		if ((activeSearchFromDefault == null) && !clearedSearch(context)) {
			// Try and load a previously-saved value - only occurs if there wasn't a search expression active or cleared in the journal request.
			String find = context.getPersonal().getPreferences().getProperties().getNamespace(userPropertyKey).getProperty("find");
			// A blank stored value counts as nothing saved.
			if (StringUtils.isBlank(find)) {
				find = null;
			}
			else {
				// Check that we can safely create a search expression from this value - otherwise we're not loading anything as it's broken.
				try {
					// Parsed only to validate; the result is discarded and the raw string is
					// returned. A bad value is ignored but stays stored.
					context.getSdkFactory().createPrefixExpression(find);
				}
				catch (InvalidSearchException e) {
					Debug.logWarning(Debug.sdl, e, "Can't restore invalid prefix-formatted search expression: " + find);
					find = null;
				}
				catch (RuntimeException e) {
					Debug.logError(Debug.sdl, e, "Unexpected failure attempting to create a prefix-formatted search from: " + find);
					find = null;
				}
			}
			
			return find;
		}
		
		// Otherwise a search is active or was cleared, so store or remove the saved find.
		try {
			// Reached on both store and clear, so clearing an active find also commits a settings
			// change.
			final UserSettingsChange change = context.getSdkFactory().createUserSettingsChange(context.getUser());
			final PropStore savedProps = change.getPropStore().getNamespace(userPropertyKey);
			
			if (activeSearchFromDefault == null) {
				// The search was cleared, so remove the saved find.
				savedProps.removeProperty("find");
			}
			else {
				// Otherwise store the prefix expression as the "find" property.
				savedProps.putProperty("find", activeSearchFromDefault.getPrefixExpression());
			}
			// Without this commit the put or remove is not persisted.
			savedProps.commitChanges(context.getSdkFactory().createAdminRecord());
		}
		catch (AuthenticationException e) {
			// The user's settings can't be changed - just don't save.
			Debug.logInfo(e, "Can't save journal request properties for this user");
		}
		
		// Nothing to restore.
		return null;
	}
	
	// ===== Implementation (BooleanScopeTag) =====
	
	@Override
	public final boolean isTrue(Scope scope) {
		// Visitors neither load nor save a find.
		if (scope.getContext().getUser().isVisitor()) {
			return false; // Visitors never get to do play with those fancy board views!
		}
		
		final Entry entry = scope.getCurrentEntry();
	    if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return false;
	    }
	    
		// The redirect adds resf=1; this check stops the restored page from saving again or
		// redirecting in a loop.
		if (scope.getContext().getOriginalUrl().getIntProperty(PARAM_NAME_RESTORED_FIND) > 0) {
			Debug.sdl.println("Restored find applied; not loading/saving a find expression.");
			return false;
		}
	    
	    // Get/set the saved find.
	    final String find = loadOrStoreFind(scope.getContext(), getUserPropertyKey(entry));
	    if (find == null) {
			Debug.sdl.println("No saved find for this Kanban board view.");
	    	return false; // Use the current 'find', if any.
	    }
	    
	    // OK, we have something to use: re-use the facets, add the 'find'.
		final TractionUrl url = scope.getContext().getOriginalUrl().copy();
		// Only these view toggles survive the redirect; other parameters on the original URL are
		// dropped.
		url.keepParameter("showbacklog");
		url.keepParameter("showstart");
		url.keepParameter("showend");
		url.keepParameter("showarchive");
		url.setFind(find);
		// Marks the target URL so the check above skips it on the next load.
		url.putProperty(PARAM_NAME_RESTORED_FIND, "1");
		final String redirectUrl = url.toString();
		Debug.sdl.println("Restoring saved for this Kanban board view: ", find, " -> ", redirectUrl);
	    scope.setVariable("redirectUrl", redirectUrl); // The redirect itself is performed by whoever reads this variable.
	    return true; // Redirecting, no more processing for you - nothing in this command should happen after this one on this page!
	}

}
