/*
 * Interface for an outline: an emptiness check and its headings.
 */
package com.bralatix.sdk.view;

import com.google.common.annotations.Beta;

import java.util.List;

@Beta
public interface Outline {

	public boolean isEmpty();				   
	public List<Heading> getHeadings();
	
}
