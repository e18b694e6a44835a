/*
 * Persists a user's private draft as a JPA entity, tagged with a discriminator and built on the
 * shared traction-object base. The static factory is how a draft is created: it calls the private
 * constructor, which makes a new base stamped with the current time and sets owner, auto-save flag
 * and content. The factory then overwrites the modification time and fills the draft type and the
 * extra-properties map. getProperty maps a few property names onto these fields before falling
 * back to the base class lookup.
 */
package core.traction.db.jpa;

import com.bralatix.sdk.edit.PersonalDraftType;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name="TSI_PRIVATE_DRAFT")
@DiscriminatorValue("USERDRAFT")
public class JpaPrivateDraft extends JpaTractionObject implements Serializable {

	/**
	 * Owner is required and fixed after insert; persisting a draft also cascades persist to the
	 * user.
	 */
	@ManyToOne(optional=false, cascade=CascadeType.PERSIST)
	@JoinColumn(name="user_id", nullable=false, updatable=false)
	private JpaUser user;
	@Column(name="auto_save")
	private boolean autoSave;

	/**
	 * Content is a lazily fetched large object, so reading it may trigger a separate load.
	 */
	@Basic(fetch=FetchType.LAZY)
	@Lob
	@Column(name="CONTENT")
	private String content; // as a clob

	/**
	 * Column is non-null, and the factory always sets at least an empty map so that holds for
	 * drafts built through it.
	 */
	@Basic(fetch=FetchType.LAZY)
	@Lob
	@Column (name="OTHERPROPS", nullable=false, updatable=true)
	private Map<String, String> otherProperties; // as a clob

    @Column(name="last_modified", nullable=false, updatable=true)
    @Temporal(TemporalType.TIMESTAMP)
	private Date lastModified;

	@Column(name="main_type", nullable=false)
	private String mainType;

	@Column(name="sub_type", nullable=false)
	private String subType;

	/**
	 * No-argument constructor for JPA; it sets no fields.
	 */
	public JpaPrivateDraft() {

	}

	private JpaPrivateDraft(JpaUser user, boolean autoSave, String content) {
		super(JpaBase.newBase(new Date()), /*anchoredObjectType*/ "USERDRAFT");
		this.user = user;
		this.autoSave = autoSave;
		this.content = content;
		// Provisional timestamp; newPrivateDraft replaces it with the caller's value.
		this.lastModified = new Date();
	}

	/**
	 * type must be non-null because its type and subtype are read directly. otherProperties is
	 * copied into a new map, so later changes to the caller's map do not reach the draft, and null
	 * becomes an empty map.
	 */
	public static JpaPrivateDraft newPrivateDraft(JpaUser user, PersonalDraftType type, boolean autoSave, String content, Date lastModified, Map<String, String> otherProperties) {
	    JpaPrivateDraft draft = new JpaPrivateDraft(user, autoSave, content);
	    draft.setLastModified(lastModified);
	    draft.mainType = type.getType();
	    draft.subType = type.getSubType();

	    if (otherProperties == null) {
	        draft.otherProperties = new HashMap<String, String>(0);
	    } else {
	        draft.otherProperties = new HashMap<String, String>(otherProperties);
        }
        return draft;
	}
	public boolean isAutoSave() {
		return autoSave;
	}
	public void setAutoSave(boolean autoSave) {
		this.autoSave = autoSave;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public Date getLastModified() {
        return lastModified;
    }
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

	@Override
	public String getProperty(String propName) {
		// "title" is answered from the stored mne_title property, not a field of this class.
		if ("title".equals(propName)) {
			return super.getProperty("mne_title");
		}
		else if ("mne_content".equals(propName)) {
			return content;
		}
		else if ("draftid".equals(propName) || "id".equals(propName)) {
			// "draftid" and "id" are aliases that both return the object id.
			return getObjectId();
		}
		else if ("autosave".equals(propName)) {
			// Gives "true" or "false" as text.
			return String.valueOf(isAutoSave());
		}
		return super.getProperty(propName);
	}

    public Map<String, String> getOtherProperties() {
        // Returns a copy, so callers cannot change the stored map through it.
        return new HashMap<String, String>(otherProperties);
    }

    @Override
    protected boolean nullPropertiesAllowed() {
        return false;
    }

	public JpaUser getOwningUser() {
		return user;
	}
    public String getMainType() {
        return mainType;
    }
    public String getSubType() {
        return subType;
    }



}
