/*
 * Boolean tag reporting whether the current journal request's target user is a built-in account.
 * The check is read inside isTrueWithDefaultErrorHandling, with false as its third argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public 
final
class CJournalRequest_TargetUser_BuiltInAccount 
extends BooleanTag
{

	public CJournalRequest_TargetUser_BuiltInAccount(Configuration configuration){
		super(configuration);
	}

	public
	final
	boolean isTrue(Scope scope){
      return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentJournalRequest().getTargetUser().isBuiltInAccount(), false);
	}

}
