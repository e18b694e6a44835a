package tsi.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.ConfigProvider2;

import tsi.admin.ServerAdmin;

/** 
 * <code>ConfigProvider</code> which shows the server's own properties
 * (without defaults) to server administrators.
 */
public final class ServerLocalConfigProvider implements ConfigProvider2 {

	@Override
	public GetProperty getConfig(Tag tag, Scope scope)
	{
		// Delegates so both interface methods apply the same server-administrator check.
		return getConfig2(tag, scope);
	}
	
	/**
	 * Returns <code>null</code> unless the current user is a server administrator.
	 */
	@Override
	public final GetProperty2 getConfig2(Tag tag, Scope scope) {
		// Non-administrators get null rather than an empty property set.
		if( !scope.getContext().getSecurityManager().checkServerAdminQ() ) {
			return null;
		}
		else {
			// Only the server's own properties are returned, so default values stay hidden.
			return ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults();
		}
	}
}
