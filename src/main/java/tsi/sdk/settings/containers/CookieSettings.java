package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ThreadLocalData;

import tsi.admin.CookieProperties;
import tsi.sdk.Context_;

/**
 * Cookie settings for the current user, or the server defaults when the "defaults" configuration
 * flag is set.
 */
public class CookieSettings extends UserSettings
{
	public static final String PROP_DEFAULTS = "defaults";

	public CookieSettings( final Context context, final Configuration config )
	{
		super( context, config );
	}
	
	public CookieProperties getCookieProperties()
	{
		if( SimpleProperties.loadBoolean( getConfiguration( ),
				//"defaults" can be set to "true" to modify defaults.
				//the check for admin will still occur.
				PROP_DEFAULTS, false ) )
		{
			return targetUser.getUserDataInterpreter( ).getCookieDefaults( );
		}
		else
		{
			return ctx().getCookieProperties();
		}
	}
	
	@Override
	public PropStore getPropertyStore( ) throws AuthenticationException
	{
		// Without a target user there is nothing to edit, and a null store is returned.
		if( targetUser == null )
		{
			return null;
		}
		// Only the logged-in user's own cookie settings can be edited, even by an administrator.
		if( ! targetUser.equals( context.getUser( ) ) )
		{
			throw new UnsupportedOperationException(
					"Can only modify your own cookie settings." );
		}
		//similar to previous check, unless the admin allows changing of a 
		//user's cookie settings, this will never happen
		context.getSecurityManager().checkUserAdminX( targetUser );
		return getCookieProperties( ).getPropStore( ctx().getUserContext() );
	}
	
	@Override
	public void notifyApplyChanges( GetProperty result )
	{
		if( targetUser != null )
		{
			// Cookie settings may include the locale, so the per-thread locale is refreshed after
			// a save.
			ThreadLocalData.updateLocale( );
		}
	}
	
	
	protected final Context_ ctx()
	{
		return (Context_) context;
	}
}
