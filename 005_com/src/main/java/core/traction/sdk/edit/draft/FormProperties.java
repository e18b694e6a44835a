/*
 * Wraps a private draft record's form settings: a draft type taken from the record's main and sub
 * types, an entry class for that type, and a property store over the record's form properties.
 * getFormFactory uses these together with an InterpretedValues object. It first resolves the form
 * factory named in the properties. If that name is no longer registered, it picks one of the entry
 * class's edit, comment, email-reply or new-entry forms, depending on which targets the values
 * resolve. Instances come only from getInstance, because the constructor is private.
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

@SuppressWarnings("jol")
public final class FormProperties {
    
    private final PersonalDraftType draftType;
    private final EntryClass entryClass;
    private final MapPropertyStore propertiesStore;
    
    public static final FormProperties getInstance(PrivateDraftRecord record) {
        // When PrivateDraftUtil has no type for this main/sub type pair, UNSPECIFIED is used, so
        // draftType is never null.
        PersonalDraftType draftType = (PersonalDraftType) ObjectUtils.defaultIfNull(PrivateDraftUtil.getDraftType(record.mainType, record.subType), PersonalDraftType.UNSPECIFIED);
        // The entry class is derived from the already defaulted type, and the record's
        // form-property map is wrapped in a store named for logging.
        return new FormProperties(draftType, getEntryClass(draftType), new MapPropertyStore("Personal Draft Form Properties", record.getFormProperties()));
    }

    
    /**
     * Falls back to the default entry class when the draft type has no entry-class mapping, so the
     * fallback branches of getFormFactory have a class to ask for forms.
     */
    private static final EntryClass getEntryClass(PersonalDraftType draftType) {
        EntryClass entryClass = PrivateDraftUtil.getEntryClassFromPersonalDraftType(draftType);
        if (entryClass != null) {
            return entryClass;
        }
        return EntryClass.getDefaultEntryClass();
    }
    
    private FormProperties(PersonalDraftType draftType, EntryClass entryClass, MapPropertyStore properties) {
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
        // A missing "form" property returns null at once; the entry-class fallback below runs only
        // when a name was saved but no factory is registered under it.
        String formFactoryName = SimpleProperties.loadString(propertiesStore, "form", null);
        if (formFactoryName == null) {
            return null;
        }
        
        FormFactory ff = ServerConfiguration.getInstance().getDataFactory().getFormFactory(formFactoryName);
        if (ff != null) {
            ///The FormFactory implementation was found
            return ff;
        }
        
        ///If there are no targets, then possibly the specific FormFactory class no longer exists, so
        ///load the entry's default new content form, otherwise try one of the default edit forms
        if (values.getEditTargetId() != null) {
            // The branches are checked in this order, so a draft that has both an edit target and
            // a comment target gets the edit form. The first getter call on values also triggers
            // its one-time fill of every target.
            return entryClass.getEditEntryFormFactory();
        } if (values.getCommentTargetId() != null) {
            return entryClass.getCommentFormFactory();
        } else if (values.getEmailReplyTargetIds() != null) {
            // The test is for null only, so an empty set of email-reply targets would still select
            // the email-reply form.
            return entryClass.getEmailReplyFormFactory();
        } else {
            return entryClass.getNewEntryFormFactory();
        }
    }
    
    /**
     * Read-only view of the form-property store; FormFactoryInterpretedValues reads keys such as
     * "fqid" and "emailreply_fqid" from it.
     */
    public final GetProperty getProperties() {
        return propertiesStore;
    }
    
    @Override
    public final String toString() {
        return "[Form properties (" + draftType + ")]";
    }
    
}
