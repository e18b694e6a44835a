/*
 * Collects the property keys used in saved personal drafts, plus static helpers around them:
 * saving a draft entry and wrapping the stored record as a PersonalDraft, creating and validating
 * draft UUIDs, loading drafts through DraftLoader, and storing and reloading attachment file data.
 * Attachments live in numbered namespaces of the draft properties. On load, the count comes from
 * an explicit property or, failing that, from the highest index found in property names. Each
 * attachment's stored local file path is rewritten to lie under the database attachments or drafts
 * area.
 */
package core.traction.sdk.edit.draft;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftDataModificationException;
import com.bralatix.sdk.edit.PersonalDraftLoadFailedException;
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
import core.traction.sdk.edit.AbstractNewNormalContentEntry_;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;

/**
 * Some utility methods for a personal draft.
 */
public class PersonalDraftUtil {

	// properties that are created specifically for the object
	public static final String CUSTOM_PROPERTY_LIST_PROPERTY_NAME = "customproplist";
	public static final String COMMENT_TARGET_ID_PROJECT_PROPERTY_NAME = "commenttargetproject";
	public static final String COMMENT_TARGET_ID_ENTRY_PROPERTY_NAME = "commenttargetentry";
	public static final String COMMENT_TARGET_ID_ITEM_PROPERTY_NAME = "commenttargetitem";
	public static final String EMAILREPLY_TARGETS_PROPERTY_NAME ="emailreplytargetproject";
	public static final String EDIT_MODE_PROPERTY_NAME = "editmode";

	public static final String DRAFT_ID = "draftid";

	public static final String AUTO_SAVE = "autosave";

	public static final String PAGE_NAME_STATES = "pagenamestates";
	public static final String LINK_BY_NAMES = "linkbynames";
	public static final String FORWARD_LINK_NAME = "forwardlinkname";
	public static final String FORWARD_LINK_PROJECT_ID = "forwardlinkprojid";

	public static final String TITLE = "mne_title";

	public static final String CONTENT = "mne_content";
	
	public static final String TEXT_ONLY = "mne_textonly";

	public static final String HEADER_VOLUME = "mne_hdrvol";

	public static final String OBJ_PROJ = "objproj";
	public static final String OBJ_ENTRY = "objentry";

	public static final String LABELS = "labelnames";
	
	public static final String DRAFT = "mne_draft"; 

	public static final String NEXT_ATTACHMENT = "mne_nextattach";
	/**
	 * Each attachment's file data is stored under getNamespace of this prefix plus its index, with
	 * '.' as separator, so its properties carry names beginning h_attachments0, h_attachments1,
	 * and so on.
	 */
	public static final String ATTACHMENT_NAME = "h_attachments";

	public static final String RSEXP = "mne_rsexp";

	/**
	 * Read by InterpretedValues when finding the first related entry: each verb is paired by
	 * position with a relationship target, and only "relates" verbs count.
	 */
	public static final String VERBS = "mne_verbs";
	public static final String OBJECTS = "mne_objects";
	public static final String ENTRY_LABELS = "mne_entrylabels";

	public static final String CUSTOM_ENTRY_TYPE = "custom_type";

	// email stuff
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
	 * Saved attachment paths starting with this prefix are moved under /db when attachment data is
	 * reloaded.
	 */
	public static final String DRAFTS_PATH = "/drafts/";
	/**
	 * A non-negative stored count takes precedence over scanning property names for attachment
	 * indexes.
	 */
	public static final String ATTACHMENTS_COUNT = "attachments_count"; 
	
	public static final PersonalDraft saveDraft(AbstractNewNormalContentEntry_<?> newEntry, 
			UUID uuid) throws PersonalDraftDataModificationException {
		// DraftSaver.process turns the entry into a record under the given UUID, which is then
		// wrapped as a PersonalDraft for the entry's context.
		return fromPrivateDraftRecord(newEntry.ctx(), DraftSaver.process(newEntry, uuid));
	}
	
	/**
	 * @return A new, valid ID for a personal draft.
	 */
	public static final UUID createNewId() {
		return UUID.randomUUID();
	}
	
	public static final UUID getValidatedId(String id) {
		// A null ID fails with NullPointerException, and a string JdbcUtil cannot parse as a UUID
		// fails with a MessageException naming the ID.
		Objects.requireNonNull(id, "personal draft ID");
		UUID uuid = JdbcUtil.uuidFromString(id); 
		if (uuid == null) {
			throw new MessageException("Invalid personal draft '" + id + "'.");
		}
		return uuid;
	}
	
	/**
	 * Loads a draft from a draft record.
	 * @return A ready-to-go entry.
	 * @throws PersonalDraftLoadFailedException
	 * @throws AuthenticationException
	 */
	public static final AbstractNewContentEntry_<?> loadFromDraft(Context_ ctx, PrivateDraftRecord record)
			throws PersonalDraftLoadFailedException, AuthenticationException {
		// Unlike the ID-based overload, this one makes no personal-draft permission check of its
		// own before loading.
		return new DraftLoader(ctx).load(record);
	}
	
	/**
	 * Loads a draft from a draft ID.
	 * @param ctx The user context.
	 * @return A suitable body of the draft.
	 */
	public static final AbstractNewNormalContentEntry_<?> loadFromDraft(String id, Context_ ctx)
		throws AuthenticationException, PersonalDraftLoadFailedException {
		// The personal-draft permission check runs before any lookup of the ID.
		ctx.getSecurityManager().checkPersonalDraftX();
		return new DraftLoader(ctx).load(id);
	}

