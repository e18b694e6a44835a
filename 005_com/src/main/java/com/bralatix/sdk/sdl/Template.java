package com.bralatix.sdk.sdl;

import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.NullPrintWriter;
import com.bralatix.sdk.util.StringWriteUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.Consumer;

/**
 * A template is a piece of a program that can be evaluated. Text templates contain static text;
 * when a text template is evaluated, the text is simply written to the output. Tag templates
 * contain tags. See Tag for more information on what a tag is.
 * 
 * @see Tag
 */
public interface Template {
  /** Evaluates this template in the given scope writing the results to the given writer */
  public void eval(Scope scope, PrintWriter sink) throws IOException;

  /**
   * Evaluates only for side effects such as variable assignments; all output goes to a writer that
   * discards it.
   */
  public default void evalIgnoringOutput(Scope scope) throws IOException {
    eval(scope, NullPrintWriter.createDefaultInstance());
  }

  /**
   * convenience method that evaluates this template in the given scope and returns the output as a
   * string instead of writing the output to a writer
   * 
   * @throws IOException
   */
  public default String getEvalResult(Scope scope) throws IOException {
    // Any IOException raised while evaluating is passed back to the caller as that type rather
    // than wrapped.
    return StringWriteUtil.getPrintedString(getEvalOperation(scope), IOException.class);
  }
  
  public default Consumer<PrintWriter> getEvalOperation(Scope scope) {
    // The returned consumer defers evaluation until it is given a writer; IOUtil.runIOOperation
    // lets the checked IOException pass through the Consumer interface.
    return out -> IOUtil.runIOOperation(() -> eval(scope, out));
  }
}
