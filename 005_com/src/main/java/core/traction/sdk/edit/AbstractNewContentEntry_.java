/*
 * Collects everything a new content entry needs before it is submitted, then writes it out as a
 * journal record: title, content, labels, attachments, relationships, properties, page names and
 * publish state. The overridden NewRecord_ hooks do the work. preProcess runs project entry
 * filters and requires a project, and setupOperations turns labels into label expressions.
 * getFinalContent writes title, label blocks and body, and getFinalOperations writes the
 * self-publish, name, entry-label, relationship and raw expressions. Project settings are loaded
 * lazily and cleared by setProject. The link-by-name and publish-on-submit flags are recomputed
 * whenever the entry class changes. Subject, verb and object lists stay parallel, one index per
 * relationship.
 */
package core.traction.sdk.edit;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.edit.EntryFilter;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraftDataModificationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.StandardSnippetSize;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.AbstractEntryInfo;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.record.ContentEntryRecord;
import core.traction.journal.record.EmailHeaderField;
import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.LabelNameManagementRecord;
import core.traction.journal.record.NewLabelNameRecord;
import core.traction.journal.record.ProjectField;
import core.traction.journal.record.UserField;
import core.traction.journal.record.processor.LabelNameManagementRecordProcessor;
import core.traction.sdk.ProjectSettings_;
import core.traction.sdk.edit.draft.PersonalDraftUtil;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.mail.Header;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.props.MasterPropStore;
import tsi.util.RsExpressionUtil;

/**
 * The base implementation for a new entry containing arbitrary content, although
 * it is heavily influenced by the concept of an article entry.
 *
 */
public abstract class AbstractNewContentEntry_<R extends ContentEntryRecord> extends NewRecord_<R> implements NewContentEntry {

    /**
     * Title written into the record by getTitleForRecord when hasTitle finds the title blank.
     */
    public static final String TITLE_UNTITLED_TOKEN_RAPID_SELECTOR_FORMAT = "[[ /token untitled ]]";
    /**
     * Title given to an untitled entry when setProxyEntry links it to its proxy with the
     * "comments" verb.
     */
    public static final String RE_PARENT_TOKEN = "[[ /token re_parent ]]";

    /**
     * Prefix that marks the stored form of an entry style, so the stored value differs from the
     * value used in editing.
     */
    private static final String ENTRY_STYLE_PREFIX = "entrystyle";

    /**
     * Adds the prefix to an edit value: "article" becomes "entrystylearticle". Null stays null, so
     * callers can pass an unset style through.
     */
    public static final String entryStyleValueEditToInternal(String entryStyleEditValue) {
        return entryStyleEditValue == null ? null : ENTRY_STYLE_PREFIX + entryStyleEditValue;
    }

    /**
     * Reverses entryStyleValueEditToInternal. Null gives defValue, and a value shorter than the
     * ten-character prefix is returned unchanged. Any other value loses its first ten characters,
     * whatever they are: "entrystylearticle" becomes "article".
     */
    public static final String entryStyleValueInternalToEdit(String entryStyleInternalValue, String defValue) {
        return entryStyleInternalValue == null ? defValue :
                entryStyleInternalValue.length() < ENTRY_STYLE_PREFIX.length() ? entryStyleInternalValue :
                    entryStyleInternalValue.substring(ENTRY_STYLE_PREFIX.length());
    }

    /**
     * A number of -1 marks a name not yet stored, which is added unless it is also flagged
     * removed. An existing name is removed if flagged, or changed if a non-blank new name differs
     * from the current one. Null means the name is kept as it is. For example, number 3 with
     * curname "Docs" and newname "Docs" gives null, while newname "Guide" gives "changepagename".
     */
    public static String getPageNameOperationKeyword(PageNameState pns) {
        String opRSKeyword = null;
        if (pns.number == -1) {
            if (!pns.removed) {
                opRSKeyword = "addpagename";
            }
        } else {
            if (pns.removed) {
                opRSKeyword = "removepagename";
            } else if (StringUtils.isNotBlank(pns.newname) && !pns.newname.equals(pns.curname)) {
                opRSKeyword = "changepagename";
            }
        }
        return opRSKeyword;
    }


    /**
     * A null project name or "*" gives a null result, which writeNameExpressionsForNameStates and
     * getNameConflictMessage treat as global scope. Anything else is looked up through
     * Engine.atoms.
     */
    public static final Project_ getPageNameScopeProject(PageNameState pns) {
        String projName = pns.projectName;
        Project_ scopeProject = null;
        if (projName != null && !"*".equals(projName)) {
            scopeProject = Engine.atoms.getProject(projName);
        }
        return scopeProject;
    }

    /**
     * Takes a text snippet of at most the SHORTER standard length, ending in "..." when cut, and
     * turns it into literal text. A blank snippet gives the localized untitled title only when
     * forceUntitled is set, otherwise "". setDefaultTitleFromContentSnippet trims that "" to null
     * and treats it as no title.
     */
    protected static final String getTitleFromHtmlContentSnippet(String htmlContent, boolean forceUntitled) {
        String titleText = SnippetUtil.getTextSnippetFromHtml(htmlContent,
                StandardSnippetSize.SHORTER.getMaxResultLength(), "...");
        if (StringUtils.isBlank(titleText)) {
            if (forceUntitled) {
                return i18n.core("untitled_entry_default_title");
            } else {
                return "";
            }
        } else {
            return HtmlUtil.getLiteralText(titleText);
        }
    }

    /**
     * Property view over rawEntryProperties in which "_class" is virtual. Reading it returns the
     * name of the resolved entry class rather than the stored value. Writing it goes through
     * setEntryClass, so the flags are recomputed. All other names pass straight through.
     */
    private final class PublishedEntryProperties implements GetPutProperty {

        @Override
        public final String getProperty(String name) {
            String ret;
            if ("_class".equals(name)) {
                ret = getEntryClass().getName();
            } else {
                ret = rawEntryProperties.getProperty(name);
            }
            return ret;
        }

        @Override
        public final String[] getPropertyNames() {
            return rawEntryProperties.getPropertyNames();
        }

        @Override
        public final void putProperty(String name, String value) {
            if ("_class".equals(name)) {
                setEntryClass(ConfigurationManager.getEntryClasses().getEntryClass(value));
            } else {
                rawEntryProperties.putProperty(name, value);
            }
        }

    }

    /**
     * Reasons the publish-on-submit choice is locked. Each holds a core resource key that
     * getReason resolves to localized text at call time.
     */
    protected enum PublishStateLockedReason {
        NOT_MODERATED("editentry_publish_status_locked_reason_no_moderation"),
        NO_PUBLISH_OWN_PERMISSION("editentry_publish_status_locked_reason_no_publish_own_permission"),
        AUTHOR_CANNOT_CHOOSE_STATUS("editentry_publish_status_locked_reason_authors_cannot_choose_status"),
        UNPUBLISHED_REPLY_TARGET("editentry_publish_status_locked_reason_unpublished_reply_target");

        private final String reasonCoreResourceName;

        PublishStateLockedReason(String reasonCoreResourceName) {
            this.reasonCoreResourceName = reasonCoreResourceName;
        }

        public final String getReason() {
            return i18n.core(reasonCoreResourceName);
        }

    }

    /**
     * Outcomes of getPublishOnSubmitMode, which initPublishOnSubmitFlags maps to a publish value
     * and lock reason.
     */
    private static enum PublishOnSubmitMode {
        NOT_MODERATED,
        IGNORE_MODERATION,
        MODERATION_CAN_PUBLISH,
        MODERATION_CANNOT_PUBLISH
    }

    /**
     * Immutable pair of publish choice and lock reason. Every change replaces the whole object, so
     * the two fields always come from the same decision.
     */
    private static final class PublishOnSubmit {
        private final boolean publish;
        // non-null when permanently locked:
        private final PublishStateLockedReason lockedReason;

        private PublishOnSubmit(boolean publish, PublishStateLockedReason lockedReason) {
            this.publish = publish;
            this.lockedReason = lockedReason;
        }

    }

    /**
     * Starts empty, so hasTitle is false until a title is set or derived by ensureTitle.
     */
    private String title = "";
    private String content = "";
    private final List<String> labels = new ArrayList<>();
    /**
     * Label expressions built by setupTitleLabels and written after the title by addCategories.
     * setupOperations clears the list first, so running setup twice does not duplicate blocks.
     */
    private final ArrayList<String> addTitleLabelsRSExpressions = new ArrayList<>();
    /**
     * Automatic line wrapping flag. It selects text-only normalization for content and is stored
     * in the record as "isTextOnly".
     */
    private boolean textOnly = false;

