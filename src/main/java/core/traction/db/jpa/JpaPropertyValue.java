/*
 * Stores one value of an object property, choosing between two columns by length: values up to the
 * limit go into the ordinary value column, longer ones into the long-value column. The constructor
 * and setPropValue pick the column, while getPropValue and toString read whichever is set,
 * preferring the short one.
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
@Table(name="TSI_PROPERTY_VALUE")
public class JpaPropertyValue implements Serializable {

    /**
     * Limit is inclusive: a 4000-character value stays in propValue, a 4001-character one goes to
     * longValue.
     */
    private static int MAX_VARCHAR=4000;

    @Id
	@Column(name="PROPVAL_ID")
	private String propvalId;

	@ManyToOne
	@JoinColumn(name="PROP_ID",
			nullable=false, updatable=false)
	private JpaObjectProperty prop;

	@Column(name="PROPVALUE", nullable=true)
	private String propValue;

    @Column(name="LONGVALUE", nullable=true)
    private String longValue;

	public JpaPropertyValue() {

	}

	public JpaPropertyValue(JpaObjectProperty prop, String propValue) {
		// Each new value gets a freshly generated id.
		this.propvalId = JdbcUtil.newIdString();
		this.prop = prop;
		// propValue must be non-null here, since length() is called on it.
		if (propValue.length()>MAX_VARCHAR) {
		    // values longer than the varchar limit go to the long value column
		    this.longValue = propValue; 
		}
		else
		    this.propValue = propValue;
	}

	public JpaObjectProperty getObjectProperty() {
		return prop;
	}

	public void setObjectProperty(JpaObjectProperty prop) {
		this.prop = prop;
	}

	public String getPropValue() {
		return propValue!=null ? propValue : longValue;
	}

	public void setPropValue(String propValue) {
	    // The other column is cleared each time, so getPropValue, which prefers propValue, never
	    // returns an earlier value. Example: a 5000-character value then a 10-character value
	    // leaves longValue null.
	    if (propValue.length()>MAX_VARCHAR) {
	        this.longValue = propValue;
	        this.propValue = null;
        } else{
            this.longValue = null;
	        this.propValue = propValue;
        }
	}

	/**
	 * Writes longValue directly without clearing propValue; if propValue is set it still takes
	 * precedence in getPropValue.
	 */
	public void setLongValue(String value) {
	    this.longValue = value;
	}

	public String getLongValue() {
	    return this.longValue;
	}

    public String getPropvalId() {
        return propvalId;
    }

    public void setPropvalId(String propvalId) {
        this.propvalId = propvalId;
    }

	public String toString() {
	    return propValue!=null?propValue:longValue;
	}
}
