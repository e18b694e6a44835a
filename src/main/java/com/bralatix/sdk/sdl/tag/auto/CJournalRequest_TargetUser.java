/*
 * Supplies AbstractUserTag with the current journal request's target user. The user is fetched
 * inside getObjectWithDefaultErrorHandling, with null passed as that helper's last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

public 
final
class CJournalRequest_TargetUser 
extends AbstractUserTag
{

	public CJournalRequest_TargetUser(Configuration configuration){
		super(configuration);
	}

	final
	protected
	User getUser(Scope scope){
      return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentJournalRequest().getTargetUser(), null);
	}

}
