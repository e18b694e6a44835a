package com.bralatix.tools.codegen.java.sdl;

import java.util.Set;

/**
 * Supplies the argument list for a generated custom method call together with the imports that
 * list relies on.
 */
public interface ArgumentCode
{
	/** Returns the pieces of code spanning between left and right parentheses needed in order to pass a configured argument into a custom method call. */
	String parenthesizedArgumentsCode();
	
	/** The set of import directives needed to support the code returned by {@link #parenthesizedArgumentsCode()}. */
	Set<String> imports();
}
