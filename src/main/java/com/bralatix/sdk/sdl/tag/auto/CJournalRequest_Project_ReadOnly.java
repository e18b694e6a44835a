/*
 * Boolean tag whose isTrue reads the read-only flag of the current journal request's project. The
 * read happens lazily inside isTrueWithDefaultErrorHandling, with false passed as that helper's
 * third argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public 
final
class CJournalRequest_Project_ReadOnly 
extends BooleanTag
{

	public CJournalRequest_Project_ReadOnly(Configuration configuration){
		super(configuration);
	}

	public
	final
	boolean isTrue(Scope scope){
      return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentJournalRequest().getProject().isReadOnly(), false);
	}

}
