/*
 * Writes the id of the current journal request's target user as text. String.valueOf converts it
 * inside the lambda, before writeNonEmptyWithDefaultErrorHandling receives the string.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public 
final
class CJournalRequest_TargetUser_Id 
extends Tag
{

	public CJournalRequest_TargetUser_Id(Configuration configuration){
		super(configuration);
	}
	
	public
	final
	void eval(Scope scope, PrintWriter writer){
      writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> String.valueOf(scope.getCurrentJournalRequest().getTargetUser().getId()));
	}

}
