/*
 * Writes the rapid selector format of the current journal request's project. A deferred getter
 * goes to writeNonEmptyWithDefaultErrorHandling, so the whole chain runs inside that helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public 
final
class CJournalRequest_Project_RapidSelectorFormat 
extends Tag
{

	public CJournalRequest_Project_RapidSelectorFormat(Configuration configuration){
		super(configuration);
	}
	
	public
	final
	void eval(Scope scope, PrintWriter writer){
      writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> scope.getCurrentJournalRequest().getProject().getRapidSelectorFormat());
	}

}
