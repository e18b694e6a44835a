/*
 * Supplies AbstractSectionsTag with the newspage sections from the settings of the current journal
 * request's project, resolved against the scope's context. The lookup runs inside
 * getObjectWithDefaultErrorHandling, with null given as that helper's last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.AbstractSectionsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SectionList;

public 
final
class CJournalRequest_Project_Settings_NewspageSections 
extends AbstractSectionsTag
{

	public CJournalRequest_Project_Settings_NewspageSections(Configuration configuration){
		super(configuration);
	}
	
	final
	protected
	SectionList getSections(Scope scope){
      return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentJournalRequest().getProject().getSettings().getNewspageSections(scope.getContext()), null);
	}

}
