/*
 * Reads the set stored under "comment_reference_types" and turns it into a types bitmask plus a
 * set of custom type names. getCustomTypeNames returns that same live set, not a copy.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.LinkedHashSet;
import java.util.Set;

public final class CommentReferenceTypes {
	private final int typesMask;
	private final Set<String> customTypeNames;
	
	public static final CommentReferenceTypes getInstanceFromUserProperties(final GetProperty store) {
		// Handed to getVerbTypeMask and then kept as is; LinkedHashSet keeps the names in
		// insertion order.
		final Set<String> customTypeNames = new LinkedHashSet<String>();
		int typesMask = ReferenceType.getVerbTypeMask(SimpleProperties.loadSet(store, "comment_reference_types"),
				customTypeNames);
		
		// Always include this reference type, whatever the stored settings say.
		typesMask |= 0x40;
		
		return new CommentReferenceTypes(typesMask, customTypeNames);
	}
	
	private CommentReferenceTypes(final int typesMask, final Set<String> customTypeNames) {
		this.typesMask = typesMask;
		this.customTypeNames = customTypeNames;
	}
	
	public final int getTypesMask() {
		return typesMask;
	}
	
	public final Set<String> getCustomTypeNames() {
		return customTypeNames;
	}
}
