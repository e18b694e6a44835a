/*
 * Journal record tying a temporary file name to a file field and a draft UUID. toString shows the
 * mapping from the temporary name to the file, followed by the basic record text.
 */
package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType( XmlAccessType.FIELD )
public class TempFileRecord extends JournalRecord
{
    public TempFileRecord( ) { }
    public TempFileRecord( final String tempName, final FileField file, final String draftUuid )
    {
        this.tempName = tempName;
        this.file = file;
        this.draftUuid = draftUuid;
    }
    
    public String     tempName;
    public FileField  file;
    public String     draftUuid; 
    
    @Override
    public String toString() { return this.recordTypeToString( ) + ": " + this.tempFileInfoToString( ) + " " + this.basicRecordToString( ); }
    
    protected final String tempFileInfoToString( )
    {
        // Example: tempName "a.tmp" prints as "a.tmp -> " followed by the file's own text; null
        // values print as "null".
        return this.tempName + " -> " + this.file;
    }
    
    @Override
    public JournalRecord.Type getType() { return JournalRecord.Type.TEMP_FILE; }
}
