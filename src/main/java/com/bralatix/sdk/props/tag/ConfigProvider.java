package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * This interface provides a method to get a {@link GetProperty} implementation
 * from which to load scope data. The {@link Tag} instance invoking this method
 * is provided so that configuration and scope information may be used to
 * enhance the use of the provider. All implementations provided must also
 * implement a empty argument constructor that is properly accessible.
 *
 */
public interface ConfigProvider {

    /**
     * This method is invoked to obtain a {@link GetProperty} implementation. If a
     * configuration was not available, then null must be returned.
     *
     */
    public GetProperty getConfig(Tag t, Scope s);

}
