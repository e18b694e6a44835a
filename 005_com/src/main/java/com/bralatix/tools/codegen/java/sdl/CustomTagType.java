/*
 * Gives the parent tag class, the abstract method return type and the signature of a custom tag.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.sdk.sdl.Tag;

interface CustomTagType extends TagType
{
	Class<? extends Tag> getParentTagType();
	Class<?> getAbstractMethodReturnType();
	MethodSignature getSignature();	
}
