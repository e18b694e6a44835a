package com.bralatix.sdk.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.view.ViewAction;

/**
 * An IconFactory instance represents a cache of icon information--e.g. what
 * icons are installed and what types they are.
 */
public interface IconFactory {

    IconFile getIconFile(String name, Icon.ImageResourceType size);

    /**
     * Action icons are resolved against the configuration of a protocol handler.
     */
    ViewAction.Icons getActionIcons(Configuration protoHandlerConfig);

}
