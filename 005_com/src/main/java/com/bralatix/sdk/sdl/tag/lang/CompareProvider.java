package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * an interface for retrieve the data for a comparison, needed
 * since the CompareTag is used as a base by <comparison>
 * and <compare> tags
 * 
 *
 */
public interface CompareProvider {

    /**
     * @return the 'a' value in the comparison 
     */
    String getA(Tag tag, Scope scope);
    
    /**
     * @return the 'b' values in the comparison
     */
    Attribute[] getB(Tag tag, Scope scope);
}
