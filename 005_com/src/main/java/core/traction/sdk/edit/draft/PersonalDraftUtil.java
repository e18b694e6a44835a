/*
 * Static entry points for personal drafts. saveDraft hands a new-content entry to DraftSaver.
 * loadFromDraft builds a DraftLoader either for a record, or for an id after a personal-draft
 * permission check. fromPrivateDraftRecord delegates to PrivateDraftRecordPersonalDraft. The
 * constants name the keys used in stored draft properties. Attachments are stored in one namespace
 * per index ("h_attachments" plus the index, separated by '.') together with an
 * "attachments_count" value. When that count is missing, loading infers it from the highest
 * numbered attachment property. Each loaded attachment's stored file path is rewritten onto the
 * /db attachment or draft resource paths.
 */
package core.traction.sdk.edit.draft;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftDataModificationException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.StaticForwardingGetProperty;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.record.PrivateDraftRecord;
import core.traction.sdk.edit.AbstractNewContentEntry_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;

/**
 * Utility methods for saving and loading personal drafts and their attachments.
 */
public class PersonalDraftUtil {

    public static final String CUSTOM_PROPERTY_LIST_PROPERTY_NAME = "customproplist";
    public static final String COMMENT_TARGET_ID_PROJECT_PROPERTY_NAME = "commenttargetproject";
    public static final String COMMENT_TARGET_ID_ENTRY_PROPERTY_NAME = "commenttargetentry";
    public static final String COMMENT_TARGET_ID_ITEM_PROPERTY_NAME = "commenttargetitem";
    public static final String EMAILREPLY_TARGETS_PROPERTY_NAME = "emailreplytargetproject";
    
    public static final String EDIT_MODE_PROPERTY_NAME = "editmode";
    public static final String DRAFT_ID = "draftid";
    
    public static final String AUTO_SAVE = "autosave";
    
    public static final String PAGE_NAME_STATES = "pagenamestates", LINK_BY_NAMES = "linkbynames";
    
    public static final String FORWARD_LINK_NAME = "forwardlinkname";
    public static final String FORWARD_LINK_PROJECT_ID = "forwardlinkprojid";
        
    public static final String TITLE="mne_title";
    public static final String CONTENT="mne_content";
    public static final String TEXT_ONLY="mne_textonly";
    public static final String HEADER_VOLUME="mne_hdrvol";
    
    public static final String OBJ_PROJ="objproj";
    public static final String OBJ_ENTRY="objentry";
    
    public static final String LABELS="labelnames";
    public static final String DRAFT="mne_draft";
    public static final String NEXT_ATTACHMENT="mne_nextattach";
    public static final String ATTACHMENT_NAME="h_attachments";
    public static final String RSEXP = "mne_rsexp";
    public static final String VERBS="mne_verbs";
    public static final String OBJECTS="mne_objects";
    public static final String ENTRY_LABELS="mne_entrylabels";
    
    public static final String CUSTOM_ENTRY_TYPE = "custom_type";
    
    public static final String KEY_MAIL_TO = "mail_to";
    public static final String KEY_MAIL_CC = "mail_cc";
    public static final String KEY_MAIL_BCC = "mail_bcc";
    public static final String KEY_MAIL_FROM = "mail_from";
    public static final String KEY_MAIL_REPLYTO = "mail_replyto";
    public static final String KEY_MAIL_TEMPLATE = "mail_template";
    public static final String KEY_MAIL_OTHER_HEADERS = "mail_other_headers";
    public static final String KEY_MAIL_INCLUDE_LINKS = "mail_includelinks";
    public static final String KEY_MAIL_FORMAT = "mail_format";
    
    /**
     * getCorrectedFileResourcePath uses this prefix to detect draft paths that still need the
     * "/db" prefix.
     */
    public static final String DRAFTS_PATH = "/drafts/";
    /**
     * Written on every save; when it is absent on load, the attachment properties are scanned
     * instead.
     */
    public static final String ATTACHMENTS_COUNT = "attachments_count";
    
    
    /**
     * Saves the given new entry as a draft.
     */
    public static final void saveDraft(AbstractNewContentEntry_<?> newEntry)
    throws PersonalDraftDataModificationException {
        new DraftSaver(newEntry).process();
    }

    
    public static final AbstractNewContentEntry_<?> loadFromDraft(Context_ ctx, PrivateDraftRecord record) throws IOException, AuthenticationException {
        return new DraftLoader(ctx).load(record);        
    }

    public static final AbstractNewContentEntry_<?> loadFromDraft(String id, Context_ ctx) throws IOException, AuthenticationException {
        // Only the id overload performs the personal-draft permission check here; the record
        // overload goes straight to DraftLoader.
        ctx.getSecurityManager().checkPersonalDraftX();
        return new DraftLoader(ctx).load(id);
    }
    
