/*
 * Exposes client settings through a map-backed property store and adds a derived "tipoverride"
 * flag to it. The flag is true when the request's client settings carry a protocol. When changes
 * are applied, the flag is read back, turned into a protocol value on the request's client
 * settings, and saved.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingType;

import tsi.sdk.Context_;

public final class ClientSettings extends MapContainer
{
	private boolean modified = false;
	
	public ClientSettings( Context context, Configuration config )
	{
		super( context, config );
	}

	@Override
	public final SettingType getDefaultSettingType()
	{
		return getSettingFactory().getClientSettingType();
	}

	@Override
	public final PropStore getPropertyStore() throws AuthenticationException
	{
		// Once the flag has been put into the store, later calls return the parent store without
		// reading the request's protocol again.
		if( modified )
		{
			return super.getPropertyStore();
		}
		
		PropStore store = super.getPropertyStore();
		
		Context_  ctx = (Context_) this.context;
		// The flag is true exactly when a protocol is set. For example, a protocol of
		// "tractionpublish" stores "true" and a null protocol stores "false".
		boolean useTIP =
			ctx.req.getClientSettings( ctx.res ).getProtocol() != null;
		
		store.putProperty( "tipoverride", String.valueOf( useTIP ) );
		
		modified = true;
		return store;
	}
	
	@Override
	public final void notifyApplyChanges( GetProperty values )
	{
		String tipOverride = SimpleProperties.loadString( values
				, "tipoverride" );
		// If the applied values have no flag, the saved protocol stays as it is.
		if( tipOverride == null )
		{
			return;
		}
		Context_ ctx = (Context_) this.context;
		tsi.http.ClientSettings cs = ctx.req
					.getClientSettings( ctx.res );
		// A true flag sets the protocol to "tractionpublish". A false or unreadable flag falls
		// back to false and clears the protocol to null. The save call after this persists the
		// change.
		cs.setProtocol( 
				NativeTypeConversion.stringToBoolean( tipOverride, false ) 
							? "tractionpublish" : null  );
		cs.save( );
	}
}
