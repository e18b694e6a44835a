/*
 * Base Javadoc generator that prints description blocks from subclasses, an optional extra
 * paragraph, and one see line for each method in params.getMethods().
 */
package com.bralatix.tools.codegen.java.sdl;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

abstract class DefaultJavadocClassCommentGenerator implements JavadocClassCommentGenerator
{
	final Parameters params;
	final String extraComment;
	DefaultJavadocClassCommentGenerator(Parameters params, String extraComment)
	{
		this.params = params;
		this.extraComment = extraComment;
	}
	
	abstract Collection<String> getDescriptionBlocks();
	
	@Override
	public final void printTagDescription(PrintWriter out)
	{
		Collection<String> blocks = getDescriptionBlocks();
		if (blocks.isEmpty())
			return;
		Iterator<String> iter = blocks.iterator();
		if (!iter.hasNext())
			return;
		// Blocks after the first are set off by a blank comment line and a <p> line. For example,
		// two blocks print a newline, block one, " *", " * <p>", then block two.
		out.print('\n');
		JavadocClassCommentGenerator.printSplitLines(out, iter.next());
		while (iter.hasNext())
		{
			out.print(" *\n * <p>\n");
			JavadocClassCommentGenerator.printSplitLines(out, iter.next());
		}
	}
	
	@Override
	public void printExtra(PrintWriter out)
	{
		if (extraComment != null)
		{
			out.print(" *\n * <p>\n");
			JavadocClassCommentGenerator.printSplitLines(out, extraComment);
		}
	}
	
	@Override
	public void printSee(PrintWriter out)
	{
		Iterator<String> methods = params.getMethods().iterator();
		if (!methods.hasNext())
			return;
		// The blank separator line is printed only when at least one method follows.
		out.print(" *\n");
		do
			JavadocClassCommentGenerator.printSeeLine(out, methods.next());
		while (methods.hasNext());
	}
}
