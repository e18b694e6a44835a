package tsi.util;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.UrlUtil;

import java.util.SequencedSet;

import org.apache.commons.lang3.StringUtils;

/**
 * A class that turns a set of widget token (or any complex token) properties into an RS expression
 * using the standard Tractiontools engine routines.
 *
 * <p>The inputs are considered to be in the form of name-value properties passed to the class
 * via the token properties and the token renderer configuration.</p>
 *
 */
public class RsWidgetTokenRenderer extends RsWidgetTokenUtil
{
    private static final RsWidgetTokenRenderer instance = new RsWidgetTokenRenderer();

    /**
     * Internal interface used to dereference the various parameters needed to render RS properly
     * and therefore must be implemented by objects that will be passed to
     * {@link RsWidgetTokenRenderer#render(RenderParameters)}.
     */
    public interface RenderParameters
    {
        /**
         * @return the properties set in the RS dialog. If there are properties that should be
         *         suppressed, use {@link #getWidgetTokenLocalProperties()}.
         */
        public abstract GetProperty getWidgetTokenProperties();

        /**
         * A way of suppressing the addition of a token attribute even if it has a non-blank value
         * in {@link #getWidgetTokenProperties()}.
         *
         * <p>To have a non-blank value appear in the token, that property name should *also*
         * have a non-null value in the result here.</p>
         *
         * @return the local properties; a property without a value here gets no written token
         *         attribute.
         */
        public abstract GetProperty getWidgetTokenLocalProperties();

        /**
         * @return the "type" of token -- e.g. "media" or "frame", suitable for use in rendering.
         */
        public abstract String getTokenType();

        /**
         * What is the attribute name to use for the given property?
         *
         * @param propertyName the property name, which may or may not correspond directly to the
         *            attribute name. For example, certain token attributes are prefixed with "RS_".
         *            This will be called <code>n</code> times for <code>n</code> properties.
         *
         * @return the attribute name to use, relative to the token. May be blank to indicate
         *         a positional parameter.
         */
        public abstract String getPreferredTokenAttributeName(String propertyName);

        /**
         * @return the names of all the properties that should be used in building this RS
         *         expression.
         */
        public abstract SequencedSet<String> getAllPropertyNames();

        /**
         * @param propertyName the property name.
         * @return <code>true</code> if this property is required and should generate an error result
         * when unspecified.
         */
        public abstract boolean isRequiredProperty(String propertyName);

        /**
         * @return the set of configuration properties for the token renderer.
         */
        public abstract GetProperty getTokenRendererConfiguration();

    }

    /**
     * A data object to hold state that's being used by the different methods in this class.
     */
    private static class Data
    {
        public final RenderParameters params;
        public final StringBuilder expr;
        public final StringBuilder errors;
        public final SequencedSet<String> allPropertyNames;

        /**
         * Initializing constructor.
         */
        private Data(RenderParameters params)
        {
            this.params = params;
            this.expr = new StringBuilder();
            this.errors = new StringBuilder();
            // Media handling removes names from this set, which is the set the caller returned and
            // not a copy made here.
            this.allPropertyNames = params.getAllPropertyNames();
        }

    }

    /**
     * This is a simple contained object returned by the main render method to indicate the result. It
     * contains the RS expression for the token, blank if there were errors. There is no URL
     * business like in {@link RsLinkTokenRenderer.Result}.
     *
     * @see #render(RenderParameters)
     */
    public static final class Result
    {
        private final String expr;
        private final String errors;

        /**
         * Internal constructor; class result constructed by the main renderer method.
         *
         * @param d the render state holding the expression and errors
         */
        private Result(Data d)
        {
            this.errors = d.errors.toString();
            // Any error blanks the expression, so callers never get a partial widget token.
            if (this.errors.isEmpty())
            {
                this.expr = d.expr.toString();
            }
            else
            {
                this.expr = "";
            }
        }

        /**
         * @param expr the RS expression
         * @param errors errors encountered
         */
        public Result(String expr, String errors)
        {
            this.expr = expr;
            this.errors = errors;
        }

        public String getWidgetTokenString()
        {
            return expr;
        }

        public String getErrors()
        {
            return errors;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object other)
        {
            if (other instanceof Result r)
            {
                if (!expr.equals(r.expr)) return false;
                if (!errors.equals(r.errors)) return false;
                return true;
            }
            return false;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode()
        {
            int hash = 1;
            hash = hash * 31 + expr.hashCode();
            hash = hash * 31 + errors.hashCode();
            return hash;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            return "expr=" + expr + "; errors=" + errors;
        }

    }

    /**
     * As singleton, this has no public constructors and the only way to get a reference is through
     * this static access point.
     *
     * @return the single instance of this class.
     */
    public static final RsWidgetTokenRenderer getInstance()
    {
        return instance;
    }

    private RsWidgetTokenRenderer()
    {
    }

    /**
     * Main external access point for this class.
     *
     * @param params the parameters, as a set of values that are selectively extracted and a set of
     *            names that are preferred attribute names to use for rendering.
     *
     * @return the result.
     */
    public final Result render(RenderParameters params)
    {
        Data data = new Data(params);

        startExpression(data);

        // Each stage runs only if the previous one succeeded; the closing "]]" is appended only
        // when no required attribute is missing.
        if (handleMediaTokenAttributes(data))
        {
            if (handleOtherAttributes(data))
            {
                endExpression(data);
            }
        }

        return new Result(data);
    }

    /**
     * Starts the RS expression with the <code>"[[ /token widgetkeyword"</code> sequence that is
     * preexisting on any widget token edit dialog.
     */
    private final void startExpression(Data data)
    {
        data.expr.append("[[").append(' ').append('/');
        if (requiresTokenKeyword(data))
        {
            data.expr.append("token");
            data.expr.append(' ');
        }
        data.expr.append(data.params.getTokenType());
        data.expr.append(' ');
    }

