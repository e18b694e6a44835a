/*
 * Supplies AbstractProjectTag with the default project for comments of the current journal
 * request's project. It is looked up with the scope's context inside
 * getObjectWithDefaultErrorHandling, with null as the last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public 
final
class CJournalRequest_Project_moderationproject 
extends AbstractProjectTag
{

	public CJournalRequest_Project_moderationproject(Configuration configuration){
		super(configuration);
	}

	final
	protected
	Project getProject(Scope scope){
      return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentJournalRequest().getProject().getDefaultProjectForComments(scope.getContext()), null);
	}

}
