/*
 * Boolean tag reporting the current journal request's show-links flag. The flag is read inside
 * isTrueWithDefaultErrorHandling, with false passed as its third argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public 
final
class CJournalRequest_ShowLinks 
extends BooleanTag
{

	public CJournalRequest_ShowLinks(Configuration configuration){
		super(configuration);
	}

	public
	final
	boolean isTrue(Scope scope){
      return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentJournalRequest().getShowLinks(), false);
	}

}
