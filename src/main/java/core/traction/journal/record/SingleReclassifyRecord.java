/*
 * Journal record for reclassifying one entry target, pairing the label change details with the ID
 * of the target they apply to. toString joins the record's type and ID, the target and the shared
 * basic record text.
 */
package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType( XmlAccessType.FIELD )
@XmlRootElement
public class SingleReclassifyRecord extends EntryRecord
{
    public SingleReclassifyDetails details;
    
    public TractionIdField target;
    
    @Override
    public String toString() { return this.recordTypeAndIdToString( ) + " " + this.reclassifyTargetToString( ) + " " + this.basicRecordToString( ); }
    
    protected final String reclassifyTargetToString( )
    {
    	// A null target prints as "of [unknown]" rather than failing.
    	return "of " + ( this.target == null ? "[unknown]" : this.target.toString( ) );
    }
    
    @Override
    public Type getType() { return Type.SINGLE_RECLASSIFY; }
}
