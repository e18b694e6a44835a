/*
 * Boolean tag reporting isSingleProject of the current journal request. The value is evaluated
 * inside isTrueWithDefaultErrorHandling, with false passed as its third argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public 
final
class CJournalRequest_SingleProject 
extends BooleanTag
{

	public CJournalRequest_SingleProject(Configuration configuration){
		super(configuration);
	}

	public
	final
	boolean isTrue(Scope scope){
      return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentJournalRequest().isSingleProject(), false);
	}

}
