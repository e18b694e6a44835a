/*
 * Base for generators of custom tags, which take the parent class, the imports and the overridden
 * method signature from a CustomTagType.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;
import java.util.Set;

abstract class CustomTagFileGenerator<T extends CustomTagType> extends DefaultTagFileGenerator
{
	final T type;
	
	CustomTagFileGenerator(T type)
	{this.type = type;}
	
	@Override
	final Class<? extends Tag> getTagParentClass()
	{return type.getParentTagType();}
	
	@Override
	final Set<String> getBaseImports()
	{
		// Joins the parent and return type names with the signature's own imports. Sets.union
		// returns an unmodifiable view, not a copy.
		return Sets.union(
				ImmutableSet.of(
						type.getParentTagType().getName(),
						type.getAbstractMethodReturnType().getName()),
				type.getSignature().getImports());
	}
	
	@Override
	void generateBody(PrintWriter out, Parameters params)
	{TagFileGeneratorUtil.printCustomOverride(out, params, type.getSignature().getSignatureCode(), getDefaultValueCode());}
	
	/**
	 * Subclasses may override this. The base value null is passed unchanged to
	 * printCustomOverride.
	 */
	String getDefaultValueCode()
	{return null;}
}
