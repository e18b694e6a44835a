/*
 * Evaluates another template in place of this tag. A subclass supplies the Include to resolve and
 * says whether the target is static. eval resolves the target and builds a child scope in which
 * the tag's attributes become variables. It then exposes the tag's own children as the "*yield"
 * variable and evaluates the template there. For static includes, getVirtualLoopNoneChildren
 * forwards the target's virtual children, prefixed by a tag that replays this tag's attributes as
 * variables.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Include;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public abstract class IncludeTag extends Tag {

    /**
     * Replays a fixed list of attributes as variables in whatever scope it is evaluated in and
     * writes no output. It is built on an empty configuration under a fixed name.
     */
    public static final class IncludeAttributesTag extends LoopAlways {

        private final List<Attribute> attrs;

        public IncludeAttributesTag(List<Attribute> attrs) {
            super(SimpleProperties.getEmptyConfiguration("-include-attributes-"));
            this.attrs = attrs;
        }
        
        @Override
        public final void eval(Scope scope, PrintWriter out) throws IOException {
            for (Attribute attr : attrs) {
                VariableUtil.setAttributeAsVariable(scope, scope, attr);
            }
        }
        
    }

    protected static final class DefaultAutoAttributeVariableSetterRules implements Predicate<Attribute> {

        /**
         * One-shot flag: only the first attribute with the skipped name is filtered out, and later
         * ones with that name pass. For example, with "template" skipped, the attributes template,
         * x, template give false, true, true.
         */
        private boolean needToSkipFirstNamedAttribute = true;

        private final String attrNameToSkip;

        public DefaultAutoAttributeVariableSetterRules(String attrNameToSkip) {
            this.attrNameToSkip = attrNameToSkip;
        }

        @Override
        public final boolean test(Attribute attr) {
            String name = attr.getName();
            if (attrNameToSkip.equals(name) && needToSkipFirstNamedAttribute) {
                needToSkipFirstNamedAttribute = false;
                return false;
            }
            // make all attribute variables available
            return true;
        }
        
    }

    public static final String ATTR_TEMPLATE = "template";
    public static final String ATTR_VARIABLE = "variable";
    public static final String ATTR_REMAP = "remap";

    /**
     * Declared volatile, so a reassignment made by one thread is visible to other threads reading
     * the field.
     */
    protected volatile CompiledTemplate container;
    
    protected IncludeTag(Configuration config, CompiledTemplate container) {
        super(config);
        this.container = container;
    }

    @Override
    protected abstract String getTagNameForStack(Scope scope);

    @Override
    public String toString() {
        String baseString = super.toString();
        // The include target is appended only when it is known statically, giving for example
        // "base:target".
        String templateSpec = getStaticIncludeTargetIfAvailable();
        if (templateSpec == null) {
            return baseString;
        } else {
            return baseString + ":" + templateSpec;
        }
    }

    protected abstract Include getInclude(Scope scope);
    protected abstract boolean isStaticInclude();
    protected abstract String getStaticIncludeTargetIfAvailable();
    
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        Include include = getInclude(scope);
        // A missing include or template makes the tag produce no output, and its children are not
        // evaluated.
        if (include == null) {
            return;
        }
        Template template = include.getTemplate();
        if (template == null) {
            return;
        }
        Scope s = createScopeWithAttributesAsVariables(scope, getAutoAttributeVariableSetterRules(scope));
        // The try-with-resources keeps s as the current scope only for this block and closes the
        // change even if evaluation throws.
        try (Resource scopeChange = changeCurrentScope(s)) {
            if (hasChildren()) {
                // The tag's body is wrapped in a new pass-through tag, so the included template
                // can evaluate the caller's content through "*yield".
                PassThroughTag yield = new PassThroughTag();
                yield.setChildren(getChildren());
                s.setVariable("*yield", yield);
            }
            template.eval(s, out);
        }
    }

    @Override
    public List<LoopNone> getVirtualLoopNoneChildren(Scope scope, boolean[] canCacheResult) {
        // The flag is set to false first; the nested call on the target receives the same array
        // and may change it.
        canCacheResult[0] = false;
        if (isStaticInclude()) {
            Include include = getInclude(scope);
            Template template = include == null ? null : include.getTemplate();
            if (template instanceof Tag) {
                Tag tag = (Tag)template;
                List<LoopNone> virtualLoopNoneChildren = tag.getVirtualLoopNoneChildren(scope, canCacheResult);
                if (!virtualLoopNoneChildren.isEmpty()) {
                    // There is one extra slot for the attributes tag, which goes first so the
                    // attributes exist as variables before the target's children run.
                    List<LoopNone> ret = new ArrayList<>(virtualLoopNoneChildren.size() + 1);
                    ret.add(new IncludeAttributesTag(getAttributes()));
                    ret.addAll(virtualLoopNoneChildren);
                    return ret;
                }
            }
        }
        // This is reached for non-static includes, unresolved targets, targets that are not tags,
        // and targets with no virtual children.
        return Collections.emptyList();
    }

    protected void reportIncludeError(Scope scope, Exception e) {
        reportIncludeError(scope, e.getMessage());
    }

    protected void reportIncludeError(Scope scope, String message) {
        // Nothing is reported unless the sdl debug channel is enabled; the line holds the message,
        // " at", this tag's stack entry, then the scope's trace.
        if (Debug.sdl.enabled()) {
            StringBuilder stackbuffer = new StringBuilder();
            stackbuffer.append(message).append(" at");
            addToStack(scope, stackbuffer);
            scope.buildStackTrace(stackbuffer);
            Debug.sdl.println(stackbuffer);
        }
    }

    protected Predicate<Attribute> getAutoAttributeVariableSetterRules(Scope scope) {
        // A new instance is built on each call because the predicate carries the one-shot skip
        // flag; a shared instance would skip "template" only once.
        return new DefaultAutoAttributeVariableSetterRules(ATTR_TEMPLATE);
    }

}
