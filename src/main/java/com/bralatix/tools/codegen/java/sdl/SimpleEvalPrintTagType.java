/*
 * Two constants that differ only in useStringValueOf; get builds a SimpleEvalPrintTagFileGenerator
 * bound to the constant. canUseStringValueOfTag judges a reflected method by its return type.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.sdk.TractionId;
import com.bralatix.tools.codegen.java.JavaCodeGenUtil;

import java.lang.reflect.Method;

enum SimpleEvalPrintTagType implements TagType {
	STRING(false), STRING_VALUE_OF(true);

	/**
	 * Primitive, boxed primitive and TractionId returns pass whatever the method throws. Any other
	 * return type must have a declared toString, and the method must declare no checked
	 * exceptions.
	 */
	static boolean canUseStringValueOfTag(Method method) {
		final Class<?> returnType = method.getReturnType();
		if (returnType.isPrimitive() || JavaCodeGenUtil.isBoxedPrimitiveType(returnType) || TractionId.class.equals(returnType)) {
			return true;
		}
		if (JavaCodeGenUtil.hasDeclaredMethod(returnType, "toString")) {
			if (!JavaCodeGenUtil.hasDeclaredCheckedExceptions(method)) {
				return true;
			}
		}
		return false;
	}

	private final boolean useStringValueOf;

	SimpleEvalPrintTagType(boolean useStringValueOf) {
		this.useStringValueOf = useStringValueOf;
	}

	@Override
	public final TagFileGenerator get() {
		return new SimpleEvalPrintTagFileGenerator(this);
	}

	public final boolean useStringValueOf() {
		return useStringValueOf;
	}
}