	/**
	 * Saves the given attachments' file data in the given properties.
	 */
	public static final void saveAttachmentsMNE(List<FileData> attachments, GetPutProperty props) {
		final int sz = attachments.size();
		// The count is written even for an empty list, so a later load reads 0 instead of scanning
		// names.
		SimpleProperties.saveInt(props, ATTACHMENTS_COUNT, sz);
		if (sz == 0) {
			return;
		}
		SimpleProperties.saveInt(props, ATTACHMENTS_COUNT, sz);
		for (int i = 0; i < sz; i++) {
			attachments.get(i).saveInstance(props.getNamespace(ATTACHMENT_NAME + i, '.'));
		}
	}

	/**
	 * Loads the attachments found in a given personal draft.
	 * @return A list, likely empty, of the saved attachments.
	 */
	public static final List<FileData> loadAttachmentsMNE(GetProperty pDraft) {
		ArrayList<FileData> attachments = new ArrayList<FileData>();
		int count = getAttachmentsCountMNE(pDraft);
		for (int i = 0; i < count; i++) {
			FileData fd = loadFileData(pDraft, i);
			// An index whose file data fails to load is skipped with a warning, so the list can be
			// shorter than the count.
			if (fd == null) {
				Debug.logWarning("Skipping an attachment that was read from this draft ("
						+ pDraft + ") which did not have a file name.");
				continue;
			}
			attachments.add(fd);
		}
		return attachments;
	}

	private static final int getAttachmentsCountMNE(GetProperty pDraft) {
		final int count = SimpleProperties.loadInt(pDraft, ATTACHMENTS_COUNT, -1);
		if (count >= 0) {
			return count;
		}
		// Fallback for drafts without a stored count: the highest index found in attachment
		// property names, plus one. Starting at -1 makes the result 0 when none are found.
		int ret = -1;
		int prefixLen = ATTACHMENT_NAME.length();
		for (String propName: pDraft.getPropertyNames()) {
			if (propName.startsWith(ATTACHMENT_NAME) && (propName.length() != prefixLen)) {
				final int propNameLen = propName.length();
				// read forward from the end of the attachment prefix until 
				// you find things that aren't numbers. 
				final StringBuilder numStr = new StringBuilder();
				for (int i = prefixLen; i < propNameLen; i++) {
					char c = propName.charAt(i);
					// Only the leading digits after the prefix form the index; for example,
					// "h_attachments12.localfname" yields "12".
					if ((c < '0') || (c > '9')) {
						break;
					}
					numStr.append(c);
				}
				// A name with no leading digits gives an empty string, converted with -1 as the
				// default so it never raises the maximum. Names with indexes 0 and 2 give 2, so
				// the method returns 3.
				ret = Math.max(ret, NativeTypeConversion.stringToInt(numStr.toString(), -1));
			}
		}
		return ret + 1;
	}
	
	private static final FileData loadFileData(GetProperty draftProps, int number) {
		FileData fd = new FileData();
		if (fd.loadInstance(getAttachmentGetProperty(draftProps, number))) {
			return fd;
		}
		return null;
	}
	
	private static final GetProperty getAttachmentGetProperty(GetProperty draftProps, int number) {
		return new StaticForwardingGetProperty(draftProps
				.getNamespace(ATTACHMENT_NAME + number, '.')) {
			@Override
			public final String getProperty(String name) {
				String value = super.getProperty(name);
				if ("localfname".equals(name)) {
					return getCorrectedFileResourcePath(value);
				}
				return value;
			}
			/**
			 * Normalizes a saved attachment file path so that it lies under
			 * /db/attachments/ or /db/drafts/.
			 * @param savedFileResourcePath
			 * @return The corrected resource path, or the blank input unchanged.
			 */
			private final String getCorrectedFileResourcePath(String savedFileResourcePath) {
				if (StringUtils.isBlank(savedFileResourcePath)) {
					return savedFileResourcePath;
				}
				// The path is normalized before the prefix checks, which run in order. A path
				// already under /db/attachments/ or /db/drafts/ is kept. "/drafts/a.txt" becomes
				// "/db/drafts/a.txt", "/a.txt" becomes "/db/attachments/a.txt", and "a.txt" also
				// becomes "/db/attachments/a.txt".
				savedFileResourcePath = JavaFileUtil.platformIndependentPath(savedFileResourcePath);
				
				if (savedFileResourcePath.startsWith("/db/attachments/") ||
						savedFileResourcePath.startsWith("/db/drafts/")) {
					return savedFileResourcePath;
				} 
				
				// This check must precede the generic leading-slash case, or "/drafts/a.txt" would
				// become "/db/attachments/drafts/a.txt".
				if (savedFileResourcePath.startsWith(DRAFTS_PATH)) {
					return "/db" + savedFileResourcePath;
				}
				
				if (savedFileResourcePath.startsWith("/")) {
					return "/db/attachments" + savedFileResourcePath;
				}
				return "/db/attachments/" + savedFileResourcePath;
			}
		};		
	}
	
	public static final PersonalDraft fromPrivateDraftRecord(Context_ context, PrivateDraftRecord record) {
		return PrivateDraftRecordPersonalDraft.fromPrivateDraftRecord(context, record);
	}

	/**
	 * All members are static. The protected constructor allows subclasses but blocks instantiation
	 * from unrelated classes outside the package.
	 */
	protected PersonalDraftUtil() {}
}
