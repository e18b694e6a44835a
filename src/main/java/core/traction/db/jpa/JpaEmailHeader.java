/*
 * Persists one email header as a name, a value and a position under a base, and converts it to a
 * mail Header. Headers sort by position, then name, then value, and the strings are compared
 * case-insensitively. equals and hashCode follow the same comparison rather than the row id.
 */
package core.traction.db.jpa;

import com.bralatix.sdk.db.JdbcUtil;

import java.util.Objects;

import javax.mail.Header;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "TSI_EMAIL_HEADER")
public class JpaEmailHeader implements Comparable<JpaEmailHeader> {

	@Id
	@Column(name = "header_id")
	private String headerId;
	
	/**
	 * Saving a header cascades persist to its base, and the base column cannot change after
	 * insert.
	 */
	@ManyToOne(optional = false, cascade = CascadeType.PERSIST)
	@JoinColumn(name = "base_id", nullable = false, updatable=false)
	private JpaBase entryBase;

	@Column(name = "header_name")
	private String headerName;
	
	@Column(name = "header_value")
	private String headerValue;
	
	@Column(name="header_order")
	private int headerOrder;
	
	public JpaEmailHeader() {
	}
	
	
	public JpaEmailHeader(JpaBase entryBase,String name,String value,int order) {
		this.headerId= JdbcUtil.newIdString();
		this.entryBase = entryBase;
		this.headerName = name;
		this.headerValue = value;
		this.headerOrder = order;
	}
	
	public String getHeaderName() {
		return headerName;
	}

	public void setHeaderName(String name) {
		this.headerName = name;
	}

	public String getHeaderValue() {
		return headerValue;
	}

	public void setHeaderValue(String value) {
		this.headerValue = value;
	}

	public String getHeaderId() {
		return headerId;
	}

	public void setHeaderId(String headerId) {
		this.headerId = headerId;
	}

	public JpaBase getBase() {
		return entryBase;
	}

	public void setBase(JpaBase entryBase) {
		this.entryBase = entryBase;
	}


	public int getHeaderOrder() {
		return headerOrder;
	}


	public void setHeaderOrder(int headerOrder) {
		this.headerOrder = headerOrder;
	}
	
	

	@Override
	public String toString() {
		return "["+headerOrder+"]"+headerName+"="+headerValue;
	}
	
	@Override
	public int compareTo(JpaEmailHeader other) {
		// A null argument sorts before this header, because 1 is returned.
		if(other==null)
			return 1;
		
		// Name and value are compared separately, so "ab"="c" and "a"="bc" differ.
		if (headerOrder != other.headerOrder)
			return (headerOrder < other.headerOrder) ? -1 : 1;
		// With equal positions the names decide, ignoring case, so "Subject" and "subject" tie and
		// the values decide; StringUtils ranks a null string below any non-null one.
		int byName = StringUtils.compareIgnoreCase(headerName, other.headerName);
		return byName != 0 ? byName : StringUtils.compareIgnoreCase(headerValue, other.headerValue);
	}
	
	/**
	 * Two headers with different ids are equal when their order, name and value match, ignoring
	 * case.
	 */
	@Override
	public boolean equals(Object other) {
		return ( other instanceof JpaEmailHeader) && compareTo((JpaEmailHeader) other) == 0;
	}
	
	
	/**
	 * Name and value are hashed in lower case, matching equals which ignores case.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(this.headerOrder,StringUtils.lowerCase(this.headerName),StringUtils.lowerCase(this.headerValue));
	}
	
	/**
	 * A null name or value becomes an empty string, and whitespace at either end is trimmed.
	 */
	public final Header toHeader() {
		return new Header(StringUtils.trimToEmpty(headerName), StringUtils.trimToEmpty(headerValue));
	}
}
