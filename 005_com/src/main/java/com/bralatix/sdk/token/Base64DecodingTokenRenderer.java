package com.bralatix.sdk.token;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Token renderer which decodes the Token attributes named by the following token config property:
 * 
 *   <pre><code>&lt;token_renderer [...] class='com.bralatix.sdk.token.Base64DecodingTokenRenderer'&gt;
 * 	 &lt;property name='token_attribute_names'&gt;attribute1,attribute2,attribute3&lt;/property&gt;
 * &lt;/token_renderer&gt;
 * </code></pre>
 *  
 * The property values of the named Token attributes are first decoded from Base64
 * and then rendered one by one in the order given.
 * 
 */
public final class Base64DecodingTokenRenderer extends TokenRenderer {

	private static final String PROP_NAME_TOKEN_ATTR_NAMES = "token_attribute_names";
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public final void render(Token token, TokenContext tokenContext, PrintWriter out) {
		
		// Tracks whether anything was printed so a single space goes only between non-empty
		// decoded values, never before the first.
		boolean wrote = false;
		for (String attributeName : getAttributeNames()) {
			
			String decodedString = Base64Util.getDecodedString(SimpleProperties.loadString(token, attributeName), Debug.render);
			// Attributes that are absent or decode to an empty string are skipped with no
			// separator.
			if (StringUtils.isEmpty(decodedString)) {
				continue;
			}
			
			if (wrote) {
				
				// render a space between words
				out.print(' ');
				
			} else {
				
				// this is the first word
				wrote = true;
			}
			
			out.print(decodedString);
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isEmpty(Token token, TokenContext tokenContext) {
		
		for (String attributeName : getAttributeNames()) {
			
			// Checks the raw encoded value, not the decoded one, so an attribute that decodes to
			// empty still makes the token non-empty.
			if (StringUtils.isNotEmpty(SimpleProperties.loadString(token, attributeName))) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns a list of the names of the Token attributes to render.
	 * 
	 * @return an Iterable over the configured attribute names, used by the render() and isEmpty() methods.
	 */
	private final Iterable<String> getAttributeNames() {
		// The list is reloaded from configuration on every call; render and isEmpty each read it
		// afresh.
		final List<String> attrNames = new ArrayList<>();
		SimpleProperties.loadList(getConfiguration(), PROP_NAME_TOKEN_ATTR_NAMES, attrNames, 1);
		return attrNames;
	}
	
}
