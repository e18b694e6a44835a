/*
 * Generates the source of a tag class extending BooleanTag, whose behaviour depends on the
 * BooleanTagType given at construction. DefaultTagFileGenerator drives the output, and this class
 * supplies the imports, the parent class, a Javadoc generator and the body. For BOOLEAN the body
 * overrides isTrue with an expression that returns a result. For VOID_AS_BOOLEAN it overrides
 * isTrue with a call that counts as true when it completes.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Set;

final class BooleanTagFileGenerator extends DefaultTagFileGenerator
{
	static final String METHOD_SIGNATURE = "public final boolean isTrue(Scope scope)";
	
	private static final Set<String> baseImports()
	{return ImmutableSet.of(BooleanTag.class.getName(), Scope.class.getName());}
	
	
	/**
	 * The %s in each template is filled with params.getCode(), the expression placed in the
	 * generated tag.
	 */
	static final String COMMENT_BOOLEAN_TAG = "This {@link BooleanTag} evaluates its true block if the expression {@code %s} is true.";
	static final String COMMENT_VOID_AS_BOOLEAN_TAG = "This {@link BooleanTag} evaluates its true block if invoking {@code %s} completes without throwing an exception.";
	static final String COMMENT_EXCEPTION_HANDLNG = "If a RuntimeException is thrown while attempting to evaluate the expression (which usually means a required object was missing from the current scope), it is caught and logged as a warning, and the else block, if any, is evaluated instead.";
	
	/**
	 * It is an inner class, not static, so it reads the enclosing generator's type. It passes no
	 * extra comment, so printExtra adds nothing.
	 */
	final class JavadocClassCommentGeneratorImpl extends DefaultJavadocClassCommentGenerator
	{
		private JavadocClassCommentGeneratorImpl(Parameters params)
		{super(params, null);}
		
		@Override
		final Collection<String> getDescriptionBlocks()
		{
			if (type.expressionReturnsResult())
				return List.of(
						COMMENT_BOOLEAN_TAG.formatted(params.getCode()),
						COMMENT_EXCEPTION_HANDLNG);
			return List.of(
					COMMENT_VOID_AS_BOOLEAN_TAG.formatted(params.getCode()),
					COMMENT_EXCEPTION_HANDLNG);
		}
	}
	
	
	private final BooleanTagType type;
	
	BooleanTagFileGenerator(BooleanTagType type)
	{this.type = type;}
	
	@Override
	final Class<? extends Tag> getTagParentClass()
	{return BooleanTag.class;}
	
	@Override
	final Set<String> getBaseImports()
	{return baseImports();}
	
	@Override
	final JavadocClassCommentGenerator getJavadocClassCommentGenerator(Parameters params)
	{return new JavadocClassCommentGeneratorImpl(params);}
	
	@Override
	final void generateBody(PrintWriter out, Parameters params)
	{
		// This must agree with getDescriptionBlocks, which picks its wording from the same flag.
		if (type.expressionReturnsResult())
			TagFileGeneratorUtil.printIsTrueOverride(out, params);
		else
			TagFileGeneratorUtil.printIsTrueTestRunOverride(out, params);
	}
}
