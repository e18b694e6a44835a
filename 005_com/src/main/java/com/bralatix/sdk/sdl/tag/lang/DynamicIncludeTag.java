package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.sdl.Text;

import org.apache.commons.lang3.StringUtils;

/**
 * An include tag whose target is named by its template attribute. A target
 * starting with '*' is looked up as a {@link Template} variable in the
 * {@link Scope}; any other target is remapped or loaded dynamically.
 *
 */
public class DynamicIncludeTag extends IncludeTag {

    /**
     * cached include if one was resolved through a named include
     * retrieved from a {@link SdlFactory}.
     */
    private volatile Template include_ = null;

    /**
     * default string of the name of the include this tag is
     * configured with or null if it is not statically
     * configured.
     */
    private volatile String fqIncludeName_ = null;

    /**
     * the function parent name, if we are an anonymous function of a parent,
     * then we access the parents names with "*yield" instead of prefixing with '$parent.'
     *
     */
    private final String functionParentName;

    /**
     * create an instance with a containing CompiledTemplate
     * and the name of the parent function used for "*yield".
     */
    public DynamicIncludeTag(CompiledTemplate container, String functionParentName) {
        super(container);
        this.functionParentName = functionParentName;
    }

    /**
     * create an instance without a containing CompiledTemplate
     * or parent function name.
     */
    protected DynamicIncludeTag() {
        this(null, null);
    }

    @Override
    public Configuration getConfiguration() {
        return getConfigurationOrEmptyConfiguration("[dynamic include SDL tag]");
    }

    /**
     * this is static if the <include> has a hard coded fixed path to the
     * included file eg: &lt;include&gt;path/to/file&lt;/include&gt;
     * this means the stack trace should be a little more pretty
     */
    @Override
    protected boolean isStaticInclude() {
        // Fixed-text templates are treated as static includes.
        Attribute template = getAttributeByName("template");
        return template != null && template.isFixedText();
    }

    /**
     * gets the non interpreted target of the include. Really does not decide
     * its final remapped value.
     *
     * @param scope the scope to resolve attributes against.
     *
     * @return the name of the object to retrieve as a Template to include.
     */
    protected String getTarget(Scope scope) {

        String ret = null;
        // Once cached, the fixed name is reused and the attribute is never evaluated again.
        if (fqIncludeName_ != null) {
            ret = fqIncludeName_;
        } else {
            // get the attribute,
            Attribute template = getAttributeByName("template");
            if (template != null) {
                ret = template.eval(scope);

                // if we are dealing with fixed text, then cache it
                // (so we do not need to reinvestigate attributes again)
                if (template.isFixedText()) {
                    // Only fixed text is cached, because evaluated expressions may differ per
                    // scope.
                    fqIncludeName_ = ret;
                }
            }
        }

        return ret;
    }

    @Override
    public String getTagNameForStack(Scope scope) {
        return getTarget(scope);
    }

    /**
     * gets the {@link Template} object to include.
     * Names starting with '*' are looked up as variables in the
     * {@link Scope}; other names are remapped or loaded dynamically.
     *
     * @return the {@link Template} object to include. A blank target gives
     * a pass-through tag, and a missing '*' target without a *default
     * attribute gives an error comment.
     */
    @Override
    public Template getInclude(Scope scope) {

        Template include = null;

        String target = getTarget(scope);

        // A blank or missing target yields a pass-through tag, not an error.
        if (StringUtils.isBlank(target)) {
            include = new PassThroughTag();
        }

        // check for functions
        else if (target.startsWith("*")) {

            Scope functionScope;
            if ("*yield".equals(target)) {
                // "*yield" is resolved in the enclosing function's scope, found by the parent's
                // name.
                functionScope = scope.findFunctionScope(functionParentName);
            }
            else {
                functionScope = scope;
            }

            // try to grab the function (assume a template) as default is we do not find the parameter
            Object obj = functionScope.getVariable(target);
            // A variable that is not a Template, including a null one, falls to *default.
            if (obj instanceof Template) {
                include = (Template) obj;
            }

            // get the template to include
            else {
                Attribute defaultAttribute = getAttributeByName("*default");
                if (defaultAttribute != null) {
                    include = defaultAttribute.getValue();
                } else {
                    reportIncludeError(scope, "Include failed. Template not found: '" + target + "' and no *default attribute");
                    // The error is written as an HTML comment, so the page still renders.
                    include = new Text("<!--XXX include failed. template not found: '" + target + "' and no *default attribute XXX-->");
                }
            }

        }

        // normal attribute
        else {
            // see if this tag is attached to a container
            SdlFactory sdl = container != null ? container.getSdlFactory() :
            scope.getContext().getSdlFactory();

            // remap and cache if able to do so
            include = getRemappedInclude(scope, target, false);
            // A remapped include always takes priority over the cached one.
            if (include == null) {
                // we may already have it cached
                if (include_ != null) {
                    include = include_;
                }

                // otherwise load it dynamically
                else {
                    include = getDynamicInclude(sdl, scope, target);

                    // if we have no dynamic variables, then cache
                    if (fqIncludeName_ !=  null) {
                        include_ = include;
                    }
                }
            }
        }

        return include;
    }
}
