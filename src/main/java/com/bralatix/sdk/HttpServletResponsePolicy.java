package com.bralatix.sdk;

import com.google.common.annotations.Beta;

import javax.servlet.http.HttpServletResponse;

/**
 * A policy which is applied to a servlet response.
 */
@Beta
public interface HttpServletResponsePolicy {

	/**
	 * Applies this policy to a HTTP response.
	 * @param httpServletResponse The response to modify.
	 */
	public void apply(HttpServletResponse httpServletResponse);
}
