package com.bralatix.sdk.props;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Default implementation for {@link PropEditingInterface} that allows the implementation to provide an SDL
 * template specification that can be used to render a form component for the selected property.
 *
 */
abstract public class AbstractPropEditingInterface implements PropEditingInterface {

    /**
     * A template that is a Tag gets its own child scope filled by modifyScope; any other template
     * is evaluated directly in the caller's scope without the property variables.
     */
    @Override
    public final void renderFormComponent(Scope scope, PrintWriter out, GetProperty namespace) throws IOException {
        SdlFactory sdl = scope.getContext().getSdlFactory();
        Template template = sdl.createInclude(getFormComponentSdlTemplateSpec());
        if (template instanceof Tag) {
            renderFormComponent((Tag) template, scope, out, namespace);
        }
        else {
            template.eval(scope, out);
        }
    }


    private final void renderFormComponent(Tag tag, Scope scope, PrintWriter out, GetProperty namespace) throws IOException {
        // A child scope keeps the property variables from leaking into the caller's scope.
        scope = scope.create(tag);
        modifyScope(scope, namespace);
        tag.eval(scope, out);
    }


    /**
     * @return an sdl template specification for this property file
     */
    abstract protected String getFormComponentSdlTemplateSpec();


    /**
     * Add values to the loop context for this property within the passed scope.
     *
     * @param scope the scope to add the variables to
     * @param namespace the getpropertyinterface descendent to
     * retrieve this property's values from
     */
    abstract protected void modifyScope(Scope scope, GetProperty namespace);

}
