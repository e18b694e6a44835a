/*
 * Gives server administrators the default cookie properties as a user-type setting container. The
 * values are read from and written to the master default cookie store, so applying changes does
 * nothing extra.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingType;

import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;

public class CookieDefaults extends SettingContainer
{
	public CookieDefaults( Context context, Configuration config )
	{
		super( context, config );
	}

	@Override
	public SettingType getDefaultSettingType()
	{
		return getSettingFactory().getUserSettingType();
	}
	

	@Override
	public PropStore getPropertyStore() throws AuthenticationException
	{
		// This check runs before the store is returned, so a caller without server admin rights
		// gets an exception instead of the defaults.
		context.getSecurityManager().checkServerAdminX();
		return MasterPropStore.DEFAULT_COOKIE_PROPERTIES.getPropStore( 
				((Context_)context).getUserContext( ) );
	}

	@Override
	public void notifyApplyChanges( GetProperty result )
	{
	}
}
