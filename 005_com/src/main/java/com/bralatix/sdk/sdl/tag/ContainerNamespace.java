/*
 * Prints the "name" attribute namespaced under the current container's name via PropNamespace.ns.
 * The processor comes straight from the "current.ContainerProcessor" scope variable, falling back
 * to the setting manager's processor for a null key. If neither exists, nothing is printed.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.settings.ContainerProcessor;

import java.io.IOException;
import java.io.PrintWriter;

public class ContainerNamespace extends Tag {
    public ContainerNamespace(Configuration config) {
        super(config);
    }


    public static final String ATTR_NAME = "name";
    
    public void eval(Scope scope, PrintWriter out) throws IOException {
        ContainerProcessor processor = (ContainerProcessor)scope.getVariable("current.ContainerProcessor");
        if (processor == null) processor = scope.getContext().getSettingManager().getProcessor(null);
        if (processor != null) out.print(PropNamespace.ns(processor.getContainer().getName(),getAttributeValue(ATTR_NAME,scope,null)));        
    }

}
