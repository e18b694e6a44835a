/*
 * Holds the per-class settings for entries and answers questions about them, reading almost every
 * value from its Configuration through SimpleProperties each time it is asked, with a default
 * filled in where one is passed. Only the mail routing directive rules and the label-name and
 * reference bucket name sets are read once, in the constructor. Permission checks funnel through
 * canAuthor(Context, Project): authoring a new entry, commenting, editing and mail posting all
 * reach it, directly or through canComment. Standard dates map a date type name to an entry
 * property through "standard_date" configuration names; the date getters read that property and
 * wrap it, and the setters write the date plus its all-day flag. Calendar ranges, label-name and
 * reference buckets, form factories and thumbnails are resolved on demand through
 * ServerConfiguration's factories.
 */
package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.mail.input.IdDirectiveRule;
import com.bralatix.sdk.mail.input.UserDirectiveRule;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.tag.content.EntryPropertyUserSetTag;
import com.bralatix.sdk.token.EntryDecorator;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import com.bralatix.sdk.util.log.Debug;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Built from one Configuration; the class name from getName() decides whether it is the _default
 * class, and equality ignores that name and uses the class entry property value and custom entry
 * type name instead.
 */
@SDL (tag="entryclass")
public class EntryClass extends ConfiguredElement {
    public static final String ENTRY_CLASS_ENTRY_PROP_NAME = "_class";
    // Compared with getName() by isDefault and getAssociatedIndexEntryType; for this class
    // getClassEntryPropertyValue returns null.
    public static final String DEFAULT_ENTRY_CLASS = "_default";

    // Configuration keys for the four editor view types; each getter below supplies its own
    // fallback, such as "newentry" or "comment".
    public static final String NEW_ENTRY_TYPE_PROP_NAME = "newentry_type";
    public static final String EDIT_ENTRY_TYPE_PROP_NAME = "editentry_type";
    public static final String COMMENT_TYPE_PROP_NAME = "comment_type";
    public static final String EMAIL_REPLY_TYPE_PROP_NAME = "emailreply_type";
    public static final String WINDOW_FEATURES_KEY_PROP_NAME = "window_features_key";
    public static final String WINDOW_FEATURES_PROP_NAME = "window_features";
    public static final String WINDOW_NAME_PROP_NAME = "window_name";

    // These defaults are null, so the window getters return null when the matching key is unset
    // and callers must handle that.
    public static final String DEFAULT_WINDOW_FEATURES_KEY = null;
    public static final String DEFAULT_WINDOW_FEATURES = null;
    public static final String DEFAULT_WINDOW_NAME = null;

    // Still read as the fallbacks for the content and comment index eligibility flags, and both
    // default to true.
    @Deprecated
    public static final String PROP_NAME_CUSTOM_ENTRY_TYPE_IS_ARTICLE = "custom_entry_type_is_article";
    @Deprecated
    public static final String PROP_NAME_CUSTOM_ENTRY_TYPE_IS_COMMENT = "custom_entry_type_is_comment";
    // Index family flags: "normal" defaults to true, while "content" and "comment" default to the
    // deprecated flags above.
    public static final String PROP_NAME_INDEX_ENTRY_TYPE_NORMAL = "index_entry_type_normal";
    public static final String PROP_NAME_INDEX_ENTRY_TYPE_CONTENT = "index_entry_type_content";
    public static final String PROP_NAME_INDEX_ENTRY_TYPE_COMMENT = "index_entry_type_comment";
    public static final String PROP_NAME_SEARCH_INDEX_STATIC_BOOST = "search_index_static_boost";
    public static final String PROP_NAME_NEWENTRY_FORM = "newentry_form";
    public static final String PROP_NAME_COMMENT_FORM = "comment_form";
    public static final String PROP_NAME_EMAILREPLY_FORM = "emailreply_form";
    public static final String PROP_NAME_EDITENTRY_FORM = "editentry_form";
    public static final String PROP_NAME_RECLASSIFY_FORM = "reclassify_form";
    // Namespaces whose sub-properties are loaded into the id and user directive rule lists when
    // the class is constructed.
    public static final String PROP_NAMESPACE_MAIL_ENTRY_ROUTING_SUBJECT_ID_DIRECTIVE_RULE = "mail_entry_routing_subject_id_directive_rule";
    public static final String PROP_NAMESPACE_MAIL_ENTRY_ROUTING_SUBJECT_USER_DIRECTIVE_RULE = "mail_entry_routing_subject_user_directive_rule";
    public static final String PROP_NAME_SUPPORTS_MAIL_ENTRY_POSTING = "supports_mail_entry_posting";
    public static final String PROP_NAME_HIDE_COMMENT_TITLE = "hide_comment_title";
    public static final String PROP_NAME_HIDE_ENTRY_TITLE_FLATTENED_THREAD = "hide_entry_title_flattened_thread";
    public static final String PROP_NAME_NEWENTRY_LINK_TEXT = "newentry_link_text";
    public static final String PROP_NAME_COMMENT_LINK_TEXT = "comment_link_text";
    public static final String PROP_NAME_EMAILREPLY_LINK_TEXT = "emailreply_link_text";
    public static final String PROP_NAME_EDITENTRY_LINK_TEXT = "editentry_link_text";
    // Together with custom_entry_type, this decides both getClassEntryPropertyValue and
    // getCustomEntryTypeName.
    public static final String PROP_NAME_PREFER_CUSTOM_ENTRY_TYPE = "prefer_custom_entry_type";
    private static final String PROP_NAME_CUSTOM_ENTRY_TYPE = "custom_entry_type";
    public static final String PROP_NAME_COMMENT_THREAD_VIEW_TYPE = "comment_thread_view_type";
    public static final String PROP_NAME_ENTRY_SHARE_DOCUMENTS_VIEW_TYPE = "entry_share_documents_view_type";
    public static final String PROP_NAME_ENTRY_SHARE_AUTO_CREATE = "entry_share_auto_create";
    // Defaults to true in useSubjectAsContentOfMailEntryOnEmptyMessage.
    public static final String PROP_NAME_MAIL_ENTRY_USE_TITLE_AS_CONTENT_ON_EMPTY_MESSAGE =
            "mail_entry_use_title_as_content_on_empty_message";
    public static final String PROP_NAMESPACE_MAIL_ENTRY_DEFAULT_LABELS_RS = "mail_entry_default_labels_rs";

    // The three standard date parts are combined by getStandardDatePropertyName and
    // getStandardDateAllDayPropertyName; the property scan later expects names inside
    // "standard_date" that end in "entry_property_name".
    private static final String PROP_NAMESPACE_STANDARD_DATE = "standard_date";
    private static final String PROP_NAMESPACE_STANDARD_DATE_ENTRY_PROPERTY = "entry_property";
    private static final String PROP_NAMESPACE_STANDARD_DATE_NAMESPACE_ALLDAY_ENTRY_PROPERTY = "allday_entry_property";

