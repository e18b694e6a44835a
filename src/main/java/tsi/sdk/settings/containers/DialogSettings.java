/*
 * Links dialog settings to URL parameters in both directions. On construction, each configured URL
 * parameter is copied into a map-backed setting. On apply, the setting values are written into a
 * copy of the URL, and that copy replaces the context URL. The target user and project are
 * resolved once, from URL flags.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.HashMap;
import java.util.Map;

public class DialogSettings extends MapContainer
{
	private final User user;
	private final Project project;

	public DialogSettings( Context context, Configuration config )
	{
		super( context, config );
		try
		{
			PropStore store = getPropertyStore( );
			// In "urlmapping", each key is a URL parameter name and each value is a setting name.
			// The same map is used for loading and for applying.
			Map<String, String> setting2url = getSetting2UrlMap( );
			CTractionUrl url = context.getUrl( );
			for( Map.Entry<String, String> entry : setting2url.entrySet( ) )
			{
				store.putProperty( entry.getValue( ), 
						url.getParameter( entry.getKey( ) ) );
			}
		}
		catch ( AuthenticationException e )
		{
			// If the store can't be obtained, the dialog still builds, only without values taken
			// from the URL.
			Debug.logWarning( Debug.setup, e,
				"failed to retrieve PropStore for DialogSettings" );
		}
		
		// The user and the project each stay null unless their own URL flag is true.
		if ( SimpleProperties.loadBoolean( context.getUrl( ), "forUserAdmin", 
			false ) )
			user = UserSettings.getUserByIdNameOrPrincipal(
					context, config );
		else
			user = null;
		
		if ( SimpleProperties.loadBoolean( context.getUrl( ), "forProjAdmin", 
			false ) )
			project = ProjectSettings.getMyProject( config, context );
		else
			project = null;
	}

	private final Map<String, String> getSetting2UrlMap( )
	{
		Map<String, String> map = new HashMap<String, String>( );
		SimpleProperties.loadMap( config, "urlmapping", map, 1 );
		return map;
	}

	@Override
	public void notifyApplyChanges( GetProperty result )
	{
		Map<String, String> setting2url = getSetting2UrlMap( );
		// The parameters are set on a copy, so the context URL is replaced once, after every
		// mapped parameter has been written.
		TractionUrl url = context.getUrl( ).copy( );
		for( Map.Entry<String, String> entry : setting2url.entrySet( ) )
		{
			url.setParameter( entry.getKey( ), result
					.getProperty( entry.getValue( ) ) );
		}
		context.setUrl( url );
	}
	
	@Override
	public User getUser() { return user; }
	
	@Override
	public Project getProject() { return project; }

}
