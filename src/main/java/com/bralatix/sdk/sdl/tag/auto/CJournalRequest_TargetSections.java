/*
 * Supplies AbstractSectionsTag with the current journal request's target sections. They are
 * fetched inside getObjectWithDefaultErrorHandling, with null passed as that helper's last
 * argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.AbstractSectionsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SectionList;

public 
final
class CJournalRequest_TargetSections 
extends AbstractSectionsTag
{

	public CJournalRequest_TargetSections(Configuration configuration){
		super(configuration);
	}
	
	final
	protected
	SectionList getSections(Scope scope){
      return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentJournalRequest().getTargetSections(), null);
	}

}
