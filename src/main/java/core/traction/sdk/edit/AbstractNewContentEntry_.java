/*
 * Collects the editable state of a new content entry (title, content, labels, page names,
 * relationships, RS expressions, raw properties, attachments and the publish-on-submit choice) and
 * turns it into the content text and operation text of a journal record when it is submitted. The
 * constructor and applyEntryClass set the link-by-name and publish flags from the project settings
 * and the entry class. setTitle and setNameLinkData re-run name validation through
 * EffectivePageNameStatesUtil, which reports back through updatePageNameStates and
 * addNameConflictMessage. The NewRecord_ superclass calls the protected hooks (preProcess,
 * setupOperations, getFinalContent, getFinalOperations, setRecordFieldsOther, postProcess,
 * cleanup) to build and store the record. Raw properties sit in one map that the property views
 * and the record share.
 */
package core.traction.sdk.edit;

import com.google.common.collect.ImmutableList;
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
import com.bralatix.sdk.view.SectionList;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.AbstractEntryInfo;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.record.ContentEntryRecord;
import core.traction.journal.record.EmailHeaderField;
import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.LabelNameManagementRecord;
import core.traction.journal.record.NewLabelNameRecord;
import core.traction.journal.record.ProjectField;
import core.traction.journal.record.UserField;
import core.traction.journal.record.processor.LabelNameManagementRecordProcessor;
import core.traction.sdk.ProjectSettings_;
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
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.Header;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.props.MasterPropStore;
import tsi.util.RsExpressionUtil;

/**
 * R is the concrete record type that setRecordFieldsOther fills, and recordType is the numeric
 * entry type stored on it; subclasses supply the proxy entry and the original attachments.
 */
public abstract class AbstractNewContentEntry_<R extends ContentEntryRecord> extends NewRecord_<R> implements NewContentEntry {
    /**
     * Written as the record title by getTitleForRecord whenever the title is blank at submit time.
     */
    public static final String TITLE_UNTITLED_TOKEN_RAPID_SELECTOR_FORMAT = "[[ /token untitled ]]";
    /**
     * Used as the title by setProxyEntry when the proxy verb is "comments" and no title has been
     * given.
     */
    public static final String RE_PARENT_TOKEN = "[[ /token re_parent ]]";
    /**
     * Stored in front of every edit-facing entry style value in the "entry_style" property. Its
     * ten characters are what entryStyleValueInternalToEdit strips off.
     */
    private static final String ENTRY_STYLE_PREFIX = "entrystyle";

    /**
     * Reasons why the user may not change the publish-on-submit choice. Each constant holds a core
     * resource key that is resolved into localised text only when getReason is called.
     */
    protected static enum PublishStateLockedReason {
        NOT_MODERATED("editentry_publish_status_locked_reason_no_moderation"),
        NO_PUBLISH_OWN_PERMISSION("editentry_publish_status_locked_reason_no_publish_own_permission"),
        AUTHOR_CANNOT_CHOOSE_STATUS("editentry_publish_status_locked_reason_authors_cannot_choose_status"),
        UNPUBLISHED_REPLY_TARGET("editentry_publish_status_locked_reason_unpublished_reply_target");

        private final String reasonCoreResourceName;

        private PublishStateLockedReason(String reasonCoreResourceName) {this.reasonCoreResourceName = reasonCoreResourceName;}

        public final String getReason() {return i18n.core(reasonCoreResourceName);}
    }

    /**
     * Outcome of getPublishOnSubmitMode, which initPublishOnSubmitFlags turns into the initial
     * publish value and lock.
     */
    private static enum PublishOnSubmitMode {NOT_MODERATED, IGNORE_MODERATION, MODERATION_CAN_PUBLISH, MODERATION_CANNOT_PUBLISH;}

    /**
     * Immutable pair of the publish choice and its lock. A non-null lockedReason makes
     * setPublishOnSubmit a no-op and getPublishOnSubmitLocked true.
     */
    private static final class PublishOnSubmit {
        private final boolean publish;
        private final PublishStateLockedReason lockedReason;

        private PublishOnSubmit(boolean publish, PublishStateLockedReason lockedReason) {
            this.publish = publish;
            this.lockedReason = lockedReason;
        }
    }

    /**
     * Converts an edit value into the stored form by adding the prefix, so "article" becomes
     * "entrystylearticle". A null value stays null.
     */
    public static final String entryStyleValueEditToInternal(String entryStyleEditValue) {
        if (entryStyleEditValue == null) {
            return null;
        } else {
            return AbstractNewContentEntry_.ENTRY_STYLE_PREFIX + entryStyleEditValue;
        }
    }

    /**
     * Reverses entryStyleValueEditToInternal. A null value gives defValue, a value shorter than
     * ten characters is returned unchanged, and anything longer has its first ten characters
     * removed without checking them. For example, "entrystylearticle" gives "article".
     */
    public static final String entryStyleValueInternalToEdit(String entryStyleInternalValue, String defValue) {
        if (entryStyleInternalValue == null) {
            return defValue;
        } else if (entryStyleInternalValue.length() < AbstractNewContentEntry_.ENTRY_STYLE_PREFIX.length()) {
            return entryStyleInternalValue;
        } else {
            return entryStyleInternalValue.substring(AbstractNewContentEntry_.ENTRY_STYLE_PREFIX.length());
        }
    }

    /**
     * Translates the update info captured in the given PageNameState into a corresponding RS Keyword describing the operation to apply.
     */
    public static String getPageNameOperationKeyword(final PageNameState pns) {
        // A number of -1 marks a name the entry does not yet have. Such a name gives "addpagename"
        // unless it was removed again, which gives null. An existing name gives "removepagename"
        // when removed, or "changepagename" when a non-blank newname differs case-sensitively from
        // curname. Every other case gives null, which callers treat as keeping the name unchanged.
        String opRSKeyword = null;
        if (pns.number == -1) {
            // add...
            if (!pns.removed) {
                opRSKeyword = "addpagename";
            }
        } else {
            if (pns.removed) {
                opRSKeyword = "removepagename";
            }
            else if (StringUtils.isNotBlank(pns.newname) && !pns.newname.equals(pns.curname)) {
                opRSKeyword = "changepagename";
            }
        }

        return opRSKeyword;
    }

    /**
     * Returns the Project_ for the PageNameState, or null for global scope.
     */
    public static final Project_ getPageNameScopeProject(final PageNameState pns) {
        String projName = pns.projectName;
        Project_ scopeProject = null;
        // A null project name and the "*GLOBAL*" marker both mean global scope. Otherwise the
        // result is whatever Engine.atoms returns for that name.
        if (projName != null && !"*GLOBAL*".equals(projName)) { // project scope?
            scopeProject = Engine.atoms.getProject(projName);
        }
        return scopeProject;
    }

    /**
     * Derive the default edit HTML content text to use for a new entry's title based on the given content.
     *
     * @param htmlContent source HTML content to use for building a default title.
     * @param forceUntitled option to return an "untitled" string instead of an empty string if no title can be derived.
     * @return a derived title (or empty string if unable) based on the content
     */
    protected static final String getTitleFromHtmlContentSnippet(
            final String htmlContent, final boolean forceUntitled) {
        // Extracts a plain-text snippet no longer than the SHORTER standard size, ending in "..."
        // when cut, then converts it to literal text. A blank snippet gives the localised
        // "untitled" title only when forceUntitled is set, and an empty string otherwise.
        String titleText = SnippetUtil.getTextSnippetFromHtml(htmlContent,
                StandardSnippetSize.SHORTER.getMaxResultLength(),
                "...");
        if (StringUtils.isBlank(titleText)) {
            if (forceUntitled) {
                return i18n.core("untitled_entry_default_title");
            } else {
                return "";
            }
        }
        return HtmlUtil.getLiteralText(titleText);
    }

    /**
     * Returns the name for the given PageNameState's project.  If no
     * Project is specified (global scope), returns the special
     * string "*GLOBAL*".
     */
    protected static final String getPageNameStateProjectName(final PageNameState state) {
        // A null project name maps to "*GLOBAL*". A name Engine.atoms cannot resolve is returned
        // as given, so the result is never null for a non-null state.
        if (state.projectName == null) {
            return "*GLOBAL*";
        } else {
            // look the project up so the returned name is the project's own name
            Project_ stateProject = Engine.atoms.getProject(state.projectName);
            return (stateProject == null) ? state.projectName : stateProject.getName();
        }
    }

