/*
 * Boolean tag reporting the current journal request's search-active flag. The flag is read inside
 * isTrueWithDefaultErrorHandling, which receives false as its third argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public 
final
class CJournalRequest_SearchActive 
extends BooleanTag
{

	public CJournalRequest_SearchActive(Configuration configuration){
		super(configuration);
	}

	public
	final
	boolean isTrue(Scope scope){
      return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentJournalRequest().getSearchActive(), false);
	}

}