    /**
     * Created last in the constructor, so it is null while initFlags and template shut-off run.
     */
    final ContentEntryAttachmentCollection attachments;
    /**
     * Used by automaticallyCaptureAttachments during onBeforeReadyOperation, with options from
     * setAutomaticAttachmentCaptureOptions.
     */
    private final UrlAttachmentCapturer capturer = new UrlAttachmentCapturer();

    // we parallel our lists to make a single fully-specified relationship:
    private final List<String> subjects = new ArrayList<>();
    /**
     * Index i here pairs with index i of subjects and objects. getRelationships reads only verbs
     * and objects.
     */
    private final List<String> verbs = new ArrayList<>();
    private final List<String> objects = new ArrayList<>();

    /**
     * Null means not yet loaded. fillInProjectSettings fills it on first use and setProject resets
     * it.
     */
    private ProjectSettings projectSettings = null;

    /**
     * Raw expressions written last by getFinalOperations, after relationships.
     */
    private final List<String> rsExp = new ArrayList<>();

    /**
     * Copied into record.entryType, and the value 17 makes isTemplate true.
     */
    protected final int recordType;

    /**
     * Backing map of rawEntryProperties. setRecordEntryProperties copies it into the record, and
     * applyOriginalEntryClass and copyChildPropertiesToRelationships access it directly.
     */
    private final HashMap<String,String> propertyMap = new HashMap<>();

    protected final GetPutProperty rawEntryProperties = SimpleProperties.asGetPutProperty(propertyMap);

    /**
     * Draft title; makeDraftTitle derives it from the title with a localized fallback, and
     * modifyDraftTitle can set it independently.
     */
    private String draftTitle = null;
    private String draftId = null;
    private boolean isAutoSave = false;

    // Contribute-specific stuff...
    private boolean linkByNames = false;
    /**
     * Also serves as the lock on linkByNames: while true, setNameLinkData leaves linkByNames
     * untouched.
     */
    private boolean projectRequiresAtLeastOneName = false;
    /**
     * Unlocked and not publishing until initFlags or an entry class change recomputes it.
     */
    private PublishOnSubmit publishOnSubmit = new PublishOnSubmit(false, null);
    /**
     * Current page names; replaced through updatePageNameStates and handed out only as element
     * copies.
     */
    private final ArrayList<PageNameState> nameStates = new ArrayList<>();
    /**
     * Name state the new entry is expected to carry; onSetAndValidatePageNames adds it when
     * missing and debugDescription reports it.
     */
    private PageNameState forwardLinkNameState = null;
    private final ArrayList<String> nameConflictMessages = new ArrayList<>();

    /**
     * Together with the "_class" raw property this decides what getEntryClass returns, and it also
     * selects the default proxy verb.
     */
    private String customEntryType;
    /**
     * Set only by setEntryClass, so class changes through applyEntryClass or
     * applyOriginalEntryClass leave it false.
     */
    boolean entryClassSet = false;

    // Entry labels
    private final ArrayList<TractionId> editableEntryLabels = new ArrayList<>();

    /**
     * Creates a new content entry; template entries (record type 17) have
     * linking by name shut off.
     *
     * @param recordType
     * @param doInitFlags whether to initialize the link-by-name and publish flags
     */
    protected AbstractNewContentEntry_(Context_ context, User_ user, Project_ proj, int recordType, boolean doInitFlags) {
        super(context, user, proj);
        this.recordType = recordType;
        // When doInitFlags is false, linkByNames stays false and publishOnSubmit stays unlocked
        // and false until initFlags or a class change runs.
        if (doInitFlags) {
            initFlags();
        }

        // Runs after initFlags so the template shut-off overrides whatever the project settings
        // chose.
        if (recordType == 17) {
            shutOffLinkingByNameForTemplate();
        }

        // Built last; the name validation that the template shut-off triggers happens before the
        // collection exists.
        this.attachments = new ContentEntryAttachmentCollection(this);
    }

    /**
     * The default style comes from the project's data interpreter, or the master default when
     * there is no project.
     */
    public final void initEntryStyle() {
        this.setEntryStyle(getDefaultEntryStyle());
    }

