package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.iter.CollectionReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;

import java.util.Arrays;

/** ReferencesVariableTag is an inheritor of References TAG which supports using a
 * variable as a source for the ReferenceIterator.
 */
public class ReferencesVariableTag extends References {
	private volatile String configVariableName = null;

	// The variable name may be given by the configuration
	@Override
	public final void setConfiguration(Configuration config) {
		super.setConfiguration(config);
		this.configVariableName = VariableTag.getConfiguredVariableName(config);
	}

	@Override
	protected final ReferenceIterator getReferenceIterator(Scope scope) {
		// "index" is passed along with the variable name when reading its value.
		Object object = VariableUtil.getValueFromVariable(this, scope, VariableTag.getVariableName(this, scope, configVariableName), "index");
		
		// Order matters: a ReferenceIterator that is also Iterable must keep the first branch.
		return switch (object) {
			case ReferenceIterator iter -> iter;
			case Iterable<?> coll -> getIteratorFromCollection(coll);
			case Reference[] arr -> getIteratorFromCollection(Arrays.asList(arr));
			case null, default -> getIteratorFromOtherObject(object);
		};
	}

	protected ReferenceIterator getIteratorFromCollection(Iterable<?> collection) {
		return new CollectionReferenceIterator((Iterable<Reference>) collection);
	}

	/** Return a ReferenceIterator from a variable value which was not a ReferenceIterator,
	 * Iterable or Reference[].  By default we return no iterator here
	 * @param val -- the value of the variable
	 * @return ReferenceIterator -- that was derived from the value
	 */
	protected ReferenceIterator getIteratorFromOtherObject(Object val) {
		// Subclasses override this to accept other value types.
		return null;
	}

}
