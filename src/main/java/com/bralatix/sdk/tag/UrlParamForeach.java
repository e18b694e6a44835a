/*
 * Iterates over all values of the URL parameter named by the name attribute, optionally sorted.
 * Subclasses can change where the parameter name comes from by overriding getParameterName.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;

import java.util.List;

public class UrlParamForeach extends SimpleAbstractForeach<String> {

    /**
     * The name of the URL parameter whose values are iterated.
     */
    public static final String ATTR_NAME =
        "name";

    public UrlParamForeach(
            Configuration               config) {
        super(config);
    }

    @Override
    public final List<String> getSource(Scope scope) {
        String parameterName = getParameterName(scope);
        // A missing name logs a configuration warning and yields a null source instead of failing.
        if (parameterName == null) {
            logWarning(scope,
                new ConfigurationException("No URL parameter name specified."),
                    "The parameter name must be specified");
            return null;
        }

        List<String> values =
            SimpleProperties.loadList(
                scope.getContext().getUrl(), parameterName);
        if (shouldSort(scope)) {
            // Sorting is in place and case-insensitive, so the loaded list must be mutable. For
            // example, b, A, c come out as A, b, c.
            values.sort(String.CASE_INSENSITIVE_ORDER);
        }
        return values;
    }

    protected String getParameterName(Scope scope) {
        return getAttributeValue( ATTR_NAME, scope );
    }

}
