/*
 * Supplies the root entries of the current journal request's project to the Entries base class.
 * The filter argument of getEntrySet is forwarded to getRoots, and null goes to
 * getObjectWithDefaultErrorHandling as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

public 
final
class CJournalRequest_Project_Roots 
extends Entries
{

	public CJournalRequest_Project_Roots(Configuration configuration){
		super(configuration);
	}
	
	final
	protected
	EntrySet getEntrySet(Scope scope, CJournalRequest code, CJournalRequest filter){
      return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentJournalRequest().getProject().getRoots(filter), null);
	}

}
