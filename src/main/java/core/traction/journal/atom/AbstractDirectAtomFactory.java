/*
 * Base for atom factories bound to one JournalInfo, which subclasses read through the protected
 * field or getJournalInfo, and which toString appends after the class name.
 */
package core.traction.journal.atom;

import core.traction.journal.admin.JournalInfo;

import tsi.sdk.ReferenceType_;

public abstract class AbstractDirectAtomFactory<J extends JournalInfo<J>,P extends Project_,U extends User_,T extends TractionId_,L extends LabelName_,Y extends ReferenceType_,N extends PageName_>
extends AbstractAtomFactory<P,U,T,L,Y,N> {
	
	protected final J journalInfo;
	
	protected AbstractDirectAtomFactory(J journalInfo) {
		this.journalInfo=journalInfo;
	}
	
	@Override // Object
	public String toString( ) {
		return getClass( ).getName( ) + ":" + journalInfo.toString( );
	}
	
	public final J getJournalInfo( ) {
		return this.journalInfo;
	}
	
}
