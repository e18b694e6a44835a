package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates the first true case for the switch statement's value.
 * <p>
 * The switch value is taken from the unnamed or {@code value} attribute of the
 * switch tag and stored in a new scope as the variable {@link #VAR_SWITCH_VALUE}.
 * Without such an attribute nothing is evaluated.
 * <p>
 * Children that derive from {@link BooleanTag} are evaluated in child order with
 * each subtag performing its own nary comparison.  Any other tag types are ignored.
 * <p>
 * Fall through is not supported.  Once a case evaluates true, its true children are
 * evaluated and no further case statements will be evaluated.
 * <p>
 * If no case evaluates true, all {@link CaseDefault} children are evaluated.
 * More complex switch logic can be achieved using nested switches.
*/
public class SwitchTag extends Tag {

    /**
     * Variable name under which the switch value is stored in the switch's scope.
     */
    public static final String VAR_SWITCH_VALUE = "switch.value";

    public static final boolean isValueAttributeName(String name) {
        // An unnamed attribute has the empty name, so both an unnamed attribute and one named
        // "value" supply the switch value.
        return "".equals(name) || "value".equals(name);
    }

    public SwitchTag(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        String value = getValue(scope);
        // Without a value attribute neither the cases nor the defaults run.
        if (value == null) return;          // no switch value

        // Cases and defaults run in a fresh child scope, so the switch value variable is gone
        // after the switch ends.
        Scope s = scope.create(this);
        s.setVariable(VAR_SWITCH_VALUE, value);

        // Defaults run only when no case matched; a match skips every CaseDefault child.
        if (findAndEvaluateOneMatchingCase(s, out)) return;
        findAndEvaluateAllDefaultCases(s, out);
    }

    /**
     * Find the first top level case tag with a value that evaluates the nary statement true.
     * Evaluate that case's children.
     * <p>
     * Loops over switch tag's children, dispatching to only BooleanTag children.
     * <p>
     * Return true for a found value, false for not found.
     *
     * @param s the scope to perform the nary evaluation and children evaluation in
     * @param out the writer to write true child evaluations to.
     * @return true if a case was found and evaluated, false if no case's value were true
     * @throws IOException if an I/O error occurs
     */
    private final boolean findAndEvaluateOneMatchingCase(Scope s, PrintWriter out) throws IOException {
        for (Template child : getChildren()) {
            // Stops at the first true case, giving no fall through; later cases are never tested.
            if (evalIfTrue(s, out, child)) return true;
        }
        return false;
    }

    /**
     * Write child evaluations to out if the BooleanTag resolves true in scope s.
     * <p>
     * Return true if the tag was a BooleanTag and it resolved true.
     * Return false if the tag was not a BooleanTag or it resolved false.
     *
     * @param s the scope to perform nary evaluation and children evaluations in
     * @param out the writer to write true child evaluations to
     * @param child the template to attempt to evaluate
     * @return true if the tag was a BooleanTag that resolved true, false otherwise
     * @throws IOException if an I/O error occurs
     */
    private final boolean evalIfTrue(Scope s, PrintWriter out, Template child) throws IOException {
        // Non-BooleanTag children, including plain text, are skipped here.
        if (child instanceof BooleanTag tag) {
            if (tag.shouldEvaluateTrueChildren(s)) {
                // Only the true branch of the case is evaluated, in the switch scope.
                tag.evalTrueChildren(s, out);
                return true;
            } else return false;
        } else {
            return false;
        }
    }

    /**
     * Evaluate all default tags.  Do not evaluate non-default tags.
     *
     * @param s the scope to evaluate the default cases in
     * @param out the writer to write the evaluations to
     * @throws IOException  if there an I/O error occurs
     */
    private final void findAndEvaluateAllDefaultCases(Scope s, PrintWriter out) throws IOException {
        for (Template child : getChildren()) {
            // Every CaseDefault child runs in child order, not just the first one.
            if (child instanceof CaseDefault) {
                child.eval(s,out);
            }
        }
    }

    /**
     * Get the value of the switch from the configured attribute.
     *
     * @param scope the scope to evaluate the attribute in
     * @return the switch value from the scope, or null if no value attribute was provided
     */
    protected String getValue(Scope scope) {
        for (Attribute a : getAttributes()) {
            // The first attribute with a matching name wins; a later unnamed or value attribute is
            // ignored.
            if (isValueAttributeName(a.getName())) {
                // May still return null when the attribute evaluates to null, which makes the
                // switch do nothing.
                return a.eval(scope);
            }
        }
        return null;
    }

}
