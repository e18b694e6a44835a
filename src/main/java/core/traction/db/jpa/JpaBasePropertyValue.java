/*
 * Holds one value of a base property. Strings longer than MAX_VARCHAR go into a separate long
 * column, and shorter ones go into the regular column. getPropValue and toString both return the
 * regular column when it is set and otherwise the long one.
 */
package core.traction.db.jpa;

import com.bralatix.sdk.db.JdbcUtil;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "TSI_BASE_PROP_VALUE")
public class JpaBasePropertyValue implements Serializable {
    private static int MAX_VARCHAR = 4000;

    @Id
    @Column(name = "PROPVAL_ID")
    private String propvalId;

    @ManyToOne
    @JoinColumn(name = "PROP_ID", nullable = false, updatable = false)
    private JpaBaseProperty prop;

    @Column(name = "PROPVALUE")
    private String propValue;

    @Column(name = "LONGVALUE")
    private String longValue;

    public JpaBasePropertyValue() {
    }

    /**
     * value must not be null, because its length is read. A 4000-character string stays in
     * propValue, while 4001 characters go to longValue.
     */
    public JpaBasePropertyValue(JpaBaseProperty prop, String value) {
        this.propvalId = JdbcUtil.newIdString();
        this.prop = prop;
        if (value.length() > MAX_VARCHAR) {
            longValue = value;
        } else {
            propValue = value;
        }
    }

    public JpaBaseProperty getBaseProperty() {
        return prop;
    }

    public void setBaseProperty(JpaBaseProperty prop) {
        this.prop = prop;
    }

    public String getPropValue() {
        return (propValue != null ? propValue : longValue);
    }

    /**
     * A long value clears propValue; a short value leaves longValue as it was, and getPropValue
     * prefers propValue when it is set.
     */
    public void setPropValue(String propValue) {
        if (propValue.length() > MAX_VARCHAR) {
            this.longValue = propValue;
            this.propValue = null;
        } else {
            this.propValue = propValue;
        }
    }

    /**
     * Sets the long column directly, without checking the length or clearing propValue, so
     * getPropValue still returns propValue whenever that is non-null.
     */
    public void setLongValue(String longValue) {
        this.longValue = longValue;
    }

    public String getPropvalId() {
        return propvalId;
    }

    public void setPropvalId(String propvalId) {
        this.propvalId = propvalId;
    }

    @Override
    public String toString() {
        return (propValue != null) ? propValue : longValue;
    }

}
