/*
 * Holds the shared record behind traction objects: a generated id, draft and published pointers,
 * state flags, counters, and three owned collections of labels, string properties and email
 * headers. The collections stay null until first use. The read accessors turn null into an empty
 * result, and the add methods create the backing list or map lazily. Properties are kept in a map
 * keyed by name, so adding the same name again replaces the earlier property. setLatestDraft and
 * setLatestPublished fill the draft and published pointers from an entry's object id and display
 * time.
 */
package core.traction.db.jpa;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "TSI_BASE")
public class JpaBase implements Serializable, GetPutProperty {

	@Id
	@Column(name = "BASE_ID")
	private String baseId;

	@Column(name = "record_time")
	@Temporal(TemporalType.TIMESTAMP)
	private Date recordTime;

	/**
	 * Labels cascade persist, refresh and merge but not remove.
	 */
	@OneToMany(mappedBy = "labeled", cascade = { CascadeType.PERSIST, CascadeType.REFRESH, CascadeType.MERGE })
	private List<JpaObjectLabel> labels;

	/**
	 * Cascade ALL saves and removes properties together with the base; each map key is the
	 * property's propertyName.
	 */
	@OneToMany(mappedBy = "obj", cascade = CascadeType.ALL)
	@MapKey(name = "propertyName")
	private Map<String, JpaBaseProperty> properties;

	@Column(name = "latest_id")
	private String latestId;

	@Column(name = "latest_draft_id")
	private String latestDraftId;

