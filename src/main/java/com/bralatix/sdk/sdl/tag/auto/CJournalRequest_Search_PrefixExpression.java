/*
 * Writes the prefix expression of the current journal request's search. The getter chain is
 * wrapped in a lambda and runs inside writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public 
final
class CJournalRequest_Search_PrefixExpression 
extends Tag
{

	public CJournalRequest_Search_PrefixExpression(Configuration configuration){
		super(configuration);
	}
	
	public
	final
	void eval(Scope scope, PrintWriter writer){
      writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> scope.getCurrentJournalRequest().getSearch().getPrefixExpression());
	}

}