    /**
     * Title and content start empty rather than null. setTitle, setContent,
     * applyContentTransformation and the default-title methods all rewrite them.
     */
    private String title = "";
    private String content = "";
    /**
     * Raw label strings exactly as callers supplied them. Duplicates are kept, and
     * setupTitleLabels normalises them only at submit time.
     */
    private final List<String> labels = new ArrayList<String>();
    /**
     * Normalised label expressions built by setupTitleLabels. They are cleared on each
     * setupOperations call and written right after the title by addCategories.
     */
    private final ArrayList<String> addTitleLabelsRSExpressions = new ArrayList<String>();
    private boolean textOnly = false;
    /**
     * Assigned last in the constructor because the collection is created with this entry.
     */
    final ContentEntryAttachmentCollection attachments;
    private final UrlAttachmentCapturer capturer = new UrlAttachmentCapturer();

    /**
     * There is a list of all the subjects, verbs, and objects.
     * This can be use to add relationships.
     */
    private final List<String> subjects = new ArrayList<String>();
    private final List<String> verbs = new ArrayList<String>();
    private final List<String> objects = new ArrayList<String>();

    /**
     * Lazily filled by fillInProjectSettings and reset to null by setProject, so the settings are
     * re-read for the current project.
     */
    private ProjectSettings projectSettings = null;

    /**
     * This is a list of all the RSExpressions we're going to add to the end.
     */
    private final List<String> rsExp = new ArrayList<String>();

    /**
     * Value 17 makes isTemplate true and turns off linking by name in the constructor.
     */
    protected final int recordType;

    /**
     * Backing store for rawEntryProperties. setRecordEntryProperties copies it into the record,
     * and applyOriginalEntryClass and copyChildPropertiesToRelationships read or write it
     * directly.
     */
    private final HashMap<String, String> propertyMap = new HashMap<String, String>();
    protected final GetPutProperty rawEntryProperties = SimpleProperties.asGetPutProperty(propertyMap);

    /**
     * projectRequiresAtLeastOneName doubles as the lock on linkByNames: while it is true,
     * setNameLinkData keeps the current linkByNames value.
     */
    private boolean linkByNames = false;
    private boolean projectRequiresAtLeastOneName = false;
    /**
     * Starts unpublished and unlocked until initFlags or a shut-off replaces it.
     */
    private PublishOnSubmit publishOnSubmit = new PublishOnSubmit(false, null);

    /**
     * Name states currently in effect. updatePageNameStates replaces them in place, and
     * getPageNameStates hands out copies so callers cannot change them.
     */
    private final List<PageNameState> nameStates = new ArrayList<PageNameState>();    
    private PageNameState forwardLinkNameState = null;

    /**
     * Messages from the latest name validation. setAndValidatePageNames clears the list, and
     * addNameConflictMessage appends to it.
     */
    private final ArrayList<String> nameConflictMessages = new ArrayList<String>();
    
    private String customEntryType;
    /**
     * Set only by setEntryClass, including puts of "_class" through the published property view;
     * applyEntryClass alone leaves it false.
     */
    boolean entryClassSet = false; //whether the entry class has been explicitly set
    /**
     * Entry ids to attach as entry labels. setEntryLabels keeps only non-null, valid ids with the
     * item part removed.
     */
    private final ArrayList<TractionId> editableEntryLabels = new ArrayList<TractionId>();

    /**
     * Flags are initialised before the template check so that a template's shut-off overrides
     * whatever initFlags chose. The shut-off runs name validation with an empty list before the
     * attachment collection is assigned.
     */
    protected AbstractNewContentEntry_(Context_ ctx, Project_ proj, int recordType, boolean doInitFlags) {
        super(ctx, proj);
        this.recordType = recordType;

        if (doInitFlags) {
            this.initFlags();
        }

        // Uses the same value as isTemplate.
        if (recordType == 17) {
            this.shutOffLinkingByNameForTemplate();
        }

        this.attachments = new ContentEntryAttachmentCollection(this);        
    }
    
   
    /**
     * Uses the project's data interpreter default, or the master store default when the entry has
     * no project.
     */
    public final void initEntryStyle() {
        setEntryStyle(getDefaultEntryStyle());
    }

    /**
     * Guards the relationship setters. Any attempt to add relationships to a template fails with a
     * friendly invalid-condition exception.
     */
    protected final void checkNotATemplateX() {
        if (isTemplate()) {
            throw SecurityExceptionUtil.customInvalidConditionFriendlyException(
                    "This operation is not supported for template entries.");
        }
    }

    /**
     * Link flags come first; the publish flags follow and read the entry class and the current
     * publishOnSubmit state.
     */
    protected final void initFlags() {
        this.initLinkByNameFlags();
        this.initPublishOnSubmitFlags();
    }

    protected final ProjectSettings getProjectSettings() {
        this.fillInProjectSettings();
        return this.projectSettings;
    }

    /**
     * Runs at most once per project: once projectSettings is non-null it is reused until
     * setProject clears it. Without a project, default settings are used.
     */
    private final void fillInProjectSettings() {
        if (this.projectSettings != null) {
            return;
        }
        if (this.proj == null) {
            this.projectSettings = ProjectSettings_.forDefaults();
        } else {
            this.projectSettings = this.proj.getSettings();
        }
    }
    
    /**
     * Asks the security manager whether the current user may publish their own entries in this
     * project; subclasses may override.
     */
    protected boolean canPublishNow() {
        return this.getSecurityManager().checkPublishOwnQ(this.proj);
    }

    /**
     * Comments are never linked by name. Other entries take the name-by-default and name-required
     * settings from the project.
     */
    private final void initLinkByNameFlags() {
        if (this.isComment()) {
            this.updateLinkByNameFlags(false, false);
        } else {
            this.updateLinkByNameFlags(this.getProjectSettings().nameArticlesByDefault(), this.getProjectSettings().requiresNamedArticles());
        }
    }

    protected final void removeAtLeastOneNameRequirement() {
        this.projectRequiresAtLeastOneName = false;
    }

    /**
     * Sets the link flag and the lock at once. Passing false, false both disables linking and
     * unlocks it.
     */
    protected final void updateLinkByNameFlags(boolean named, boolean required) {
        this.linkByNames = named;
        this.projectRequiresAtLeastOneName = required;
    }

    /**
     * Checks in a fixed order. A project without draft publishing gives NOT_MODERATED (a null
     * project skips this check). Next, an entry class that ignores moderation gives
     * IGNORE_MODERATION, except for a comment whose current lock is UNPUBLISHED_REPLY_TARGET, so
     * the existing publishOnSubmit state affects the result. Then the publish-own permission
     * decides between the two moderated modes.
     */
    private final PublishOnSubmitMode getPublishOnSubmitMode() {
        if (this.proj != null && !this.proj.isDraftPublishEnabled()) {
            return PublishOnSubmitMode.NOT_MODERATED;
        }
        if (this.getEntryClass().ignoreModeration() &&
                (!this.isComment() || this.publishOnSubmit.lockedReason != PublishStateLockedReason.UNPUBLISHED_REPLY_TARGET)) {
            return PublishOnSubmitMode.IGNORE_MODERATION;
        }
        if (this.canPublishNow()) {
            return PublishOnSubmitMode.MODERATION_CAN_PUBLISH;
        }
        return PublishOnSubmitMode.MODERATION_CANNOT_PUBLISH;
    }

    /**
     * No moderation gives false, locked. Ignored moderation gives true, locked. A user who can
     * publish gets the project default, locked only when authors may not change the status. A user
     * who cannot publish gets false, locked.
     */
    private final void initPublishOnSubmitFlags() {
        switch (this.getPublishOnSubmitMode()) {
            case NOT_MODERATED:
                this.shutOffPublishOnSubmit(PublishStateLockedReason.NOT_MODERATED);
                break;
            case IGNORE_MODERATION:
                this.publishOnSubmit = new PublishOnSubmit(true, PublishStateLockedReason.NOT_MODERATED);

                break;
            case MODERATION_CAN_PUBLISH: {
                boolean publish = this.getProjectSettings().publishEntriesByDefault();
                if (this.getProjectSettings().authorsCanChangePublishStatus()) {
                    this.publishOnSubmit = new PublishOnSubmit(publish, null);
                } else {
                    this.publishOnSubmit = new PublishOnSubmit(publish, PublishStateLockedReason.AUTHOR_CANNOT_CHOOSE_STATUS);
                }
                break;
            }
            case MODERATION_CANNOT_PUBLISH:
                this.publishOnSubmit = new PublishOnSubmit(false, PublishStateLockedReason.NO_PUBLISH_OWN_PERMISSION);
                break;
            default:
        }
    }

