package com.bralatix.tools.codegen.java.sdl;

/**
 * Each constant records whether the tag's expression yields a boolean result or is a void call
 * judged only by whether it completes.
 */
enum BooleanTagType implements TagType
{
	/** Represents a tag that evaluates its body when a method returns true. */
	BOOLEAN(true),
	
	/** Represents a tag that evaluates its body if a method completes without throwing an exception. */
	VOID_AS_BOOLEAN(false);
	
	private final boolean expressionReturnsResult;
	
	private BooleanTagType(boolean expressionReturnsResult)
	{this.expressionReturnsResult = expressionReturnsResult;}
	
	public final boolean expressionReturnsResult()
	{return expressionReturnsResult;}
	
	@Override
	public final TagFileGenerator get()
	{return new BooleanTagFileGenerator(this);}
}
