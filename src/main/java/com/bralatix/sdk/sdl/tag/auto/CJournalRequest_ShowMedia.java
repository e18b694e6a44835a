/*
 * Boolean tag reporting the current journal request's show-media flag. The flag is read inside
 * isTrueWithDefaultErrorHandling, with false passed as its third argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public 
final
class CJournalRequest_ShowMedia 
extends BooleanTag
{

	public CJournalRequest_ShowMedia(Configuration configuration){
		super(configuration);
	}

	public
	final
	boolean isTrue(Scope scope){
      return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentJournalRequest().getShowMedia(), false);
	}

}
