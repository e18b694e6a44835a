/*
 * Writes the current journal request's results offset. The value is converted to a string with
 * String.valueOf inside the lambda given to writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public 
final
class CJournalRequest_ResultsOffset 
extends Tag
{

	public CJournalRequest_ResultsOffset(Configuration configuration){
		super(configuration);
	}
	
	public
	final
	void eval(Scope scope, PrintWriter writer){
      writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> String.valueOf(scope.getCurrentJournalRequest().getResultsOffset()));
	}

}
