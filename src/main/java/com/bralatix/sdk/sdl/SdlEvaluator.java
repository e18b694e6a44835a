package com.bralatix.sdk.sdl;

import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionWriter;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.NullPrintWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * An evaluator is a reusable interface to a SDL script that
 * can cache the compile tree and let you reapply without
 * re-compiling it.
 *
 * These can come from {@link SdlFactory#createSdlEvaluator(Context, String)}.
 *
 * @see Scope
 */
public interface SdlEvaluator {
    boolean isValid();

    /**
     * Get the current scope.  Use with care.
     */
    Scope getScope();

    /**
     * Create a new scope.  This is a new scope
     * based off the existing scope with existing values.
     * This is only needed if a compiled a template has internal
     * matching and you need to control the variables
     * available in the template.
     */
    Scope newScope();

    /**
     * Put a scope back in.  This is usually something that was
     * returned by newScope().
     */
    void setScope(Scope scope);

    /**
     * Simple pass through to the evaluator's data model.
     */
    void setVariable(String key, Object value);

    /**
     * Set a list of user defined strings
     */
    void setVariables(GetProperty properties);

    /**
     * Set a list of user defined strings
     */
    void setVariables(Map<String,?> properties);

    /**
     * Set variables from matching arrays of names and values
     */
    void setVariables(String[] names, Object[] values);

    /**
     * Evaluate the script and return the output.
     * @return the string of the output or "" on error
     */
    String eval();

    /**
     * Evaluate the script and print output to the print writer.
     */
    void eval(PrintWriter out) throws IOException;

    /**
     * Evaluate the script and print output to the writer.
     */
    void eval(TractionWriter out) throws IOException;

    /**
     * Evaluate the script and print output to the output stream.
     */
    void eval(TractionOutputStream out) throws IOException;

    /**
     * Like {@link #eval(PrintWriter)}, but uses {@link NullPrintWriter}.
     */
    default void evalIgoringOutput() throws IOException
    {
        // Runs the script for its side effects, such as variable changes, and throws the output
        // away.
        this.eval(NullPrintWriter.createDefaultInstance());
    }
}
