package com.bralatix.sdk.sdl;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.NullPrintWriter;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.SingleThreadPrintWriter;
import com.bralatix.sdk.util.StringWriteUtil;

import java.io.Flushable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * A node of a compiled template that writes its output to a PrintWriter when evaluated in a Scope.
 */
public interface Template {

   public static interface Visitor {
      public void onTemplate(Template instance);

      /** Logically surrounds "onTemplate" calls that are on child Templates of the container Template, which itself was the last thing passed to onTemplate. */ 
      public Resource startChildren();
   }

   /**
    * A visitor that writes an indented tree of the Templates it has been visited on to its writer. 
    */
   @Beta
   public static final class StructureToString implements Visitor, Flushable {
      /**
       * Holds the line being built; null means nothing is pending, so a line is printed only once
       * the next line starts, children start, or a flush happens.
       */
      private StringBuilder buffer;
      private final PrintWriter out;
      private int indentLevel;
      
      StructureToString(StringWriter sw) {
         // Only this constructor wraps the writer itself; the other uses the caller's writer as
         // given.
         out = SingleThreadPrintWriter.createInstance(sw, false);
         indentLevel = 0;
      }
      
      StructureToString(PrintWriter out) {
         this.out = out;
         indentLevel = 0;
      }
      
      @Override public final void onTemplate(Template template) {
         startLine();
         printIndent();
         buffer.append(template);
      }
      
      /**
       * The pending parent line is printed before the depth rises so it keeps its own indent;
       * closing the returned Resource undoes the depth change.
       */
      @Override public final Resource startChildren() {
         flushBuffer();
         indentLevel++;
         return ResourceUtil.createResourceWithTaskOnClose(this::endChildren);
      }
      
      /**
       * Must run once per startChildren call, or every following line keeps the deeper indent.
       */
      private final void endChildren() {
         indentLevel--;
         flushBuffer();
      }
      
      
      /**
       * Not called anywhere in the shown code.
       */
      private final void appendTextLine(String text) {
         startLine();
         printIndent();
         buffer.append(text);
      }
      
      @Override public final void flush() {
         flushBuffer();
         out.flush();
      }
      
      /**
       * Clears the buffer after printing so the same line is never printed twice.
       */
      private final void flushBuffer() {
         if (buffer != null) {
            out.println(buffer);
            buffer = null;
         }
      }
      
      /**
       * Prints any unfinished line first, so each onTemplate call yields exactly one output line.
       */
      private final void startLine() {
         if (buffer != null) {
            out.println(buffer);
         }
         buffer = new StringBuilder(); //TODO StringBuilder pool?
      }
      
      /**
       * Depth 0 gets no prefix; depth 1 gets "  |-"; depth 3 gets "   |   |  |-".
       */
      private final void printIndent() {
         if (indentLevel > 0) {
            buffer.append(StringUtils.repeat("   |", indentLevel - 1));
            buffer.append("  |-"); //TODO constant
         }
      }
   }

   public void eval(Scope scope, PrintWriter out) throws IOException;
   
   /** Useful if the side effects of evaluation are desired but generated output should be thrown away. */
   public default void evalIgnoringOutput(Scope scope) throws IOException {
      eval(scope, NullPrintWriter.createDefaultInstance());
   }
   
   /**
    * Convenience method to capture this Template's evaluation result as a String.
    * 
    * @param scope The Scope to evaluate this Template in.
    */
   public default String getEvalResult(Scope scope) throws IOException {
      // IOException is passed to the helper as the type that eval failures are surfaced as.
      return StringWriteUtil.getPrintedString(getEvalOperation(scope), IOException.class);
   }
   
   /**
    * Convenience method to generate an operation to evaluate this template in the given scope.
    * 
    * @param scope The Scope to use if/when evaluating this Template.
    */
   public default Consumer<PrintWriter> getEvalOperation(Scope scope) {
      // The lambda goes through IOUtil because Consumer cannot throw the IOException from eval.
      return out -> IOUtil.runIOOperation(() -> eval(scope, out));
   }
   
   /**
    * Visits only this node; containers have to override this to report their children inside
    * startChildren.
    */
   public default void visit(Visitor visitor) {
      visitor.onTemplate(this);
   }
   
   //FIXME add alternative String impls, keeping with the decorator pattern
   
   @Beta
   public default String toStructureString() {
      // Falls back to toString, so the output is whatever each implementation prints there.
      return toString();
   }   
   
   @Beta
   public default void printStructureString(PrintWriter out) {
      out.print(toStructureString());
   }

   @Beta
   public default boolean isValid() {
      return true;
   }
}
