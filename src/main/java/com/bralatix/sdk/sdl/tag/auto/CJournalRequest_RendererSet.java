/*
 * Writes the current journal request's renderer set as text. String.valueOf converts it inside the
 * lambda before the helper gets it, and a null object reference would become the text "null".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public 
final
class CJournalRequest_RendererSet 
extends Tag
{

	public CJournalRequest_RendererSet(Configuration configuration){
		super(configuration);
	}
	
	public
	final
	void eval(Scope scope, PrintWriter writer){
      writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> String.valueOf(scope.getCurrentJournalRequest().getRendererSet()));
	}

}