    /**
     * Forces the entry unpublished and records why, so later setPublishOnSubmit calls are ignored.
     */
    protected final void shutOffPublishOnSubmit(AbstractNewContentEntry_.PublishStateLockedReason reason) {
        this.publishOnSubmit = new PublishOnSubmit(false, reason);
    }

    @Override
    public void setProject(Project project) {
        // The cached settings belong to the old project, so they must be dropped;
        // getProjectSettings will then load the new project's settings on next use.
        super.setProject(project);

        // just make sure that if the project settings
        // are changed, we'll still be able to pick them
        // up!
        this.projectSettings = null;
    }

    @Override
    public void setTitle(String title) {
        // Changing the title can change which names the entry needs, so the current name states
        // are copied and validated again against the new title; the copies keep the stored states
        // untouched until validation replaces them.
        this.modifyTitle(title);

        // revalidate copies of the current name states against the new title.
        ArrayList<PageNameState> nameStatesCopy = new ArrayList<PageNameState>();
        if (this.nameStates != null) {
            for (PageNameState ns : this.nameStates) {
                nameStatesCopy.add(ns.copy());
            }
        }
        setAndValidatePageNames(nameStatesCopy);
    }

    @Override
    public final String getTitle() {
        return this.title;
    }

    @Override
    public void setContent(String content) {
        this.modifyContent(content);
    }

    @Override
    public String getContent() {
        return this.content;
    }

    @Override
    public void setAutomaticLineWrappingActive(boolean active) {
        // Only stored here. applyContentTransformation uses it to normalise the content, and
        // setRecordEntryProperties records it as "isTextOnly".
        this.textOnly = active;
    }

    @Override
    public boolean hasAutomaticLineWrapping() {
        return this.textOnly;
    }

    @Override
    public void setAttachments(final List<? extends IFileData> updatedAttachments) {
        // Replaces the attachment list through the collection, which tracks numbering and the
        // original state that revert restores.
        this.attachments.update(updatedAttachments);
    }

    @Override
    public final List<FileData> getAttachments() {
        return this.attachments.getAll();
    }

    @Override
    public final void addAttachment(TempFile newAttachment) {
        this.attachments.add(newAttachment);
    }

    @Override
    public final boolean attachmentsAllowed() {
        // True only when the user has the ADD_ATTACHMENTS permission in the entry's project.
        if (this.getSecurityManager().checkPermissionQ(this.proj, Permission.ADD_ATTACHMENTS)) {
            return true;
        }
        return false;
    }

    @Override
    public final List<String> getLabels() {
        // Returns a copy, so callers cannot change the stored labels.
        return new ArrayList<String>(this.labels);
    }

    @Override
    public final void setLabels(Collection<String> newLabels) {
        this.labels.clear();
        // A null collection leaves the labels empty, because the list is cleared first.
        if (newLabels == null) {
            return;
        }
        this.labels.addAll(newLabels);
    }

    @Override
    public final void addLabel(String label) {
        // Null labels are skipped; duplicates are kept and each one becomes its own expression at
        // submit time.
        if (label == null) {
            return;
        }
        this.labels.add(label);
    }

    @Override
    public final void addLabels(Collection<String> addLabels) {
        if (addLabels == null) {
            return;
        }
        this.labels.addAll(addLabels);
    }

    @Override
    public final User getAuthor() {
        return this.user;
    }
    
    @Override
    public final GetPutProperty getProperties() {
        // A fresh view on each call, in which "_class" reads and writes go through the entry class
        // instead of the raw property.
        return this.publishedEntryProperties();
    }

    protected final GetPutProperty publishedEntryProperties() {
        return new PublishedEntryProperties();
    }

    @Override
    public final void setRelationships(List<? extends NewRelationship> newRelationships) {
        // Templates are rejected before anything changes. A null list then clears all existing
        // relationships.
        this.checkNotATemplateX();
        if (newRelationships == null) {
            newRelationships = ImmutableList.<NewRelationship>of();
        }
        int size = newRelationships.size();

        ArrayList<String> newSubjects = new ArrayList<String>(size);
        ArrayList<String> newverbs = new ArrayList<String>(size);
        ArrayList<String> newobjects = new ArrayList<String>(size);

        for (NewRelationship relationship : newRelationships) {
            // Relationships set this way always use the entry itself as subject.
            newSubjects.add("this");

            String verb = relationship.getVerb();
            // Verbs are stored with a leading "+", so "likes" becomes "+likes" while "+likes" is
            // kept as is.
            if (!verb.startsWith("+")) {
                verb = "+" + verb;
            }
            newverbs.add(verb);

            newobjects.add(relationship.getTarget());
        }
        // Replaces all three lists, which also discards any relationships added earlier through
        // addRelationship or setProxyEntry.
        this.setSubjects(newSubjects);
        this.setVerbs(newverbs);
        this.setObjects(newobjects);
    }

    @Override
    public final List<String> getVerbs() {
        return new ArrayList<String>(this.verbs);
    }

    @Override
    public final List<String> getObjects() {
        return new ArrayList<String>(this.objects);
    }

    @Override
    public final List<NewRelationship> getRelationships() {
        // Pairs verbs with objects by index. Subjects are not part of the result, so a
        // relationship added with a custom subject appears as if its subject were the entry.
        int size = this.objects.size();
        ArrayList<NewRelationship> relationships = new ArrayList<NewRelationship>(size);
        for (int i = 0; i < size; i++) {
            relationships.add(new NewRelationship_(this.verbs.get(i), this.objects.get(i)));
        }
        return relationships;
    }

    @Override
    public final int getNextAttachmentNumber() {
        return this.attachments.getNextAttachmentNumber();
    }

    @Override
    public final int getStartAttachmentNumber() {
        return this.attachments.getStartAttachmentNumber();
    }

    @Override
    public final Entry.MetadataDisplayVolume getHeaderVolume() {
        // The header volume is stored as an integer under "hdrvol" and decoded with fromCode.
        return Entry.MetadataDisplayVolume.fromCode(SimpleProperties.loadInt(this.rawEntryProperties, "hdrvol"));
    }

    @Override
    public final void setHeaderVolume(Entry.MetadataDisplayVolume headerVolume) {
        if (headerVolume == null) {
            headerVolume = Entry.MetadataDisplayVolume.DEFAULT;
        }
        // Null means DEFAULT. The enum ordinal is what gets stored, so reordering the enum
        // constants would change how stored values read back.
        SimpleProperties.saveInt(this.rawEntryProperties, "hdrvol", headerVolume.ordinal());
    }

    @Override
    public final String getSectionsEncoded() {
        return SimpleProperties.loadString(this.rawEntryProperties, "edit_sections", null);
    }

    @Override
    public final int getSectionsCount() {    
        String data = getSectionsEncoded();
        // A blank or missing encoding counts as zero sections without being parsed.
        if(StringUtils.isBlank(data)) {
            return 0;
        }
                
        // Parses the encoding for this entry's project and original id, then counts the sections
        // it yields for the current context.
        ClassicSectionListProperty sectionListProp = ClassicSectionListProperty.loadInstance(SectionList.Type.ENTRY, data, getProject(), null, getOriginalId());
        return sectionListProp.getSections(this.ctx).size();
    }
    
    @Override
    public final void setSectionsEncoded(String sectionsEncoded) {
        SimpleProperties.saveString(this.rawEntryProperties, "edit_sections", sectionsEncoded);
    }

    @Override
    public final void setChildrenEncoded(String childrenEncoded) {
        SimpleProperties.saveString(this.rawEntryProperties, "edit_children", childrenEncoded);
    }

    @Override
    public final String getChildrenEncoded() {
        return SimpleProperties.loadString(this.rawEntryProperties, "edit_children", null);
    }

    @Override
    public final int getChildrenCount() {
        String data = getChildrenEncoded();
        // Counts the ids in the encoded list; a missing property gives zero.
        if (data != null) {
            ArrayList<String> fqids = new ArrayList<String>();
            NativeTypeConversion.string2list(data, fqids);
            return fqids.size();
        }
        return 0;
    }


    @Override
    public final void setEntryClass(EntryClass entryClass) {
        // Only an explicit call here marks the class as set; applyEntryClass on its own does not.
        this.applyEntryClass(entryClass);
        this.entryClassSet = true;
    }

