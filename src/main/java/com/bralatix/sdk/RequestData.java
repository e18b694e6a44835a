package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Iterator;
import java.util.List;

/**
 * Represents the data provided in some form associated with a single request.
 * <p>
 * Implementations may include:
 * <ul>
 * <li>Web form data</li>
 * <li>Parameters in the URL of a request</li>
 * <li>Data of any sort provided in a REST-API request</li>
 * <li>A combination of the above where the underlying model is consistent</li>
 * </ul>
 */
public interface RequestData extends GetProperty {
	
	/**
	 * Returns the value of the property with the given name in the request data.
	 * 
	 * @param name
	 *            the property name
	 * @return the property value, or {@code null} if no property value with the specified key exists
	 *         in the request data
	 */
	String getValue(String name);
	
	/**
	 * Returns list of values associated with given key, or {@code null} if no parameter
	 * with that key is available.
	 * 
	 * @param key
	 *            the key to use to lookup the property value list
	 * @return the corresponding list of property values,
	 *         or {@code null} if no parameter with that key exists
	 * @see #getValue(String)
	 */
	default List<String> getValues(String key) {
		// Returns null when the key has no single value, so an absent key gives null rather than
		// an empty list.
		String value = getValue(key);
		if (value == null) {
			return null;
		} else {
			// The list is loaded from this request's properties through SimpleProperties.
			return SimpleProperties.loadList(this, key);
		}
	}
	
	/**
	 * Replaces the value for the provided key with the provided newValue.
	 * 
	 * @param key
	 *            the key associated with the value which will be replaced
	 * @param newValue
	 *            the new value
	 */
	void setValue(String key, String newValue);
	
	/**
	 * Returns the cookie value (or {@code null} if no cookies are supported in the input
	 * or the cookie is absent in a supported cookie format)
	 * @param key the cookie key
	 * @return the cookie value
	 */
	String getCookieValue(String key);

	/**
	 * Returns the value of a header variable in this request data.
	 * @param key
	 *            the key associated with the header value which will be returned
	 * @return the header value
	 */
	String getHeaderValue(String key);

	/**
	 * Returns the trigger value native to the request data.
	 * @return the trigger, or {@code null} if no trigger could be found.
	 */
	String findTrigger();
    
    /**
     * Returns the property key names
     * 
     * @return all the property key names in the properties
     */
    Iterator<String> getParameterNames();
    
    /**
     * Returns the servlet path
     * 
     * @return the servlet path
     */
    String getServletPath();
    
    /**
     * Returns the path info
     * 
     * @return the path info
     */
    String getPathInfo();
    
}
