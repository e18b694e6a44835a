package com.bralatix.sdk.tag;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;

import java.util.List;

/**
 * <p>Iterates URL parameter values of type <code>list</code>.
 * <h3>Configuration</h3>
 * <ul>
 * <li><code>name</code> - (required, string) - The name of the URL parameter which is treated as
 * a list of values.</li>
 * <li><code>sort</code> (optional, boolean, default false) - Whether or not the values
 * are sorted.</li>
 * </ul>
 *
 */
public class UrlParamForeach extends SimpleAbstractForeach<String> {

	public static final String ATTR_NAME = "name";

    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.lang.Foreach#getSource(com.bralatix.sdk.sdl.Scope)
     */
    public final List<String> getSource(Scope scope) {
    	
    	// parameter name
    	String parameterName = getParameterName(scope);
    	if (parameterName == null) {
    		logWarning(scope, new ConfigurationException("No URL parameter name specified."), "The parameter name must be specified");
    		return null;
    	}
    	
    	// list of values
    	List<String> values = SimpleProperties.loadList(scope.getContext().getUrl(), parameterName);
        if (shouldSort(scope)) {
            values.sort(String.CASE_INSENSITIVE_ORDER);
        }
        return values;
        
    }

    /**
     * Gets the name of the URL parameter.
     * @param scope
     * @return
     */
	protected String getParameterName(Scope scope) {
		return getAttributeValue(ATTR_NAME, scope);
	}

}
