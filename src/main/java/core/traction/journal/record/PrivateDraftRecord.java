package core.traction.journal.record;

import com.bralatix.sdk.util.SnippetUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.draft.PrivateDraftUtil;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Journal record for a user's private draft. The content is kept apart from savedValues, along
 * with a snippet derived from it.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class PrivateDraftRecord extends JournalRecord {

	/** The character length to limit snippets to, defaults to no more than 250 chars long. */
	public static final int CONTENT_SNIPPET_MAX_SIZE = 250;

	/**
	 * Turns HTML content into a text summary cut to at most 250 characters, ending in "..." when
	 * trimmed.
	 */
	public static final String createContentSnippet(String forContent) {
		return SnippetUtil.getTextSnippetFromHtml(forContent, CONTENT_SNIPPET_MAX_SIZE, "...");
	}

	public UserField owner;

	public String mainType;

	public String subType;

	public String displayTitle;

	public boolean autoSave;

	public HashMap<String, String> formProperties;

	public HashMap<String, String> savedValues;

	public ArrayList<String> associatedTempFileNames;

	public String content;

	/**
	 * A short text snippet of the content, so that we can display a basic summary of a draft without having to load
	 * and transform the full content.
	 */
	public String contentSnippet;

	public PrivateDraftRecord() {
		super();
	}

	@Override
	public String toString() {
		return recordTypeToString() + ": " + privateDraftInfoToString() + " " + basicRecordToString();
	}

	protected final String privateDraftInfoToString() {
		return uuid + ", owned by " + owner;
	}

	public String getId() {
		return uuid;
	}

	@Override
	public JournalRecord.Type getType() {
		return JournalRecord.Type.PRIVATE_DRAFT;
	}

	public String getMainType() {
		return mainType;
	}

	public String getSubType() {
		return subType;
	}

	public Date getLastModified() {
		return date;
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	public boolean isAutoSave() {
		return autoSave;
	}

	/**
	 * Returns a copy, so changes made by the caller never touch the record. Null gives an empty
	 * map.
	 */
	public Map<String, String> getFormProperties() {
		if(formProperties == null) {
			return new HashMap<String, String>();
		}
		return new HashMap<String, String>(formProperties);
	}

	public Map<String, String> getSavedValues() {
		return CollectionsUtil.hashMap(savedValues);
	}

	/**
	 * Unlike getSavedValues(), this method combines the savedValues with the actual content value, stored under
	 * "content" or "mne_content" depending on the kind of draft.
	 */
	public Map<String, String> getSavedValuesWithContent() {
		// Starts from a copy of savedValues, so the stored map is not changed.
		Map<String, String> ret = new HashMap<String, String>();

		if(savedValues != null) {
			ret.putAll(savedValues);
		}

		// The key depends on the draft kind. Form factory drafts use "content", other drafts use
		// "mne_content".
		if(content != null) {
			//this ensures that we match the filtering in setContent()
			ret.put(getExpectedContentSavedValuesPropertyName(), StringUtils.defaultString(content));
		}
		return ret;
	}

	/**
	 * A null argument clears savedValues and sets content to "". Otherwise the map is copied and
	 * any content key is moved out of it.
	 */
	public void setSavedValuesWithContent( Map<String, String> newSavedValues ) {
		if( newSavedValues == null ) {
			savedValues = null;
			setContent("");
		} else {
			savedValues = new HashMap<String, String>(newSavedValues);

			//content is taken out of the saved values and kept in its own field
			if(savedValues.containsKey("content")) {
				// "content" is checked first. If both keys are present, "mne_content" stays in
				// savedValues.
				setContent(savedValues.remove("content"));
			} else if(savedValues.containsKey("mne_content")) {
				setContent(savedValues.remove("mne_content"));
			} else {
				//initialize content snippet anyway even if no new content value was passed in
				setContent(content);
			}
		}
	}

	/**
	 * Keeps content non-null and the snippet in step with it. Assign content only through this
	 * method.
	 */
	public final void setContent(String newContent) {
		//objects should never see null content values
		content = StringUtils.defaultString(newContent);

		//also update snippet
		contentSnippet = createContentSnippet(content);
	}

	private final String getExpectedContentSavedValuesPropertyName() {
		if(PrivateDraftUtil.isFormFactoryDraft(this)) {
			return "content";
		} else {
			return "mne_content";
		}
	}
}
