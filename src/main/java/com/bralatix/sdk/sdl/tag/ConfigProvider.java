package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * An interface for providers of {@link com.bralatix.sdk.Configuration configurations} to tags.
 * 
 *
 */
public interface ConfigProvider
{
	/** virtual call with a caching configuration interface */
	public GetProperty getConfig(Tag tag, Scope scope);
}
