/*
 * Maps one row of the property definition table, keyed by a string id, holding a property's name,
 * data type, a one-character scope and a multi-value flag, all exposed through plain getters and
 * setters.
 */
package core.traction.db.jpa;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "PROPERTY_DEFINITION")
public class JpaPropertyDefinition implements Serializable {
	@Id
	@Column(name = "PROPDEF_ID")
	private String propdefid;

	@Column(name = "DATATYPE")
	private String datatype;

	@Column(name = "PROPDEF_NAME")
	private String name;

    /**
     * Single character stored as is; no check limits which characters are accepted.
     */
    @Column(name = "scope")
    private char scope;

    @Column(name = "is_multival")
	private boolean isMultival;

	public JpaPropertyDefinition() {
	}

	public String getPropdefid() {
		return propdefid;
	}

	public void setPropdefid(String propdefid) {
		this.propdefid = propdefid;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

    public void setScope(char scope) {
        this.scope = scope;
    }

    public char getScope() {
        return this.scope;
    }

    public void setIsMultival(boolean multival) {
        this.isMultival = multival;
    }

    /**
     * Same flag as isMultival; both accessor names return the identical field.
     */
    public boolean getIsMultival() {
        return this.isMultival;
    }
    public boolean isMultival() {
        return this.isMultival;
    }

}
