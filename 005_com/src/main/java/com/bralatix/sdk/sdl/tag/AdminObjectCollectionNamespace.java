package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.ContainerProcessor;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Create a namespace for storing and retrieving palette/ element settings.
 * 
 * The namespace is built from the container name, the administration
 * object collection name and the "name" attribute.
 */
public class AdminObjectCollectionNamespace extends Tag {
    public AdminObjectCollectionNamespace(Configuration config) {
        super(config);
    }


    public static final String ATTR_NAME = "name";

    @Override
    public void eval(final Scope scope, final PrintWriter out) throws IOException {
        ContainerProcessor processor = (ContainerProcessor) scope
                        .getVariable("current.ContainerProcessor");

        if (processor == null) {
            // Without a processor in scope, the one returned for a null argument is used.
            processor = scope.getContext().getSettingManager().getProcessor(null);
        }

        AdminObjectCollection control = AdminObjectCollectionTag.getCurrentAdminObjectCollection(scope);

        if (processor != null && control != null) {
            // Nested namespace: container name, collection name, then the "name" attribute;
            // nothing is printed if either lookup fails.
            out.print(PropNamespace.ns(PropNamespace.ns(processor.getContainer().getName(),
                            control.getName()), getAttributeValue(ATTR_NAME, scope, null)));
        }
    }
}
