/*
 * Writes the renderer of the current journal request. The getter is passed as a lambda, so it runs
 * only when writeNonEmptyWithDefaultErrorHandling invokes it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public 
final
class CJournalRequest_Renderer 
extends Tag
{

	public CJournalRequest_Renderer(Configuration configuration){
		super(configuration);
	}
	
	public
	final
	void eval(Scope scope, PrintWriter writer){
      writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> scope.getCurrentJournalRequest().getRenderer());
	}

}