    /**
     * Guards relationship changes. Templates (record type 17) get a friendly security exception
     * instead.
     */
    protected final void checkNotATemplateX() {
        if (isTemplate()) {
            throw SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    "This operation is not supported for template entries.");
        }
    }

    /**
     * Link-by-name flags come first; the publish flags read entry class, project settings and
     * permissions independently.
     */
    protected final void initFlags() {
        initLinkByNameFlags();
        initPublishOnSubmitFlags();
    }

    /**
     * Returns the cached settings, loading them on first call.
     */
    protected final ProjectSettings getProjectSettings() {
        fillInProjectSettings();
        return projectSettings;
    }

    /**
     * Loads only when the cache is empty. An entry without a project uses default settings, so
     * callers never see null here.
     */
    private final void fillInProjectSettings() {
        if (projectSettings != null) {
            return;
        }

        if (proj == null) {
            // no project: use the default settings
            projectSettings = ProjectSettings_.forDefaults();
        } else {
            projectSettings = proj.getSettings();
        }
    }

    /**
     * Permission check on the current project. publishOnSubmit repeats it at submit time.
     */
    protected boolean canPublishNow() {
        return getSecurityManager().checkPublishOwnQ(proj);
    }

    /**
     * Base entries are not comments. A comment never links by name, gets special publish handling
     * for classes that ignore moderation, and has comment input transformation when its author
     * lacks author rights.
     */
    protected boolean isComment() {
        return false;
    }

    /**
     * Comments get names off and unlocked. Other entries take "name by default" and "requires
     * names" from project settings, the latter locking the choice on.
     */
    private final void initLinkByNameFlags() {
        if (isComment()) {
            updateLinkByNameFlags(false, false);
        } else {
            updateLinkByNameFlags(getProjectSettings().nameArticlesByDefault(),
                    getProjectSettings().requiresNamedArticles());
        }
    }

    /**
     * Unlocks linkByNames without changing whether it is on.
     */
    protected final void removeAtLeastOneNameRequirement() {
        projectRequiresAtLeastOneName = false;
    }

    /**
     * Sets both flags directly, bypassing the lock that setNameLinkData respects.
     */
    protected final void updateLinkByNameFlags(boolean named, boolean required) {
        linkByNames = named;
        projectRequiresAtLeastOneName = required;
    }


    /**
     * Decides in a fixed order. A project with draft publishing disabled is NOT_MODERATED; a null
     * project skips that test. A class that ignores moderation gives IGNORE_MODERATION, except a
     * comment whose current lock reason is UNPUBLISHED_REPLY_TARGET, which falls through. The rest
     * depends on canPublishNow. Example: a comment whose class ignores moderation, locked for an
     * unpublished reply target, without publish-own permission, gets MODERATION_CANNOT_PUBLISH.
     */
    private final PublishOnSubmitMode getPublishOnSubmitMode() {
        if (proj != null && !proj.isDraftPublishEnabled()) {
            return PublishOnSubmitMode.NOT_MODERATED;
        }

        if (getEntryClass().ignoreModeration()) {
            // unless this is an unpublished reply to an unpublished parent...
            if (isComment()) {
                // This reads the lock reason left by earlier code, so the result depends on what
                // publishOnSubmit held before the call.
                if (publishOnSubmit.lockedReason != PublishStateLockedReason.UNPUBLISHED_REPLY_TARGET) {
                    return PublishOnSubmitMode.IGNORE_MODERATION;
                }
            } else {
                return PublishOnSubmitMode.IGNORE_MODERATION;
            }
        }

        if (canPublishNow()) {
            return PublishOnSubmitMode.MODERATION_CAN_PUBLISH;
        }

        return PublishOnSubmitMode.MODERATION_CANNOT_PUBLISH;
    }

    /**
     * NOT_MODERATED and MODERATION_CANNOT_PUBLISH give false and locked. IGNORE_MODERATION gives
     * true, locked with the NOT_MODERATED reason. MODERATION_CAN_PUBLISH takes the project's
     * default publish value and locks it only when authors may not change the status.
     */
    private final void initPublishOnSubmitFlags() {
        switch (getPublishOnSubmitMode()) {
        case NOT_MODERATED:
            shutOffPublishOnSubmit(PublishStateLockedReason.NOT_MODERATED);
            break;
        case IGNORE_MODERATION:
            this.publishOnSubmit = new PublishOnSubmit(true, PublishStateLockedReason.NOT_MODERATED);
            break;
        case MODERATION_CAN_PUBLISH:
            {
                boolean publish = getProjectSettings().publishEntriesByDefault();
                if (getProjectSettings().authorsCanChangePublishStatus()) {
                    // so they can change it...
                    this.publishOnSubmit = new PublishOnSubmit(publish, null);
                } else {
                    this.publishOnSubmit = new PublishOnSubmit(publish, PublishStateLockedReason.AUTHOR_CANNOT_CHOOSE_STATUS);
                }
            }
            break;
        case MODERATION_CANNOT_PUBLISH:
            this.publishOnSubmit = new PublishOnSubmit(false, PublishStateLockedReason.NO_PUBLISH_OWN_PERMISSION);
            break;
        }
    }

    /**
     * Forces not-publishing and locks it. A null reason leaves it unlocked, so setPublishOnSubmit
     * can still change it.
     */
    protected final void shutOffPublishOnSubmit(PublishStateLockedReason reason) {
        this.publishOnSubmit = new PublishOnSubmit(false, reason);
    }

    /**
     * Only clears the cache. Link-by-name and publish flags computed from the old project stay
     * until something recomputes them.
     */
    @Override
    public void setProject(Project project) {
        super.setProject(project);
        // this will cause it to repopulate in getProjectSettings:
        this.projectSettings = null;
    }


    /**
     * Besides storing the title, refreshes the draft title and revalidates the current names
     * against it. The names are passed as copies, so the validation can change them without
     * touching the stored states until they are replaced.
     */
    @Override
    public void setTitle(String title) {
        modifyTitle(title);

        makeDraftTitle();

        ArrayList<PageNameState> nameStatesCopy = new ArrayList<>();
        if (nameStates != null) {
            for (PageNameState ns : nameStates) {
                nameStatesCopy.add(ns.copy());
            }
        }
        setAndValidatePageNames(nameStatesCopy);
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public void setContent(String content) {
        modifyContent(content);
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public void setAutomaticLineWrappingActive(boolean active) {
        this.textOnly = active;
    }

    @Override
    public boolean hasAutomaticLineWrapping() {
        return this.textOnly;
    }

    /**
     * The collection decides how the new list merges with existing attachments.
     */
    @Override
    public void setAttachments(List<? extends IFileData> updatedAttachments) {
        attachments.update(updatedAttachments);
    }

    @Override
    public final List<FileData> getAttachments() {
        return attachments.getAll();
    }

    @Override
    public final void addAttachment(TempFile newAttachment) {
        attachments.add(newAttachment);
    }

    /**
     * Only the ADD_ATTACHMENTS permission on the current project decides this.
     */
    @Override
    public final boolean attachmentsAllowed() {
        if (getSecurityManager().checkPermissionQ(proj, Permission.ADD_ATTACHMENTS)) {
            return true;
        }

        return false;
    }

    /**
     * Returns a copy, so callers cannot change the stored labels.
     */
    @Override
    public final List<String> getLabels() {
        return new ArrayList<>(labels);
    }

    /**
     * A null collection leaves the labels empty rather than unchanged.
     */
    @Override
    public final void setLabels(Collection<String> newLabels) {
        labels.clear();
        if (newLabels == null) {
            return;
        }
        labels.addAll(newLabels);
    }

    /**
     * A null label is ignored. Duplicates are kept and each becomes its own label block.
     */
    @Override
    public final void addLabel(String label) {
        if (label == null) {
            return;
        }
        labels.add(label);;
    }

    @Override
    public final void addLabels(Collection<String> addLabels) {
        if (addLabels == null) {
            return;
        }
        labels.addAll(addLabels);;
    }

    @Override
    public final User getAuthor() {
        return user;
    }

    /**
     * Returns a new wrapper each call. Reads and writes go through rawEntryProperties, except
     * "_class", which reads the resolved class name and writes through setEntryClass.
     */
    @Override
    public final GetPutProperty getProperties() {
        return publishedEntryProperties();
    }

    private final GetPutProperty publishedEntryProperties() {
        return new GetPutProperty() {
            @Override
            public final String getProperty(String name) {
                String ret;
                if ("_class".equals(name)) {
                    ret = getEntryClass().getName();
                } else {
                    ret = rawEntryProperties.getProperty(name);
                }
                return ret;
            }

            @Override
            public final String[] getPropertyNames() {
                return rawEntryProperties.getPropertyNames();
            }

            @Override
            public final void putProperty(String name, String value) {
                if ("_class".equals(name)) {
                    setEntryClass(ConfigurationManager.getEntryClasses().getEntryClass(value));
                } else {
                    rawEntryProperties.putProperty(name, value);
                }
            }
        };
    }


    /**
     * Replaces all relationships. Each gets the subject "this", and its verb gets a "+" prefix if
     * it has none, so "follows" becomes "+follows" while "+follows" is kept. A null list clears
     * everything. Templates are rejected before anything changes.
     */
    @Override
    public final void setRelationships(List<? extends NewRelationship> newRelationships) {
        checkNotATemplateX();
        if (newRelationships == null) {
            newRelationships = ImmutableList.<NewRelationship>of();
        }

        int size = newRelationships.size();
        ArrayList<String> newSubjects = new ArrayList<String>(size);
        ArrayList<String> newverbs = new ArrayList<String>(size);
        ArrayList<String> newobjects = new ArrayList<String>(size);
        for (NewRelationship relationship : newRelationships) {
            newSubjects.add("this");
            // these will be in RS format so they can get processed the same way
            String verb = relationship.getVerb();
            if (!verb.startsWith("+")) {
                // we can assume that an updated relationship is going to be an addition
                verb = "+" + verb;
            }
            newverbs.add(verb);
            newobjects.add(relationship.getTarget());
        }

        setSubjects(newSubjects);
        setVerbs(newverbs);
        setObjects(newobjects);
    }


    @Override
    public final List<String> getVerbs() {
        return new ArrayList<String>(verbs);
    }

    @Override
    public final List<String> getObjects() {
        return new ArrayList<String>(objects);
    }

    /**
     * Builds one relationship per index from verbs and objects. Subjects are not included, so a
     * relationship added with another subject through addRelationship comes back without it.
     */
    @Override
    public final List<NewRelationship> getRelationships() {
        int size = objects.size();
        ArrayList<NewRelationship> relationships = new ArrayList<NewRelationship>(size);
        for (int i=0; i<size; i++) {
            relationships.add(new NewRelationship_(verbs.get(i), objects.get(i)));
        }
        return relationships;
    }

    /**
     * Checks the personal-draft permission first. Then normalizes the content in place, so the
     * entry itself keeps the normalized form after saving.
     */
    @Override
    public final void saveDraft() throws PersonalDraftDataModificationException, AuthenticationException {
        getSecurityManager().checkPersonalDraftX();
        // note that we have to perform this on the content to make sure we do
        // not get invalid XHTML and an invalid serialization.
        content = Transformer.getNormalizedContent(content, isRichText(), textOnly);
        PersonalDraftUtil.saveDraft(this);
    }

    @Override
    public final String getDraftID() {
        return draftId;
    }

    @Override
    public final void setDraftID(String draftId) {
        this.draftId = draftId;
    }

    @Override
    public final boolean isAutoSave() {
        return isAutoSave;
    }

    @Override
    public final void setIsAutoSave(boolean isAutoSave) {
        this.isAutoSave = isAutoSave;
    }

    @Override
    public final int getNextAttachmentNumber() {
        return attachments.getNextAttachmentNumber();
    }

    @Override
    public final int getStartAttachmentNumber() {
        return attachments.getStartAttachmentNumber();
    }

    /**
     * Reads the int stored under "hdrvol" and maps it back through fromCode.
     */
    @Override
    public final Entry.MetadataDisplayVolume getHeaderVolume() {
        return Entry.MetadataDisplayVolume.fromCode(SimpleProperties.loadInt(rawEntryProperties, "hdrvol"));
    }

    /**
     * A null volume is stored as DEFAULT, and the enum ordinal is what gets saved.
     */
    @Override
    public final void setHeaderVolume(Entry.MetadataDisplayVolume headerVolume) {
        if (headerVolume == null) {
            headerVolume = Entry.MetadataDisplayVolume.DEFAULT;
        }
        SimpleProperties.saveInt(rawEntryProperties, "hdrvol", headerVolume.ordinal());
    }

    @Override
    public final String getSectionsEncoded() {
        return SimpleProperties.loadString(rawEntryProperties, "edit_sections", null);
    }

    /**
     * Blank or missing encoded data counts as zero sections. Anything else is parsed into a
     * section list for this entry's project and original id.
     */
    @Override
    public final int getSectionsCount() {
        String data = getSectionsEncoded();
        if (StringUtils.isBlank(data)) {
            return 0;
        } else {
            ClassicSectionListProperty sectionListProp = ClassicSectionListProperty.createInitializedInstance(Section.PropertyType.ENTRY, data, getProject(), null, getOriginalId());
            return sectionListProp.getSections(ctx).size();
        }
    }

    @Override
    public final void setSectionsEncoded(String sectionsEncoded) {
        SimpleProperties.saveString(rawEntryProperties, "edit_sections", sectionsEncoded);
    }

    @Override
    public final void setChildrenEncoded(String childrenEncoded) {
        SimpleProperties.saveString(rawEntryProperties, "edit_children", childrenEncoded);
    }

    @Override
    public final String getChildrenEncoded() {
        return SimpleProperties.loadString(rawEntryProperties, "edit_children", null);
    }

    /**
     * Counts the ids in the encoded children list. An unset list counts as zero.
     */
    @Override
    public final int getChildrenCount() {
        String data = getChildrenEncoded();
        if (data != null) {
            ArrayList<String> fqids = new ArrayList<>();
            NativeTypeConversion.string2list(data, fqids);
            return fqids.size();
        }

        return 0;
    }


    /**
     * The only class setter that marks the class as set explicitly.
     */
    @Override
    public final void setEntryClass(EntryClass entryClass) {
        applyEntryClass(entryClass);
        this.entryClassSet = true;
    }

    /**
     * A null class means the default class. If it matches the current class nothing happens, so
     * the flags are not reset. Otherwise the custom type and "_class" are rewritten, which makes
     * getEntryClass return the new class. Then the link-by-name flags are switched off or
     * recomputed from settings, and the publish flags are recomputed.
     */
    protected final void applyEntryClass(EntryClass entryClass) {
        if (entryClass == null) {
            // fall back to the default entry class
            entryClass = ConfigurationManager.getEntryClasses().getDefaultEntryClass();
        }

        if (getEntryClass().equals(entryClass)) {
            return;
        }

        setCustomEntryType(entryClass.getCustomEntryTypeName());
        rawEntryProperties.putProperty("_class", entryClass.getClassEntryPropertyValue());

        if (getEntryClass().linkByNamesDisabledByDefault()) {
            shutOffLinkingByNameForEntryClass();
        } else {
            // reinitialize flags:
            initLinkByNameFlags();
        }
        initPublishOnSubmitFlags();
    }

    /**
     * Works like applyEntryClass but writes the backing map directly. A class with no property
     * value removes "_class" entirely instead of storing null.
     */
    protected void applyOriginalEntryClass(EntryClass entryClass) {
        if (entryClass == null) {
            // fall back to the default entry class
            entryClass = ConfigurationManager.getEntryClasses().getDefaultEntryClass();
        }

        if (getEntryClass().equals(entryClass)) {
            return;
        }

        this.customEntryType = entryClass.getCustomEntryTypeName();
        String classPropName = entryClass.getClassEntryPropertyValue();
        if ((classPropName == null)) {
            propertyMap.remove("_class");
        } else {
            propertyMap.put("_class", classPropName);
        }

        if (getEntryClass().linkByNamesDisabledByDefault()) {
            shutOffLinkingByNameForEntryClass();
        } else {
            // reinitialize flags:
            initLinkByNameFlags();
        }
        initPublishOnSubmitFlags();
    }

    protected void setCustomEntryType(String customEntryType) {
        this.customEntryType = customEntryType;
    }

    private final String getDefaultEntryStyle() {
        if (proj == null) {
            return MasterPropStore.getDefaultProjectDataInterpreter().getDefaultEntryStyle();
        } else {
            return proj.getProjectDataInterpreter().getDefaultEntryStyle();
        }
    }

    /**
     * True only when a style is actually stored; getEntryStyle cannot tell this, since it falls
     * back to "article".
     */
    public final boolean hasEntryStyle() {
        return SimpleProperties.loadString(rawEntryProperties, "entry_style", null) != null;
    }

    /**
     * Returns the stored style without its prefix, or "article" when none is stored.
     */
    @Override
    public final String getEntryStyle() {
        return entryStyleValueInternalToEdit(
            SimpleProperties.loadString(rawEntryProperties, "entry_style"),
            Entry.DisplayStyle.ARTICLE.name().toLowerCase());
    }

    /**
     * Stores the style in its prefixed form; the prefixed "article" is passed as saveString's
     * default value.
     */
    @Override
    public final void setEntryStyle(String entryStyle) {
        SimpleProperties.saveString(rawEntryProperties, "entry_style",
            entryStyleValueEditToInternal(entryStyle),
            entryStyleValueEditToInternal(Entry.DisplayStyle.ARTICLE.name().toLowerCase()));
    }

    /**
     * Recomputed on every call from customEntryType and the raw properties; nothing is cached.
     */
    @Override
    public final EntryClass getEntryClass() {
        return AbstractEntryInfo.getEntryClass(customEntryType, rawEntryProperties);
    }

    /**
     * Keeps the current forward link name state.
     */
    @Override
    public final void setNameLinkData(boolean linkByNames, List<PageNameState> nameStates) {
        setNameLinkData(linkByNames, nameStates, getForwardLinkNameState());
    }


    /**
     * linkByNames changes only when not locked. The forward link state is replaced even by null.
     * The name states are copied and revalidated, which first clears the conflict messages.
     */
    @Override
    public final void setNameLinkData(boolean linkByNames, List<PageNameState> nameStates,
        PageNameState forwardLinkNameState) {
        if (!getLinkByNamesLocked()) {
            this.linkByNames = linkByNames;
        }
        this.forwardLinkNameState = forwardLinkNameState;
        ArrayList<PageNameState> nameStateCopies = new ArrayList<>();
        if (nameStates != null) {
            for (PageNameState ns : nameStates) {
                nameStateCopies.add(ns.copy());
            }
        }
        setAndValidatePageNames(nameStateCopies);
    }

    /**
     * Copies the given list into nameStates, sharing the same element objects.
     */
    public final void updatePageNameStates(List<PageNameState> newNameStates) {
        CollectionsUtil.clearAndCopy(newNameStates, nameStates);
    }

    @Override
    public boolean getLinkByNames() {
        return linkByNames;
    }


    /**
     * Locked exactly when the project requires at least one name.
     */
    @Override
    public final boolean getLinkByNamesLocked() {
        return projectRequiresAtLeastOneName;
    }

    /**
     * Copies each state, so edits by callers do not reach the stored names.
     */
    @Override
    public final List<PageNameState> getPageNameStates() {
        List<PageNameState> ret = new ArrayList<PageNameState>(nameStates.size());
        CollectionsUtil.copy(CollectionsUtil.convertingIterable(nameStates, PageNameState::copy), ret);
        return ret;
    }

    @Override
    public final PageNameState getForwardLinkNameState() {
        return forwardLinkNameState;
    }


    @Override
    public final List<String> getNameConflictErrorMessages() {
        return new ArrayList<>(nameConflictMessages);
    }

    /**
     * Ignored while a lock reason is set.
     */
    @Override
    public final void setPublishOnSubmit(boolean publishOnSubmit) {
        if (this.publishOnSubmit.lockedReason == null) {
            // only changeable while not locked:
            this.publishOnSubmit = new PublishOnSubmit(publishOnSubmit, null);
        }
    }

    @Override
    public final boolean getPublishOnSubmit() {
        return this.publishOnSubmit.publish;
    }

    @Override
    public final boolean getPublishOnSubmitLocked() {
        if (this.publishOnSubmit.lockedReason == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final String getPublishOnSubmitLockedReason() {
        if (this.publishOnSubmit.lockedReason == null) {
            return null;
        } else {
            return this.publishOnSubmit.lockedReason.getReason();
        }
    }

    @Override
    public List<String> getSubmissionWarningMessages() {
        // most clients do not need to deal with this:
        return Collections.emptyList();
    }

    @Override
    public final void setEntryLabels(Collection<TractionId> entries) {
        editableEntryLabels.clear();
        if (entries == null) {
            return;
        }
        editableEntryLabels.addAll(entries);
    }

    @Override
    public final Collection<TractionId> getEntryLabels() {
        return new ArrayList<>(editableEntryLabels);
    }

    @Override
    public boolean isTemplate() {
        return recordType == 17;
    }

    @Override
    public final void setAutomaticAttachmentCaptureOptions(
        NewContentEntry.AutomaticAttachmentCaptureOptions options) {
        capturer.setOptions(options);
    }

    /**
     * Passing false means no localized "untitled" default, so the title may stay blank.
     */
    @Override
    public final void tryToEnsureDefaultTitle() {
        ensureTitle(false);
    }

    /**
     * Whether the given name state is in this entry's project and matches the
     * given title (ignoring case).
     *
     * @param pns
     * @param fixedTitle
     * @return
     */
    protected final boolean matchesTitleName(PageNameState pns, String fixedTitle) {
        // The entry's project name is "" when there is none, and a null page project becomes "*",
        // so those two never match. For example, an entry in "Docs" with a page state whose
        // project is null gives false. Project names are compared exactly, names ignoring case.
        // The current name is used when there is no new name. A project reference that cannot be
        // resolved ends in the catch, and the result is false.
        String entryProjName = proj == null ? "" : proj.getName();
        try {
            String pageProjName = pns.projectName == null ? "*" :
                Engine.atoms.getProject(pns.projectName).getName();
            String pageName = pns.newname == null ? pns.curname : pns.newname;
            if (!entryProjName.equals(pageProjName) || !fixedTitle.equalsIgnoreCase(pageName)) {
                return false;
            }
            return true;
        } catch (final NullPointerException e) {
            return false;
        }
    }

    /**
     * The given state uses its current-or-new name and the forward state its current name.
     * Projects and names are compared ignoring case, with null projects read as "*". The forward
     * link state is dereferenced without a check, so it must be set.
     */
    protected final boolean matchesForwardLinkName(PageNameState state) {
        if (state == null) {
            return false;
        }

        String pageProjName = getPageNameStateProjectName(state);
        String pageName = state.getCurrentOrNewName();
        String fwdProjName = getPageNameStateProjectName(forwardLinkNameState);
        String fwdName = forwardLinkNameState.curname;
        if (!fwdProjName.equalsIgnoreCase(pageProjName) ||
            !fwdName.equalsIgnoreCase(pageName)) {
            return false;
        }
        return true;
    }

    /**
     * Resolves the stored project ID or name to the canonical name. A reference that cannot be
     * resolved is returned as given.
     */
    protected static final String getPageNameStateProjectName(PageNameState state) {
        // A null project name means global scope and is reported as "*".
        if (state.projectName == null) {
            return "*";
        } else {
            // convert this ID to a name - while this will often be an ID,
            // we can't make that assumption - the caller can put what they want
            // in there, and sometimes we put name there instead of ID...
            Project_ proj = Engine.atoms.getProject(state.projectName);
            return (proj == null) ? state.projectName : proj.getName();
        }
    }

    /**
     * Sets the title only, without the draft title refresh and name revalidation that setTitle
     * performs.
     */
    public final void modifyTitle(String title) {
        this.title = title;
    }

    public final void modifyContent(String content) {
        this.content = content;
    }

    public final void modifyDraftTitle(String draftTitle) {
        // this is available if you want to force the draft title separate from
        // the main title.
        this.draftTitle = draftTitle;
    }

    /**
     * Clears the name conflict messages and validates the incoming set of
     * names, correcting the incoming name states list where required.
     *
     * @param incomingNameStates
     */
    private final void setAndValidatePageNames(ArrayList<PageNameState> incomingNameStates) {
        // Clearing first keeps the messages limited to this validation round;
        // addNameConflictMessage collects new ones.
        nameConflictMessages.clear();
        EffectivePageNameStatesUtil.processAndValidate(this, incomingNameStates);
    }

    public final void addNameConflictMessage(String message) {
        this.nameConflictMessages.add(message);
    }

    /**
     * This implementation is for editing logic; subclasses may implement their
     * own definitions of this.
     *
     * @param opRSKeyword
     * @return
     */
    protected boolean namingOperationIsAllowed(String opRSKeyword) {
        // this should only be supported for adding names...
        return "addpagename".equals(opRSKeyword);
    }


    /**
     * The log message format used when an entry has no name matching its title.
     *
     * @return
     */
    protected final String getNoTitleNameLogMessageFormat() {
        return "An entry appears to have been set up with no name matching its title:  {0}";
    }

    /**
     * Adds a missing title name as a new state, marked used when nameAvailable rejects the fixed
     * title in the entry's project. If that title also equals the forward link name ignoring case,
     * it counts as the forward name too and no second state is added. Otherwise a missing forward
     * link name is added in its own project. forwardLinkNameState is dereferenced whenever either
     * name is missing.
     */
    protected void onSetAndValidatePageNames(
        ArrayList<PageNameState> incomingNameStates,
        boolean hasTitleName, boolean hasForwardLinkName,
        String fixedTitle) {

        if (!hasTitleName) {
            Debug.edit.println("Required title name for new named entry not found. Adding one.");
            PageNameState pns = new PageNameState(-1, fixedTitle,
                null, proj != null ? proj.getName() : "", false, true,
                !nameAvailable(proj, fixedTitle));
            incomingNameStates.add(pns);
            if (!hasForwardLinkName) {
                hasForwardLinkName = forwardLinkNameState.curname.equalsIgnoreCase(fixedTitle);
            }
        }

        if (!hasForwardLinkName) {
            Debug.edit.println("Required forward link name for this named new entry not found. Adding one.");
            Project_ fwdLinkNameProj = Engine.atoms.getProject(forwardLinkNameState.projectName);
            PageNameState pns = new PageNameState(-1, forwardLinkNameState.curname,
                null,
                forwardLinkNameState.projectName, false,
                forwardLinkNameState.curname.equalsIgnoreCase(fixedTitle),
                !nameAvailable(fwdLinkNameProj, forwardLinkNameState.curname));
            incomingNameStates.add(pns);
        }
    }

    /**
     * Turns off names, removes the lock, and clears the name states and forward link state. The
     * template and entry-class versions below do the same.
     */
    private final void shutOffLinkingByNameForEmailOut() {
        updateLinkByNameFlags(false, false);
        setNameLinkData(false, null, null);
    }

    private final void shutOffLinkingByNameForTemplate() {
        updateLinkByNameFlags(false, false);
        setNameLinkData(false, null, null);
    }

    private final void shutOffLinkingByNameForEntryClass() {
        updateLinkByNameFlags(false, false);
        setNameLinkData(false, null, null);
    }

    /**
     * Namespaced view within the published properties, so "_class" handling applies there as well.
     */
    public final GetPutProperty getBlockStore(String block) {
        return this.getProperties().getNamespace(block);
    }

    /**
     * Only data URLs are rewritten. Every occurrence in the content is replaced by the
     * attachment's content location URI, and the attachment takes the same URI, so content and
     * attachment stay in step.
     */
    final void applyContentLocationReplacement(TempFile newAttachment) {
        String contentLocation = newAttachment.getContentLocation();
        if (UrlUtil.isDataUrl(contentLocation)) {
            String newContentLocation = UrlUtil.getAttachmentContentLocationUri(newAttachment);
            modifyContent(StringUtils.replace(getContent(), contentLocation, newContentLocation));
            newAttachment.setContentLocation(newContentLocation);
        }
    }

    private final void setSubjects(List<String> newSubjects) {
        CollectionsUtil.clearAndCopy(newSubjects, subjects);
    }

    private final void setVerbs(List<String> newVerbs) {
        CollectionsUtil.clearAndCopy(newVerbs, verbs);
    }

    private final void setObjects(List<String> newObjects) {
        CollectionsUtil.clearAndCopy(newObjects, objects);
    }

    /**
     * Pairs with setRelationships but stores the verb as given, without adding "+". A null verb or
     * object is ignored. A null subject becomes "this". All three lists grow together, keeping
     * them parallel.
     */
    public final void addRelationship(String subject, String verb, String object) {
        checkNotATemplateX();
        if (verb != null && object != null) {
            subjects.add(subject == null ? "this" : subject);
            verbs.add(verb);
            objects.add(object);
        }
    }


    public final List<String> getRsExp() {
        return new ArrayList<>(rsExp);
    }


    public final void setRsExp(Collection<String> newRsExp) {
        rsExp.clear();
        if (newRsExp == null) {
            return;
        }
        // null expressions and expressions with this prefix are dropped
        newRsExp.stream().filter(Objects::nonNull).filter(exp -> {
            if (exp.startsWith("It3y3It +parents")) {
                return false;
            }
            return true;
        }).forEach(rsExp::add);
    }

    /**
     * Unlike setRsExp, no null or prefix filtering happens here.
     */
    public final void addRsExp(String exp) {
        rsExp.add(exp);
    }

    /**
     * Copies the title, and falls back to the localized untitled-draft title when the title is
     * blank.
     */
    public final void makeDraftTitle() {
        this.draftTitle = this.title;
        if (StringUtils.isBlank(draftTitle)) {
            this.draftTitle = i18n.core("newentry_untitled_draft_default_title");
        }
    }

    public final void clearAttachments() {
        this.setAttachments(ImmutableList.<IFileData>of());
    }

    /**
     * Filters run before the project check, so a filter sees the entry even when it has no project
     * yet.
     */
    @Override
    protected void preProcess() throws SubmitException {
        applyEntryFilters();

        // the entry must have a space associated with it
        checkProjectX();
    }


    /**
     * Submission without a project fails with a localized message.
     */
    protected final void checkProjectX() throws SubmitException {
        if (proj == null) {
            throw new SubmitException(i18n.core("editformparser_error_message_no_project"));
        }
    }


    /**
     * Capture runs only when the subclass allows it and the user may add attachments.
     */
    @Override
    protected final void onBeforeReadyOperation() {
        if (shouldAutomaticallyCaptureAttachments()) {
            automaticallyCaptureAttachments();
        }
    }

    /**
     * Both steps read result.getNewRecordId, so they need the record to have been created.
     */
    @Override
    protected void postProcess() {
        storeAttachments();
        createEntryTag();
    }

    @Override
    protected void cleanup() {
        // Delegates clean-up to the attachment collection.
        attachments.cleanup();
    }


    @Override
    protected void setupOperations() throws SubmitException {
        addTitleLabelsRSExpressions.clear();
        setupTitleLabels();
    }

    /**
     * Convert the locally-stored String category labels into rapid selector
     * block expressions (adding ":" if no special prefix has been set).
     *
     * Names containing a space and no double quote are quoted.
     */
    private final void setupTitleLabels() {
        // Null labels are skipped. Labels without ":" or "+" get ":". A label with a space and no
        // double quote is quoted after its first colon: "release notes" becomes :"release notes",
        // and "+x:y z" becomes +x:"y z".
        for (String cat : getEffectiveLabels()) {
            if (cat == null) {
                continue;
            }
            if (!StringUtils.startsWithAny(cat, ":", "+")) {
                // default to tag
                cat = ":" + cat;
            }
            if ( (cat.indexOf(' ') != -1) && (cat.indexOf('"') == -1) ) {
                // there's a space here, and no double quotes... put quotes around it
                int colon = Math.max(cat.indexOf(':'), 0);
                cat = cat.substring(0, colon + 1) + "\"" + cat.substring(colon + 1) + "\"";
            }
            this.addTitleLabelsRSExpressions.add(cat);
        }
    }

    /**
     * The labels to encode in our initial record's processing description.
     * @return
     */
    protected Iterable<String> getEffectiveLabels() {
        // Subclasses may supply other labels; the base returns the live list.
        return this.labels;
    }

    /**
     * The author's choice, before the submit-time permission check in publishOnSubmit.
     */
    protected final boolean requestedPublishOnSubmit() {
        return this.publishOnSubmit.publish;
    }

    /**
     * A request to publish holds only if the class ignores moderation or the user may publish now,
     * both checked again at submit.
     */
    @Override
    protected boolean publishOnSubmit() {
        if (requestedPublishOnSubmit()) {
            return getEntryClass().ignoreModeration() || canPublishNow();
        } else {
            return false;
        }
    }


    /**
     * Builds the record body: title, a space, label blocks, a blank line, then trimmed content.
     * For title "Plan" with label "a" it is "Plan ", the ":a" block, two line breaks and the
     * content. IOExceptions from the string writer become a TractionRuntimeException.
     */
    @Override
    protected final String getFinalContent() {
        StringWriter sw = new StringWriter();
        BufferedWriter bw = new BufferedWriter(sw);
        // Normalizing first means a title derived from the content snippet comes from the
        // normalized content.
        applyContentTransformation();

        // make sure there is a title before writing out the title and contents:
        ensureTitle(true);
        try {
            bw.write(getTitleForRecord());
            bw.write(" ");
            addCategories(bw);
            bw.newLine();
            bw.newLine();
            bw.write(getContentForRecord());
            bw.flush();
        } catch (IOException e) {
            Debug.logError(e, "Unexpected failure attempting to assemble the content for this " + this);
            throw new TractionRuntimeException("There was an unexpected problem attempting to set up the final content associated with this entry.");
        }
        return sw.toString();
    }

    /**
     * A blank title is replaced by the untitled token rather than left empty.
     */
    protected String getTitleForRecord() {
        if (hasTitle()) {
            return title;
        } else {
            return TITLE_UNTITLED_TOKEN_RAPID_SELECTOR_FORMAT;
        }
    }

    /**
     * Trims surrounding whitespace; null content becomes "".
     */
    protected String getContentForRecord() {
        return StringUtils.trimToEmpty(content);
    }

    /**
     * Normalizes the title and content; for comments by non-authors the
     * comment input transformation is applied as well.
     */
    protected void applyContentTransformation() {
        // The title is always normalized as plain text, and the content follows the line-wrapping
        // flag; neither uses rich text here.
        title = Transformer.getNormalizedContent(title, false, true);
        content = Transformer.getNormalizedContent(content, false, textOnly);

        // Comments from users who fail the author check get the comment input transformation on
        // both content and title.
        if (isComment() && !getSecurityManager().checkAuthorQ(proj)) {
            content = Transformer.inputComment().transform(content);
            title = Transformer.inputComment().transform(title);
        }
    }

    /**
     * setProxyEntry and copyChildPropertiesToRelationships add relationships before writing, so
     * those relationships appear in the output. The self-publish, name and entry-label blocks are
     * written ahead of relationships and raw expressions.
     */
    @Override
    protected final String getFinalOperations() throws SubmitException {
        StringWriter sw = new StringWriter();
        BufferedWriter bw = new BufferedWriter(sw);

        setProxyEntry();
        copyChildPropertiesToRelationships();

        try {
            // these should go first
            addSelfModeration(bw);
            addNameOperations(bw);
            addEntryLabels(bw);

            addRelationships(bw);
            addRsExp(bw);

            bw.flush();
        } catch (IOException e) {
            Debug.logError(e, "Unexpected failure attempting to assemble the operations for this " + this);
            throw new TractionRuntimeException("There was an unexpected problem attempting to set up the final operations for this entry.");
        }
        String operations = sw.toString();
        Debug.edit.println("New entry record operations:\n", operations);
        return operations;
    }

    /**
     * Override this to register your proxy entry if one is required. If one is required,
     * usually even if a suggested one is available, this is a good time to enforce
     * permissions.
     */
    protected abstract void setProxyEntry() throws SubmitException;

    /**
     * "tasks" for task entries, "comments" for every other custom type.
     */
    private final String getDefaultProxyVerb() {
        return "task".equals(customEntryType) ?
                "tasks" : "comments";
    }

    /**
     * A blank verb takes the default; otherwise the response type prefix is stripped. "shares"
     * sets the "_share" property and, when both URLs are given, points the image link in the
     * content at the attachment. The proxy relationship is then added from "this", which fails for
     * templates. A "comments" link with a blank title gets the re-parent token. proxyEntryId is
     * dereferenced, so it must be set.
     */
    public final void setProxyEntry(TractionId proxyEntryId,
            String proxyVerb, String proxyImageUrl, String proxyImageAttachmentUrl) {
        if (StringUtils.isBlank(proxyVerb)) {
            proxyVerb = getDefaultProxyVerb();
        } else {
            // strip any type prefix from the verb
            proxyVerb = LabelType.RESPONSE.getLabelNameWithNoTypePrefix(proxyVerb);
        }
        if ("shares".equals(proxyVerb)) {
            rawEntryProperties.putBooleanProperty("_share", true);
            if (proxyImageUrl != null && proxyImageAttachmentUrl != null) {
                // replace the original image link in the content with the one
                // pointing to the attachment
                modifyContent(StringUtils.replace(getContent(), proxyImageUrl, proxyImageAttachmentUrl));
            }
        }
        Debug.log.println("Using proxy entry " + proxyEntryId + " with verb " + proxyVerb);
        addRelationship(null, // default to "this":
            ReferenceType.getRelationshipRapidSelectorFormat(
                null,
                proxyVerb,
                true),
            proxyEntryId.toString());

        if ("comments".equals(proxyVerb)) {
            if (StringUtils.isBlank(getTitle())) {
                this.modifyTitle(RE_PARENT_TOKEN);
            }
        }
    }

    /**
     * Each id in "edit_children" that parses as a long adds a "parents" response relationship to
     * it. Ids that do not parse map to -1 and are skipped.
     */
    private final void copyChildPropertiesToRelationships() {
        String children = propertyMap.get("edit_children");
        if (StringUtils.isBlank(children)) {
            return;
        }
        ArrayList<String> fqids= new ArrayList<String>();
        NativeTypeConversion.string2list(children, fqids);

        for (String fqid : fqids) {
            long fqidLong = NativeTypeConversion.string2long(fqid, -1L);
            if (fqidLong != -1L) {
                addRelationship(null,
                        LabelType.RESPONSE.getRapidSelectorFormattedLabelName(null, "parents", true),
                        Engine.atoms.getId(fqidLong, -1, 0).toString());
            }
        }
    }

    /**
     * Writes the self-publish block only when entrySelfPublishes is true.
     */
    private final void addSelfModeration(Writer w) throws IOException {
        if (entrySelfPublishes()) {
            w.write(RsExpressionUtil.getSelfPublishRsExpression());
        }
    }

    private final void addNameOperations(Writer w) throws IOException, SubmitException {
        writeNameRSExpressions(w);
    }


    /**
     * One entry-label block per stored target id, in insertion order.
     */
    private final void addEntryLabels(Writer writer) throws IOException {
        for (TractionId entryLabelTarget : editableEntryLabels) {
            RsExpressionUtil.writeRsBlock(writer, RsExpressionUtil.getEntryLabelRsExpression(entryLabelTarget));
        }
    }

    /**
     * Attachments, properties and record type are applied in that order.
     */
    @Override
    protected void setRecordFieldsOther(R record) throws SubmitException {
        this.setRecordAttachments(record);
        this.setRecordEntryProperties(record);
        this.setEntryRecordType(record);
    }

    protected abstract List<FileData> getOriginalAttachments();

    /**
     * Without the attachment permission, attachments revert to their original state before being
     * applied, so the record never holds attachments the user could not add.
     */
    protected void setRecordAttachments(R record) {
        if (!attachmentsAllowed()) {
            Debug.edit.println("[NewEntry_] User ", user.getName(),
                " is not allowed to add attachments in the ",
                proj, " project. Reverting attachments to original state before submitting.");
            attachments.revert();
        }

        attachments.apply(record);
    }


    /**
     * Stores the numeric type and the custom type name alongside it.
     */
    private final void setEntryRecordType(R record) {
        record.entryType = recordType;
        record.customEntryType = customEntryType;
    }

    /**
     * Keeps both the processed header and its raw text; the debug output shows only the processed
     * name and value.
     */
    protected final void addEmailHeaderToRecord(R record, Header h, String rawHeader) {
        record.emailHeaders.add(EmailHeaderField.fromProcessedAndRawHeader(h, rawHeader));

        if (Debug.mailheader.enabled()) {
            Debug.mailheader.println("add: ", h.getName(), " -> ", h.getValue());
        }
    }


    /**
     * The record gets a copy of the properties, so later edits do not reach it. "isTextOnly" is
     * written last and overrides any property of that name.
     */
    protected void setRecordEntryProperties(R record) throws SubmitException {
        record.props = new HashMap<String,String>(propertyMap);
        record.props.put("isTextOnly", String.valueOf(textOnly));
    }

    /**
     * Defaults to the submit-time publish decision; subclasses may decide differently.
     */
    protected boolean entrySelfPublishes() {
        // override to customize or pass through to allow class to accept determination:
        return this.publishOnSubmit();
    }

    private final void automaticallyCaptureAttachments() {
        if (attachmentsAllowed()) {
            capturer.captureAll(this);
        }
    }

    protected boolean shouldAutomaticallyCaptureAttachments() {
        return true;
    }

    /**
     * Runs each project filter in order. A SubmitException is logged and rethrown, which stops
     * submission. A runtime exception is logged and the next filter still runs. A null filter
     * array means no filters.
     */
    protected final void applyEntryFilters() throws SubmitException {
        EntryFilter[] filters = getProjectSettings().getEntryFilters();
        Debug.entryfilter.println("Applying entry filters.");
        if (filters == null) {
            return;
        }
        for (EntryFilter filter : filters) {
            try {
                Debug.entryfilter.println("Applying entry filter ", filter);
                filter.process(ctx, this);
            } catch (SubmitException e) {
                Debug.logWarning(Debug.entryfilter, e, "The entry filter " + filter +
                    " produced this SubmitException");
                throw e;
            } catch (RuntimeException e) {
                Debug.logError(e, "There was an unexpected problem applying the entry filter " +
                    filter);
            }
        }
    }


    /**
     *
     * @param forceUntitled whether this entry will be untitled if no title can
     *      be ascertained
     * @return whether the entry has a title
     */
    protected final boolean ensureTitle(boolean forceUntitled) {
        // An existing non-blank title is kept; only a blank one triggers a default.
        if (hasTitle()) {
            return true;
        }

        return setDefaultTitle(forceUntitled);
    }

    /**
     * Only classes that use a content snippet as default title get one here. Otherwise the title
     * stays blank and the result is false.
     */
    protected boolean setDefaultTitle(boolean forceUntitled) {
        // different entry classes... most will default to a content based
        // title snippet.
        if (getEntryClass().useContentSnippetAsDefaultTitle() && setDefaultTitleFromContentSnippet(forceUntitled)) {
            return true;
        }
        return false;
    }

    protected final boolean hasTitle() {
        if (StringUtils.isNotBlank(title)) {
            return true;
        }
        return false;
    }

    /**
     * Renders the target through a clean journal request with volume 't' and the "html" renderer,
     * then takes its default comment title in the given format. Returns whether that title is
     * non-blank.
     */
    protected final boolean setDefaultTitleFromTarget(EntryInfo<?,?,?,?,?,?,?> targetEntryInfo, String i18nFormat) {
        JournalRequest_ jreq = (JournalRequest_)ctx.createCleanJournalRequest();
        jreq.setVolume('t');
        jreq.setRenderer("html");
        Entry targetEntry = targetEntryInfo.getEntry(jreq);
        this.title = targetEntry.getDefaultCommentTitle(i18nFormat);

        return hasTitle();
    }

    /**
     * The snippet is trimmed to null, so a blank snippet, or "" when forceUntitled is off, leaves
     * the title unchanged.
     */
    protected final boolean setDefaultTitleFromContentSnippet(boolean forceUntitled) {
        String fromContentSnippet = StringUtils.trimToNull(getTitleFromHtmlContentSnippet(content, forceUntitled));
        if (fromContentSnippet != null) {
            title = fromContentSnippet;
            return true;
        }
        return false;
    }

    /**
     * This base implementation always returns null.
     * @return
     */
    protected TractionId getOriginalId() {
        // Null marks a brand-new entry; createEntryTag only runs in that case.
        return null;
    }

    /**
     * Saves all current attachments under the new record id and the original id.
     */
    protected void storeAttachments() {
        Engine.journal.getFileRepository().save(ctx, result.getNewRecordId(), getOriginalId(), attachments.getAll());
    }


    /**
     * Only for new entries whose class asks for it. A failure is logged and does not fail the
     * submission.
     */
    private final void createEntryTag() {
        if ((getOriginalId() == null) && getEntryClass().shouldAutomaticallyCreateEntryTag()) {
            // automatically create the unique tag for this entry
            LabelNameManagementRecordProcessor<?> proc =
                Engine.processors.getLabelNameManagementRecordProcessor(
                    getLabelNameManagementRecordForEntryTagCreation());
            LabelNameManagementRecordProcessor.Result lnmrpResult = proc.process();
            if (lnmrpResult.hadFatalException()) {
                Debug.logError(lnmrpResult.getFatalException(),
                    "Failed to create entry tag for new " + customEntryType + " entry " +
                    result.getNewRecordId());
            }
        }
    }

    /**
     * Builds a record that adds the entry's own label name, owned by the context user and scoped
     * to the entry's project.
     */
    private final LabelNameManagementRecord getLabelNameManagementRecordForEntryTagCreation() {
        TractionId entryId = result.getNewRecordId();
        LabelNameManagementRecord lnmr = new LabelNameManagementRecord();
		lnmr.additions = new ArrayList<NewLabelNameRecord>();

		LabelNameField lnf = LabelNameField.fromLabelName(entryId.getLabelName());
		lnmr.additions.add(new NewLabelNameRecord(lnf, true, null));
        lnmr.user = UserField.fromUser(ctx.getUser());
        lnmr.project = ProjectField.fromProject(entryId.getProject());

        return lnmr;
    }



    /**
     * Writes the name expressions for the current name states, if linking by
     * names is active.
     *
     * @param w
     * @throws IOException  (from writer)
     * @throws SubmitException
     */
    protected void writeNameRSExpressions(Writer w) throws IOException, SubmitException {
        // Names are written only while link-by-name is on; otherwise the states are left
        // untouched.
        Debug.edit.println("writeNameRSExpressions for name states: ", nameStates);
        if (getLinkByNames()) {
            Debug.edit.println("getLinkByNames() == true");
            writeNameExpressionsForNameStates(w, nameStates);
        } else {
            Debug.edit.println("getLinkByNames() == false");
        }
    }


    /**
     * Writes one name operation expression per name state that requires one,
     * skipping duplicates and blank names.
     *
     * @param w
     * @param nameStatesToWrite
     * @throws IOException
     * @throws SubmitException
     */
    protected void writeNameExpressionsForNameStates(Writer w, List<PageNameState> nameStatesToWrite) throws IOException, SubmitException {
        // Project name for each state: "*" for global scope, the scope project's name when valid,
        // otherwise the entry's project name or "" without a project. Identical expressions are
        // written once, tracked by the set.
        HashSet<String> nameExprsWritten = new HashSet<>();

        for (PageNameState pns : nameStatesToWrite) {
            // determine the appropriate keyword to use for this entry:
            final String opRSKeyword = getPageNameOperationKeyword(pns);
            final Project_ scopeProject = getPageNameScopeProject(pns);
            String projName;   // for writing the name expression. "*" project is GLOBAL
            if (scopeProject == null) {
                projName = "*";
            } else if (scopeProject.isValid()) {
                projName = scopeProject.getName();
            } else {
                if (proj == null) {
                    projName = "";
                } else {
                    projName = proj.getName();
                }
            }


            // Adding a blank name is skipped with a log line, and no error is raised.
            if ((opRSKeyword != null) && "addpagename".equals(opRSKeyword) &&
                StringUtils.isBlank(pns.curname)) {
                Debug.log.println("Refusing to write RS expression to add spaces-only name '" + pns.curname + "'.");
                continue;
            }

            // do not allow changes to blank names
            if ((opRSKeyword != null) && "changepagename".equals(opRSKeyword) &&
                StringUtils.isBlank(pns.newname)) {
                // A change to a blank name is skipped only when the current name is non-blank; if
                // both are blank, processing continues.
                if (StringUtils.isNotBlank(pns.curname)) {
                    Debug.log.println("Refusing to write RS expression to change name '" + pns.curname + "' to whitespace-only name '" + pns.newname + "'.");
                    continue;
                }
            }

            if (opRSKeyword != null) {
                // when adding, make sure the name does not exist
                String nameConflictMessage = getNameConflictMessage(pns, opRSKeyword, scopeProject, false);
                if (nameConflictMessage != null) {
                    throw new NamingCollisionException(nameConflictMessage);
                }

                String nameExpr;
                nameExpr = RsExpressionUtil.getNameOperationExpression(opRSKeyword,
                    null, projName, pns.curname, pns.newname);
                // Keeps duplicate states from producing repeated operations.
                if (!nameExprsWritten.contains(nameExpr)) {
                    w.write(nameExpr);
                    nameExprsWritten.add(nameExpr);
                    Debug.edit.println("Wrote Name Expression: ", nameExpr);
                }
            } else {
                Debug.edit.println("Preserving name: ", pns);
            }
        }
    }





    /**
     * Returns the conflict message for adding or renaming a name that is
     * already taken, marking the name state as already used; null otherwise.
     *
     * @param pns
     * @param opRSKeyword
     * @param scopeProject
     * @param publishedMode
     * @return
     */
    protected String getNameConflictMessage(PageNameState pns, String opRSKeyword, Project scopeProject, boolean publishedMode) {
        // An add checks the current name and a rename checks the new name. A taken name marks the
        // state as already used and yields a global or project-specific localized message. Any
        // other keyword, or a free name, returns null. publishedMode does not change the result
        // here.
        boolean isAdd = "addpagename".equals(opRSKeyword);
        boolean isRename = "changepagename".equals(opRSKeyword);

        String nameConflictMessage = null;

        if (isAdd) {
            if (!nameAvailable(scopeProject, pns.curname)) {
                pns.setAlreadyUsed(true);
                if (scopeProject == null) {
                    nameConflictMessage = i18n.core("editentry_name_already_exists_add_global",
                        new String[] {pns.curname});
                } else {
                    nameConflictMessage = i18n.core("editentry_name_already_exists_add_project",
                        new String[] {scopeProject.getDisplayName(), pns.curname});
                }
            }
        } else if (isRename) {
            if (!nameAvailable(scopeProject, pns.newname)) {
                pns.setAlreadyUsed(true);
                if (scopeProject == null) {
                    nameConflictMessage = i18n.core("editentry_name_already_exists_change_global",
                        new String[] {pns.curname, pns.newname});
                } else {
                    nameConflictMessage = i18n.core("editentry_name_already_exists_change_project",
                        new String[] {scopeProject.getDisplayName(), pns.curname, pns.newname});
                }
            }
        }

        return nameConflictMessage;
    }

    /**
     * For adds and renames this always marks the state used and returns the empty-name message;
     * other keywords give null.
     */
    protected String getNameEmptyMessage(PageNameState pns, String opRSKeyword) {
        boolean isAdd = "addpagename".equals(opRSKeyword);
        boolean isRename = "changepagename".equals(opRSKeyword);

        if (isAdd || isRename) {
            pns.setAlreadyUsed(true);
            return i18n.core("editentry_name_is_empty");
        } else {
            return null;
        }
    }

    public final int getNextAttachmentZeroBased() {
        return attachments.getNextAttachmentZeroBased();
    }

    /**
     * A null project means global scope, id -1. Draft names are checked first, then published
     * ones. A found id is mapped to its original, and any match makes the name unavailable.
     */
    public boolean nameAvailable(Project p, String name) {
        int pid = p != null ? p.getId() : -1;
        TractionId assignedID = Engine.atoms.getTractionIdForDraftName(pid, name);
        if (assignedID == null) {
            assignedID = Engine.atoms.getTractionIdForPublishedName(pid, name);
        }
        if (assignedID != null) {
            // map back to the original ID
            assignedID = assignedID.getOriginal();
        }
        Debug.sdk.println("NewEntry_.nameAvailable for [", p != null ? p : "(global)", " : ", name, "] assigned to: ", assignedID);
        if (assignedID == null) {
            return true;
        }
        return false;
    }

    /**
     * One block per expression built by setupTitleLabels, in label order.
     */
    private final void addCategories(Writer writer) throws IOException {
        for (String catRS : addTitleLabelsRSExpressions) {
            RsExpressionUtil.writeRsBlock(writer, catRS);
        }
    }



    /**
     * Custom relationships come first. The loop is bounded by subjects and relies on the three
     * lists staying the same length.
     */
    private final void addRelationships(Writer writer) throws IOException {
        // let the implementation put in its own custom ones first
        addCustomRelationships(writer);

        int sz = subjects.size();
        for (int i=0; i<sz; i++) {
            RsExpressionUtil.writeInternalRsBlockForRelationship(writer, subjects.get(i), verbs.get(i), objects.get(i));
        }
    }

    /**
     * Override to customize.
     * @param writer
     * @throws IOException
     */
    protected void addCustomRelationships(Writer writer) throws IOException {
        // implement for special relationships
    }


    private final void addRsExp(Writer writer) throws IOException {
        for (String rsx : rsExp) {
            RsExpressionUtil.writeRsBlock(writer, rsx);
        }
    }

    /**
     * A forward link name wins. Otherwise the default class shows its custom type or "article".
     * Other classes show their property value with the custom type in brackets, or just the custom
     * type when there is no property value.
     */
    @Override
    protected String debugDescription() {
        if (this.forwardLinkNameState != null) {
            return "new named entry (" + forwardLinkNameState + ")";
        } else {
            EntryClass entryClass = getEntryClass();
            String customType = entryClass.getCustomEntryTypeName();
            String className = entryClass.getClassEntryPropertyValue();
            if (entryClass.isDefault()) {
                if (customType != null) {
                    return "new " + customType;
                } else {
                    return "new article";
                }
            } else if (className != null) {
                StringBuilder ret = new StringBuilder();
                ret.append("new ");
                ret.append(className);
                if (customType != null) {
                    ret.append(" [");
                    ret.append(customType);
                    ret.append("]");
                }
                return ret.toString();
            } else {
                return "new " + customType;
            }
        }
    }

    /**
     * Entry label ids come first, then string labels parsed in the entry's project. A label that
     * cannot be parsed is logged and left out.
     */
    @Override
    public final Collection<LabelName> getLabelNames() {
        List<LabelName> labels = new ArrayList<LabelName>();
        for (TractionId id : this.getEntryLabels()) {
            labels.add(id.getLabelName());
        }

        for (String labelName : this.getLabels()) {
            try {
                labels.add(ctx.getRapidSelector().parseLabelName(labelName, getProject()));
            } catch (UnrecognizedLabelException e) {
                Debug.logWarning(Debug.forms, e, "Unable to parse label name specification " +
                    labelName + " (w.r.t. space " + getProject() + ")");
            }
        }

        return labels;
    }
}
