/*
 * Template for writing one tag source file. generate writes the header, package, imports, class
 * opening, body and closing to the writer in that fixed order. Subclasses supply the imports, the
 * parent class, the Javadoc generator and the body.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.google.common.collect.Sets;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

abstract class DefaultTagFileGenerator implements TagFileGenerator
{
	abstract Set<String> getBaseImports();
	abstract JavadocClassCommentGenerator getJavadocClassCommentGenerator(Parameters params);
	abstract void generateBody(PrintWriter out, Parameters params); 
	
	Class<? extends Tag> getTagParentClass()
	{return Tag.class;}
	
	@Override
	public final void generate(
			PrintWriter out,
			Parameters params) throws IOException
	{
		TagFileGeneratorUtil.printFileHeaderComment(out);
		TagFileGeneratorUtil.printPackage(out, "com.bralatix.sdk.sdl.tag.auto");
		TagFileGeneratorUtil.printImports(
				out,
				Sets.union(getBaseImports(), params.getImports()));
		// Only the parent's simple name is written, so the parent class must be among the imports.
		// BooleanTagFileGenerator and CustomTagFileGenerator both include it in getBaseImports.
		TagFileGeneratorUtil.printClassOpen(
				out,
				params.getClassName(),
				params.getImplementsInterfaceName(),
				getTagParentClass().getSimpleName(),
				getJavadocClassCommentGenerator(params));
		generateBody(out, params);
		TagFileGeneratorUtil.printClassClose(out);
	}
}
