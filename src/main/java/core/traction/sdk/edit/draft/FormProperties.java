/*
 * Wraps a personal draft record's form properties together with the draft type and entry class
 * derived from the record's main and sub types. getInstance resolves both with fallbacks.
 * getFormFactory picks the form factory for the draft, and consults an InterpretedValues only when
 * the named factory is not configured.
 */
package core.traction.sdk.edit.draft;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.journal.draft.PrivateDraftUtil;
import core.traction.journal.record.PrivateDraftRecord;

import org.apache.commons.lang3.ObjectUtils;

/**
 * An object summarizing some properties of a personal draft related to
 * the edit forms: draft type, entry class, and property store.
 */
public final class FormProperties {
	
	private final PersonalDraftType draftType;
	private final EntryClass entryClass;
	private final MapPropertyStore propertiesStore;
	
	/**
	 * @return An instance of this class for the given draft record.
	 */
	public static final FormProperties getInstance(PrivateDraftRecord record) {
		// A type the draft utility cannot resolve becomes UNSPECIFIED, so draftType is never null.
		PersonalDraftType draftType = ObjectUtils.getIfNull(
				PrivateDraftUtil.getDraftType(record.mainType, record.subType), PersonalDraftType.UNSPECIFIED);
		return new FormProperties(
				draftType, 
				getEntryClass(draftType), 
				new MapPropertyStore("Personal Draft Form Properties", record.getFormProperties()));
	}
	
	private static final EntryClass getEntryClass(PersonalDraftType draftType) {
		// Draft types with no mapped entry class fall back to the default entry class.
		EntryClass entryClass = PrivateDraftUtil.getEntryClassFromPersonalDraftType(draftType); 
		if (entryClass != null) {
			return entryClass;
		}
		return EntryClass.getDefaultEntryClass();
	}

	private FormProperties(PersonalDraftType draftType, EntryClass entryClass,
			MapPropertyStore properties) {
		this.draftType = draftType;
		this.entryClass = entryClass;
		this.propertiesStore = properties;
	}
	
	public final PersonalDraftType getDraftType() {
		return draftType;
	}

	public final EntryClass getEntryClass() {
		return entryClass;
	}
	
	public final FormFactory getFormFactory(InterpretedValues values) {
		final String formFactoryName = SimpleProperties.loadString(propertiesStore, "form", null);
		// Without a "form" property no factory is chosen at all, even though the class-based
		// fallbacks below exist.
		if (formFactoryName == null) {
			return null;
		}
		final FormFactory ff = ServerConfiguration.getInstance().getDataFactory().getFormFactory(formFactoryName);
		if (ff != null) {
			return ff;
		}
		// Precedence is edit, then comment, then email reply, then new entry. For example, an
		// unknown form name with only a comment target gives the comment form factory. Calling
		// these getters triggers the values' one-time fill.
		if (values.getEditTargetId() != null) {
			return entryClass.getEditEntryFormFactory();
		}
		if (values.getCommentTargetId() != null) {
			return entryClass.getCommentFormFactory();
		}
		if (values.getEmailReplyTargetIds() != null) {
			return entryClass.getEmailReplyFormFactory();
		}
		return entryClass.getNewEntryFormFactory();
	}

	public final GetProperty getProperties() {
		return propertiesStore;
	}

	@Override
	public final String toString() {
		return "[Form properties (" + draftType + ")]";
	}
}
