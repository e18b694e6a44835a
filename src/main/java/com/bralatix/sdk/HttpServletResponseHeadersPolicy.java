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
			boolean first = true;
			for (String headerValue : headerSet.getValue()) {
				// The first value replaces any earlier value of the header and the others are
				// added alongside it; an empty set adds nothing.
				if (first) {
					httpServletResponse.setHeader(headerName, headerValue);
					first = false;
				} else {
					httpServletResponse.addHeader(headerName, headerValue);
				}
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
