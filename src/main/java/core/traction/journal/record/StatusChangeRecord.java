/*
 * Journal record for a status change of an entry, holding the action as free text. toString puts
 * the action between the record type and ID and the basic record text.
 */
package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType( XmlAccessType.FIELD )
@XmlRootElement
public class StatusChangeRecord extends EntryRecord
{
    public String action;
    
    @Override
    public String toString() { return this.recordTypeAndIdToString( ) + " " + this.actionInfoToString( ) + " " + this.basicRecordToString( ); }
    
    protected final String actionInfoToString( )
    {
    	// Returned as stored, so a null action shows up as "null" in toString.
    	return this.action;
    }
    
    @Override
    public Type getType() { return Type.ENTRY_STATUS_CHANGE; }
}
