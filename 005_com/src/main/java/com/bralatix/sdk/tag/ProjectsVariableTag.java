package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.CollectionProjectIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;

import java.util.Arrays;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Iterates projects held in a local data variable whose name comes from the configuration or the
 * tag.
 */
public class ProjectsVariableTag extends AbstractProjectsTag {

    /**
     * Name of the local data variable that holds the list of projects.
     */
    private volatile String configVariableName = null;

    /** Instantiates this object. */
    public ProjectsVariableTag() {
        super();
    }

    @Override
    public final void setConfiguration(final Configuration configuration) {
        super.setConfiguration(configuration);
        // The configured variable name is cached here, and volatile makes the write visible to
        // threads that evaluate the tag later.
        configVariableName = VariableTag.getConfiguredVariableName(configuration);
    }

    /**
     * Get an iterator of projects in this {@link ProjectsVariableTag}.This implementation looks in a local data
     * variable and retrieves the value.Valid types for this object are {@link ProjectIterator}, {@link Iterable} of
     * {@link Project}s and arrays of {@link Project}s.
     *
     * @param scope Local data scope.
     * @return an iterator of projects in this {@link ProjectsVariableTag}.
     */
    @Override
    public final ProjectIterator getProjectIterator(final Scope scope) {
        final Object val = VariableUtil.getValueFromVariable(this, scope, VariableTag.getVariableName(this, scope, configVariableName), "index");
        return switch(val) {
            case final ProjectIterator iter -> iter;
            // The raw cast accepts any Iterable, so elements are not checked to be Projects here.
            case final Iterable<?> list -> getIteratorFromCollection(list);
            case final Project[] arr -> getIteratorFromCollection(Arrays.asList(arr));
            // Unsupported values and null yield an empty iterator unless a subclass handles them
            // in getIteratorFromOtherObject.
            case null, default -> ObjectUtils.defaultIfNull(getIteratorFromOtherObject(val), ProjectIterator.EMPTY_PROJECT_ITERATOR);
        };
    }

    protected ProjectIterator getIteratorFromCollection(final Iterable<?> collection) {
        return new CollectionProjectIterator((Iterable) collection);
    }

    /**
     * This is a hook for subclasses. A null return makes the caller fall back to the empty
     * iterator.
     */
    protected ProjectIterator getIteratorFromOtherObject(final Object val) {
        return null;
    }

}
