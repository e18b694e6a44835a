package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag to ignore all contents, including tags and content outside SDL directives. 
 * 
 */
public class Ignore extends Tag {
	public Ignore(Configuration config) {
		super(config);
	}


	/** 
	 * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
	 */
	@Override
	public void eval(
			Scope s,
			PrintWriter out) throws IOException	{
	}
}
