/*
 * Yields rapid-selector tokens from request parameters named rs0, rs1, rs2 and so on, in index
 * order. A token can be sent whole or split across lettered fragments such as rs0a and rs0b, which
 * are joined. Blank tokens are skipped, and loadNextValue returns null at the first index that has
 * neither form. The only mutable state is the next index, which advances once per lookup.
 */
package com.bralatix.sdk.form;

import com.bralatix.sdk.iter.AbstractLazyLoadingIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

final class DefaultRapidSelectorTokenIterator extends AbstractLazyLoadingIterator<String> {

	public static final DefaultRapidSelectorTokenIterator createInstance(GetProperty requestData) {
		return (new DefaultRapidSelectorTokenIterator(requestData));
	}
	
	private final GetProperty requestData;
	
	private int nextTokenIndex;
	
	private DefaultRapidSelectorTokenIterator(GetProperty requestData) {
		this.requestData = requestData;
		nextTokenIndex = 0;
	}
	
	@Override
	protected final String loadNextValue() {
		String nextToken = this.getNextTokenFromRequestData();
		// Each pass consumes one index, so a run of blank parameters is skipped until a non-blank
		// token or a missing index ends the loop.
		while (nextToken != null) {
			nextToken = nextToken.trim();
			if (!nextToken.isEmpty()) {
				return nextToken;
			}
			nextToken = this.getNextTokenFromRequestData();
		}
		return null;
	}

	private final String getNextTokenFromRequestData() {
		String result = this.getNextTokenFromRequestDataImpl("rs" + nextTokenIndex);
		nextTokenIndex++;
		return result;
	}

	private final String getNextTokenFromRequestDataImpl(String parameterName) {
		String paramValue = requestData.getProperty(parameterName);
		// A whole "rsN" parameter takes precedence over its fragments.
		if (paramValue != null) {
			return paramValue.trim();
		}
		List<String> rsSubTokens = this.getNextTokenFragments(parameterName);
		if (rsSubTokens != null) {
			return StringUtil.join(rsSubTokens, "");
		}
		return null;
	}
	
	private final List<String> getNextTokenFragments(String baseParameterName) {
		char fragmentIndex = 'a';
		String fragment = requestData.getProperty(baseParameterName + fragmentIndex);
		if (fragment == null) {
			return null;
		}
		List<String> fragments = new ArrayList<String>(3);
		// Stops at the first missing letter or after 'z'. Example: rs2a and rs2b present and rs2c
		// missing gives two fragments, which are joined with no separator.
		do {
			fragments.add(fragment);
			fragmentIndex++;
			fragment = requestData.getProperty(baseParameterName + fragmentIndex);
		} while ((fragmentIndex <= 'z') && (fragment != null));		
		return fragments;
	}
}