    /**
     * A null class falls back to the configured default. Applying the class the entry already has
     * is a no-op. Otherwise the custom type and "_class" are updated, then the link flags are
     * either shut off, which also clears page names, or re-initialised, and finally the publish
     * flags are recomputed for the new class.
     */
    protected final void applyEntryClass(EntryClass entryClass) {
        if (entryClass == null) {
            entryClass = ConfigurationManager.getEntryClasses().getDefaultEntryClass();
        }

        if (this.getEntryClass().equals(entryClass)) {
            return;
        }

        this.setCustomEntryType(entryClass.getCustomEntryTypeName());

        this.rawEntryProperties.putProperty("_class", entryClass.getClassEntryPropertyValue());

        // turn off things, if necessary
        if (this.getEntryClass().linkByNamesDisabledByDefault()) {
            this.shutOffLinkingByNameForEntryClass();
        } else {
            this.initLinkByNameFlags();
        }
        this.initPublishOnSubmitFlags();
    }

    /**
     * Same flow as applyEntryClass, but writes the backing map directly, so a class with no
     * property value removes "_class" instead of storing a value through the property view.
     */
    protected void applyOriginalEntryClass(EntryClass entryClass) {
        if (entryClass == null) {
            entryClass = ConfigurationManager.getEntryClasses().getDefaultEntryClass();
        }

        if (this.getEntryClass().equals(entryClass)) {
            return;
        }

        this.customEntryType = entryClass.getCustomEntryTypeName();

        String classPropName = entryClass.getClassEntryPropertyValue();
        if (classPropName == null) {
            this.propertyMap.remove("_class");
        } else {
            this.propertyMap.put("_class", classPropName);
        }

        // turn off things, if necessary
        if (getEntryClass().linkByNamesDisabledByDefault()) {
            shutOffLinkingByNameForEntryClass();
        } else {
            this.initLinkByNameFlags();
        }
        this.initPublishOnSubmitFlags();
    }

    protected void setCustomEntryType(String customEntryType) {
        this.customEntryType = customEntryType;
    }

    /**
     * Prefers the project's data interpreter and uses the master store's default when there is no
     * project.
     */
    private final String getDefaultEntryStyle() {
        if (this.proj == null) {
            return MasterPropStore.getDefaultProjectDataInterpreter().getDefaultEntryStyle();
        } else {
            return this.proj.getProjectDataInterpreter().getDefaultEntryStyle();
        }
    }
    
    /**
     * True as soon as any value, even the default, has been stored under "entry_style".
     */
    public final boolean hasEntryStyle() {
        return SimpleProperties.loadString(this.rawEntryProperties, "entry_style", null) != null;
    }

    @Override
    public final String getEntryStyle() {
        // A missing property reads as "article".
        return AbstractNewContentEntry_.entryStyleValueInternalToEdit(
                SimpleProperties.loadString(this.rawEntryProperties, "entry_style"),
                Entry.DisplayStyle.ARTICLE.name().toLowerCase());
    }

    @Override
    public final void setEntryStyle(String entryStyle) {
        // Stores the prefixed value and passes the prefixed "article" style as the default
        // argument to saveString.
        SimpleProperties.saveString(this.rawEntryProperties, "entry_style",
                AbstractNewContentEntry_.entryStyleValueEditToInternal(entryStyle),
                AbstractNewContentEntry_.entryStyleValueEditToInternal(Entry.DisplayStyle.ARTICLE.name().toLowerCase()));
    }

    @Override
    public final EntryClass getEntryClass() {
        // The class is derived from the custom type together with the raw properties, so changing
        // either one changes the result.
        return AbstractEntryInfo.getEntryClass(this.customEntryType, this.rawEntryProperties);
    }

    @Override
    public final void setNameLinkData(boolean linkByNames, Collection<PageNameState> nameStates) {
        // Keeps the current forward link name while replacing the other name data.
        this.setNameLinkData(linkByNames, nameStates, this.getForwardLinkNameState());
    }

    @Override
    public final void setNameLinkData(boolean linkByNames, Collection<PageNameState> nameStates, PageNameState forwardLinkNameState) {
        // if the setting is locked, we keep the current setting.
        if (!this.getLinkByNamesLocked()) {
            // While linking is locked as required, the caller's value is ignored and the current
            // flag stays.
            this.linkByNames = linkByNames;
        }

        // update the forward link name.
        this.forwardLinkNameState = forwardLinkNameState;

        // make copies and validate them.
        ArrayList<PageNameState> nameStateCopies = new ArrayList<PageNameState>();
        if (nameStates != null) {
            for (PageNameState ns : nameStates) {
                nameStateCopies.add(ns.copy());
            }
        }

        // Validates copies of the caller's states, so later changes to the caller's objects do not
        // leak into this entry.
        this.setAndValidatePageNames(nameStateCopies);
    }

    public final void updatePageNameStates(List<PageNameState> newNameStates) {
        // Replaces the stored list contents in place with the given states.
        CollectionsUtil.clearAndCopy(newNameStates, this.nameStates);   
    }

    @Override
    public boolean getLinkByNames() {
        return this.linkByNames;
    }

    @Override
    public final boolean getLinkByNamesLocked() {
        // The lock and the at-least-one-name requirement are the same flag.
        return this.projectRequiresAtLeastOneName;
    }

    @Override
    public final List<PageNameState> getPageNameStates() {
        // Returns deep copies of each state.
        return this.nameStates.stream().map(PageNameState::copy).collect(Collectors.toList());
    }

    @Override
    public final PageNameState getForwardLinkNameState() {
        return this.forwardLinkNameState;
    }

    @Override
    public final List<String> getNameConflictErrorMessages() {
        return new ArrayList<String>(this.nameConflictMessages);
    }

    @Override
    public final void setPublishOnSubmit(boolean publishOnSubmit) {
        // Requests are ignored while a lock reason is set.
        if (this.publishOnSubmit.lockedReason == null) {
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
        }
        return true;
    }

    @Override
    public final String getPublishOnSubmitLockedReason() {
        if (this.publishOnSubmit.lockedReason == null) {
            return null;
        }
        return this.publishOnSubmit.lockedReason.getReason();
    }

    /**
     * {@inheritDoc}
     * <p/>Note that this is a default implementation; add a specialized one in the subclass for specific entries.
     */
    @Override
    public List<String> getSubmissionWarningMessages() {
        return Collections.emptyList();
    }

    @Override
    public final void setEntryLabels(Collection<? extends TractionId> entryIds) {
        // Clears first, so null leaves no entry labels. Null and invalid ids are dropped, and
        // removeItem is applied to the rest.
        this.editableEntryLabels.clear();
        if (entryIds == null) {
            return;
        }
        CollectionsUtil.addFromIterator(entryIds.stream().filter(Objects::nonNull)
                .filter(TractionId::isValid)
                .map(TractionId::removeItem)
                .iterator(), this.editableEntryLabels);
    }

    @Override
    public final Collection<TractionId> getEntryLabels() {
        return new ArrayList<TractionId>(this.editableEntryLabels);
    }

    @Override
    public boolean isTemplate() {
        // Record type 17 is the only template type.
        return this.recordType == 17;
    }

    @Override
    public final void setAutomaticAttachmentCaptureOptions(NewContentEntry.AutomaticAttachmentCaptureOptions options) {
        this.capturer.setOptions(options);
    }

    @Override
    public final void tryToEnsureDefaultTitle() {
        // Tries to derive a title from the content snippet without falling back to the "untitled"
        // text, so the title may stay empty.
        this.ensureTitle(false);
    }

    /*
     * this method should only be used by subclasses that wish to ensure that a title name is
     * assigned to a new named entry. It checks whether the given PageNameState and given title
     * correspond to the same project and name.
     */
    protected final boolean matchesTitleName(final PageNameState pns, final String fixedTitle) {
        String entryProjName;
        String pageProjName;
        String pageName;
  
        // An entry without a project is compared as "", which never equals "*GLOBAL*". Project
        // names must match exactly, while the title is compared to the state's new name, or its
        // current name when there is none, ignoring case. An unknown project or a null name ends
        // in the caught NullPointerException and gives false.
        entryProjName = (this.proj == null) ? "" : this.proj.getName();
        try {                      
           pageProjName = (pns.projectName == null) ? "*GLOBAL*" : 
               Engine.atoms.getProject(pns.projectName).getName();
           
           pageName = (pns.newname == null) ? pns.curname : pns.newname;

           if (!(entryProjName.equals(pageProjName) && fixedTitle.equalsIgnoreCase(pageName))) {
               return false;
           } else {
               return true;
           }
        }
        catch(NullPointerException e) {
            return false;
        }
    }

