/*
 * Boolean tag reporting whether the current journal request's search is fulltext. The check is
 * read lazily inside isTrueWithDefaultErrorHandling, with false as its third argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public 
final
class CJournalRequest_Search_Fulltext 
extends BooleanTag
{

	public CJournalRequest_Search_Fulltext(Configuration configuration){
		super(configuration);
	}

	public
	final
	boolean isTrue(Scope scope){
      return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentJournalRequest().getSearch().isFulltext(), false);
	}

}
