package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Conditional execution of tags depending on the value of the attribute 'value' (it is possible to just use the 
 * empty attribute name as well.)
 *
 ** Example:
 *! ## Switch case with default tag.
 * 
 * ```html
 * <div id="${uniqueId}">
 * #markdownexample{#languages
 * #switch{#RegisterAccount.Language}
 *     #case{que}
 *     Quechuan first name
 *     #end-case
 *     #case-default
 *     The default case
 *     #end-case
 * #end-switch
 * }
 * </div>
 * ```
 * ::
 * _simple-table
 */
public class SwitchTag extends Tag {
    /**
     * Set in a child scope, so case tags can read it while the caller's scope never sees it.
     */
    public static final String VAR_SWITCH_VALUE = "switch.value";

    /**
     * Checks whether the given name is one of possible attribute names for a switch tag.
     * 
     * @param name 
     * @return true if the attribute name is valid for a switch tag.
     */
    public static final boolean isValueAttributeName(String name) {
        // An unnamed attribute counts the same as "value", so both #switch{x} and value="x" work.
        if ("".equals(name) || "value".equals(name)) {
            return true;
        } /** if **/
        return false;
    } /** isValueAttributeName **/

    /**
     * Evaluation occurs by
     *  <ol>
     *      <li>finding the first matching case,
     *      <li>evaluating its children.
     *  </ol>
     *  If no matching case could be found, only the child tags which are {@link CaseDefault} instances are
     *  evaluated (the default cases).
     * <p>
     * Additionally the special variable {@link #VAR_SWITCH_VALUE} is set with the value of the "value"-attribute of the
     * current switch instance.
     */    
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        String value = getValue(scope);
        // A missing value attribute skips the whole switch, including default cases.
        if (value == null) {
            return;
        } /** if **/

        // Tempscope to hold the switch.value
        Scope s = scope.create(this);
        s.setVariable(VAR_SWITCH_VALUE, value);

        // case tags are expected as children
        if (findAndEvaluateOneMatchingCase(s, out)) {
            // Only the first matching case runs; later matches and the default cases are skipped.
            return;
        } /** if **/
        
        // Every default case runs, in child order, not just the first one.
        findAndEvaluateAllDefaultCases(s, out);
    } /** eval **/

    /**
     * @param s
     * @param out 
     * @return true if and only if one matching case could be found and evaluated
     * @throws IOException 
     */
    private final boolean findAndEvaluateOneMatchingCase(Scope s, PrintWriter out) throws IOException {
        for (Template child : getChildren()) {
            if (evalIfTrue(s, out, child)) {
                return true;
            } /** if **/
        } /** for **/
        return false;
    } /** findAndEvaluateOneMatchingCase **/

    private final boolean evalIfTrue(Scope s, PrintWriter out, Template child) throws IOException {
        // Children that are not BooleanTag, such as text or default cases, are never treated as a
        // match here.
        if (!(child instanceof BooleanTag)) {
            return false;
        } /** if **/
        BooleanTag tag = (BooleanTag) child;
        if (tag.shouldEvaluateTrueChildren(s)) {
            // The match test and the evaluation both use the child scope, so they see
            // switch.value.
            tag.evalTrueChildren(s, out);
            return true;
        } /** if **/
        return false;
    }

    private final void findAndEvaluateAllDefaultCases(Scope s, PrintWriter out) throws IOException {
        for (Template child : getChildren()) {
            if (!(child instanceof CaseDefault)) {
                continue;
            } /** if **/
            child.eval(s, out);
        } /** for **/
    } /** findAndEvaluateAllDefaultCases **/
    
    /**
     * Searches for the explicit or implicit attribute "value" (an attribute without a name) and returns its evaluation
     * result.
     * 
     * @param scope
     * @return the evaluated value, or null if there is no such attribute
     */
    protected String getValue(Scope scope) {
        for (Attribute a : getAttributes()) {
            if (isValueAttributeName(a.getName())) {
                // The first qualifying attribute wins; any later "value" or unnamed attribute is
                // ignored.
                return a.eval(scope);
            } /** if **/
        } /** for **/
        return null;
    } /** getValue **/

}
