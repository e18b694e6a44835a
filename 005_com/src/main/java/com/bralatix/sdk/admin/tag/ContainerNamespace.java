package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.settings.ContainerProcessor;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL Tag that prints a qualified namespace for a setting or other
 * container object.  The namespace includes the given name as well as the
 * name of the containing container.  This is done by using a {@link
 * SimplePropertyNameMapper}.
 *
 * <h3>{@value #ATTR_NAME} Attribute</h3>
 * <p>The {@value #ATTR_NAME} attribute specifies the <em>relative</em> name.
 * The qualified namespace is the namespace <em>relative to container name</em>.</p>
 */
public class ContainerNamespace extends Tag {
    public static final String ATTR_NAME = "name";


    /**
     * Unlike other tags in this package, a missing bound processor falls back to the manager's
     * default processor, obtained by passing a null name.
     */
    @Override
    public void eval(final Scope scope, final PrintWriter out) throws IOException {
        // Reads the raw variable with a cast, so a value of another type bound under this name
        // throws ClassCastException.
        ContainerProcessor processor = (ContainerProcessor) scope.getVariable(SettingContainerTag.VAR_CONTAINER_PROCESSOR);
        if (processor == null) {
            // getSettingManager() is assumed to be non-null here, unlike in SettingContainerTag,
            // which checks it.
            processor = scope.getContext().getSettingManager().getProcessor(null);
        }

        // Prints nothing, and logs nothing, when no processor is found.
        if (processor != null) {
            out.print(
                    SimplePropertyNameMapper.ns(
                            processor.getContainer().getName(),
                            this.getAttributeValue(ATTR_NAME, scope, null)));
        }
    }
}