    // Each of these holds the name of a standard date, not a date value; the calendar range
    // methods turn it into a DateType with Entry.getDateType.
    private static final String PROP_NAME_CALENDAR_DATE_RANGE_START_STANDARD_DATE_NAME = "calendar_date_range_start_standard_date_name";
    private static final String PROP_NAME_CALENDAR_DATE_RANGE_END_STANDARD_DATE_NAME = "calendar_date_range_end_standard_date_name";

    // When unset, getEntryDecorator uses this class's own name as the decorator name.
    private static final String PROP_NAME_ENTRY_DECORATOR = "entry_decorator";

    // Set properties read once by the constructor; the buckets they name are looked up again on
    // every call.
    private static final String PROP_NAME_LABELNAME_BUCKETS = "labelname_buckets";
    private static final String PROP_NAME_REFERENCE_BUCKETS = "reference_buckets";

    // The copy target and list membership flags default to the normal action target flag, which
    // itself defaults to true.
    private static final String PROP_NAME_NORMAL_ACTION_TARGET = "normal_action_target";
    private static final String PROP_NAME_COPY_ACTION_TARGET = "copy_action_target";
    private static final String PROP_NAME_NORMAL_LIST_MEMBERSHIP_ELIGIBLE = "normal_list_membership_eligible";

    private static final String PROP_NAME_LINK_BY_NAMES_DEFAULT_DISABLED = "link_by_names_default_disabled";

    private static final String PROP_NAME_IGNORE_MODERATION = "ignore_moderation";

    private static final String PROP_NAME_COMMENTS_INHERIT_ENTRY_CLASS = "comments_inherit_entryclass";
    private static final String PROP_NAME_COMMENTS_INHERIT_ENTRY_TAGS = "comments_inherit_entrytags";

    private static final String PROP_NAME_CONTENT_SNIPPET_DEFAULT_TITLE = "content_snippet_default_title";

    private static final String PROP_NAME_ENTRY_TAG_AUTO_CREATE = "entry_tag_auto_create";

    // Entry property namespace read by hasCustomThumbnail and getCustomThumbnail; its "url",
    // "attachment_entry" and "attachment_id" keys locate the image.
    public static final String ENTRY_PROPERTY_NAMESPACE_THUMBNAIL = "thumbnail";

    // Namespace keyed by index type, read by getCustomViewType.
    public static final String PROP_NAMESPACE_VIEW_TYPE = "view_type";

    // Looks the class up by name through the server's entry class factory on every call; nothing
    // is cached here.
    public static final EntryClass getDefaultEntryClass() {
        return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(DEFAULT_ENTRY_CLASS);
    }

    protected static final FormFactory getFormFactory(String formName) {
        return ServerConfiguration.getInstance().getDataFactory().getFormFactory(formName);
    }

    // Passes a null default, so a blank or missing property gives null instead of a factory.
    public static final FormFactory getFormFactoryFromProperty(GetProperty config, String propName) {
        return getFormFactoryFromProperty(config, propName, null);
    }

    // A blank configured name falls back to defaultFormName, and a blank fallback returns null.
    // For example, a property of "  " with default "basic" resolves the "basic" form, and with a
    // null default it returns null.
    public static final FormFactory getFormFactoryFromProperty(GetProperty config, String propName, String defaultFormName) {
        String formName = SimpleProperties.loadString(config, propName, "");
        if (StringUtils.isBlank(formName)) {
            formName = defaultFormName;
        }
        if (StringUtils.isBlank(formName)) {
            return null;
        }
        return getFormFactory(formName);
    }

    // Filled only by the constructor; readers get copies from getMailEntryRoutingIdDirectiveRules.
    private final ArrayList<IdDirectiveRule> idDirectives = new ArrayList<IdDirectiveRule>();
    // Copy-on-write list, so getMailEntryRoutingUserDirectiveRules can copy it and the deprecated
    // emptiness check can read it without locking.
    private final List<UserDirectiveRule> userDirectives = new CopyOnWriteArrayList<UserDirectiveRule>();

    // Immutable bucket name sets; Guava's ImmutableSet keeps the order in which the names were
    // loaded, and the bucket list getters return buckets in that order.
    private final ImmutableSet<String> labelNameBucketNames;
    private final ImmutableSet<String> referenceBucketNames;

    // Reads the configuration-backed rule lists and bucket name sets once; every other setting is
    // read lazily by its getter, so the rest of the configuration is not checked here.
    public EntryClass(Configuration config) {
        super(config);
        ComplexPropertyList.loadList(null,
                config.getNamespace(PROP_NAMESPACE_MAIL_ENTRY_ROUTING_SUBJECT_ID_DIRECTIVE_RULE),
                IdDirectiveRule.class,
                idDirectives);

        ComplexPropertyList.loadList(null,
                config.getNamespace(PROP_NAMESPACE_MAIL_ENTRY_ROUTING_SUBJECT_USER_DIRECTIVE_RULE),
                UserDirectiveRule.class,
                userDirectives);

        labelNameBucketNames = ImmutableSet.copyOf(SimpleProperties.loadSet(config,
                PROP_NAME_LABELNAME_BUCKETS));
        referenceBucketNames = ImmutableSet.copyOf(SimpleProperties.loadSet(config,
                PROP_NAME_REFERENCE_BUCKETS));
    }

