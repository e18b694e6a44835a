/*
 * Supplies the configuration of the container whose processor is current in the scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.settings.ContainerProcessor;

public class ContainerConfigProvider implements ConfigProvider {

    
    public GetProperty getConfig(Tag tag, Scope scope) {
        ContainerProcessor processor = SettingContainer.getCurrentContainerProcessor(scope);
        // Returns null when no container processor is current.
        if (processor == null) return null;        
        return processor.getContainer().getConfiguration();
    }
    
}
