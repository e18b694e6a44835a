/*
 * Stores a named string property owned by a base; it can hold several values, and each value is
 * its own child row. Values are added one at a time through addValue or set all at once from a
 * list of strings. They are read back either as a list of strings or as the first value only.
 */
package core.traction.db.jpa;

import com.bralatix.sdk.db.JdbcUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "TSI_BASE_PROPERTY")
public class JpaBaseProperty implements Serializable {

	@Id
	@Column(name = "PROP_ID")
	private String propid;

	@ManyToOne(optional = false)
	@JoinColumn(name = "OBJECT_ID")
	private JpaBase obj;

	/**
	 * Values cascade ALL, so they are saved and removed with this property; null means no value
	 * has been added.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "prop")
	private List<JpaBasePropertyValue> propValues;

	@Column(name = "prop_name")
	private String propertyName;

	public JpaBaseProperty() {
	}

	public JpaBaseProperty(String propertyName, JpaBase obj) {
		this.propid = JdbcUtil.newIdString();
		this.obj = obj;
		this.propertyName = propertyName;
	}

	/**
	 * Stores the traction object's base, not the object itself, so the property belongs to that
	 * base row.
	 */
	public JpaBaseProperty(String propertyName, JpaTractionObject obj) {
		this.propid = JdbcUtil.newIdString();
		this.obj = obj.getBase();
		this.propertyName = propertyName;
	}

	public JpaBaseProperty(String propertyName, String value, JpaBase obj) {
		this(propertyName, obj);
		addValue(value);
	}

	/**
	 * Replaces any earlier value list and creates one value row per string, in order, including
	 * duplicates.
	 */
	public JpaBaseProperty(String propertyName, List<String> values, JpaBase obj) {
		this(propertyName, obj);
		this.propValues = string2Prop(values);
	}

	private List<JpaBasePropertyValue> string2Prop(List<String> stringValues) {
		List<JpaBasePropertyValue> propVals = new ArrayList<>();
		for (String val : stringValues) {
			propVals.add(new JpaBasePropertyValue(this, val));
		}
		return propVals;
	}

	/**
	 * Converts each value through toString, which returns the short value if set and otherwise the
	 * long one.
	 */
	private List<String> prop2String(List<JpaBasePropertyValue> values) {
		List<String> stringVals = new ArrayList<>();
		for (JpaBasePropertyValue val : values) {
			stringVals.add(val.toString());
		}
		return stringVals;
	}

	public String getPropid() {
		return propid;
	}

	public void setPropid(String propid) {
		this.propid = propid;
	}

	public JpaBase getBase() {
		return obj;
	}

	public void setPropertyName(String name) {
		this.propertyName = name;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setBase(JpaBase obj) {
		this.obj = obj;
	}

	public void setPropValues(List<JpaBasePropertyValue> values) {
		this.propValues = values;
	}

	public List<JpaBasePropertyValue> getPropValues() {
		return propValues;
	}

	/**
	 * Returns an empty list when no value has ever been added, because propValues is then null.
	 */
	public List<String> getStringValues() {
		if (propValues == null)
			return new ArrayList<>();
		return prop2String(propValues);
	}

	public void addValue(String value) {
		if (this.propValues == null)
			this.propValues = new ArrayList<>();
		this.propValues.add(new JpaBasePropertyValue(this, value));
	}

	/**
	 * Returns only the first value, or null when there are none; values "a" and "b" give "a".
	 */
	public String getSingleValue() {
		return propValues != null && propValues.size() > 0 ? propValues.get(0).getPropValue() : null;
	}
}
