package com.bralatix.sigreq.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;
import com.bralatix.sigreq.SignatureRequirementType;
import com.bralatix.sigreq.SignatureRequirementUtil;

import java.util.Iterator;

public final class SignatureRequirementTypesVariableTag extends SignatureRequirementTypes {

	public SignatureRequirementTypesVariableTag(Configuration config) {
		super(config);
	}

	public final Iterable<SignatureRequirementType> getSource(Scope scope) {
		Object value = VariableTag.getVariableValue(this, scope);
		if (value == null) {
			logMissingObjectWarning(scope, new MissingObjectException("Collection/Iterator of SignatureRequirementType"));
			return null;
		}

		if (value instanceof Iterator) {
			// An Iterator is wrapped as a single-use Iterable: a second iteration sees it already
			// exhausted.
			return () -> (Iterator<SignatureRequirementType>) value;
		} else if (value instanceof Iterable) {
			// This iterator only probes the first element; the result uses the original iterable,
			// so that iterable must be able to iterate again.
			Iterator<?> iter = ((Iterable<?>) value).iterator();
			//Odd but try to determine if we got a SigReq.. report other cases as empty.  It is a vaguely
			//generic Foreach..
			if (iter.hasNext()) {
				Object first = iter.next();
				// Only the first element is checked. A first String means the whole iterable is
				// treated as type names, and a later element of another type is not caught here.
				if (first instanceof String) {
					//Presume name strategy is common across Iterables .. 
					return SignatureRequirementUtil.getTypes((Iterable<String>) value);
				}
				if (first instanceof SignatureRequirementType) {
					//Else presume an iterable of these
					return (Iterable<SignatureRequirementType>) value;
				}
			}
			//This iterable was empty or its first element was of another type - just return empty
			return ImmutableList.of();
		}

		// Values that are neither Iterator nor Iterable are reported by class name and yield null,
		// like a missing variable.
		logWarning(scope, new ClassCastException(value.getClass().getName()), VariableTag.getVariableName(this) + " does not appear to be an Iterable/Iterator of SignatureRequirementType or String.");
		return null;
	}

}
