/*
 * Plain holder for four strings kept when a journal is created: a license ID, an owner key, a
 * journal format version ID and a version ID of the running environment. It has no logic beyond
 * the constructors.
 */
package core.traction.journal.record;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType( XmlAccessType.FIELD )
public final class TractionEnvironmentJournalCreationMetadata
{
    public String licenseId;
    public String ownerKey;
    public String journalFormatVersionId;
    public String tractionVersionId;
    
    /**
     * The empty constructor lets JAXB build an instance before filling its fields directly.
     */
    public TractionEnvironmentJournalCreationMetadata( ) { }
    public TractionEnvironmentJournalCreationMetadata( final String licenseId, final String ownerKey, 
    		                                           final String journalFormatVersionId, final String tractionVersionId )
    {
        this.licenseId               = licenseId;
        this.ownerKey                = ownerKey;
        this.journalFormatVersionId  = journalFormatVersionId;
        this.tractionVersionId       = tractionVersionId;
    }
}