	@Column(name = "latest_draft_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date latestDraftDate;

	@Column(name = "latest_pub_id")
	private String latestPubId;

	@Column(name = "latest_pub_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date latestPubDate;

	@Column(name = "locked")
	private boolean locked;

	/**
	 * Headers cascade only on persist and load sorted by headerOrder ascending; in memory the list
	 * keeps insertion order until it is reloaded.
	 */
	@OneToMany(cascade = CascadeType.PERSIST, mappedBy = "entryBase")
	@OrderBy("headerOrder ASC")
	private List<JpaEmailHeader> emailHeaders;

	@Column(name = "hidden")
	private boolean hidden;

	@Column(name = "erased")
	private boolean erased;

	/**
	 * The item counter starts at 0, while the attachment counter starts at 1.
	 */
	@Column(name = "next_item_id")
	private int nextItemId = 0;

	@Column(name = "next_attachment_id")
	private int nextAttachmentId = 1;

	public JpaBase() {
	}

	public void setBaseId(String id) {
		this.baseId = id;
	}

	public String getBaseId() {
		return baseId;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean getLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isErased() {
		return erased;
	}

	public boolean getErased() {
		return erased;
	}

	public void setErased(boolean erased) {
		this.erased = erased;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean getHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Returns a copy, so changes to the result do not reach the stored labels; with no labels it
	 * returns an immutable empty list.
	 */
	public List<JpaObjectLabel> getLabels() {
		if (labels == null)
			return Collections.emptyList();
		return new ArrayList<>(labels);
	}

	public void setLabels(List<JpaObjectLabel> labels) {
		this.labels = labels;
	}

	/**
	 * Creates the list on first use, so the add methods never work on null.
	 */
	private List<JpaObjectLabel> labels() {
		if (labels == null) {
			labels = new ArrayList<>();
		}
		return labels;
	}

	/**
	 * Wraps the label in a new link owned by this base; nothing checks for duplicates, so adding
	 * the same label twice creates two links.
	 */
	public void addLabel(JpaLabel label) {
		if (labels == null) {
			labels = new ArrayList<>();
		}
		labels().add(new JpaObjectLabel(label, this));
	}

	public void addLabel(JpaObjectLabel objlabel) {
		labels().add(objlabel);
	}

	public boolean removeObjectLabel(JpaObjectLabel label) {
		if (labels == null)
			return false;
		return labels.remove(label);
	}

	/**
	 * Returns the first link whose label equals the given one; a null label, no labels or no match
	 * gives null.
	 */
	public JpaObjectLabel getObjectLabel(JpaLabel label) {
		JpaObjectLabel ret = null;
		if (label != null && labels != null) {
			for (JpaObjectLabel obj : labels) {
				if (label.equals(obj.getLabel()))
					return obj;
			}
		}
		return ret;
	}

	public boolean hasLabels() {
		return labels != null && labels.size() > 0;
	}

	/**
	 * Unlike getLabels, this returns the stored list itself when there is one, so callers can
	 * modify it; only the empty case is an immutable list.
	 */
	public List<JpaEmailHeader> getEmailHeaders() {
		if (emailHeaders == null)
			return Collections.emptyList();
		else
			return emailHeaders;
	}

	public void setEmailHeaders(List<JpaEmailHeader> headers) {
		emailHeaders = headers;
	}

	public void addEmailHeader(JpaEmailHeader header) {
		if (emailHeaders == null) {
			emailHeaders = new ArrayList<>();
		}
		emailHeaders.add(header);
	}

	public void addEmailHeader(String name, String value, int order) {
		if (emailHeaders == null) {
			emailHeaders = new ArrayList<>();
		}
		emailHeaders.add(new JpaEmailHeader(this, name, value, order));
	}

	/**
	 * Matches names exactly and case-sensitively and returns the first match in list order; a null
	 * name or no headers gives null.
	 */
	public JpaEmailHeader getEmailHeader(String name) {
		JpaEmailHeader ret = null;
		if (name != null && emailHeaders != null) {
			for (JpaEmailHeader header : emailHeaders) {
				if (name.equals(header.getHeaderName())) {
					ret = header;
					break;
				}
			}
		}
		return ret;
	}

	public static JpaBase newBase() {
		return newBase(null);
	}

	/**
	 * The same new id becomes the base id, the latest id and the latest draft id, so a fresh base
	 * names itself as its latest and draft version; the date may be null.
	 */
	public static JpaBase newBase(Date date) {
		final String id = JdbcUtil.newIdString();
		JpaBase base = new JpaBase();
		base.setBaseId(id);
		base.setLatestId(id);
		base.setLatestDraftId(id);
		base.setRecordTime(date);
		return base;
	}

	/**
	 * Works like newBase(Date) but uses the caller's id instead of generating one.
	 */
	public static JpaBase newBaseFromUUID(String id, Date date) {
		JpaBase base = new JpaBase();
		base.setBaseId(id);
		base.setLatestId(id);
		base.setLatestDraftId(id);
		base.setRecordTime(date);
		return base;
	}

	/**
	 * Returns the live map, or null when no property has ever been added.
	 */
	public Map<String, JpaBaseProperty> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, JpaBaseProperty> properties) {
		this.properties = properties;
	}

	/**
	 * The assert runs only when assertions are enabled. A property whose name is already present
	 * replaces the old one, so putting "color" twice keeps only the second.
	 */
	public void addProperty(JpaBaseProperty prop) {
		assert (prop != null);
		if (properties == null) {
			properties = new HashMap<>();
		}
		properties.put(prop.getPropertyName(), prop);
	}

	public JpaBaseProperty getBaseProperty(String name) {
		return properties != null ? properties.get(name) : null;
	}

	/**
	 * Returns only the first value of a multi-valued property, or null when the property or its
	 * values are absent.
	 */
	@Override
	public String getProperty(String name) {
		if (properties != null) {
			JpaBaseProperty prop = properties.get(name);
			return prop != null ? prop.getSingleValue() : null;
		} else
			return null;
	}

	@Override
	public Set<String> getPropertyNames() {
		if (properties != null) {
			return Collections.unmodifiableSet(properties.keySet());
		} else
			return ImmutableSet.of();
	}

	/**
	 * Builds a new single-value property on each call, so earlier values under that name leave the
	 * map.
	 */
	public void putProperty(String name, String value) {
		addProperty(new JpaBaseProperty(name, value, this));
	}

	public String getLatestId() {
		return latestId;
	}

	public void setLatestId(String latestId) {
		this.latestId = latestId;
	}

	public String getLatestDraftId() {
		return latestDraftId;
	}

	public void setLatestDraftId(String latestDraftId) {
		this.latestDraftId = latestDraftId;
	}

	public Date getLatestDraftDate() {
		return latestDraftDate;
	}

	public void setLatestDraftDate(Date latestDraftDate) {
		this.latestDraftDate = latestDraftDate;
	}

	public String getLatestPubId() {
		return latestPubId;
	}

	public void setLatestPubId(String latestPubId) {
		this.latestPubId = latestPubId;
	}

	public Date getLatestPubDate() {
		return latestPubDate;
	}

	public void setLatestPubDate(Date latestPubDate) {
		this.latestPubDate = latestPubDate;
	}

	public void setNextItemId(int nextItemId) {
		this.nextItemId = nextItemId;
	}

	public int getNextItemId() {
		return nextItemId;
	}

	public void setNextAttachmentId(int nextAttachmentId) {
		this.nextAttachmentId = nextAttachmentId;
	}

	public int getNextAttachmentId() {
		return nextAttachmentId;
	}

	public Date getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(Date recordTime) {
		this.recordTime = recordTime;
	}

	/**
	 * Clears only the draft and published pointers and their dates; latestId and recordTime stay
	 * unchanged.
	 */
	public void clearLatestIds() {
		this.latestPubId = null;
		this.latestPubDate = null;
		this.latestDraftId = null;
		this.latestDraftDate = null;
	}

	/**
	 * A null entry clears both the id and the date; otherwise the id comes from the entry's object
	 * id and the date from its display time.
	 */
	public void setLatestDraft(JpaEntry entry) {
		if (entry != null) {
			setLatestDraftId(entry.getObjectId());
			setLatestDraftDate(entry.getDisplayTime());
		} else {
			setLatestDraftId(null);
			setLatestDraftDate(null);
		}
		Debug.jpa.println("setLatestDraft(", entry, ((entry != null) ? ": " + entry.getDisplayTime() : ""),
				")");
	}

	public void setLatestPublished(JpaEntry entry) {
		if (entry != null) {
			setLatestPubId(entry.getObjectId());
			setLatestPubDate(entry.getDisplayTime());
		} else {
			setLatestPubId(null);
			setLatestPubDate(null);
		}
		Debug.jpa.println("setLatestPublished(", entry,
				((entry != null) ? ": " + entry.getDisplayTime() : ""), ")");
	}

}
