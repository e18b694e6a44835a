/*
 * Resolves a scope variable into a ProjectIterator. The variable name comes from the "variable"
 * attribute, falling back to the name loaded in the constructor. The retrieved value is then
 * adapted by its runtime type, giving the empty iterator when nothing matches.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.iter.CollectionProjectIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.RetrievalTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Arrays;

public class ProjectsVariableTag
    extends ProjectsTag
    implements RetrievalTag
{
    private static final String ATTR_VAR = "variable";

    private volatile String configVariableName = null;

    public ProjectsVariableTag(Configuration config) {
        super(config);
        // The fallback name is read from the configuration's "variable" property, with the
        // configuration's own name passed as the default.
        configVariableName =
            SimpleProperties.loadString(config, ATTR_VAR, config.getName());
    }

    @Override
    public final ProjectIterator getProjectIterator(Scope scope, ProjectSet set)
    {
        Object val =
            VariableLocalGet.retrieve(scope, this, getAttributeValue(
                ATTR_VAR, scope, configVariableName), "index");
        // An existing iterator is returned unchanged, Iterables and Project arrays are wrapped,
        // and any other value goes to getIteratorFromOtherObject.
        if (val instanceof ProjectIterator)
        {
            return (ProjectIterator) val;
        }
        else if (val instanceof Iterable)
        {
            return getIteratorFromCollection((Iterable<?>) val);
        }
        else if (val instanceof Project[])
        {
            return getIteratorFromCollection(Arrays.asList((Project[]) val));
        }
        // The default hook returns null, so unrecognised values, including a null variable, become
        // the empty iterator unless a subclass overrides the hook.
        ProjectIterator fromOther = getIteratorFromOtherObject(val);
        if (fromOther == null)
        {
            return ProjectIterator.EMPTY_PROJECT_ITERATOR;
        }
        else
        {
            return fromOther;
        }
    }

    protected ProjectIterator getIteratorFromCollection(Iterable<?> collection)
    {
        return new CollectionProjectIterator((Iterable<Project>) collection);
    }

    protected ProjectIterator getIteratorFromOtherObject(Object val)
    {
        return null;
    }

    @Override
    public final Object get(Scope scope, String name)
    {
        // Reads the variable straight from the scope without any type adaptation.
        return scope.getVariable(name);
    }
}
