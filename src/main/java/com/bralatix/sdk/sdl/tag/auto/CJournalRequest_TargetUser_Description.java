/*
 * Writes the description of the current journal request's target user. The getter chain runs only
 * when writeNonEmptyWithDefaultErrorHandling invokes the lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public 
final
class CJournalRequest_TargetUser_Description 
extends Tag
{

	public CJournalRequest_TargetUser_Description(Configuration configuration){
		super(configuration);
	}
	
	public
	final
	void eval(Scope scope, PrintWriter writer){
      writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> scope.getCurrentJournalRequest().getTargetUser().getDescription());
	}

}
