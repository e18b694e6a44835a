package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 *
 * Something implementing this returns a caching configuration interface
 *
 */
public interface ConfigProvider2 extends ConfigProvider
{
	/** virtual call to return a caching configuration interface */
	public GetProperty2 getConfig2(Tag tag, Scope scope);
}
