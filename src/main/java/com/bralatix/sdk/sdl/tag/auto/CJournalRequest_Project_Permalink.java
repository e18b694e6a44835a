/*
 * Writes the permalink of the current journal request's project, built with the scope's current
 * URL generator. The lambda defers that lookup until writeNonEmptyWithDefaultErrorHandling invokes
 * it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public 
final
class CJournalRequest_Project_Permalink 
extends Tag
{

	public CJournalRequest_Project_Permalink(Configuration configuration){
		super(configuration);
	}
	
	public
	final
	void eval(Scope scope, PrintWriter writer){
      writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> scope.getCurrentJournalRequest().getProject().getPermalink(scope.getCurrentUrlGenerator()));
	}

}
