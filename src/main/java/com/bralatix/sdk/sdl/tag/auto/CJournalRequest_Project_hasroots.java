/*
 * Boolean tag reporting whether the current journal request's project has roots. The check is
 * evaluated lazily inside isTrueWithDefaultErrorHandling, with false passed as its third argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public 
final
class CJournalRequest_Project_hasroots 
extends BooleanTag
{

	public CJournalRequest_Project_hasroots(Configuration configuration){
		super(configuration);
	}

	public
	final
	boolean isTrue(Scope scope){
      return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentJournalRequest().getProject().hasRoots(), false);
	}

}