    /**
     * The count is written even for an empty list, so a later load reads 0 directly instead of
     * scanning. Attachment i is saved under the namespace "h_attachments" plus i.
     */
    public static final void saveAttachmentsMNE(List<FileData> attachments, GetPutProperty props) {
        int sz = attachments.size();
        SimpleProperties.saveInt(props, ATTACHMENTS_COUNT, sz);
        if (sz == 0) {
            return;
        }
        SimpleProperties.saveInt(props, ATTACHMENTS_COUNT, sz);
        for (int i = 0;  i < sz;  i++) {
            attachments.get(i).saveInstance(props.getNamespace(ATTACHMENT_NAME + i, '.'));
        }
    }
    
    public static final List<FileData> loadAttachmentsMNE(GetProperty pDraft) {
        ArrayList<FileData> attachments = new ArrayList<>();
        int count = getAttachmentsCountMNE(pDraft);
        for (int i = 0;  i < count;  i++) {
            FileData fd = loadFileData(pDraft, i);
            // loadFileData returns null when FileData.loadInstance fails, so the returned list can
            // be shorter than the stored count.
            if (fd == null) {
                Debug.logWarning("Skipping an attachment that was read from this draft (" + pDraft + ") which did not have a file name.");
            } else {
                attachments.add(fd);
            }
        }
        return attachments;
    }
    
    private static final int getAttachmentsCountMNE(GetProperty pDraft) {
        // -1 is the default that marks the count as absent; any stored value of 0 or more is
        // trusted as is.
        int count = SimpleProperties.loadInt(pDraft, ATTACHMENTS_COUNT, -1);
        if (count >= 0) {
            return count;
        }

        // Reads the digit run right after the prefix in each matching name, up to the first
        // non-digit. For example, "h_attachments0.localfname" and "h_attachments12.name" give 0
        // and 12, so the result is 13. With no matching names, ret stays -1 and the result is 0.
        int prefixLen = ATTACHMENT_NAME.length(), ret = -1;
        for (String propName : pDraft.getPropertyNames()) {
            if (propName.startsWith(ATTACHMENT_NAME) == false || propName.length() <= prefixLen) {
                continue;
            }
            
            int propNameLen = propName.length();
            StringBuilder numStr = new StringBuilder();
            for (int i = prefixLen;  i < propNameLen;  i++) {
                char c = propName.charAt(i);
                if (c >= '0' && c <= '9') {
                    numStr.append(c);
                } else {
                    break;
                }
            }
            // An empty digit run, such as a name with a non-digit right after the prefix, falls
            // back to -1 and so does not raise the maximum.
            ret = Math.max(ret, NativeTypeConversion.stringToInt(numStr.toString(), -1));
        }
        return ret + 1; ///Highest attachment index found, plus one
    }

    private static final FileData loadFileData(GetProperty draftProps, int number) {
        FileData fd = new FileData();
        if (fd.loadInstance(getAttachmentGetProperty(draftProps, number))) {
            return fd;
        }
        return null;
    }

    /**
     * Forwards every property of the attachment's namespace unchanged, except "localfname", whose
     * path is rewritten.
     */
    private static final GetProperty getAttachmentGetProperty(GetProperty draftProps, int number) {
        return new StaticForwardingGetProperty(draftProps.getNamespace(ATTACHMENT_NAME + number, '.')) {

            @Override
            public final String getProperty(String name) {
                String value = super.getProperty(name);
                if ("localfname".equals(name)) {
                    return getCorrectedFileResourcePath(value);
                }
                return value;
            }
            
            ///Maps a saved file path onto the /db attachments or drafts resource path
            private final String getCorrectedFileResourcePath(String savedFileResourcePath) {
                // Blank or null paths are returned unchanged.
                if (StringUtils.isBlank(savedFileResourcePath)) {
                    return savedFileResourcePath;
                }
                // Separators are normalized before the prefix tests so platform-specific paths can
                // match them.
                savedFileResourcePath = JavaFileUtil.platformIndependentPath(savedFileResourcePath);
                // Examples: "/db/drafts/a.txt" stays as it is, "/drafts/a.txt" becomes
                // "/db/drafts/a.txt", "/x/a.txt" becomes "/db/attachments/x/a.txt", and "a.txt"
                // becomes "/db/attachments/a.txt".
                if (savedFileResourcePath.startsWith("/db/attachments/")
                    || savedFileResourcePath.startsWith("/db/drafts/")
                ) {
                    return savedFileResourcePath;
                } else if (savedFileResourcePath.startsWith(DRAFTS_PATH)) {
                    return "/db" + savedFileResourcePath;
                } else if (savedFileResourcePath.startsWith("/")) {
                    return "/db/attachments" + savedFileResourcePath;
                } else {
                    return "/db/attachments/" + savedFileResourcePath;
                }
            }
        };
    }
    
    public static final PersonalDraft fromPrivateDraftRecord(Context_ context, PrivateDraftRecord record) {
        return PrivateDraftRecordPersonalDraft.fromPrivateDraftRecord(context, record);
    }
    
    /**
     * Protected, so the class cannot be instantiated from outside its package or subclasses.
     */
    protected PersonalDraftUtil() {}

}
