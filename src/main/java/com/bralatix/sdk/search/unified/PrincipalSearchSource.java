/*
 * Generic base for unified search sources whose results are Principal subtypes; it only passes the
 * configuration on to UnifiedSearchSource.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;

/**
 * Base search source for principals.
 * 
 */
public abstract class PrincipalSearchSource<T extends Principal> extends UnifiedSearchSource<T> {

	public PrincipalSearchSource(Configuration config) {
		super(config);
	}
}
