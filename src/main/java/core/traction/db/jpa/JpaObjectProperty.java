/*
 * Stores one named property of a traction object, together with its list of values, as a persisted
 * entity. The values are child rows that cascade with the property and load eagerly. Each one is
 * built with a reference back to this property, which is what its mappedBy relationship needs.
 * Values can come from a single string, from a list of strings, or be added one at a time. They
 * are read back as strings or as the first value.
 */
package core.traction.db.jpa;

import com.bralatix.sdk.db.JdbcUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "TSI_OBJECT_PROPERTY")
public class JpaObjectProperty implements Serializable {
  @Id
  @Column(name = "PROP_ID")
  private String propid;

  /**
   * Required owner. The property cannot be stored without a traction object.
   */
  @ManyToOne(optional = false)
  @JoinColumn(name = "OBJECT_ID")
  private JpaTractionObject obj;

  /**
   * Owned by each value's prop field. Cascade ALL saves and deletes the values with the property.
   */
  @OneToMany(cascade = CascadeType.ALL, mappedBy = "prop", fetch = FetchType.EAGER)
  private List<JpaPropertyValue> propValues;

  @Column(name = "prop_name")
  private String propertyName;

  public JpaObjectProperty() {
  }

  /**
   * The id comes from JdbcUtil.newIdString. propValues stays null until a value is added.
   */
  public JpaObjectProperty(String propertyName, JpaTractionObject obj) {
    this.propid = JdbcUtil.newIdString();
    this.obj = obj;
    this.propertyName = propertyName;
  }

  public JpaObjectProperty(String propertyName, String value,
      JpaTractionObject obj) {
    this(propertyName, obj);
    addValue(value);
  }

  /**
   * Replaces any values with one row per string, in list order. An empty list gives an empty,
   * non-null list.
   */
  public JpaObjectProperty(String propertyName, List<String> values,
      JpaTractionObject obj) {
    this(propertyName, obj);
    this.propValues = string2Prop(values);
  }
  
  /**
   * Each new value is given this property as its parent, so the mappedBy link is already set
   * before persisting.
   */
  private List<JpaPropertyValue> string2Prop(List<String> stringValues){
    List<JpaPropertyValue> propVals = new ArrayList<JpaPropertyValue>();
    for(String val : stringValues){
      propVals.add(new JpaPropertyValue(this, val));
    }
    return propVals;
  }
  
  /**
   * Converts each value with its toString, not getPropValue, so the text depends on
   * JpaPropertyValue's toString.
   */
  private List<String> prop2String(List<JpaPropertyValue> values){
    List<String> stringVals = new ArrayList<String>();
    for(JpaPropertyValue val : values){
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

  public JpaTractionObject getTractionObject() {
    return obj;
  }
  
  public void setPropertyName(String name) {
    this.propertyName = name;
  }
  
  public String getPropertyName(){
    return this.propertyName;
  }

  public void setTractionObject(JpaTractionObject obj) {
    this.obj = obj;
  }
  
  public void setPropValues(List<JpaPropertyValue> values){
    this.propValues = values;
  }
  
  public List<JpaPropertyValue> getPropValues(){
    return this.propValues;
  }

  /**
   * Returns an empty list if no values were ever added, since propValues is then null.
   */
  public List<String> getStringValues() {
    if (this.propValues == null) {
      return new ArrayList<String>();
    }
    return prop2String(this.propValues);
  }
  
  /**
   * Creates the list on first use. Duplicate strings each become their own row.
   */
  public void addValue(String value){
    if(this.propValues == null){
      this.propValues = new ArrayList<JpaPropertyValue>();
    } 
    
    this.propValues.add(new JpaPropertyValue(this, value));    
  }
  
  /**
   * setValues/getValues alias setPropValues/getPropValues.
   */
  public void setValues(List<JpaPropertyValue> values){
    this.propValues = values;
  }

  public List<JpaPropertyValue> getValues() {
    return this.propValues;
  }

  
  /**
   * Reads only the first value. For values ["a", "b"] it returns "a", and a first value whose text
   * is null gives "". An empty list returns null, and propValues must be non-null, because size()
   * is called without a check.
   */
  public String getSingleValue() {
    if (this.propValues.size() > 0) {
      String value = this.propValues.get(0).getPropValue();
      return (value != null) ? value : "";
    } else {
      return null;
    }
  }

}
