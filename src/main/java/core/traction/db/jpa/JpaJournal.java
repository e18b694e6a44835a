/*
 * Defines the persisted descriptive record of a journal: license id, owner key, display name,
 * journal format version, software version and creating user name, each a plain string column with
 * a getter and setter. Records come from either constructor or from newJournal, which builds a
 * record through the no-argument constructor and then copies named properties into it through the
 * inherited setProperty.
 */
package core.traction.db.jpa;

import com.bralatix.sdk.props.GetProperty;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Holds the descriptive record of a traction journal, such as its license, owner,
 * display name and version information.
 */
@Entity
@Table(name="TSI_JOURNAL")
@DiscriminatorValue("JOURNAL")
public class JpaJournal extends JpaTractionObject implements Serializable {
    @Column(name = "license_id")
    private String licenseId;
    
    @Column(name = "owner_key", nullable=true)
    private String ownerKey;
    
    @Column(name = "display_name")
    private String displayName;
    
    @Column(name = "journal_format_version")
    private String journalFormatVersion;
    
    @Column(name = "traction_version")
    private String tractionVersion;
    
    @Column(name = "create_user_name")
    private String createUserName;
    
    public JpaJournal() {
        // Unlike a bare blank constructor, this one asks JpaBase.newBase() for a base and tags the
        // record with the "JOURNAL" discriminator, so even a record created here carries a base.
        super(JpaBase.newBase(),"JOURNAL");
    }
    
    /**
     * Creates a new journal record, copying every property of the given initial properties
     * into it.
     * @param initProps The initial properties, or <code>null</code> for none.
     * @return The new journal record.
     */
    public static final JpaJournal newJournal(GetProperty initProps) {
        JpaJournal ret = new JpaJournal();
        // A null source gives back the record with only its base and discriminator set and no
        // properties copied.
        if ( null == initProps )
            return ret;

        // Names are copied one at a time in the source's iteration order; a value of null is
        // passed to setProperty unchanged, and a repeated name just writes the same value again.
        for ( String copyPropName : initProps.getPropertyNames() ) {
            final String copyPropVal = initProps.getProperty(copyPropName);
            ret.setProperty(copyPropName, copyPropVal);
        }
        
        return ret;
    }
    
    /**
     * Wraps a base the caller already holds instead of creating a new one.
     */
    public JpaJournal(JpaBase base) {
        super(base,"JOURNAL");
    }
    
    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public String getLicenseId() {
        return licenseId;
    }
    
    public void setOwnerKey(String ownerKey) {
        this.ownerKey = ownerKey;
    }

    public String getOwnerKey() {
        return ownerKey;
    }
    
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setJournalFormatVersion(String journalFormatVersion) {
        this.journalFormatVersion = journalFormatVersion;
    }

    public String getJournalFormatVersion() {
        return journalFormatVersion;
    }
    
    public void setTractionVersion(String tractionVersion) {
        this.tractionVersion = tractionVersion;
    }

    public String getTractionVersion() {
        return tractionVersion;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    public String getCreateUserName() {
        return createUserName;
    }
}
