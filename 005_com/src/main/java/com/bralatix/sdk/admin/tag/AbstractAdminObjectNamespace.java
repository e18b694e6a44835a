package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.ContainerProcessor;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Provides the String represenation of the name by which a stored setting value should be
 * managed in any {@link PropStore} storage space.
 */
public abstract class AbstractAdminObjectNamespace extends Tag {

    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {

        // The container processor is looked up first in the variable, and the default processor
        // obtained with a null key is used when the variable is not set.
        ContainerProcessor csm = (ContainerProcessor) scope.getVariable("current.ContainerProcessor");
        if (csm == null) {
            csm = scope.getContext().getSettingManager().getProcessor(null);
        }

        // Nothing is printed when no processor or admin object can be found, so the tag simply
        // renders empty.
        if (csm == null) {
            return;
        }

        AdminObject sc = getAdminObject(scope);
        if (sc == null) {
            return;
        }
        
        // The name is built in two steps, first the object name qualified by the attribute, then
        // that result qualified by the container name.
        String name = SimplePropertyNameMapper.ns(sc.getName(), getName(scope));
        
        out.print(SimplePropertyNameMapper.ns(csm.getContainer().getName(), name));
    }

    /**
     * @param scope -- current scope
     * @return the currently relevant admin object or null
     */
    protected abstract AdminObject getAdminObject(Scope scope);

    /**
     * @param scope -- current scope
     * @return the value currently specified or default
     */
    protected String getName(Scope scope) {

        // This is null when the attribute is absent.
        return getAttributeValue(ATTR_NAME, scope, null);
    }

    /**
     * Attribute holding the name of the stored value.
     */
    public static final String ATTR_NAME = "name";
}
