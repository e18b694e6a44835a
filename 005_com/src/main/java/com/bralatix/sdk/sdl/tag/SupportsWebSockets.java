package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;

public class SupportsWebSockets extends BooleanTag
{
	public SupportsWebSockets(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope scope)
		throws IOException
	{
		// A missing setting on either side counts as enabled.
		Context context = scope.getContext();
		// client and/or server can disable websocket support, but both must have it enabled for it to work
		return SimpleProperties.loadBoolean(context.getUserAgent(), "supports_websockets", true) && SimpleProperties.loadBoolean(context.getServer().getSettings(), "supports_websockets", true);
	}
}
