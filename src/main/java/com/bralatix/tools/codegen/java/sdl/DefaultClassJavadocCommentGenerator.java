/*
 * Prints the description, extra and see sections of a generated class javadoc from the tag
 * parameters and an optional extra comment. Subclasses supply only the description paragraphs, and
 * this class separates them with a blank javadoc line and a <p> tag.
 */
package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.tools.codegen.java.ClassJavadocCommentGenerator;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

abstract class DefaultClassJavadocCommentGenerator implements ClassJavadocCommentGenerator {

  final TagFileGenerator.Parameters params;
  final String extraComment;

  DefaultClassJavadocCommentGenerator(
      TagFileGenerator.Parameters params,
      String extraComment) {

    this.params = params;
    this.extraComment = extraComment;
  }

  @Override
  public final void printTagDescription(PrintWriter out) {
    Collection<String> blocks = getDescriptionBlocks();

    // An empty collection prints nothing, not even the leading newline.
    if (blocks.isEmpty()) {
      return;
    }

    final Iterator<String> iter = blocks.iterator();

    if (iter.hasNext()) {
      out.print('\n');
      ClassJavadocCommentGenerator.printSplitLines(out, iter.next());

      while (iter.hasNext()) {
        // For blocks A and B the output is a newline, A's lines, " *", " * <p>", then B's lines.
        out.print(" *\n * <p>\n");
        ClassJavadocCommentGenerator.printSplitLines(out, iter.next());
      }
    }
  }

  @Override
  public void printExtra(PrintWriter out) {
    if (extraComment != null) {
      out.print(" *\n * <p>\n");
      ClassJavadocCommentGenerator.printSplitLines(out, extraComment);
    }
  }

  @Override
  public void printSee(PrintWriter out) {
    final var methods = params.getMethods();

    final Iterator<String> iter = methods.iterator();

    // The blank " *" separator is printed only when at least one see line follows it.
    if (iter.hasNext()) {
      out.print(" *\n");

      do {
        ClassJavadocCommentGenerator.printSeeLine(out, iter.next());
      } while (iter.hasNext());
    }
  }

  abstract Collection<String> getDescriptionBlocks();

}
