package com.bralatix.sdk;

import com.google.common.annotations.Beta;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * A response policy which sets headers on a servlet response.
 */
@Beta
public abstract class HttpServletResponseHeadersPolicy implements HttpServletResponsePolicy {

	@Override
	public final void apply(HttpServletResponse httpServletResponse) {
		// The map is built per call with the response at hand, so headers can depend on it.
		for (Map.Entry<String, ? extends Set<String>> headerSet : getHeaders(httpServletResponse).entrySet()) {

			String headerName = headerSet.getKey();
			for (String headerValue : headerSet.getValue()) {
				// setHeader replaces any earlier value, so for a name with several values only the
				// last one the set yields stays; the order depends on the set implementation, and
				// an empty set adds nothing.
				httpServletResponse.setHeader(headerName, headerValue);
			}
		}
	}

	/**
	 * Gets the headers to set on the response, mapped from header name to values.
	 * @param httpServletResponse The response the headers are for.
	 * @return The headers to set.
	 */
	protected abstract Map<String, ? extends Set<String>> getHeaders(HttpServletResponse httpServletResponse);
}