    /*
     * this method should only be used by subclasses that wish to ensure that a mandatory forward
     * link is maintained. It checks whether the given PageNameState and ForwardLinkNameState
     * (as defined in NewContentEntry) correspond to the same project and name.
     */
    protected final boolean matchesForwardLinkName(final PageNameState state) {
        // A null state never matches. Project names and page names are both compared ignoring
        // case, using the forward link's current name and the state's current-or-new name, so
        // forwardLinkNameState must be set whenever state is non-null.
        if (state != null) {
            String pageProjName = AbstractNewContentEntry_.getPageNameStateProjectName(state);
            String pageName = state.getCurrentOrNewName();

            String fwdProjName = AbstractNewContentEntry_.getPageNameStateProjectName(this.forwardLinkNameState);
            String fwdName = this.forwardLinkNameState.curname;

            if (fwdProjName.equalsIgnoreCase(pageProjName) &&
                    fwdName.equalsIgnoreCase(pageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike setTitle, this sets the title without re-validating page names; the submit-time steps
     * use it for that reason.
     */
    public final void modifyTitle(String title) {
        this.title = title;
    }

    public final void modifyContent(String content) {
        this.content = content;
    }

    /**
     * Old conflict messages are cleared first, so after this call the list holds only messages
     * from this validation pass.
     */
    private final void setAndValidatePageNames(ArrayList<PageNameState> incomingNameStates) {
        // clear the names we had before!
        this.nameConflictMessages.clear();

        EffectivePageNameStatesUtil.processAndValidate(this, incomingNameStates);
    }

    public final void addNameConflictMessage(String message) {
        this.nameConflictMessages.add(message);
    }

    /**
     * By default only adding a name is permitted; subclasses may allow renames or removals.
     */
    protected boolean namingOperationIsAllowed(String opRSKeyword) {
        return "addpagename".equals(opRSKeyword);
    }

    protected final String getNoTitleNameLogMessageFormat() {
        return "An entry appears to have been set up with no name matching its title:  {0}";
    }

    /**
     * Perform additional processing of the set of PageNameStates: adds a name
     * for the title and for the forward link name when they are missing.
     *
     * @param incomingNameStates the name states to complete
     * @param hasTitleName indicates whether a corresponding name is present for the
     *                     entry title (including project, if specified)
     * @param hasForwardLinkName indicates whether a corresponding name is present for the
     *                           forward link name associated with this entry
     * @param fixedTitle the entry title
     */
    protected void onSetAndValidatePageNames(final ArrayList<PageNameState> incomingNameStates,
                                             boolean hasTitleName, boolean hasForwardLinkName,
                                             String fixedTitle) {
        // Adds a new (-1) name state for the title in the entry's project, or "" when there is
        // none. Its last argument is true when the title is already taken there. If the forward
        // link name equals the title ignoring case, the added title state also counts as the
        // forward link name, so no second state is added.
        if (!hasTitleName) {
            Debug.edit.println("Required title name for new named entry not found. Adding one.");

            PageNameState pns = new PageNameState(
                    -1,
                    fixedTitle,
                    null,
                    (this.proj != null ? this.proj.getName() : ""),
                    false,
                    true,
                    !this.nameAvailable(this.proj, fixedTitle));           

            incomingNameStates.add(pns);

            if (!hasForwardLinkName) {

                // Reads forwardLinkNameState without a null check, so a forward link name is
                // required whenever this branch runs.
                hasForwardLinkName = this.forwardLinkNameState.curname.equalsIgnoreCase(fixedTitle);

            }
        }

        if (!hasForwardLinkName) {
            Debug.edit.println("Required forward link name for this named new entry not found. Adding one.");

            // Adds the forward link name in its own project. Its last argument is true when that
            // name is already taken in that project, and the one before it records whether the
            // name equals the title ignoring case.
            Project_ fwdLinkNameProj = Engine.atoms.getProject(this.forwardLinkNameState.projectName);

            PageNameState pns = new PageNameState(
                    -1,
                    this.forwardLinkNameState.curname,
                    null,
                    this.forwardLinkNameState.projectName,
                    false,
                    this.forwardLinkNameState.curname.equalsIgnoreCase(fixedTitle),
                    !this.nameAvailable(fwdLinkNameProj, this.forwardLinkNameState.curname));            

            incomingNameStates.add(pns);
        }
    }

    /**
     * Each shut-off first clears both flags, so the lock no longer holds. setNameLinkData can then
     * set linkByNames to false, clear the forward link and validate an empty name list.
     */
    private final void shutOffLinkingByNameForEmailOut() {
        this.updateLinkByNameFlags(false, false);
        this.setNameLinkData(false, null, null);
    }

    private final void shutOffLinkingByNameForTemplate() {
        this.updateLinkByNameFlags(false, false);
        this.setNameLinkData(false, null, null);
    }

    private final void shutOffLinkingByNameForEntryClass() {
        this.updateLinkByNameFlags(false, false);
        this.setNameLinkData(false, null, null);
    }

    /**
     * Returns a property namespace from the published view, so reads and writes use that view's
     * "_class" handling.
     */
    public final GetPutProperty getBlockStore(String block) {
        return this.getProperties().getNamespace(block);
    }

    /**
     * Only data URLs are replaced. Every occurrence in the content is replaced with the
     * attachment's content location URI, and the attachment is updated to match, so content and
     * attachment keep pointing to the same location.
     */
    final void applyContentLocationReplacement(TempFile newAttachment) {
        String contentLocation = newAttachment.getContentLocation();
        if (UrlUtil.isDataUrl(contentLocation)) {
            String newContentLocation = UrlUtil.getAttachmentContentLocationUri(newAttachment);
            this.modifyContent(Strings.CS.replace(this.getContent(), contentLocation, newContentLocation));
            newAttachment.setContentLocation(newContentLocation);
        }
    }

    private final void setSubjects(List<String> newSubjects) {
        // Replaces the list contents in place, so the list object itself never changes.
        CollectionsUtil.clearAndCopy(newSubjects, this.subjects);
    }

    private final void setVerbs(List<String> newVerbs) {
        CollectionsUtil.clearAndCopy(newVerbs, this.verbs);
    }

    private final void setObjects(List<String> newObjects) {
        CollectionsUtil.clearAndCopy(newObjects, this.objects);
    }

    /**
     * Templates throw first. A missing verb or object silently adds nothing, and a null subject
     * becomes "this". Unlike setRelationships, the verb is stored as given, without adding "+".
     */
    public final void addRelationship(String subject, String verb, String object) {
        this.checkNotATemplateX();
        if (verb == null || object == null) {
            return;
        }
        this.subjects.add(subject == null ? "this" : subject);
        this.verbs.add(verb);
        this.objects.add(object);
    }

    public final List<String> getRsExp() {
        return new ArrayList<String>(this.rsExp);
    }

    /**
     * Replaces the expressions in order. Null entries and any expression starting with "It3y3It
     * +parents" are dropped.
     */
    public final void setRsExp(Collection<String> newRsExp) {
        this.rsExp.clear();
        if (newRsExp != null) {
            newRsExp.stream().filter(Objects::nonNull).filter(exp -> {
                if (exp.startsWith("It3y3It +parents")) {
                    return false;
                } else {
                    return true;
                }
            }).forEach(this.rsExp::add);
        }
    }

    /**
     * Appends without the null or prefix filtering that setRsExp applies.
     */
    public final void addRsExp(String exp) {
        this.rsExp.add(exp);
    }

    public final void clearAttachments() {
        this.setAttachments(ImmutableList.<IFileData>of());
    }

    @Override
    protected void preProcess() throws SubmitException {
        // Filters run first and receive this entry, so the project check sees any change a filter
        // made; a missing project then aborts the submit with a localised message.
        this.applyEntryFilters();
        
        this.checkProjectX();
    }
    
    protected final void checkProjectX() throws SubmitException {
        if (this.proj == null) {
            throw new SubmitException(i18n.core("editformparser_error_message_no_project"));
        }
    }

    @Override
    protected final void onBeforeReadyOperation() {
        // Automatic capture is skipped when a subclass opts out, and also inside
        // automaticallyCaptureAttachments when attachments are not allowed.
        if (this.shouldAutomaticallyCaptureAttachments()) {
            this.automaticallyCaptureAttachments();
        }
    }

    @Override
    protected void postProcess() {
        // Both steps use result.getNewRecordId, so they need the record to exist already.
        // Attachments are stored before the entry tag is created.
        this.storeAttachments();
        this.createEntryTag();
    }

    @Override
    protected void cleanup() {
        this.attachments.cleanup();
    }

    @Override
    protected void setupOperations() throws SubmitException {
        // Cleared first, so calling it more than once does not duplicate the label expressions.
        this.addTitleLabelsRSExpressions.clear();
        this.setupTitleLabels();
    }

    /**
     * Normalises each label into an RS expression. A missing ":" or "+" prefix gets ":", and names
     * with a space but no quote are quoted after the first colon, or after the leading "+" when
     * there is no colon. For example, "big cat" becomes :"big cat", and +rel x becomes +"rel x".
     */
    private final void setupTitleLabels() {
        // Null labels are skipped. For example, "big cat" gains ":" and then quotes, becoming
        // :"big cat", while a name that already contains a quote is not quoted again.
        for (String cat : this.getEffectiveLabels()) {
            if (cat == null) {
                continue;
            }
            if (!Strings.CS.startsWithAny(cat, ":", "+")) {
                cat = ":" + cat;
            }

            if (cat.indexOf(' ') != -1 && cat.indexOf('"') == -1) {
                int colon = Math.max(cat.indexOf(':'), 0);
                cat = cat.substring(0, colon + 1) + '"' + cat.substring(colon + 1) + '"';
            }
            this.addTitleLabelsRSExpressions.add(cat);
        }

    }

    /**
     * Subclasses can override this to change which labels become expressions; by default it
     * returns the live label list.
     */
    protected Iterable<String> getEffectiveLabels() {
        return this.labels;
    }

    protected final boolean requestedPublishOnSubmit() {
        return this.publishOnSubmit.publish;
    }

    @Override
    protected boolean publishOnSubmit() {
        // Publishing needs both the user's request and either an entry class that ignores
        // moderation or the publish-own permission; without the request the result is always
        // false.
        if (this.requestedPublishOnSubmit()) {
            return this.getEntryClass().ignoreModeration() || this.canPublishNow();
        }
        return false;
    }

    @Override
    protected final String getFinalContent() {
        // Normalises title and content, fills in a missing title (falling back to "untitled"),
        // then writes the title, a space, the label blocks, a blank line and the trimmed content.
        // A writer failure is logged and rethrown as TractionRuntimeException.
        StringWriter sw = new StringWriter();
        BufferedWriter bw = new BufferedWriter(sw);

        this.applyContentTransformation();

        /**
         * if title is empty, default it to the content
         */
        this.ensureTitle(true);

        try {
            // Written after ensureTitle, so a content snippet or the localised "untitled" text is
            // used before the untitled token is needed.
            bw.write(this.getTitleForRecord());
            bw.write(" ");

            this.addCategories(bw);
            bw.newLine();
            bw.newLine();
            bw.write(this.getContentForRecord());
            bw.flush();
        } catch (IOException e) {
            Debug.logError(e, "Unexpected failure attempting to assemble the content for this " + this);
            throw new TractionRuntimeException("There was an unexpected problem attempting to set up the final content associated with this entry.");
        }
        return sw.toString();
    }

    protected String getTitleForRecord() {
        // A blank title is replaced by the untitled token rather than written empty.
        if (this.hasTitle()) {
            return this.title;
        } else {
            return TITLE_UNTITLED_TOKEN_RAPID_SELECTOR_FORMAT;
        }
    }

    protected String getContentForRecord() {
        // A null content becomes "", and surrounding whitespace is removed.
        return StringUtils.trimToEmpty(this.content);
    }

    /**
     * Overridden by comment subclasses; it decides the link-by-name default, the moderation
     * exception and the comment content transform.
     */
    protected boolean isComment() {
        return false;
    }

    protected void applyContentTransformation() {
        // Titles are always normalised in text-only mode; the content follows the line-wrapping
        // flag. A comment from a user without author permission in the project is also passed
        // through the input-comment transformer, both content and title.
        this.title = Transformer.getNormalizedContent(this.title, false, true);
        this.content = Transformer.getNormalizedContent(this.content, false, this.textOnly);

        if (this.isComment() && !this.getSecurityManager().checkAuthorQ(this.proj)) {
            this.content = Transformer.inputComment().transform(this.content);
            this.title = Transformer.inputComment().transform(this.title);
        }
    }

    @Override
    protected final String getFinalOperations() throws SubmitException {
        StringWriter sw = new StringWriter();
        BufferedWriter bw = new BufferedWriter(sw);
        // Both calls add relationships, so they must run before addRelationships writes them. The
        // output order is then: self-publish, name operations, entry labels, relationships, extra
        // RS expressions. A naming conflict thrown while writing names aborts the whole output.
        this.setProxyEntry();
        this.copyChildPropertiesToRelationships();
        try {
            this.addSelfModeration(bw);
            this.addNameOperations(bw);
            this.addEntryLabels(bw);
            this.addRelationships(bw);
            this.addRsExp(bw);
            bw.flush();
        } catch (IOException e) {
            Debug.logError(e, "Unexpected failure attempting to assemble the operations for this " + this);
            throw new TractionRuntimeException("There was an unexpected problem attempting to set up the final operations for this entry.");
        }
        String operations = sw.toString();
        Debug.edit.println("New entry record operations:\n", operations);
        return operations;
    }

    protected abstract void setProxyEntry() throws SubmitException;

    private final String getDefaultProxyVerb() {
        // Entries whose custom type is "task" default to "tasks"; every other entry defaults to
        // "comments".
        if ("task".equals(this.customEntryType)) {
            return "tasks";
        }
        return "comments";
    }

    /**
     * A blank verb takes the default; otherwise the response type prefix is removed. "shares"
     * marks the entry with "_share" and swaps the proxy image URL in the content for the
     * attachment URL when both are given. For "comments", a blank title becomes RE_PARENT_TOKEN.
     * The relationship goes through addRelationship, so templates are rejected.
     */
    public final void setProxyEntry(TractionId proxyEntryId, String proxyVerb, String proxyImageUrl, String proxyImageAttachmentUrl) {
        if (StringUtils.isBlank(proxyVerb)) {
            proxyVerb = this.getDefaultProxyVerb();
        } else {
            proxyVerb = LabelType.RESPONSE.getLabelNameWithNoTypePrefix(proxyVerb);
        }

        if ("shares".equals(proxyVerb)) {
            // mark the entry as a share
            this.rawEntryProperties.putBooleanProperty("_share", true);

            // replace the original proxy image URL with the new image attachment URL.
            if (proxyImageUrl != null && proxyImageAttachmentUrl != null) {
                this.modifyContent(Strings.CS.replace(this.getContent(), proxyImageUrl, proxyImageAttachmentUrl));
            }

        }

        Debug.log.println("Using proxy entry " + proxyEntryId + " with verb " + proxyVerb);
        this.addRelationship(null, ReferenceType.getRelationshipRapidSelectorFormat(null, proxyVerb, true), proxyEntryId.toString());

        if ("comments".equals(proxyVerb) &&
                StringUtils.isBlank(this.getTitle())) {
            this.modifyTitle(RE_PARENT_TOKEN);
        }
    }

    private final void copyChildPropertiesToRelationships() {
        // Reads the raw map rather than the property view. Each listed id that parses as a long
        // becomes a "parents" relationship to that id; an entry that does not parse gives -1 and
        // is skipped. A blank property adds nothing.
        String children = this.propertyMap.get("edit_children");
        if (StringUtils.isBlank(children)) { return; }

        ArrayList<String> fqids = new ArrayList<String>();
        NativeTypeConversion.string2list(children, fqids);

        for (String fqid : fqids) {
            long fqidLong = NativeTypeConversion.string2long(fqid, -1L);
            if (fqidLong != -1L) {
                this.addRelationship(null, LabelType.RESPONSE.getRapidSelectorFormattedLabelName(null, "parents", true), Engine.atoms.getId(fqidLong, -1, 0).toString());                    
            }
        }
    }

    private final void addSelfModeration(Writer w) throws IOException {
        // Writes the self-publish expression only when entrySelfPublishes holds, which by default
        // follows publishOnSubmit.
        if (this.entrySelfPublishes()) {
            w.write(RsExpressionUtil.getSelfPublishRsExpression());
        }
    }

    private final void addNameOperations(Writer w) throws IOException, SubmitException {
        this.writeNameRSExpressions(w);
    }

    private final void addEntryLabels(Writer writer) throws IOException {
        for (TractionId entryLabelTarget : this.editableEntryLabels) {
            // Each stored entry label id is written as its own RS block; the cast expects
            // TractionId_ instances.
            RsExpressionUtil.writeRsBlock(RsExpressionUtil.getEntryLabelRsExpression((TractionId_) entryLabelTarget), writer);
        }
    }
    
    @Override
    protected void setRecordFieldsOther(R record) throws SubmitException {
        // Attachments are settled first, then the raw properties are copied, then the entry type
        // is set.
        this.setRecordAttachments(record);
        this.setRecordEntryProperties(record);
        this.setEntryRecordType(record);
    }


    protected abstract List<FileData> getOriginalAttachments();

    /**
     * A user who may not add attachments gets the attachment list reverted to its original state
     * before it is applied to the record.
     */
    protected void setRecordAttachments(R record) {
        // ensure the user is allowed to add attachments.
        if (!this.attachmentsAllowed()) {
            Debug.edit.println("[NewEntry_] User ",this.user.getName()," is not allowed to add attachments in the ",
                    this.proj," project. Reverting attachments to original state before submitting.");
            this.attachments.revert();
        }

        this.attachments.apply(record);
    }

    private final void setEntryRecordType(R record) {
        // Both the numeric record type and the custom entry type string go on the record.
        record.entryType = this.recordType;
        record.customEntryType = this.customEntryType;
    }

    protected final void addEmailHeaderToRecord(R record, Header h, String rawHeader) {
        // The header is stored in both processed and raw form; the debug line is built only when
        // that channel is enabled.
        record.emailHeaders.add(EmailHeaderField.fromProcessedAndRawHeader(h, rawHeader));
        if (Debug.mailheader.enabled()) {
            Debug.mailheader.println("add: ", h.getName(), " -> ", h.getValue());
        }
    }

    protected void setRecordEntryProperties(R record) throws SubmitException {
        // The record gets its own copy of the properties; "isTextOnly" is added to that copy only,
        // not to the entry's map.
        record.props = new HashMap<String, String>(this.propertyMap);
        record.props.put("isTextOnly", String.valueOf(this.textOnly));
    }

    /**
     * Hook for subclasses; by default the entry publishes itself exactly when publishOnSubmit
     * decides it should.
     */
    protected boolean entrySelfPublishes() {
        return this.publishOnSubmit();
    }

    private final void automaticallyCaptureAttachments() {
        // The capturer works on this entry, and attachments are only captured when the user may
        // add them.
        if (this.attachmentsAllowed()) {
            this.capturer.captureAll(this);
        }
    }

    protected boolean shouldAutomaticallyCaptureAttachments() {
        return true;
    }

    protected final void applyEntryFilters() throws SubmitException {
        //use the project settings to get filters
        Set<EntryFilter> filters = this.getProjectSettings().getEntryFilters();
        Debug.entryfilter.println("Applying entry filters.");
        
        if (filters == null) {
            return;
        }

        for (EntryFilter filter : filters) {
            try {
                Debug.entryfilter.println("Applying entry filter ", filter);
                filter.process(this.ctx, this);
            } catch (SubmitException e) {
                Debug.logWarning(Debug.entryfilter, e, "The entry filter " + filter + " produced this SubmitException");
                throw e;
            } catch (RuntimeException e) {
                Debug.logError(e, "There was an unexpected problem applying the entry filter " + filter);
            }
        }
    }

    protected final boolean ensureTitle(boolean forceUntitled) {
        // Returns true when a non-blank title already exists; otherwise it reports whether a
        // default could be set.
        if (this.hasTitle()) {
            return true;
        }
        return this.setDefaultTitle(forceUntitled);
    }

    protected boolean setDefaultTitle(boolean forceUntitled) {
        // Only entry classes that use content snippets as default titles get one; subclasses may
        // add other sources.
        if (this.getEntryClass().useContentSnippetAsDefaultTitle() &&
                this.setDefaultTitleFromContentSnippet(forceUntitled)) {
            return true;
        }

        return false;
    }

    protected final boolean hasTitle() {
        if (StringUtils.isNotBlank(this.title)) {
            return true;
        }
        return false;
    }

    protected final boolean setDefaultTitleFromTarget(EntryInfo<?, ?, ?, ?, ?, ?, ?> targetEntryInfo, String i18nFormat) {
        // Renders the target entry through a fresh journal request with volume 't' and the html
        // renderer, then takes its default comment title built from i18nFormat. The return value
        // says whether that title is non-blank.
        JournalRequest_ jreq = (JournalRequest_) this.ctx.createCleanJournalRequest();
        jreq.setVolume('t');
        jreq.setRenderer("html");
        Entry targetEntry = targetEntryInfo.getEntry(jreq);
        this.title = targetEntry.getDefaultCommentTitle(i18nFormat);
        return this.hasTitle();
    }

    protected final boolean setDefaultTitleFromContentSnippet(boolean forceUntitled) {
        // With forceUntitled false, a blank snippet yields "", which trimToNull turns into null,
        // leaving the title unchanged and returning false.
        String fromContentSnippet = StringUtils.trimToNull(
                AbstractNewContentEntry_.getTitleFromHtmlContentSnippet(this.content, forceUntitled));
        if (fromContentSnippet != null) {
            this.title = fromContentSnippet;
            return true;
        }
        return false;
    }

    /**
     * Null marks a brand-new entry; subclasses that edit an existing entry return its id, which
     * storeAttachments and createEntryTag use.
     */
    protected TractionId getOriginalId() {
        return null;
    }

    protected void storeAttachments() {
        // Saves all current attachments under the new record id, linked to the original id when
        // there is one.
        Engine.journal.getFileRepository().save(this.ctx, this.result.getNewRecordId(), this.getOriginalId(), this.attachments.getAll());
    }

    private final void createEntryTag() {
        // Tags are created only for brand-new entries whose class asks for one. A fatal processor
        // failure is logged and does not abort the submit.
        if (this.getOriginalId() != null) {
            return;
        }
        if (!this.getEntryClass().shouldAutomaticallyCreateEntryTag()) {
            return;
        }

        LabelNameManagementRecordProcessor<?> proc = Engine.processors.getLabelNameManagementRecordProcessor(this.getLabelNameManagementRecordForEntryTagCreation());
        LabelNameManagementRecordProcessor.Result lnmrpResult = proc.process();
        if (lnmrpResult.hadFatalException()) {
            Debug.logError(lnmrpResult.getFatalException(), "Failed to create entry tag for new " + this.customEntryType + " entry " + this.result.getNewRecordId());
        }
    }

    private final LabelNameManagementRecord getLabelNameManagementRecordForEntryTagCreation() {
        // Builds a single label-name addition from the new entry's label name, in the new entry's
        // project and on behalf of the current user.
        TractionId entryId = this.result.getNewRecordId();
        LabelNameManagementRecord lnmr = new LabelNameManagementRecord();
        lnmr.additions = new ArrayList<NewLabelNameRecord>();
        LabelNameField lnf = LabelNameField.fromLabelName(entryId.getLabelName());
        lnmr.additions.add(new NewLabelNameRecord(lnf, true, null));
        lnmr.user = UserField.fromUser(this.ctx.getUser());
        lnmr.project = ProjectField.fromProject(entryId.getProject());
        return lnmr;
    }

    protected void writeNameRSExpressions(Writer w) throws IOException, SubmitException {
        Debug.edit.println("writeNameRSExpressions for name states: ", this.nameStates);

        // When linking by name is off, no name expressions are written, even if name states exist.
        if (this.getLinkByNames()) {
            Debug.edit.println("getLinkByNames() == true");
            this.writeNameExpressionsForNameStates(w, this.nameStates);
        } else {
            Debug.edit.println("getLinkByNames() == false");
        }
    }

    protected void writeNameExpressionsForNameStates(Writer w, Collection<PageNameState> nameStatesToWrite) throws IOException, SubmitException {
        // the rs expressions already written, so none is written twice.
        HashSet<String> nameExprsWritten = new HashSet<String>();

        for (PageNameState pns : nameStatesToWrite) {
            String opRSKeyword = AbstractNewContentEntry_.getPageNameOperationKeyword(pns);
            Project_ scopeProject = AbstractNewContentEntry_.getPageNameScopeProject(pns);
            // Global scope writes "*GLOBAL*"; a valid scope project writes its name; otherwise the
            // entry's project name is used, or "" when the entry has no project.
            String projName;
            if (scopeProject == null) {
                projName = "*GLOBAL*";
            } else if (scopeProject.isValid()) {
                projName = scopeProject.getName();
            } else if (this.proj == null) {
                projName = "";
            } else {
                projName = this.proj.getName();
            }

            // An add whose current name is blank or whitespace-only is skipped rather than
            // written.
            if ("addpagename".equals(opRSKeyword) &&
                    !StringUtils.isNotBlank(pns.curname)) {
                Debug.log.println("Refusing to write RS expression to add spaces-only name '" +
                        pns.curname + "'.");
                continue;
            } else if ("changepagename".equals(opRSKeyword) &&
                    !StringUtils.isNotBlank(pns.newname) &&
                    StringUtils.isNotBlank(pns.curname)) {
                Debug.log.println("Refusing to write RS expression to change name '" +
                        pns.curname + "' to whitespace-only name '" + pns.curname + "'.");
                continue;
            }
            
            // A null keyword means the state needs no change, so nothing is written for it.
            if (opRSKeyword != null) {
                // check for naming conflicts before writing the expression.
                String nameConflictMessage = this.getNameConflictMessage(pns, opRSKeyword, scopeProject, false);
                if (nameConflictMessage != null) {
                    throw new NamingCollisionException(nameConflictMessage);
                }

                String nameExpr = RsExpressionUtil.getNameOperationRsExpression(opRSKeyword, null, projName, pns.curname, pns.newname);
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

    protected String getNameConflictMessage(PageNameState pns,
                                            String opRSKeyword,
                                            Project scopeProject,
                                            boolean publishedMode) {
        // An add checks the current name and a rename checks the new name, each in the scope
        // project or globally when it is null. A taken name marks the caller's state as already
        // used and returns a localised message with the project display name when scoped; removals
        // and other keywords always return null.
        boolean isAdd = "addpagename".equals(opRSKeyword);
        boolean isRename = "changepagename".equals(opRSKeyword);
        String nameConflictMessage = null;
        if (isAdd) {
            if (!this.nameAvailable(scopeProject, pns.curname)) {

                pns.setAlreadyUsed(true);
                if (scopeProject == null) {
                    nameConflictMessage = i18n.core(
                            "editentry_name_already_exists_add_global",
                            new String[]{pns.curname});
                } else {
                    nameConflictMessage = i18n.core(
                            "editentry_name_already_exists_add_project",
                            new String[]{scopeProject.getDisplayName(), pns.curname});
                }
            }
        } else if (isRename) {
            if (!this.nameAvailable(scopeProject, pns.newname)) {

                pns.setAlreadyUsed(true);
                if (scopeProject == null) {
                    nameConflictMessage = i18n.core(
                            "editentry_name_already_exists_change_global",
                            new String[]{pns.curname, pns.newname});
                } else {
                    nameConflictMessage = i18n.core(
                            "editentry_name_already_exists_change_project",
                            new String[]{scopeProject.getDisplayName(), pns.curname, pns.newname});
                }
            }
        }

        return nameConflictMessage;
    }

    /**
     * Any add or rename returns the empty-name message and marks the state as used; every other
     * keyword returns null without changing the state.
     */
    protected String getNameEmptyMessage(PageNameState pns, String opRSKeyword) {
        boolean isAdd = "addpagename".equals(opRSKeyword);
        boolean isRename = "changepagename".equals(opRSKeyword);
        if (!(isAdd || isRename)) {
            return null;
        }
        pns.setAlreadyUsed(true);
        return i18n.core("editentry_name_is_empty");
    }
    
    public final int getNextAttachmentZeroBased() {
        return this.attachments.getNextAttachmentZeroBased();
    }
    
    /*
     * Check whether a name is available.
     * 
     * @param p Project to check for conflict, or null to check the global namespace.
     * @param name with which to check for conflicts.
     * @return True if the name IS available, False if it is in use.
     */
    public boolean nameAvailable(Project p, String name) {               
           // A project id of -1 means the global namespace. Draft names are checked before
           // published ones, and any hit is mapped to its original id. A name is reported
           // unavailable whenever any entry holds it.
           int pid = (p != null) ? p.getId() : -1; // get project id unless global scope
           
           //get TractionId from atoms for a given draft and a published name
           TractionId assignedID = Engine.atoms.getTractionIdForDraftName(pid, name);
           if (assignedID == null) {
               assignedID = Engine.atoms.getTractionIdForPublishedName(pid, name);
           }
           
           if (assignedID != null) {
               assignedID = assignedID.getOriginal();
           }
           Debug.sdk.println("NewEntry_.nameAvailable for [", (p != null) ? p : "(global)", " : ", name,"] assigned to: ", assignedID);

           if (assignedID == null) {
               return true;
           } 
           return false;
    }

    private final void addCategories(final Writer writer) throws IOException {
        // Each normalised label expression from setupTitleLabels becomes its own RS block.
        for (String catRS : this.addTitleLabelsRSExpressions) {
            RsExpressionUtil.writeRsBlock(catRS, writer);
        }
    }

    private final void addRelationships(Writer writer) throws IOException {
        // Custom relationships are written first. Each index then becomes one internal block
        // "subject verb object", for example "this +likes" followed by the object, which relies on
        // the three lists having the same length.
        this.addCustomRelationships(writer);
        int sz = this.subjects.size();
        for (int i = 0; i < sz; i++) {
            RsExpressionUtil.writeInternalRsBlock(this.subjects.get(i) + ' ' + this.verbs.get(i) + ' ' + this.objects.get(i), writer);
        }
    }

    /**
     * Empty by default; subclasses write extra relationship blocks here.
     */
    protected void addCustomRelationships(Writer writer) throws IOException {
    }

    private final void addRsExp(final Writer writer) throws IOException {
        // Written in stored order, after everything else in getFinalOperations.
        for (String rsx : this.rsExp) {
            RsExpressionUtil.writeRsBlock(rsx, writer);
        }
    }

    @Override
    protected String debugDescription() {
        // A forward link name takes priority. A default class gives "new" plus the custom type, or
        // "new article" when there is none. A non-default class with a property value gives "new"
        // plus that value, with the custom type in brackets when present. Otherwise only "new"
        // plus the custom type is returned.
        if (this.forwardLinkNameState != null) {
            return "new named entry (" + this.forwardLinkNameState + ")";
        }

        EntryClass entryClass = this.getEntryClass();
        String customType =  entryClass.getCustomEntryTypeName();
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
        }

        return "new " + customType;
    }

    @Override
    public final Collection<LabelName> getLabelNames() {        
        // Entry labels come first, then text labels parsed against the entry's project. A label
        // that cannot be parsed is logged and left out rather than failing the call.
        List<LabelName> labels = new ArrayList<LabelName>();
        for (TractionId id : this.getEntryLabels()) {
            labels.add(id.getLabelName());                
        }
                
        for (String labelName : this.getLabels()) {             
            try {                                    
                labels.add(this.ctx.getRapidSelector().parseLabelName(labelName, this.getProject()));
            } catch (UnrecognizedLabelException e) {
                Debug.logWarning(Debug.forms, e, "Unable to parse label name specification " + labelName + " (w.r.t. space " + this.getProject() + ")");
            }
        }
        return labels;
    }

    @Override
    public final void setNewAttachments(final List<? extends TempFile> newAttachments) {
        this.attachments.setNewAttachments(newAttachments);
    }

    /**
     * Property view given out by getProperties. "_class" reads as the entry class name and writes
     * through setEntryClass, which re-applies flags and marks the class as explicitly set. All
     * other names pass straight to the raw properties.
     */
    private final class PublishedEntryProperties implements GetPutProperty {
        @Override
        public final String getProperty(String name) {
            if ("_class".equals(name)) {
                return AbstractNewContentEntry_.this.getEntryClass().getName();
            } else {
                return AbstractNewContentEntry_.this.rawEntryProperties.getProperty(name);
            }

        }

        @Override
        public final Set<String> getPropertyNames() {
            return AbstractNewContentEntry_.this.rawEntryProperties.getPropertyNames();
        }

        @Override
        public final void putProperty(String name, String value) {
            if ("_class".equals(name)) {
                AbstractNewContentEntry_.this.setEntryClass(ConfigurationManager.getEntryClasses().getEntryClass(value));
            } else {
                AbstractNewContentEntry_.this.rawEntryProperties.putProperty(name, value);
            }
        }
    }
}
