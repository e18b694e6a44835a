package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.List;

/**
 * Defines how values are gathered for comparison.
 * <p>
 * This SDL language element compares two strings, <i>A</i> and <i>B</i>, and
 * is generally calculates a boolean result. The standard interface not only
 * makes it simpler to re-use logic, it also allows the application to control
 * which SDL tag attributes are used to derive each side of the comparison.
 * </p>
 * <p>
 * Note on B side derivation and return data: By gathering /all/ attributes that
 * think they represent the B side of the comparison, we may hide some bugs,
 * particularly for situations where the right side of the tag definition is
 * mistaken. Doing this improves expressiveness of comparison, at the cost of
 * odd approaches to consistency between SDL tags which use this design pattern.
 * </p>
 */
public interface CompareProvider {
	/**
     * Get String representing the A side of the comparison.
     * 
     * @param tag Tag which is calculating boolean result.
     * @param scope Scope in which the calculation is being made.
	 * 
	 * @return String representing A side of the string.
     */
	public String getA(final Tag tag, final Scope scope);
	
	/**
     * Get all attribute values that represent the B side of the comparison. The
     * eval() method of each attribute will be invoked to derive each B case
     * String and determine if any match.
     * 
     * @param tag Tag which is calculating boolean result.
     * @param scope Scope in which the calculation is being made.
     * 
	 * @return List of Attribute objects representing the B side of the string.
     */
	public List<Attribute> getB(final Tag tag, final Scope scope);
}
