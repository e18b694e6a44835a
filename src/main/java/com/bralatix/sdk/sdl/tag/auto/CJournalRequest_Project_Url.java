/*
 * Writes the URL of the current journal request's project, built from the scope's current URL
 * generator and the tag's type attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public 
final
class CJournalRequest_Project_Url 
extends Tag
{

	public CJournalRequest_Project_Url(Configuration configuration){
		super(configuration);
	}
	
	public
	final
	void eval(Scope scope, PrintWriter writer){
      // The cast gives the null default the static type String, and that type decides which
      // overload of getAttributeValue is called.
      writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> {return scope.getCurrentJournalRequest().getProject().getUrl(
                scope.getCurrentUrlGenerator(),
                  getAttributeValue("type", scope, (String) null));});
	}

}
