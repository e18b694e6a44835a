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
 * <P>Tag to process a list of projects held in a variable. 
 * The variable may hold a project iterator, an iterable of projects or an array of projects; other values
 * are handled by {@link #getIteratorFromOtherObject(Object)}.</P>
 * <PRE>
 * &lt;admin:AllProjects variable=&quot;allProjects&quot;/&gt;
 * &lt;project:Projects variable=&quot;allProjects&quot;&gt;
 *   ${proj:name}
 * &lt;/project:Projects&gt;
 * </PRE>
 * @see ProjectsTag
 *
 */
public class ProjectsVariableTag extends AbstractProjectsTag {

	/** The variable name recorded from the configuration, if any. */
	private final String configVariableName;
	
	/**
	 * Constructs the tag
	 * @param config The configuration
	 */
	public ProjectsVariableTag(Configuration config) {
		super(config);
		configVariableName = VariableTag.getConfiguredVariableName(config);
	}

	@Override
	public final ProjectIterator getProjectIterator(Scope scope) {
		
		// The variable name from the scope may override the configured one.
		Object val = VariableUtil.getValueFromVariable(this, scope, VariableTag.getVariableName(this, scope, configVariableName), "index");
		return switch (val) {
			case ProjectIterator iter -> iter;
			case Iterable<?> list -> getIteratorFromCollection(list);
			// Arrays are wrapped as lists so they share the collection path.
			case Project[] arr -> getIteratorFromCollection(Arrays.asList(arr));
            // Unrecognised values and null fall through here and become an empty iterator, not
            // null.
            case null, default -> ObjectUtils.getIfNull(getIteratorFromOtherObject(val), ProjectIterator.EMPTY_PROJECT_ITERATOR);
		};
	}
	
	/**
	 * Gets the iterator from a collection of some sort
	 * @param collection The collection to iterate over
	 * @return The iterator to save
	 */
	protected ProjectIterator getIteratorFromCollection(Iterable<?> collection) {
		// The raw cast assumes the iterable holds only projects; its elements are not checked
		// here.
		return new CollectionProjectIterator((Iterable) collection);
	}
	
	/**
	 * Gets the iterator from a source that is neither a {@link ProjectIterator}, an {@link Iterable} nor a
	 * project array. This implementation returns null, so the caller uses
	 * {@link ProjectIterator#EMPTY_PROJECT_ITERATOR}; subclasses may handle other types.
	 * @param source The object from which to get the iterator, if possible.
	 * @return The iterator to save, or null if we could not find one.
	 */
	protected ProjectIterator getIteratorFromOtherObject(Object source) {
		return null;
	}
}