    /**
     * @return whether we need to put the "token" keyword into the expression in the path position.
     */
    private final boolean requiresTokenKeyword(Data data)
    {
        // if the rs keywords are not defined, we require that "token" be a part of the URL path
        if (SimpleProperties.loadList(data.params.getTokenRendererConfiguration(), "rskeywords").isEmpty())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Handles the special pre-pending of resource spec positional attributes that are only used by
     * media tokens.
     *
     * @return <code>false</code> if the required resource spec is missing, <code>true</code>
     *         otherwise.
     */
    private final boolean handleMediaTokenAttributes(Data data)
    {
        if (!isMediaToken(data))
        {
            return true; // do nothing
        }

        String resourceSpec = SimpleProperties.loadString(data.params.getWidgetTokenProperties(), "media_resource");
        if (StringUtils.isBlank(resourceSpec))
        {
            addTokenPropertyRequiredError(data, "media_resource");
            return false;
        }
        // The resource spec is written positionally first and then removed so the attribute loop
        // does not write it again.
        appendResourceSpec(data, resourceSpec.trim());
        data.allPropertyNames.remove("media_resource");

        String previewPropName = SimpleProperties.loadString(data.params.getTokenRendererConfiguration(), "media_preview_setting_name");
        if (StringUtils.isNotBlank(previewPropName))
        {
            String previewResourceSpec = SimpleProperties.loadString(data.params.getWidgetTokenProperties(), previewPropName);
            if (StringUtils.isNotBlank(previewResourceSpec))
            {
                appendResourceSpec(data, previewResourceSpec.trim());
            }
            // The preview setting name is removed even when its value is blank, so it never
            // becomes a named attribute.
            data.allPropertyNames.remove(previewPropName);
        }

        String dimensionsSpec = SimpleProperties.loadString(data.params.getWidgetTokenProperties(), "media_dimensions");
        if (StringUtils.isNotBlank(dimensionsSpec))
        {
            data.expr.append(dimensionsSpec.trim());
            data.expr.append(' ');
            // Dimensions stay in the set when blank and may still be written as an ordinary
            // attribute by the loop.
            data.allPropertyNames.remove("media_dimensions");
        }

        return true;
    }

    /**
     * Iterates through non-special properties and hands them off to the attribute render method to
     * produce the conventional token attributes in the expression.
     *
     * @return <code>true</code> if everything was rendered properly, <code>false</code> if
     *         something bad happened.
     */
    private final boolean handleOtherAttributes(Data data)
    {
        // Iteration follows the set's sequence, so attribute order in the token matches the order
        // getAllPropertyNames supplies.
        for (String propertyName : data.allPropertyNames)
        {
            if (!appendAttribute(data, propertyName))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Ends the RS expression started by {@link #startExpression(Data)} with the sequence "]]",
     * completing it.
     */
    private final void endExpression(Data data)
    {
        data.expr.append("]]");
    }

    private void appendResourceSpec(Data data, String resourceSpec)
    {
        // Specs that look like a host, an absolute path or a scheme URL get the "url" keyword; the
        // caller trims a non-blank spec first, so charAt(0) is in range.
        if (resourceSpec.startsWith("www.") || (resourceSpec.charAt(0) == '/') || resourceSpec.contains("://"))
        {
            data.expr.append("url");
            data.expr.append(' ');
        }
        UrlUtil.printSelectivelyEncodedUrlForRSTokenAttribute(data.expr, resourceSpec);
        data.expr.append(' ');
    }

    /**
     * @return whether this widget token is a media token. The way to know this is that it has the
     * "media_resource" attribute among its property names.
     */
    private final boolean isMediaToken(Data data)
    {
        return data.allPropertyNames.contains("media_resource");
    }

    /**
     * Records the error message for a required property that was not specified.
     */
    private final void addTokenPropertyRequiredError(Data data, String propertyName)
    {
        // A per-property message from the renderer configuration overrides the built-in English
        // text.
        data.errors.append(
            SimpleProperties.loadString(
                data.params.getTokenRendererConfiguration(),
                SimplePropertyNameMapper.ns("requiredsetting_message", propertyName),
                "This token requires that the '" + propertyName + "' token attribute setting be defined."
                ));
    }

    /**
     * Appends attribute to the end of the expression.
     *
     * @param data the current data state.
     * @param propertyName the name of the property from the getter.
     *
     * @return whether this was known to have succeeded.
     */
    private final boolean appendAttribute(Data data, String propertyName)
    {
        String val = data.params.getWidgetTokenProperties().getProperty(propertyName);
        // A blank value fails only when required; otherwise the attribute is silently skipped.
        if (StringUtils.isBlank(val))
        {
            if (data.params.isRequiredProperty(propertyName))
            {
                addTokenPropertyRequiredError(data, propertyName);
                return false;
            }
            else
            {
                return true;
            }
        }
        String rawval = data.params.getWidgetTokenLocalProperties().getProperty(propertyName);
        // A value without a non-null local counterpart is suppressed, as the local-properties
        // contract requires.
        if (rawval == null)
        {
            return true; // no current value
        }

        String attributeName = data.params.getPreferredTokenAttributeName(propertyName);
        // A blank attribute name writes the value positionally as just the quoted value.
        if (StringUtils.isNotBlank(attributeName))
        {
            data.expr.append(attributeName);
            data.expr.append('=');
        }
        data.expr.append('\'');
        // The value written is the one from the widget token properties, not the local one, which
        // serves only as a presence flag.
        TokenRenderer.printTokenAttributeValue(data.expr, val);
        data.expr.append("' ");

        return true;
    }

}
