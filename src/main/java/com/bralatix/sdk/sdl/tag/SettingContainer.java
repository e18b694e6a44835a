package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.settings.SettingManager;

/** Conditionally execute contents if there is a setting container processor for
  * the given name. If one is found, its container modifies the scope and the processor
  * is stored in scope. If not, the stored processor is set to null.
  *
  * <p>Configuration:
  * <pre>
<setting:container name="Example">
    ... do stuff ...
</setting:container>
     </pre>
 */

public class SettingContainer extends BooleanScopeTag
{
    public SettingContainer(Configuration config)
    {
        super(config);
    }

    public static final String ATTR_NAME = "name";


    /** Scope variable holding the current container processor.
      */
    public static final String VAR_CONTAINER_PROCESSOR = "current.ContainerProcessor";

    /**
     * True when a processor exists for the name; a missing name or setting manager counts as not
     * found.
     */
    public boolean isTrue(Scope scope)
    {
        String name = getAttributeValue(ATTR_NAME, scope, null);
        ContainerProcessor processor = null;
        if (name != null) {
            SettingManager mgr = scope.getContext().getSettingManager();
            if (mgr != null) {
                processor = mgr.getProcessor(name);
                if (processor != null) {
                    // The container adjusts the scope before the body runs.
                    processor.getContainer().modifyScope(scope);
                }
            }
        }
        // Always stored, so a null clears any processor left by an outer container.
        setCurrentContainerProcessor(scope, processor);
        return processor != null;
    }


    public static final ContainerProcessor getCurrentContainerProcessor(Scope scope)
    {
        return (ContainerProcessor )scope.getVariable(VAR_CONTAINER_PROCESSOR);
    }


    public static final void setCurrentContainerProcessor(Scope scope, ContainerProcessor processor)
    {
        scope.setVariable(VAR_CONTAINER_PROCESSOR, processor);
    }

}
