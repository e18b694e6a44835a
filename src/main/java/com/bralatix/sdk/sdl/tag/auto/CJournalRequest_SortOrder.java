/*
 * Writes the current journal request's sort order as text. The value is converted with
 * String.valueOf inside the lambda handed to writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public 
final
class CJournalRequest_SortOrder 
extends Tag
{

	public CJournalRequest_SortOrder(Configuration configuration){
		super(configuration);
	}
	
	public
	final
	void eval(Scope scope, PrintWriter writer){
      writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> String.valueOf(scope.getCurrentJournalRequest().getSortOrder()));
	}

}
