/*
 * Writes the name of the current journal request's project through
 * writeNonEmptyWithDefaultErrorHandling. The getter chain sits in a lambda, so it runs only when
 * that helper invokes it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public 
final
class CJournalRequest_Project_Name 
extends Tag
{

	public CJournalRequest_Project_Name(Configuration configuration){
		super(configuration);
	}
	
	public
	final
	void eval(Scope scope, PrintWriter writer){
      writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> scope.getCurrentJournalRequest().getProject().getName());
	}

}
