package com.bralatix.sdk.sdl.tag.lang;

/**
 * Short hand syntax for creating a FunctionTag named {@code sdl.block}.
 */
public class BlockTag extends FunctionTag {

	/**
	 * The name "sdl.block" is always used, and the argument is passed as the second constructor
	 * value.
	 */
	public BlockTag(String functionName) {
		super("sdl.block", functionName);
	}
}
