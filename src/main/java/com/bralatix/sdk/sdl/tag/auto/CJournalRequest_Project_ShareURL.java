/*
 * Writes the share URL of the current journal request's project, built from the scope's current
 * URL generator. The lookup sits inside a lambda that writeNonEmptyWithDefaultErrorHandling
 * invokes.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public 
final
class CJournalRequest_Project_ShareURL 
extends Tag
{

	public CJournalRequest_Project_ShareURL(Configuration configuration){
		super(configuration);
	}
	
	public
	final
	void eval(Scope scope, PrintWriter writer){
      writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> scope.getCurrentJournalRequest().getProject().getShareURL(scope.getCurrentUrlGenerator()));
	}

}