    // Two instances are equal when both their class entry property value and their custom entry
    // type name match. For example, _default gives (null, null), while a class "task" that prefers
    // a custom type and has no custom_entry_type gives (null, "task").
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EntryClass otherClass)) {
            return false;
        }
        if (!Objects.equals(this.getClassEntryPropertyValue(),
                otherClass.getClassEntryPropertyValue())) {
            return false;
        }
        if (!Objects.equals(this.getCustomEntryTypeName(),
                otherClass.getCustomEntryTypeName())) {
            return false;
        }

        return true;
    }

    // Hashes the same two values that equals compares, so equal classes share a hash code.
    @Override
    @SDL(ignore=true)
    public int hashCode() {
        return Objects.hash(getClassEntryPropertyValue(),
                getCustomEntryTypeName());
    }

    @SDL(ignore=true)
    public final String getClassEntryPropertyValue() {
        if (isDefault()) {
            return null;
        }

        final String customEntryTypeName = getOtherCustomEntryTypeName();
        if (customEntryTypeName == null && preferCustomEntryType()) {
            return null;
        }

        return getName();
    }

    /**
     * The custom entry type name for Entries with this {@link EntryClass}.
     * @return The value of {@link #getOtherCustomEntryTypeName()} if it is not
     * <code>null</code>; otherwise the name of this {@link EntryClass} if it
     * prefers a custom entry type, or <code>null</code> if this is the
     * <code>_default</code> {@link EntryClass} or it doesn't prefer one.
     */
    @SDL(ignore=true)
    public final String getCustomEntryTypeName() {
        // The explicit custom type is checked before isDefault, so even _default returns a
        // configured custom_entry_type.
        final String customEntryTypeName = getOtherCustomEntryTypeName();
        if (customEntryTypeName != null) {
            return customEntryTypeName;
        }

        if (isDefault()) {
            return null;
        }
        if (preferCustomEntryType()) {
            return getName();
        }

        return null;
    }

    /**
     * The custom entry type name that should be used for Entries with this
     * {@link EntryClass} if one <em>other than</em> the name of this EntryClass
     * should be used.
     * @return The custom entry type name that should be used for Entries with this
     * {@link EntryClass} if one <em>other than</em> this EntryClass name should
     * be used.
     */
    @SDL(ignore=true)
    public String getOtherCustomEntryTypeName() {
        // No default is passed here; getCustomEntryTypeName and getClassEntryPropertyValue treat a
        // null result as "no other custom type".
        return SimpleProperties.loadString(getConfiguration(),
                PROP_NAME_CUSTOM_ENTRY_TYPE);
    }

    // A NewEntry with a comment target is checked as a comment on that target; one without a
    // target is checked as a new top-level entry in its project.
    @SDL(ignore=true)
    public boolean canAuthor(NewEntry newEntry) {
        final TractionId commentTargetId = newEntry.getCommentTargetId();
        if (commentTargetId == null) {
            return this.canAuthor(newEntry.getContext(),
                    newEntry.getProject());
        } else {
            return this.canComment(newEntry.getContext(),
                    commentTargetId,
                    newEntry.getProject());
        }
    }

    // The base rule allows everything; canComment, canEdit and both canAuthorByEmail variants fall
    // back to this method unless a subclass overrides them.
    @SDL(ignore=true)
    public boolean canAuthor(Context context, Project project) {
        return true;
    }

    // Ignores the target and applies the authoring rule for the project.
    @SDL(ignore=true)
    public boolean canComment(Context context, TractionId targetId, Project project) {
        return canAuthor(context, project);
    }

    // Every reply target must pass canComment, and the first refusal stops the loop; a reply with
    // no targets is allowed.
    @SDL(ignore=true)
    public boolean canEmailReply(MailReply mailReply) {
        for (TractionId replyTargetId : mailReply.getTargetIds()) {
            if (!canComment(mailReply.getContext(),
                    replyTargetId,
                    mailReply.getProject())) {
                return false;
            }
        }

        return true;
    }

    @SDL(ignore=true)
    public boolean canEdit(NewEdit edit) {
        return canEdit(edit.getContext(),
                edit.getTractionId());
    }

    // A null id gives a null project to canAuthor rather than failing.
    @SDL(ignore=true)
    public boolean canEdit(Context context, TractionId id) {
        return canAuthor(context,
                (id == null ? null : id.getProject()));
    }

    // Mail posting must be enabled for the class (the default is true) before the normal authoring
    // or comment check runs.
    @SDL(ignore=true)
    public boolean canAuthorByEmail(NewReceivedMailEntry newEntry) {
        if (supportsMailEntryPosting()) {
            return canAuthor(newEntry);
        } else {
            return false;
        }
    }

    // Same gate as the NewReceivedMailEntry variant: a null reply target means a new entry,
    // otherwise it is a comment on that target.
    @SDL(ignore=true)
    public boolean canAuthorByEmail(Context context, TractionId replyTargetId, Project project) {
        if (supportsMailEntryPosting()) {
            if (replyTargetId == null) {
                return canAuthor(context, project);
            } else {
                return canComment(context,
                        replyTargetId,
                        project);
            }
        } else {
            return false;
        }
    }

    // Asks the renderer set for the decorator named by entry_decorator, or by this class's name
    // when unset, and throws UnsupportedOperationException when the set returns none. The entry
    // argument is not read here.
    @SDL(ignore=true)
    public EntryDecorator getEntryDecorator(Entry entry, TokenRendererSet set) {
        final EntryDecorator d = set.getDecorator(
                SimpleProperties.loadString(getConfiguration(),
                        PROP_NAME_ENTRY_DECORATOR,
                        getName()
                )
        );
        if (d == null) {
            throw new UnsupportedOperationException("The TokenRendererSet " + set.getName() +
                    " is not apparently configured to use entry decorators (or has no _default configuration).");
        }
        return d;
    }

    // The context argument is not read here; the view type comes only from configuration, with
    // "newentry" as the fallback.
    @SDL(ignore=true)
    public String getNewEntryViewType(Context context) {
        return SimpleProperties.loadString(getConfiguration(),
                NEW_ENTRY_TYPE_PROP_NAME, "newentry");
    }

    // Builds the key from a fixed prefix plus the property name, so property "priority" reads
    // "entry_property_search_type_priority", and "string" is used when that key is unset.
    @SDL(ignore=true)
    public String getEntryPropertySearchType(String propertyName) {
        return SimpleProperties.loadString(getConfiguration(),
                "entry_property_search_type_" + propertyName, "string");
    }

    @SDL(ignore=true)
    public String getEditEntryViewType(Context context) {
        return SimpleProperties.loadString(getConfiguration(),
                EDIT_ENTRY_TYPE_PROP_NAME, "editentry");
    }

    @SDL(ignore=true)
    public String getCommentViewType(Context context) {
        return SimpleProperties.loadString(getConfiguration(),
                COMMENT_TYPE_PROP_NAME, "comment");
    }

    @SDL(ignore=true)
    public String getEmailReplyViewType(Context context) {
        return SimpleProperties.loadString(getConfiguration(),
                EMAIL_REPLY_TYPE_PROP_NAME, "emailreply");
    }

    // The first matching branch wins: edits are tested before mail replies, and a NewEntry only
    // gets the comment view when it has a comment target. Every other entry, including a NewEntry
    // without a target, falls through to the new entry view type.
    @SDL(ignore=true)
    public String getEditorViewType(Context context, NewContentEntry entry) {
        if (entry instanceof NewEdit) {
            return getEditEntryViewType(context);
        } else if (entry instanceof MailReply) {
            return getEmailReplyViewType(context);
        } else if (entry instanceof NewEntry newEntry) {
            final TractionId commentTarget = newEntry.getCommentTargetId();
            if (commentTarget != null) {
                return getCommentViewType(context);
            }
        }
        return getNewEntryViewType(context);
    }

    @SDL(ignore=true)
    public String getEditorWindowFeaturesKey(Context context) {
        return SimpleProperties.loadString(getConfiguration(),
                WINDOW_FEATURES_KEY_PROP_NAME, DEFAULT_WINDOW_FEATURES_KEY);
    }

    @SDL(ignore=true)
    public String getEditorWindowFeatures(Context context) {
        return SimpleProperties.loadString(getConfiguration(),
                WINDOW_FEATURES_PROP_NAME, DEFAULT_WINDOW_FEATURES);
    }

    @SDL(ignore=true)
    public String getEditorWindowName(Context context) {
        return SimpleProperties.loadString(getConfiguration(),
                WINDOW_NAME_PROP_NAME, DEFAULT_WINDOW_NAME);
    }

    // Each form getter returns null when its form property is blank, because no default form name
    // is given.
    public FormFactory getNewEntryFormFactory() {
        return getFormFactoryFromProperty(getConfiguration(), PROP_NAME_NEWENTRY_FORM);
    }

    public FormFactory getCommentFormFactory() {
        return getFormFactoryFromProperty(getConfiguration(), PROP_NAME_COMMENT_FORM);
    }

    public FormFactory getEmailReplyFormFactory() {
        return getFormFactoryFromProperty(getConfiguration(), PROP_NAME_EMAILREPLY_FORM);
    }

    public FormFactory getEditEntryFormFactory() {
        return getFormFactoryFromProperty(getConfiguration(), PROP_NAME_EDITENTRY_FORM);
    }

    public FormFactory getReclassifyFormFactory() {
        return getFormFactoryFromProperty(getConfiguration(), PROP_NAME_RECLASSIFY_FORM);
    }

    // Prefers the edit form's in-place variant, uses the edit form itself when that is null, and
    // returns null when no edit form is configured.
    public FormFactory getSingleEntryViewEditFormFactory() {
        final FormFactory editFormFactory = getEditEntryFormFactory();
        if (editFormFactory == null) {
            return null;
        }

        final FormFactory forSingleEntryView = editFormFactory.getFormFactoryForInPlaceEdit();
        if (forSingleEntryView != null) {
            return forSingleEntryView;
        }

        return editFormFactory;
    }

    @SDL(ignore=true)
    @Deprecated
    public boolean customEntryTypeIsArticle() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_CUSTOM_ENTRY_TYPE_IS_ARTICLE, true);
    }

    @SDL(ignore=true)
    @Deprecated
    public boolean customEntryTypeIsComment() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_CUSTOM_ENTRY_TYPE_IS_COMMENT, true);
    }

    // Returns a new list on each call, so callers can change it without touching the rules loaded
    // at construction.
    @SDL(ignore=true)
    public List<IdDirectiveRule> getMailEntryRoutingIdDirectiveRules() {
        return new ArrayList<IdDirectiveRule>(idDirectives);
    }

    @SDL(ignore=true)
    public List<UserDirectiveRule> getMailEntryRoutingUserDirectiveRules() {
        return new ArrayList<UserDirectiveRule>(userDirectives);
    }

    // True when at least one user directive rule was loaded from configuration.
    @SDL(ignore=true)
    @Deprecated
    public boolean supportsMainEntryRoutingUserIdDirectives() {
        return !userDirectives.isEmpty();
    }

    // Always null here; subclasses can supply a project.
    @SDL(ignore=true)
    public Project getDefaultNewEntryProject(Context context) {
        /* Do nothing in standard implementation */
        return null;
    }

    @SDL(ignore=true)
    public boolean hideCommentTitle() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_HIDE_COMMENT_TITLE, false);
    }

    @SDL(ignore=true)
    public boolean hideEntryTitleInFlattenedThread() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_HIDE_ENTRY_TITLE_FLATTENED_THREAD, false);
    }

    @SDL(ignore=true)
    public String getNewEntryLinkText() {
        return SimpleProperties.loadString(getConfiguration(),
                PROP_NAME_NEWENTRY_LINK_TEXT, null);
    }

    @SDL(ignore=true)
    public String getCommentLinkText() {
        return SimpleProperties.loadString(getConfiguration(),
                PROP_NAME_COMMENT_LINK_TEXT, null);
    }

    @SDL(ignore=true)
    public String getEmailReplyLinkText() {
        return SimpleProperties.loadString(getConfiguration(),
                PROP_NAME_EMAILREPLY_LINK_TEXT, null);
    }

    @SDL(ignore=true)
    public String getEditEntryLinkText() {
        return SimpleProperties.loadString(getConfiguration(),
                PROP_NAME_EDITENTRY_LINK_TEXT, null);
    }

    // Defaults to false; when true and no other custom type is set, the class name itself becomes
    // the custom entry type name.
    @SDL(ignore=true)
    public boolean preferCustomEntryType() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_PREFER_CUSTOM_ENTRY_TYPE, false);
    }

    @SDL(ignore=true)
    public final boolean isDefault() {
        return EntryClass.DEFAULT_ENTRY_CLASS.equals(getName());
    }

    @SDL(ignore=true)
    public String getCommentThreadViewType() {
        return SimpleProperties.loadString(getConfiguration(),
                PROP_NAME_COMMENT_THREAD_VIEW_TYPE, null);
    }

    @SDL(ignore=true)
    public String getEntryShareDocumentsViewType() {
        return SimpleProperties.loadString(getConfiguration(),
                PROP_NAME_ENTRY_SHARE_DOCUMENTS_VIEW_TYPE);
    }

    @SDL(ignore=true)
    public boolean shouldAutomaticallyCreateEntryShareFolder() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_ENTRY_SHARE_AUTO_CREATE, false);
    }

    // Defaults to true.
    @SDL(ignore=true)
    public boolean useSubjectAsContentOfMailEntryOnEmptyMessage() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_MAIL_ENTRY_USE_TITLE_AS_CONTENT_ON_EMPTY_MESSAGE,
                true);
    }

    /**
     * The default labels for mail entries, in rapid selector format.
     * @return A possibly empty {@link Collection} of the configured values.
     */
    @SDL(ignore=true)
    public Collection<String> getDefaultMailEntryLabelsRapidSelectorFormat() {
        // A new list is built on each call from the mail default labels namespace, so callers may
        // modify the result.
        final List<String> labelsRs = new ArrayList<String>();
        SimpleProperties.loadList(getConfiguration(),
                PROP_NAMESPACE_MAIL_ENTRY_DEFAULT_LABELS_RS,
                labelsRs,
                2);
        return labelsRs;
    }

    // A null date or a date without a type is silently ignored, and that check comes before the
    // entry-class check. The entry's class must be equal to this one by equals, which compares the
    // class entry value and custom type rather than the name. The date type must also report
    // canBeAuthored.
    public final void setCustomStandardDate(NewContentEntry entry, UTCDisplayDate date) {
        Objects.requireNonNull(entry, "NewEntry");

        if (date == null || date.getType() == null) {
            return;
        }

        if (!equals(entry.getEntryClass())) {
            throw new IllegalArgumentException("Wrong type of entry (" +
                    entry.getEntryClass().getName() +
                    " vs. " + getName() + ")");
        }

        if (!date.getType().canBeAuthored()) {
            throw new UnsupportedOperationException("The " + date.getType().getName() + " date is not editable.");
        }

        this.setCustomStandardDateImpl(entry, date);
    }

    // Unlike the entry variant, this checks neither the entry class nor canBeAuthored; it only
    // rejects intrinsic date types before writing to the property store.
    public final void setCustomStandardDate(GetPutProperty props, UTCDisplayDate date) {
        if (date == null || date.getType() == null) {
            return;
        }

        if (date.getType() instanceof Entry.StandardIntrinsicDateType) {
            throw new UnsupportedOperationException("The " + date.getType().getName() + " date is not editable.");
        }

        this.setCustomStandardDateImpl(props, date);
    }

    // A missing result type is treated as NO_DATE_TYPE. An OK result without a value falls back to
    // getStandardDateDefault, which returns null in this class, and an intrinsic date type throws.
    protected UTCDisplayDate getCustomStandardDate(Entry entry, DateType dateType) {
        final CustomStandardDateResult result = getCustomStandardDateImpl(entry.getProperties(), dateType);
        return switch (ObjectUtils.getIfNull(result.getType(), CustomStandardDateResultType.NO_DATE_TYPE)) {
            case NO_DATE_TYPE, UNSUPPORTED -> {
                yield null;
            }
            case INTRINSIC_DATE_TYPE -> {
                throw new IllegalArgumentException(dateType + " is an intrinsic DateType.");
            }
            case OK -> {
                final UTCDisplayDate value = result.getValue();
                yield (value == null ? getStandardDateDefault(entry, dateType) : value);
            }
        };
    }

    // Uses the property-based lookup, which never applies getStandardDateDefault, so a configured
    // but empty date comes back as null.
    protected UTCDisplayDate getCustomStandardDate(NewEntry entry, DateType dateType) {
        return this.getCustomStandardDate(entry.getProperties(), dateType);
    }

    // Same outcome mapping as the Entry variant, except that an OK result without a value returns
    // that null value directly.
    protected UTCDisplayDate getCustomStandardDate(GetProperty entryProperties, DateType dateType) {
        final CustomStandardDateResult result = getCustomStandardDateImpl(entryProperties, dateType);
        return switch (ObjectUtils.getIfNull(result.getType(), CustomStandardDateResultType.NO_DATE_TYPE)) {
            case NO_DATE_TYPE, UNSUPPORTED -> {
                yield null;
            }
            case INTRINSIC_DATE_TYPE -> {
                throw new IllegalArgumentException(dateType + " is an intrinsic DateType.");
            }
            case OK -> {
                yield result.getValue();
            }
        };
    }

    // Resolves a date in four steps: null type gives NO_DATE_TYPE, intrinsic types are rejected,
    // an unconfigured name gives UNSUPPORTED, and a missing entry value gives OK with no value.
    // For example, type "due" configured to use property "duedate", with a date stored there,
    // yields an OK result wrapping that date.
    protected CustomStandardDateResult getCustomStandardDateImpl(GetProperty entryProperties, DateType dateType) {
        if (dateType == null) {
            return CustomStandardDateResult.forNoDateType();
        }
        if (dateType instanceof Entry.StandardIntrinsicDateType) {
            return CustomStandardDateResult.forIntrinsicType();
        }

        final String standardDateName = dateType.getName();
        final String dateEntryPropertyName = SimpleProperties.loadString(getConfiguration(),
                getStandardDatePropertyName(standardDateName, "name"), null);
        if (dateEntryPropertyName == null) {
            return CustomStandardDateResult.forUnsupportedType();
        }
        final Date date = SimpleProperties.loadDate(entryProperties, dateEntryPropertyName, null);
        if (date == null) {
            return CustomStandardDateResult.forNoValue();
        }

        // The wrapper gets a custom DateType created from the name, not the dateType that was
        // passed in, and it records which entry property supplied the date.
        final UTCDisplayDate value = new EntryPropertiesUTCDisplayDate(
                Entry.createCustomDateTypeDefinedByEntryClass(standardDateName),
                dateEntryPropertyName,
                date,
                isAllDayStandardDate(entryProperties, dateType));
        return CustomStandardDateResult.forValue(value);
    }

    // Lets subclasses override only the property-store version; this entry form always delegates
    // to it.
    protected final void setCustomStandardDateImpl(NewContentEntry entry, UTCDisplayDate date) {
        this.setCustomStandardDateImpl(entry.getProperties(), date);
    }

    // The date must carry a type, and that type's name must have an entry property configured or
    // an UnsupportedOperationException follows. The date value is saved first, then the all-day
    // flag under the all-day property name read from configuration.
    protected void setCustomStandardDateImpl(GetPutProperty entryProps, UTCDisplayDate date) {
        if (date == null) {
            return;
        }

        final DateType dateType = date.getType();
        Objects.requireNonNull(dateType, "DateType");

        final String standardDateName = dateType.getName();
        final String dateEntryPropertyName = SimpleProperties.loadString(getConfiguration(),
                getStandardDatePropertyName(standardDateName, "name"));
        if (dateEntryPropertyName == null) {
            throw new UnsupportedOperationException("No known standard date name " + standardDateName + ".");
        }

        SimpleProperties.saveDate(entryProps, dateEntryPropertyName, date.getDate());
        SimpleProperties.saveBoolean(entryProps, SimpleProperties.loadString(getConfiguration(),
                        getStandardDateAllDayPropertyName(standardDateName, "name")),
                date.isAllDay());
    }

    protected UTCDisplayDate getStandardDateDefault(Entry entry, DateType dateType) {
        /* in this implementation, there is no default  */
        return null;
    }

    // The all-day flag is read from the entry property named in configuration, using the
    // configured default (false when unset). For example, a configured default of true with no
    // value on the entry gives true.
    protected boolean isAllDayStandardDate(GetProperty entryProperties, DateType dateType) {
        final String allDayPropertyName = SimpleProperties.loadString(getConfiguration(),
                getStandardDateAllDayPropertyName(dateType.getName(), "name"));
        final boolean allDayDefault = SimpleProperties.loadBoolean(getConfiguration(),
                getStandardDateAllDayPropertyName(dateType.getName(), "default"),
                false);
        return SimpleProperties.loadBoolean(entryProperties,
                allDayPropertyName,
                allDayDefault);
    }

    // Creates a new custom DateType from the name each time; this class does not check it against
    // configuration.
    public DateType getCustomDateType(String dateTypeName) {
        return Entry.createCustomDateTypeDefinedByEntryClass(dateTypeName);
    }

    // Returns null when no start date name is configured or the entry has no start date. Without
    // an end name, DateUtil builds a default range from the start alone; otherwise both dates are
    // passed on, even if the end date is null.
    public UTCCalendarDateRange getCalendarDateRange(Entry entry, boolean forIcal) {
        final String dateRangeStartDateName = SimpleProperties.loadString(getConfiguration(),
                PROP_NAME_CALENDAR_DATE_RANGE_START_STANDARD_DATE_NAME);
        if (dateRangeStartDateName == null) {
            return null;
        }
        final UTCDisplayDate startDate = entry.getStandardDate(Entry.getDateType(dateRangeStartDateName));
        if (startDate == null) {
            return null;
        }

        final String dateRangeEndDateName = SimpleProperties.loadString(getConfiguration(),
                PROP_NAME_CALENDAR_DATE_RANGE_END_STANDARD_DATE_NAME);
        if (dateRangeEndDateName == null) {
            return DateUtil.createDefaultCalendarDateRangeForStart(startDate);
        }

        return this.getCalendarDateRange(startDate,
                entry.getStandardDate(Entry.getDateType(dateRangeEndDateName)),
                forIcal);
    }

    // A range DateUtil rejects with IllegalArgumentException is reported as a
    // ConfigurationException for this class, keeping the original as the cause.
    protected final UTCCalendarDateRange getCalendarDateRange(UTCDisplayDate startDate, UTCDisplayDate endDate, boolean forIcal) throws ConfigurationException {
        try {
            return DateUtil.createDefaultCalendarDateRange(startDate, endDate, forIcal);
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException("Couldn't make a date range for " + this, e);
        }
    }

    // The start date is required, and its lookup throws UnsupportedOperationException when no
    // start name is configured. The end is applied only when an end name is configured. Each date
    // writes itself through its own DateType.applyToEntry.
    public void setCalendarDateRange(NewContentEntry entry, UTCCalendarDateRange range) throws UnsupportedOperationException {
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(range, "date range");

        final UTCDisplayDate startDate = this.getCalendarDateRangeStartDate(range);
        startDate.getType().applyToEntry(entry, startDate);

        final UTCDisplayDate endDate = this.getCalendarDateRangeEndDate(range);
        if (endDate != null) {
            endDate.getType().applyToEntry(entry, endDate);
        }
    }

    // Gives the range's start the DateType named in configuration, so applyToEntry targets the
    // right standard date.
    protected UTCDisplayDate getCalendarDateRangeStartDate(UTCCalendarDateRange range) throws UnsupportedOperationException {
        final String dateRangeStartDateName = SimpleProperties.loadString(getConfiguration(),
                PROP_NAME_CALENDAR_DATE_RANGE_START_STANDARD_DATE_NAME);
        if (StringUtils.isBlank(dateRangeStartDateName)) {
            throw new UnsupportedOperationException("The " + getName() + " EntryClass does not seem to support calendar date ranges.");
        }

        return SimplestUTCDisplayDate.getWithNewType(range.getStart(),
                Entry.getDateType(dateRangeStartDateName));
    }

    // A blank or missing end name means the range's end is dropped and null is returned instead of
    // an error.
    protected UTCDisplayDate getCalendarDateRangeEndDate(UTCCalendarDateRange range) {
        final String dateRangeEndDateName = SimpleProperties.loadString(getConfiguration(),
                PROP_NAME_CALENDAR_DATE_RANGE_END_STANDARD_DATE_NAME);
        if (StringUtils.isBlank(dateRangeEndDateName)) {
            return null;
        }

        return SimplestUTCDisplayDate.getWithNewType(range.getEnd(),
                Entry.getDateType(dateRangeEndDateName));
    }

    // Resolves every configured name through the data factory on each call; names that resolve to
    // nothing are logged and skipped, so the list can be shorter than the name set.
    public List<? extends LabelNameBucket> getLabelNameBuckets() {
        final List<LabelNameBucket> buckets = new ArrayList<LabelNameBucket>();
        final DataFactory dataFactory = ServerConfiguration.getInstance().getDataFactory();
        for (String bucketName : labelNameBucketNames) {
            final LabelNameBucket bucket = dataFactory.getLabelNameBucket(bucketName);
            if (bucket == null) {
                Debug.logWarning("Can't find LabelNameBucket " + bucketName + " for " + this);
                continue;
            }
            buckets.add(bucket);
        }
        return buckets;
    }

    // Only names in this class's configured set are looked up; others give null, and a configured
    // name can still give null if the factory lacks it.
    @SDL(recurse = false)
    public LabelNameBucket getLabelNameBucket(@SDL(argumentFormula = "attribute:name") String bucketName) {
        if (bucketName == null) {
            return null;
        }
        if (!labelNameBucketNames.contains(bucketName)) {
            return null;
        }

        return ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(bucketName);
    }

    // True only when the name is both configured for this class and resolvable by the data
    // factory.
    @SDL(ignore=true)
    public boolean hasLabelNameBucket(String bucketName) {
        if (bucketName == null) {
            return false;
        }
        if (!labelNameBucketNames.contains(bucketName)) {
            return false;
        }
        if (ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(bucketName) == null) {
            return false;
        }

        return true;
    }

    // Same resolve-log-skip pattern as getLabelNameBuckets, applied to reference bucket names.
    @SDL(ignore=true)
    public List<? extends ReferenceBucket> getReferenceBuckets() {
        final List<ReferenceBucket> buckets = new ArrayList<ReferenceBucket>();
        final DataFactory dataFactory = ServerConfiguration.getInstance().getDataFactory();
        for (String bucketName : referenceBucketNames) {
            final ReferenceBucket bucket = dataFactory.getReferenceBucket(bucketName);
            if (bucket == null) {
                Debug.logWarning("Can't find ReferenceBucket " + bucketName + " for " + this);
                continue;
            }
            buckets.add(bucket);
        }
        return buckets;
    }

    // Same membership rule as getLabelNameBucket: names outside the configured set give null
    // without a factory lookup.
    @SDL(recurse = false)
    public ReferenceBucket getReferenceBucket(@SDL(argumentFormula = "attribute:name") String bucketName) {
        if (bucketName == null) {
            return null;
        }
        if (!referenceBucketNames.contains(bucketName)) {
            return null;
        }

        return ServerConfiguration.getInstance().getDataFactory().getReferenceBucket(bucketName);
    }

    @SDL(ignore=true)
    public List<String> getAliases() {
        return getAliasesFromConfiguration();
    }

    // Finds the standard date whose entry property has the given name by scanning the
    // "standard_date" namespace for a property name ending in "entry_property_name" whose value
    // equals it, and returns the first match in getPropertyNames order. For example,
    // "due_entry_property_name" = "duedate" matches "duedate", and stripping the suffix leaves the
    // date name "due" for the all-day lookups.
    public StandardEntryDateEntryPropertyDefinition getStandardEntryDateEntryPropertyDefinitionForPropertyName(String entryPropertyName) {
        if (StringUtils.isBlank(entryPropertyName)) {
            return null;
        }

        final Configuration standardDates = getConfiguration().getNamespace(PROP_NAMESPACE_STANDARD_DATE);
        for (String propName : standardDates.getPropertyNames()) {
            final String propValue = standardDates.getProperty(propName);
            if (propName.endsWith(PROP_NAMESPACE_STANDARD_DATE_ENTRY_PROPERTY + "_name")) {
                if (entryPropertyName.equals(propValue)) {
                    final String standardDateName = propName.substring(0, propName.length() - "_entry_property_name".length());
                    final String allDayEntryPropertyName = SimpleProperties.loadString(getConfiguration(),
                            getStandardDateAllDayPropertyName(standardDateName, "name"));
                    final boolean allDayDefault = SimpleProperties.loadBoolean(getConfiguration(),
                            getStandardDateAllDayPropertyName(standardDateName, "default"),
                            false);
                    return new SimpleStandardEntryDateEntryPropertyDefinition(
                            entryPropertyName,
                            allDayEntryPropertyName,
                            allDayDefault);
                }
            }
        }

        // no standard date uses this property
        return null;
    }

    public boolean isNormalActionTarget() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_NORMAL_ACTION_TARGET, true);
    }

    // Falls back to isNormalActionTarget when copy_action_target is unset, so a class that only
    // disables normal actions is also left out of copy actions.
    public boolean isCopyActionTarget() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_COPY_ACTION_TARGET,
                isNormalActionTarget());
    }

    // List membership eligibility also falls back to the normal action target flag.
    @SDL (excludePaths = "personaldraft.entryclass")
    public boolean isEligibleForNormalListMembership() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_NORMAL_LIST_MEMBERSHIP_ELIGIBLE,
                isNormalActionTarget());
    }

    @SDL(ignore=true)
    public boolean isNormalIndexEntryTypeFamily() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_INDEX_ENTRY_TYPE_NORMAL, true);
    }

    // Falls back to the deprecated customEntryTypeIsArticle flag, so both default to true.
    @SDL(ignore=true)
    public boolean isEligibleForContentIndexEntryType() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_INDEX_ENTRY_TYPE_CONTENT, customEntryTypeIsArticle());
    }

    // Falls back to the deprecated customEntryTypeIsComment flag.
    @SDL(ignore=true)
    public boolean isEligibleForCommentIndexEntryType() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_INDEX_ENTRY_TYPE_COMMENT, customEntryTypeIsComment());
    }

    // Defaults to 50.0 when search_index_static_boost is unset.
    @SDL(ignore=true)
    public double getStaticDocumentIndexingBoost() {
        return SimpleProperties.loadDouble(getConfiguration(),
                PROP_NAME_SEARCH_INDEX_STATIC_BOOST, 50.0);
    }

    @SDL(ignore=true)
    public boolean linkByNamesDisabledByDefault() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_LINK_BY_NAMES_DEFAULT_DISABLED, false);
    }

    @SDL(ignore=true)
    public boolean ignoreModeration() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_IGNORE_MODERATION, false);
    }

    @SDL(ignore=true)
    public boolean commentsInheritEntryClassByDefault() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_COMMENTS_INHERIT_ENTRY_CLASS, false);
    }

    @SDL(ignore=true)
    public boolean commentsInheritEntryTagsByDefault() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_COMMENTS_INHERIT_ENTRY_TAGS, false);
    }

    @SDL(ignore=true)
    public boolean useContentSnippetAsDefaultTitle() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_CONTENT_SNIPPET_DEFAULT_TITLE, false);
    }

    @SDL(ignore=true)
    public boolean shouldAutomaticallyCreateEntryTag() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_ENTRY_TAG_AUTO_CREATE, false);
    }

    // A null target class gives false. Otherwise the classes match when they are equal or share a
    // custom entry type name, and two classes that both have a null custom entry type name also
    // match through Objects.equals.
    @SDL(ignore=true)
    public boolean canBeUsedAsTemplateFor(EntryClass entryClassOfEntryToBeCreated) {
        if (entryClassOfEntryToBeCreated == null) {
            /* FIXME should this be true if the other EntryClass is this _default EntryClass? */
            return false;
        }

        if (equals(entryClassOfEntryToBeCreated)) {
            return true;
        }

        if (Objects.equals(getCustomEntryTypeName(),
                entryClassOfEntryToBeCreated.getCustomEntryTypeName())) {
            return true;
        }

        return false;
    }

    // When object_single_text is unset, the text comes from the core i18n lookup for the _default
    // key.
    public String getDisplayTextSingular() {
        return SimpleProperties.loadString(getConfiguration(),
                "object_single_text",
                i18n.core("object_single__default"));
    }

    public String getDisplayTextSingularIndefinite() {
        return SimpleProperties.loadString(getConfiguration(),
                "object_single_indefinite_text",
                i18n.core("object_single_indefinite__default"));
    }

    // The role must not be null. The switch expression has to cover every constant of
    // StandardAuthoredUserRole, so adding a role requires a new case here and a matching getter.
    @SDL(ignore=true)
    public final Set<User> getUsers(Entry entry, Entry.StandardAuthoredUserRole role) {
        Objects.requireNonNull(role, "role");
        return switch (role) {
            case ASSIGNEE:
                yield getUsersAssigned(entry);
            case INVITEE:
                yield getUsersInvited(entry);
            case MEMBER:
                yield getUsersMembers(entry);
            case OWNER:
                yield getUsersOwners(entry);
            case SUBSCRIBER:
                yield getUsersSubscribed(entry);
        };
    }

    // Assignees, invitees, members and owners are empty in this class; subclasses can override
    // them individually.
    @SDL(ignore = true)
    public Set<User> getUsersAssigned(Entry entry) {
        return Collections.emptySet();
    }

    @SDL(ignore = true)
    public Set<User> getUsersInvited(Entry entry) {
        return Collections.emptySet();
    }

    @SDL(ignore = true)
    public Set<User> getUsersMembers(Entry entry) {
        return Collections.emptySet();
    }

    @SDL(ignore = true)
    public Set<User> getUsersOwners(Entry entry) {
        return Collections.emptySet();
    }

    // Subscribers are the only role read from data, namely the entry's "subscribed" property.
    @SDL(ignore = true)
    public Set<User> getUsersSubscribed(Entry entry) {
        return EntryPropertyUserSetTag.getUsersFromEntryProperty(entry, "subscribed");
    }

    // Returns null for _default; any other class asks the index entry type factory for a type with
    // the same name as the class.
    @SDL(ignore=true)
    @Beta
    public IndexEntryType getAssociatedIndexEntryType() {
        if (DEFAULT_ENTRY_CLASS.equals(getName())) {
            return null;
        }
        return ServerConfiguration.getInstance().getIndexEntryTypeFactory().getIndexEntryType(this.getName());
    }

    // Any property at all under the "thumbnail" namespace counts as a custom thumbnail, even if
    // getCustomThumbnail later finds no valid icon.
    @SDL(ignore=true)
    @Beta
    public boolean hasCustomThumbnail(Entry entry) {
        if (entry.getProperties().getNamespace(ENTRY_PROPERTY_NAMESPACE_THUMBNAIL).isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    // Reads the URL and attachment location from the entry's "thumbnail" properties; the MIN_VALUE
    // defaults mark keys that are absent.
    @SDL(ignore=true)
    @Beta
    public Icon getCustomThumbnail(Entry entry) {
        final GetProperty thumbnail = entry.getProperties().getNamespace(ENTRY_PROPERTY_NAMESPACE_THUMBNAIL);
        final Context context = entry.getContext();

        final String thumbnailUrl = thumbnail.getProperty("url");
        final long thumbnailAttachmentFqid = thumbnail.getLongProperty("attachment_entry", Long.MIN_VALUE);
        final int thumbnailAttachmentNumber = thumbnail.getIntProperty("attachment_id", Integer.MIN_VALUE);

        final TractionId thumbnailAttachmentId;
        // Only attachment numbers greater than 0 yield an attachment id; a missing "attachment_id"
        // reads as Integer.MIN_VALUE, so an absent, zero or negative value leaves the id null
        // and the icon comes from the URL alone.
        if (thumbnailAttachmentNumber > 0) {
            // A non-negative attachment_entry selects an attachment on that entry; an absent one
            // reads Long.MIN_VALUE and falls to the attachment of the same number on this entry.
            if (thumbnailAttachmentFqid >= 0) {
                thumbnailAttachmentId = context.getSdkFactory().createTractionId(thumbnailAttachmentFqid,
                        thumbnailAttachmentNumber,
                        2);
            } else {
                thumbnailAttachmentId = entry.getTractionId().getAttachmentId(thumbnailAttachmentNumber);
            }
        } else {
            thumbnailAttachmentId = null;
        }

        final Icon icon = Icon.getImageFromAttachmentOrUrl(entry,
                thumbnailAttachmentId,
                thumbnailUrl);
        // Returns null when Icon finds nothing or the icon is not valid, so callers never get an
        // unusable icon.
        if (icon == null || !icon.isValid()) {
            return null;
        }

        return icon;
    }

    // Defaults to true; both canAuthorByEmail variants check this first.
    @SDL(ignore=true)
    public boolean supportsMailEntryPosting() {
        return SimpleProperties.loadBoolean(getConfiguration(),
                PROP_NAME_SUPPORTS_MAIL_ENTRY_POSTING, true);
    }

    // Looks up the index type as a key inside the view_type namespace, with no default passed.
    @SDL(ignore=true)
    public String getCustomViewType(String indexType) {
        return SimpleProperties.loadString(getConfiguration().getNamespace(PROP_NAMESPACE_VIEW_TYPE),
                indexType);
    }

    // Joins "standard_date" with the date name and "entry_property" with the sub-name through
    // SimplePropertyNameMapper.ns, giving the configuration key for a date's entry property
    // ("name") or other setting.
    protected static final String getStandardDatePropertyName(String standardDateName, String subPropName) {
        return SimplePropertyNameMapper.ns(
                SimplePropertyNameMapper.ns(PROP_NAMESPACE_STANDARD_DATE, standardDateName),
                SimplePropertyNameMapper.ns(PROP_NAMESPACE_STANDARD_DATE_ENTRY_PROPERTY, subPropName)
                );
    }

    // Same layout as getStandardDatePropertyName but under "allday_entry_property", used for the
    // all-day property name and its "default".
    protected static final String getStandardDateAllDayPropertyName(String standardDateName, String subPropName) {
        return SimplePropertyNameMapper.ns(
                SimplePropertyNameMapper.ns(PROP_NAMESPACE_STANDARD_DATE, standardDateName),
                SimplePropertyNameMapper.ns(PROP_NAMESPACE_STANDARD_DATE_NAMESPACE_ALLDAY_ENTRY_PROPERTY, subPropName)
                );
    }

    // OK covers both a found date and a configured date that has no value on the entry; the value
    // tells them apart.
    protected enum CustomStandardDateResultType {
        NO_DATE_TYPE,
        INTRINSIC_DATE_TYPE,
        UNSUPPORTED,
        OK;
    }

    // Pairs an outcome with an optional date so the getters can tell "not configured" apart from
    // "configured but empty".
    protected static class CustomStandardDateResult {
        public static final CustomStandardDateResult forNoDateType() {
            return new CustomStandardDateResult(CustomStandardDateResultType.NO_DATE_TYPE,
                    null);
        }
        public static final CustomStandardDateResult forIntrinsicType() {
            return new CustomStandardDateResult(CustomStandardDateResultType.INTRINSIC_DATE_TYPE,
                    null);
        }
        public static final CustomStandardDateResult forUnsupportedType() {
            return new CustomStandardDateResult(CustomStandardDateResultType.UNSUPPORTED,
                    null);
        }
        /**
         * Uses OK with a null value, which the Entry getter turns into getStandardDateDefault and
         * the property getter returns as null.
         */
        public static final CustomStandardDateResult forNoValue() {
            return new CustomStandardDateResult(CustomStandardDateResultType.OK,
                    null);
        }
        public static final CustomStandardDateResult forValue(UTCDisplayDate value) {
            return new CustomStandardDateResult(CustomStandardDateResultType.OK,
                    value);
        }

        private final CustomStandardDateResultType type;
        private final UTCDisplayDate value;
        public CustomStandardDateResult(CustomStandardDateResultType type, UTCDisplayDate value) {
            this.type = type;
            this.value = value;
        }
        public final CustomStandardDateResultType getType() {
            return type;
        }
        public final UTCDisplayDate getValue() {
            return value;
        }
    }

    // A date read from an entry property, keeping the property name for toString.
    private static final class EntryPropertiesUTCDisplayDate implements UTCDisplayDate {
        private final DateType type;
        private final String dateEntryPropertyName;
        private final Date date;
        private final boolean allDay;
        private EntryPropertiesUTCDisplayDate(DateType type, String dateEntryPropertyName, Date date, boolean allDay) {
            this.type = type;
            this.dateEntryPropertyName = dateEntryPropertyName;
            this.date = date;
            this.allDay = allDay;
        }
        @Override
        public final DateType getType() {
            return type;
        }
        @Override
        public final Date getDate() {
            return date;
        }
        @Override
        public final boolean isAllDay() {
            return allDay;
        }
        /**
         * Equality ignores the date type and property name and compares only the instant and the
         * all-day flag, so it can equal any UTCDisplayDate with the same values.
         */
        @Override
        public final boolean equals(Object other) {
            if (!(other instanceof UTCDisplayDate otherDate)) {
                return false;
            }

            if (!otherDate.getDate().equals(this.date)) {
                return false;
            }
            if (otherDate.isAllDay() != this.allDay) {
                return false;
            }

            return true;
        }
        /**
         * Hashes the same two fields that equals compares.
         */
        @Override
        public final int hashCode() {
            return Objects.hash(date, allDay);
        }
        /**
         * Formats in GMT with a new DateFormat for each call, because DateFormat instances keep
         * mutable state; the output looks like "due -> duedate: <time> (all day)".
         */
        @Override
        public final String toString() {
            final StringBuilder ret = new StringBuilder();
            ret.append(type.getName());
            ret.append(" -> ");
            ret.append(dateEntryPropertyName);
            ret.append(": ");
            final DateFormat format = DateFormat.getInstance();
            format.setTimeZone(DateUtil.GMT);
            ret.append(format.format(this.date));
            if (this.allDay) {
                ret.append(" (all day)");
            }

            return ret.toString();
        }
    }

    // Immutable result of getStandardEntryDateEntryPropertyDefinitionForPropertyName: the date
    // property, its all-day property and the all-day default.
    private static final class SimpleStandardEntryDateEntryPropertyDefinition implements StandardEntryDateEntryPropertyDefinition {
        private final String datePropertyName;
        private final String allDayPropertyName;
        private final boolean defaultAllDay;

        private SimpleStandardEntryDateEntryPropertyDefinition(String datePropertyName, String allDayPropertyName,
                boolean defaultAllDay) {
            this.datePropertyName = datePropertyName;
            this.allDayPropertyName = allDayPropertyName;
            this.defaultAllDay = defaultAllDay;
        }

        @Override
        public final String getEntryPropertyName() {
            return this.datePropertyName;
        }

        @Override
        public final String getAllDayEntryPropertyName() {
            return this.allDayPropertyName;
        }

        @Override
        public final boolean getAllDayDefault() {
            return this.defaultAllDay;
        }
    }
}
