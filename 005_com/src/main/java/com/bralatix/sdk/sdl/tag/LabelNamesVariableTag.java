package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.RetrievalTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Arrays;

/**
 * This class is a Tag intended to iterate over an externally specified collection of LabelName objects.
 * 
 *
 */
public class LabelNamesVariableTag extends LabelNamesTag implements RetrievalTag
{
	private static final String ATTR_VAR = "variable";
	
	/**
	 * Volatile so that a value set by setConfiguration is visible to threads that later evaluate
	 * the tag.
	 */
	private volatile String configVariableName = null;
    
    public LabelNamesVariableTag(Configuration config) {
        super(config);
        // When no "variable" property is configured, the configuration's own name is used as the
        // variable name.
        this.configVariableName = SimpleProperties.loadString(config, ATTR_VAR, config.getName());
    }

	/**
	 * Returns an iterator over the LabelName objects held in the variable named by the
	 * "variable" attribute (or the configuration). The value may be a LabelNameIterator,
	 * an Iterable or a LabelName array.
	 * 
	 * @param scope Scope
	 * @param labelNameSet LabelNameSet
	 * @return LabelNameIterator
	 */
	public final LabelNameIterator getLabelNameIterator(Scope scope, LabelNameSet labelNameSet)
	{
		// The "variable" attribute, when given, overrides the configured name.
		Object val = VariableLocalGet.retrieve(scope, this, getAttributeValue(ATTR_VAR, scope, this.configVariableName), "index");
		if (val instanceof LabelNameIterator)
		{
			return (LabelNameIterator) val;
		}
		else if (val instanceof Iterable)
		{
			return getIteratorFromCollection((Iterable<?>) val);
		}
		else if (val instanceof LabelName[])
		{			
			return getIteratorFromCollection(Arrays.asList((LabelName[]) val));
		}
		else 
		{
		    LabelNameIterator fromOther = getIteratorFromOtherObject(val);
		    if (fromOther == null) {
		        // Unsupported or null values give an empty iterator, not null, so eval always has
		        // something to loop over.
		        return LabelNameIterator.EMPTY_LABEL_NAME_ITERATOR;
		    } else {
		        return fromOther;
		    }
		}
	}
	
	/**
	 * The raw cast lets any Iterable through; element types are left for
	 * CollectionLabelNameIterator to handle.
	 */
	protected LabelNameIterator getIteratorFromCollection(Iterable<?> collection) {
        return new CollectionLabelNameIterator((Iterable) collection);	    
	}
	
    /**
     * Hook for subclasses that accept other value types; returning null means unsupported.
     */
    protected LabelNameIterator getIteratorFromOtherObject(Object val) {
        return null;
    }	
	
	/**
	 * Retrieval reads straight from scope variables by key.
	 */
	public final Object get(Scope scope, String key)
	{
	    return scope.getVariable(key);
	}
}
