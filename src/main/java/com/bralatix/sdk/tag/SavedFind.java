package com.bralatix.sdk.tag;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.log.Debug;

/**
 * <P>Tag that stores a user's find in the user's preferences, under a namespace given by the
 * <tt>key</tt> attribute, and restores it when a later request has no find.</P>
 * <P>When a stored find is restored, the tag sets the <tt>redirectUrl</tt> variable and returns true.</P>
 */
@Beta
public final class SavedFind extends BooleanScopeTag {
	
	/**
	 * The key for the namespace in which we retain the saved find.
	 */
	private static final String ATTR_KEY = "key";
	
	/**
	 * The URL parameter marking that the find in the URL has been restored from the saved find.
	 */
	private static final String PARAM_NAME_RESTORED_FIND = "resf";
	
	/**
	 * Constructs the tag
	 * @param config The configuration
	 */
	public SavedFind(Configuration config) {
		super(config);
	}
	
	/**
	 * <P>Loads or stores a find from a property namespace. If the context's original URL has
	 * a find, we store that as an update to the persisted property. We return null, indicating that we
	 * found nothing.</P>
	 * <P>If the original URL has no find and we have one, we return the stored find.</P>
	 * @param context The context containing the original URL
	 * @param key The key (in the property store) within which the find is held
	 * @return The stored find. We may return null if none exists.
	 */
	private static final String loadOrStoreFind(Context context, String key) {
		
		// Here's the logic:
		//  - If the request contains a find, we persist the find. Finds from requests always 
		//    apply.
		//  - If we get a find from a property store and there's no find from a request, we indicate
		//    that the persisted find should apply.
		final CTractionUrl originalUrl = context.getOriginalUrl();
		final String fromUrl = originalUrl.getFind();
		// With no find in the URL, the stored find is read back; a find in the URL is always saved
		// and replaces the stored one.
		if (fromUrl == null) {
		
			// To let us drill down and get a specific setting
			return context.getPersonal().getPreferences().getProperties().getNamespace(key).getProperty("find");
			
		} else {
			
			// Store it as a part of the user's preferences
			try {
				final UserSettingsChange change = context.getSdkFactory().createUserSettingsChange(context.getUser());
				final PropStore savedProps = change.getPropStore().getNamespace(key);
				savedProps.putProperty("find", originalUrl.getFind());
				// Changes take effect only when committed with an admin record.
				savedProps.commitChanges(context.getSdkFactory().createAdminRecord());
			} catch (AuthenticationException e) {
				// A save failure is logged and ignored; the request continues without persisting.
				Debug.logInfo(e, "Can't save journal request properties for this user");
			}
			return null;
		}
	}

	@Override
	public final boolean isTrue(Scope scope) {
		
		// Visitors don't bother with journal request properties
		if (scope.getContext().getUser().isVisitor()) {
			// Visitors never save or restore finds.
			return false;
		}
		
		final String key = getAttributeValue(ATTR_KEY, scope);
		if (key == null) {
			logWarning(scope, new ConfigurationException(), "Missing key attribute");
			return false;
		}
		
		// A non-null result means the URL had no find and a stored one exists.
		final String find = loadOrStoreFind(scope.getContext(), key);
		if (find != null) {
			// If the URL already marks the find as restored, we don't do any more.
			if (scope.getContext().getOriginalUrl().getIntProperty(PARAM_NAME_RESTORED_FIND) <= 0) {
				
				// Otherwise, we redirect with the restored find and mark it as restored.
				TractionUrl url = scope.getContext().getOriginalUrl().copy();
				url.setFind(find);
				// Marks the redirected URL so the next request skips restoration.
				url.putProperty(PARAM_NAME_RESTORED_FIND, "1");
				scope.setVariable("redirectUrl", url.toString());
				return true;
			}
		}
		
		return false;
	}

	
}
