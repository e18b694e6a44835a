/*
 * Writes the display text of the current journal request's search. It is fetched through a lambda,
 * so the whole getter chain runs inside writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public 
final
class CJournalRequest_Search_DisplayText 
extends Tag
{

	public CJournalRequest_Search_DisplayText(Configuration configuration){
		super(configuration);
	}
	
	public
	final
	void eval(Scope scope, PrintWriter writer){
      writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> scope.getCurrentJournalRequest().getSearch().getDisplayText());
	}

}
