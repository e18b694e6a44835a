package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * An interface for providers of the values compared by a {@link CompareTag}.
 * 
 *
 */
public interface CompareProvider
{
	/** virtual call to return the 'a' value of the comparison */
	public String getA(Tag tag, Scope scope);
	
	/** virtual call to return the 'b' value of the comparison */
	public Attribute[] getB(Tag tag, Scope scope);	
}
