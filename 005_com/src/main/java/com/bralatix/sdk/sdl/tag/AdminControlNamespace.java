package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.ContainerProcessor;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Create a namespace for storing and retrieving palette/ element settings.
 * 
 * The namespace is built from the container name, the administration
 * control name and the "name" attribute.
 */
public class AdminControlNamespace extends Tag {
    public AdminControlNamespace(Configuration config) {
        super(config);
    }


    public static final String ATTR_NAME = "name";

    @Override
    public void eval(final Scope scope, final PrintWriter out) throws IOException {
        ContainerProcessor processor = (ContainerProcessor) scope
                        .getVariable("current.ContainerProcessor");

        // Without a processor in scope, the one returned for a null argument is used.
        if (processor == null) {
            processor = scope.getContext().getSettingManager().getProcessor(null);
        }

        AdminControl control = AdminControlTag.getCurrentAdminControl(scope);

        if (processor != null && control != null) {
            // Nested namespace: container name, then control name, then the "name" attribute;
            // nothing is printed if either lookup fails.
            out.print(PropNamespace.ns(PropNamespace.ns(processor.getContainer().getName(),
                            control.getName()), getAttributeValue(ATTR_NAME, scope, null)));
        }
    }
}
