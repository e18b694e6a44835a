/*
 * Base JPA entity for journal objects in TSI_OBJECT, using joined inheritance with OBJECT_TYPE as
 * the discriminator. Each object belongs to a `JpaBase`; the protected constructor copies the base
 * id and record time, so that object counts as the base's original, and `isLatest` compares
 * against the base's latest id. Named properties live in a map keyed by property name that is
 * created on first write and holds multi-valued entries, of which `setProperty` and `getProperty`
 * touch the first value. Labels and base properties are read and written through the base, so
 * those calls need a base set.
 */
package core.traction.db.jpa;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.record.JournalRecord;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
@Table(name = "TSI_OBJECT")
@DiscriminatorColumn(discriminatorType = DiscriminatorType.STRING, name = "OBJECT_TYPE")
@SuppressWarnings("unused")
public class JpaTractionObject implements Serializable, GetProperty {
    @Id
    @Column(name = "OBJECT_ID")
    private String objectId;

    @Column(name = "OBJECT_TYPE")
    private String objectType;

    /**
     * Required, and never changed by an update once the row is inserted.
     */
    @ManyToOne(optional = false, cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
    @JoinColumn(name = "BASE_ID", nullable = false, updatable = false)
    private JpaBase base;

    /**
     * Loaded eagerly and cascaded in full; keyed by `propertyName`, so a map key must equal its
     * entry's name, as `addProperty` ensures.
     */
    @SuppressWarnings("JpaAttributeMemberSignatureInspection")
    @OneToMany(mappedBy = "obj", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @MapKey(name = "propertyName")
    private Map<String, JpaObjectProperty> properties;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "RECORD_TIME")
    private Date recordTime;

    /**
     * Links where this object is the source; no constructor sets this or `toLinks`, so on a new
     * object both are null.
     */
    @OneToMany(mappedBy = "source", cascade = CascadeType.PERSIST)
    private Collection<JpaReference> fromLinks;

    @OneToMany(mappedBy = "target", cascade = CascadeType.PERSIST)
    private Collection<JpaReference> toLinks;

    /**
     * Only for use by JPA. Call the protected constructor instead.
     */
    public JpaTractionObject() {
    }

    /**
     * Leaves base and object id unset, so `isOriginal`, `isLatest` and the label methods fail
     * until both are set.
     */
    public JpaTractionObject(String objectType) {
        super();
        this.objectType = objectType;
    }

    protected JpaTractionObject(JpaBase base, String objectType) {
        super();
        this.base = base;
        this.setObjectId(base.getBaseId());
        this.recordTime = base.getRecordTime();
        this.objectType = objectType;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public JpaBase getBase() {
        return base;
    }

    public void setBase(JpaBase base) {
        this.base = base;
    }

    /**
     * True only for the object whose id was taken from its base; later objects under the same base
     * get other ids.
     */
    public boolean isOriginal() {
        return getObjectId().equals(this.getBase().getBaseId());
    }

    public boolean isLatest() {
        return getObjectId().equals(this.getBase().getLatestId());
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        // Interned so equal ids share one String instance; a null id throws NullPointerException
        // here.
        this.objectId = objectId.intern();
    }

    public Map<String, JpaObjectProperty> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, JpaObjectProperty> properties) {
        this.properties = properties;
    }

    /**
     * Creates the map on first need, so writers never see null while readers may.
     */
    public Map<String, JpaObjectProperty> getPropertiesForReadWrite() {
        if (properties == null) {
            setProperties(new HashMap<String, JpaObjectProperty>());
        }
        return this.properties;
    }

    public void addProperty(JpaObjectProperty prop) {
        assert prop != null;
        getPropertiesForReadWrite().put(prop.getPropertyName(), prop);
    }

    public void removeProperty(String propName) {
        if (properties != null && properties.containsKey(propName)) {
            properties.remove(propName);
        }
    }

    /**
     * Removes whatever entry is stored under this name, even if it is a different instance from
     * `prop`.
     */
    public void removeProperty(JpaObjectProperty prop) {
        if (properties != null) {
            properties.remove(prop.getPropertyName());
        }
    }

    @Override
    public String getProperty(String name) {
        if (properties != null) {
            JpaObjectProperty prop = properties.get(name);
            // Returns null both when the property is missing and when its single value is null.
            return prop != null ? prop.getSingleValue() : null;
        }
        return null;
    }

    @Override
    public Set<String> getPropertyNames() {
        if (this.properties != null) {
            // A copy, so callers may change the properties while walking the names.
            return new LinkedHashSet<String>(this.properties.keySet());
        }
        // if null, return empty set
        return Collections.emptySet();
    }

    /**
     * Overwrites only the first stored value: a property holding ["a","b"] set to "c" becomes
     * ["c","b"]; a property with no values gets "c" added; a missing one is created.
     */
    public void setProperty(String name, String value) {
        if (value != null) {
            JpaObjectProperty jpaProp = properties == null ? null : properties.get(name);
            if (jpaProp == null) {
                jpaProp = new JpaObjectProperty(name, value, this);
                addProperty(jpaProp);
            } else {
                List<JpaPropertyValue> values = jpaProp.getPropValues();
                if (values != null && values.size() > 0) {
                    values.get(0).setPropValue(value);
                } else {
                    jpaProp.addValue(value);
                }
            }
        } else {
            // A null value never removes a property; it only logs and leaves the map unchanged.
            Debug.err.println("*** setProperty(" + name + ", null) does nothing");
        }
    }

    protected boolean nullPropertiesAllowed() {
        return true;
    }

    public Collection<JpaReference> getLinksAsSource() {
        return this.fromLinks;
    }

    public Collection<JpaReference> getLinksAsTarget() {
        return this.toLinks;
    }

    public List<JpaObjectLabel> getLabels() {
        // Delegates to the base; with no base set this throws NullPointerException.
        return base.getLabels();
    }

    public boolean hasLabels() {
        return base.hasLabels();
    }

    public void setLabels(List<JpaObjectLabel> labels) {
        this.base.setLabels(labels);
    }

    public void addLabel(JpaLabel label) {
        this.base.addLabel(label);
    }

    public Map<String, JpaBaseProperty> getBaseProperties() {
        return base.getProperties();
    }

    @Override
    public String toString() {
        return this.getClass().getName() + ":" + objectId;
    }

    public Date getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(Date recordTime) {
        this.recordTime = recordTime;
        // Only the original object pushes its time to the base, matching the protected
        // constructor, which copies the base time into that object.
        if (isOriginal())
            base.setRecordTime(recordTime);
    }

    public JournalRecord toRecord() {
        // Returns null at this level, so callers must handle a null record.
        return null;
    }
}
