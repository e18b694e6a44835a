/*
 * Boolean tag that asks whether the current journal request's project has members, given the
 * scope's context and a status filter read from the tag's status attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.tractionsoftware.commons.util.ObjectsUtil;

public 
final
class CJournalRequest_Project_hasmembers 
extends BooleanTag
{

	public CJournalRequest_Project_hasmembers(Configuration configuration){
		super(configuration);
	}

	public
	final
	boolean isTrue(Scope scope){
      // ObjectsUtil.enumFromString turns the status attribute text into an ActiveStatusFilter and
      // receives null as its third argument. False goes to isTrueWithDefaultErrorHandling as its
      // third argument.
      return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentJournalRequest().getProject().hasMembers(scope.getContext(),
                ObjectsUtil.enumFromString(
                  ActiveStatusFilter.class,
                  getAttributeValue("status", scope, (String) null),
                  null)), false);
	}

}
