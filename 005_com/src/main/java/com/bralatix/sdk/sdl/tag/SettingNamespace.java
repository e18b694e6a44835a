package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.settings.ContainerProcessor;

import java.io.IOException;
import java.io.PrintWriter;

/** Add the proper namespace to a name,
  * based on the ::setting.store variable value and ::current.ContainerProcessor variable value.
  * Prints the container name, the separator (default "_") and the store's fully
  * qualified form of the name. Prints nothing without a container processor or store.
  *
  * <p>Configuration:
  * <pre>
<functional-namespace:setting name="ColorMode" separator="_" />
     </pre>
  */

public class SettingNamespace extends Tag
{
    public SettingNamespace(Configuration config) {
        super(config);
    }

    public static final String ATTR_NAME               = "name";

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        // Without a container processor in scope, fall back to the default one.
        ContainerProcessor processor = (ContainerProcessor )scope.getVariable(SettingContainer.VAR_CONTAINER_PROCESSOR);
        if (processor == null && scope.getContext().getSettingManager() != null) {
            // Only when the context has a setting manager.
            processor = scope.getContext().getSettingManager().getProcessor(null);
        }
        ReadOnlyPropStore store = (ReadOnlyPropStore )scope.getVariable("setting.store");
        if (processor != null && store != null) {
            // Example: container "Main", separator "_", name "ColorMode" prints "Main_" followed
            // by the store's qualified name.
            out.print(processor.getContainer().getName() + getAttributeValue("separator", scope, "_"));
            out.print(store.fullyQualify(getAttributeValue(ATTR_NAME, scope, null)));
        }
    }

}
