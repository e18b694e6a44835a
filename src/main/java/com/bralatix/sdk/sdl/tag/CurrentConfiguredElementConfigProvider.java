/*
 * Supplies the configuration of whichever configured element a subclass reports as current.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public abstract class CurrentConfiguredElementConfigProvider<C extends ConfiguredElement> implements ConfigProvider {

    public final GetProperty getConfig(Tag tag, Scope scope) {
        C element = getConfiguredElement(scope);
        // Returns null rather than failing when there is no current element.
        if (element == null) return null;        
        return element.getConfiguration();
    }
    
    protected abstract C getConfiguredElement(Scope scope); 
    
}
