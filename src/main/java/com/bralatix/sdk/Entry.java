package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.ReferenceGrouper;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewErasure;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.CollectionAttachmentIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.list.ListChanges;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.EntryPropertyUserSetTag;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryFieldRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.Difference;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.OrderedListUtil;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.SearchTermHighlighter;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.Heading;
import com.bralatix.sdk.view.Outline;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionList;
import com.bralatix.sdk.view.SimpleOutline;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

@SDL(tag="entry", includePaths="entry|")
public interface Entry extends Document {

    public static final int ITEM_ID_TITLE = 0;

    public static final int ITEM_NUMBER_TITLE = 0;
    public static final int ITEM_NUMBER_LEAD = 1;

    public static final String CUSTOM_TYPE_GOAL = "goal";
    public static final String CUSTOM_TYPE_MILESTONE = "milestone";
    public static final String CUSTOM_TYPE_TASK = "task";
    public static final String CUSTOM_TYPE_EVENT = "event";
    public static final String CUSTOM_TYPE_STATUS = "status";
    public static final String CUSTOM_TYPE_LIVEBLOG = "liveblog";
    public static final String CUSTOM_TYPE_PROFILE = "profile";
    public static final String CUSTOM_TYPE_SEPARATOR = "separator";
    
    public static final String PROPERTY_NAME_DISPLAY_STYLE = "entry_style";

    /**
     * The SDK default property name for users who bear a responsibility.
     */
    public static final String PROPERTY_NAME_ASSIGNED = "assigned";
    /**
     * The SDK default property name for users who get notifications.
     */
    public static final String PROPERTY_NAME_SUBSCRIBED = "subscribed";
    /**
     * The SDK default property name for users who get special privileges.
     */
    public static final String PROPERTY_NAME_MEMBERS = "members";
    /**
     * The SDK default property name for users who get special control over the entity.
     */
    public static final String PROPERTY_NAME_OWNERS = "owners";

    /**
     * The SDK default property name for date by which an entry should be completed.
     * 
     * @see #STANDARD_DATE_DUE
     */
    public static final String PROPERTY_NAME_DATE_DUE = "due";
    /**
     * The SDK default property name for date when work should start.
     * 
     * @see #STANDARD_DATE_START
     */
    public static final String PROPERTY_NAME_DATE_START = "start";

    /**
     * The SDK default property name for a description about the state of an
     * edited entry.
     */
    public static final String PROPERTY_NAME_EDIT_DESCRIPTION = "edit_desc";

    public static final SearchResultHighlighter.Options COMPUTED_ENTRY_SNIPPET_OPTIONS = SearchResultHighlighter.SimpleStaticOptions
            .createInstanceWithMetering(true, true, Meter.snippetEntryHighlight, Meter.snippetEntryNoHighlight);
    public static final SearchResultHighlighter.Options COMPUTED_ITEM_SNIPPET_OPTIONS = SearchResultHighlighter.SimpleStaticOptions
            .createInstanceWithMetering(true, true, Meter.snippetItemHighlight, Meter.snippetItemNoHighlight);

    /**
     * The {@link LabelNameBucket} name that provides the display color of an entry/item.
     * 
     * @see #COLOR_NONE
     */
    public static final String LABEL_NAME_BUCKET_NAME_COLOR = "color";
    
    /**
     * The LabelName prefix to get the color
     */
    public static final String LABEL_NAME_PREFIX_COLOR = LABEL_NAME_BUCKET_NAME_COLOR + ":";
    public static final String COLOR_NONE = "";
    
    /**
     * The standard dates which are tracked on all entries.
     */
    public enum StandardIntrinsicDateType implements DateType {
        CREATED(Entry::getDateCreated),
        LAST_UPDATED(Entry::getDateUpdated),

        /**
         * @see Entry#getPublishedVersionPublishedDate()
         */
        PUBLISHED_VERSION_LAST_PUBLISHED(Entry::getPublishedVersionPublishedDate),

        PUBLISHED_DISPLAY(Entry::getPublishedDisplayDate),
        SORTING(Entry::getSortDate),
        COMPLETED(Entry::getDateCompleted),
        ;

        private final Function<Entry, Date> entry2date;

        private StandardIntrinsicDateType(Function<Entry, Date> entry2date) {
            this.entry2date = entry2date;
        }

        @Override
        public final String getName() {
            // The external name is the lowercase enum constant, for example "last_updated".
            // fromString accepts that form back.
            return name().toLowerCase();
        }

        @Override
        public final UTCDisplayDate getDateFromEntry(Entry entry) {
            final Date date = entry2date.apply(entry);
            // An entry with no such date yields null, not a wrapped null date.
            if (date == null) {
                return null;
            } else {
                // The final false is passed through unchanged to SimplestUTCDisplayDate.
                return new SimplestUTCDisplayDate(this, date, false);
            }
        }

        @Override
        public final boolean canBeAuthored() {
            return false;
        }

        @Override
        public final UTCDisplayDate getDateFromNewEntry(NewEntry newEntry) {
            return null;
        }

        @Override
        public final void applyToEntry(NewContentEntry newEntry, UTCDisplayDate date) {
            throw new UnsupportedOperationException("The " + getName() + " standard date is not editable.");
        }

        @Override
        public final UTCDisplayDate getDateFromProperties(EntryClass entryClass, GetProperty props) {
            return null;
        }

        @Override
        public final void applyToProperties(EntryClass entryClass, GetPutProperty props, UTCDisplayDate date) {
            throw new UnsupportedOperationException("The " + getName() + " standard date is not editable.");
        }

        /**
         * A blank string returns the default. Exact enum names are tried first, then the lowercase
         * aliases below.
         */
        public static final StandardIntrinsicDateType fromString(String str, StandardIntrinsicDateType defaultValue) {
            if (StringUtils.isBlank(str)) {
                return defaultValue;
            }

            // try enum/exact name match
            final StandardIntrinsicDateType fromName = ObjectsUtil.enumFromString(StandardIntrinsicDateType.class, str, null);
            if (fromName != null) {
                return fromName;
            }

            // check aliases
            return switch (str.toLowerCase()) {
                case "lastmodified",
                     "lastupdated" -> LAST_UPDATED;
                case "pub",
                     "publishedversionlastpublished",
                     "lastpublished",
                     "last_published" -> PUBLISHED_VERSION_LAST_PUBLISHED;
                default -> defaultValue;
            };
        }
    }

    /**
     * Indicator for an attempt to load an Entry from content store.
     */
    public interface EntryLoadAttempt extends DocumentLoadAttempt<Entry> {

        /**
         * Either retrieve the result of attempting to load the entry, or throw an exception describing the reason for failure to load
         * the entry.
         * 
         * @return the entry if it was loaded
         * @throws AuthenticationException is the caller is not authorized to load the entry
         * @throws DocumentLoadFailedException if the entry could not be loaded
         */
        @Override
        public Entry get() throws AuthenticationException, DocumentLoadFailedException;
        
    }

    /**
     * Indicator for when an Entry was successfully loaded from the content store.
     */
    public static final class SuccessfulFileLoadAttempt
            extends SuccessfulDocumentLoadAttempt<Entry>
            implements EntryLoadAttempt {

        public SuccessfulFileLoadAttempt(Entry entry) {
            super(entry);
        }
    }

    /**
     * Indicator for when an Entry wasn't loaded because the user didn't have authorization.
     */
    public static final class NotAllowedFileLoadAttempt
            extends NotAllowedDocumentLoadAttempt<Entry>
            implements EntryLoadAttempt {

        public NotAllowedFileLoadAttempt(AuthenticationException e) {
            super(e);
        }
    }

    /**
     * Indicator for when an Entry wasn't loaded because loading it failed.
     */
    public static final class FailedFileLoadAttempt
            extends FailedDocumentLoadAttempt<Entry>
            implements EntryLoadAttempt {

        public FailedFileLoadAttempt(DocumentLoadFailedException e) {
            super(e);
        }
    }

    /**
     * Indicator for when an Entry wasn't loaded because of a runtime error.
     */
    public static final class ErrorFileLoadAttempt
            extends ErrorDocumentLoadAttempt<Entry>
            implements EntryLoadAttempt {

        public ErrorFileLoadAttempt(RuntimeException e) {
            super(e);
        }
    }

    /**
     * This is a date type whose value is stored and interpreted by the entry's EntryClass.
     * Identity rests only on the date name, so separately created instances with the same name are
     * interchangeable as map keys.
     */
    public static class EntryClassStandardDateType implements DateType {

        private final String dateName;

        /**
         * The constructor is private. Instances come from the standard constants or from
         * createCustomDateTypeDefinedByEntryClass, which rejects names that clash with intrinsic
         * types.
         */
        private EntryClassStandardDateType(String dateName) {
            Objects.requireNonNull(dateName, "date name");
            this.dateName = dateName;
        }

        @Override
        public final boolean equals(Object other) {
            // This has no null check because instanceof is false for null. The class is not final,
            // but equals is final, so subclasses compare by name alone.
            if (!(other instanceof EntryClassStandardDateType)) {
                return false;
            }
            if (dateName.equals(((EntryClassStandardDateType) other).dateName)) {
                return true;
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // The hash is based only on dateName, matching equals.
            return Objects.hash(dateName);
        }

        @Override
        public final String getName() {
            return dateName;
        }

        @Override
        public final UTCDisplayDate getDateFromEntry(Entry entry) {
            return entry.getEntryClass().getCustomStandardDate(entry, this);
        }

        @Override
        public final UTCDisplayDate getDateFromNewEntry(NewEntry newEntry) {
            return newEntry.getEntryClass().getCustomStandardDate(newEntry, this);
        }
        
        @Override
        public final UTCDisplayDate getDateFromProperties(EntryClass entryClass, GetProperty props) {
            return entryClass.getCustomStandardDate(props, this);
        }

        @Override
        public boolean canBeAuthored() {
            return true;
        }

        @Override
        public final void applyToEntry(NewContentEntry newEntry, UTCDisplayDate date) {
            newEntry.getEntryClass().setCustomStandardDate(newEntry, date);
        }

        @Override
        public final void applyToProperties(EntryClass entryClass, GetPutProperty props, UTCDisplayDate date) {
            // Only this apply path checks the EntryClass explicitly. applyToEntry gets its class
            // from the new entry itself.
            Objects.requireNonNull(entryClass, "EntryClass");
            entryClass.setCustomStandardDate(props, date);
        }
    }

    /**
     * The typical date when work related to an entry should start.
     * 
     * @see #getStandardDate(DateType)
     */
    public static final DateType STANDARD_DATE_START = new EntryClassStandardDateType(PROPERTY_NAME_DATE_START);

    /**
     * The typical date when work related to an entry should end.
     * 
     * @see #getStandardDate(DateType)
     */
    public static final DateType STANDARD_DATE_END
            = new EntryClassStandardDateType("end");
    
    /**
     * The typical date when an entry is due.
     * 
     * @see #getStandardDate(DateType)
     */
    public static final DateType STANDARD_DATE_DUE = new EntryClassStandardDateType(PROPERTY_NAME_DATE_DUE);

    /**
     * This allows configuration of how the attribution for an entry
     * should be displayed.
     */
    public enum AttributionDisplayType {
        ORIGINAL,
        LAST_UPDATE,
        PUBLISHED_VERSION,
        NONE;

        /**
         * The aliases are checked before the enum names. A blank string returns the default, but
         * any unknown non-blank string gives ORIGINAL, not the caller's default.
         */
        public static final AttributionDisplayType fromString(String str, AttributionDisplayType defaultValue) {
            if (StringUtils.isBlank(str)) {
                return defaultValue;
            }
            return switch (str.toLowerCase()) {
                case "lastupdated" ->
                    LAST_UPDATE;
                case "publishedversion",
                     "published" ->
                    PUBLISHED_VERSION;
                // Only blank input honors defaultValue. Unmatched names are mapped to ORIGINAL.
                default ->
                    ObjectsUtil.enumFromString(AttributionDisplayType.class, str, AttributionDisplayType.ORIGINAL);
            };
        }
    }

    public enum ContentEntryTypeDisplayTextMode {
        /**
         * Templates and comments are checked before the entry class, so they always get their
         * generic labels. The default class uses the named-page label only when the entry has page
         * names.
         */
        SINGULAR(entry -> {
            if (entry.isTemplate()) {
                return i18n.core("object_single_template");
            } else if (entry.isComment()) {
                return i18n.core("object_single_comment");
            } else {
                final EntryClass entryClass = entry.getEntryClass();
                // A non-default class always uses its own singular text, even when the entry has
                // page names.
                if (entryClass.isDefault() && entry.hasPageNames()) {
                    return i18n.core("object_single_namedpage");
                } else {
                    return entryClass.getDisplayTextSingular();
                }
            }
        }),
        SINGULAR_INDEFINITE(entry -> {
            if (entry.isTemplate()) {
                return i18n.core("object_single_indefinite_template");
            } else if (entry.isComment()) {
                return i18n.core("object_single_indefinite_comment");
            } else {
                final EntryClass entryClass = entry.getEntryClass();
                if (entryClass.isDefault() && entry.hasPageNames()) {
                    return i18n.core("object_single_indefinite_namedpage");
                } else {
                    return entryClass.getDisplayTextSingularIndefinite();
                }
            }
        });

        private final Function<Entry, String> display;

        private ContentEntryTypeDisplayTextMode(
                Function<Entry, String> display) {
            this.display = display;
        }

        public final String getDisplayText(Entry entry) {
            return display.apply(entry);
        }
    }

    public interface UserRole {
        public String getName();
        
        /**
         * A {@link UserSet} of users who have this role on the given entry.
         *
         * @param entry
         *        a non-null {@link Entry} instance
         * @return a {@link UserSet} (which may be empty)
         */
        public UserSet getUsersForEntry(Entry entry);
    }
    
    public enum IntrinsicUserRole implements UserRole {
        AUTHOR(CollectionUserSet::createAuthorSet),
        UPDATER(CollectionUserSet::createUpdaterSet),
        CONTRIBUTOR(Entry::getContributors),
        MENTIONED(Entry::getMentionedUsers);

        private final Function<Entry, UserSet> toUserSet;

        private IntrinsicUserRole(Function<Entry, UserSet> toUserSet) {
            this.toUserSet = toUserSet;
        }

        @Override
        public final String getName() {
            return name().toLowerCase();
        }

        @Override
        public final UserSet getUsersForEntry(Entry entry) {
            return toUserSet.apply(entry);
        }
        
    }
    
    /**
     * The roles that are conventionally authored by users, resolved through the {@link EntryClass} of the entry.
     */
    @Beta
    public enum StandardAuthoredUserRole implements UserRole {
        ASSIGNEE,
        INVITEE,
        MEMBER,
        OWNER,
        SUBSCRIBER,
        ;

        @Override
        public final String getName() {
            return name().toLowerCase();
        }

        @Override
        public final UserSet getUsersForEntry(Entry entry) {
            // The actual users are resolved by the entry's EntryClass. The role is passed in so
            // the resulting set knows which role it represents.
            return CollectionUserSet.getUserSet(entry.getEntryClass().getUsers(entry, this), this);
        }
    }

    /**
     * The user role from the entry property with the given name configured to store users of that role.
     * 
     * @param entryPropertyName the non-blank entry property name to configure to store users of this role
     * @return {@link EntryPropertyUserRole} representing the entry property name to store a unique set of users
     */
    public static UserRole getEntryPropertyUserRole(String entryPropertyName) {
        return getEntryPropertyUserRole(null, entryPropertyName);
    }

    /**
     * The user role from the entry property with the given name configured to store users of that role.
     * 
     * @param useName the role name to report, or null to use the entry property name
     * @param entryPropertyName the non-blank entry property name to configure to store users of this role
     * @return {@link EntryPropertyUserRole} representing the entry property name to store a unique set of users
     */
    public static UserRole getEntryPropertyUserRole(String useName, String entryPropertyName) {
        return new EntryPropertyUserRole(useName, entryPropertyName);
    }

    /**
     * This role is backed by an entry property. Equality and hashing use only the property name,
     * so two roles with different display names but the same property are equal.
     */
    public static class EntryPropertyUserRole implements UserRole {

        private final String useName;
        private final String entryPropertyName;
        
        /**
         * The constructor is private. Instances are made through getEntryPropertyUserRole, which
         * reports the property name when useName is null.
         */
        private EntryPropertyUserRole(String useName, String entryPropertyName) {
            this.useName = useName;
            this.entryPropertyName = entryPropertyName;
        }

        @Override
        public final String toString() {
            // getName() is concatenated directly before the class label, with no space between
            // them.
            return getName() + "EntryPropertyUserRole (" + entryPropertyName + ")";
        }

        @Override
        public final boolean equals(Object other) {
            if (!(other instanceof EntryPropertyUserRole)) {
                return false;
            }
            if (Objects.equals(entryPropertyName, ((EntryPropertyUserRole)other).entryPropertyName)) {
                return true;
            }
            return false;
        }

        @Override
        public final int hashCode() {
            return Objects.hash(entryPropertyName);
        }

        @Override
        public final String getName() {
            // A null useName falls back to the property name, so getName is non-null whenever the
            // property name is.
            return Objects.toString(useName, entryPropertyName);
        }

        @Override
        public final UserSet getUsersForEntry(Entry entry) {
            return CollectionUserSet.getUserSet(EntryPropertyUserSetTag.getUsersFromEntryProperty(entry, entryPropertyName));
        }

        /**
         * The entry property name storing this {@link UserRole}.
         * 
         * @return Value provided when constructed.
         */
        public final String getEntryPropertyName() {
            return entryPropertyName;
        }
    }

    /**
     * States that a moderated entry can be in that are version-specific.
     */
    @Beta
    public enum PerVersionModerationState {
        PUBLISHED,
        DRAFT,
        HIDDEN,
        ;
    }

    @Beta
    public interface ModerationStateCurrentVersions {
        /**
         * The entry from which the subsequent data was obtained.
         * 
         * @return Entry
         */
        public Entry getEntry();

        /**
         * The current published version of the entry.
         * 
         * @return Entry
         */
        public Entry getCurrentPublished();

        /**
         * The current draft version of the entry.
         * 
         * @return Entry, {@code null} if there is no such entry.
         */
        public Entry getCurrentDraft();

        /**
         * The current hidden version of the entry.
         * 
         * @return Entry
         */
        public Entry getCurrentHidden();
        
        /**
         * Generate a {@link ModerationStateVersionDifferences} comparison with an arbitrary {@link ModerationStateCurrentVersions}.
         * 
         * @param otherVersions arbitrary other {@link ModerationStateCurrentVersions} to compare with
         * @return {@link ModerationStateVersionDifferences} instance
         */
        public ModerationStateVersionDifferences getDifferences(ModerationStateCurrentVersions otherVersions);
    }

    @Beta
    public interface ModerationStateVersionDifference {
        public PerVersionModerationState getState();
        
        public Difference.Type getDiffType();
        
        public Entry getVersionBefore();

        public Entry getVersionAfter();

        public MetadataDifferences getMetadataDifferences();
    }

    @Beta
    public interface ModerationStateVersionDifferences {

        /**
         * The entry whose moderation state is being compared.
         * 
         * @return Entry
         */
        public Entry getEntry();

        public ModerationStateVersionDifference getPublishedDifference();

        public ModerationStateVersionDifference getDraftDifference();

        public ModerationStateVersionDifference getHiddenDifference();
        
    }
    
    @Beta
    public interface MetadataDifference<I,T> {
        public I getId();

        public Entry getOldVersion();

        public Entry getNewVersion();

        public T getOld();

        public T getNew();

        public Difference.Type getDiffType();
    }

    @Beta
    public interface MetadataDifferences {
        public Entry getOldVersion();
        public Entry getNewVersion();

        public Set<? extends MetadataDifference<String, String>> entryProperties(boolean includeUnchanged);
        public Set<? extends MetadataDifference<Integer, Attachment>> attachments(boolean includeUnchanged);
        public Set<? extends MetadataDifference<TractionId, Set<Reference>>> outgoingReferencesByEntry(boolean includeUnchanged);
        public Set<? extends MetadataDifference<DateType, UTCDisplayDate>> standardDates(boolean includeUnchanged);
        public Set<? extends MetadataDifference<UserRole, User>> userRoles(boolean includeUnchanged);
    }

    /**
     * Get the {@link UserRole} corresponding to the given name, if any. Names starting with "property_" yield a role stored in the
     * entry property named by the rest of the name.
     *
     * @param roleName
     *        a {@link String} possibly matching a base {@link UserRole}
     * @return the matching {@link UserRole} or {@code null} if none matched
     */
    public static UserRole getUserRole(String roleName) {
        // A blank or null name yields null, not an exception, so callers must check the result.
        if (StringUtils.isBlank(roleName)) {
            return null;
        }

        // The name is lowercased once, so the aliases, the "property_" prefix and the enum lookups
        // below all match regardless of case.
        roleName = roleName.toLowerCase();
        return switch (roleName) {

            // Start with the ones that have convenient aliases.

            case "contributors"
                    -> IntrinsicUserRole.CONTRIBUTOR;
            case "mention",
                 "mentioned"
                    -> IntrinsicUserRole.MENTIONED;
            case "assignees",
                 "assigned"
                    -> StandardAuthoredUserRole.ASSIGNEE;
            case "invitees",
                 "invited"
                    -> StandardAuthoredUserRole.INVITEE;
            case "owners"
                    -> StandardAuthoredUserRole.OWNER;
            case "members"
                    -> StandardAuthoredUserRole.MEMBER;
            case "subscribers",
                 "subscribed",
                 "notify",
                 "notified",
                 "cc"
                    -> StandardAuthoredUserRole.SUBSCRIBER;

            // The "property_" prefix is checked before the enum names. A name such as
            // "property_owner" therefore always gives an entry property role and never
            // StandardAuthoredUserRole.OWNER.
            default -> {
                if (roleName.startsWith("property_")) {
                    // The offset 9 is the length of "property_". For example, "property_reviewers"
                    // gives the property name "reviewers". The remainder is lowercase because of
                    // the earlier toLowerCase, and a bare "property_" gives an empty property
                    // name.
                    yield getEntryPropertyUserRole(null, roleName.substring(9));
                }

                // If it's not one of the ones already handled, try look-up by enum name:

                final IntrinsicUserRole intrinsic = ObjectsUtil.enumFromString(IntrinsicUserRole.class, roleName, null);
                if (intrinsic != null) {
                    yield intrinsic;
                }
                final StandardAuthoredUserRole authored = ObjectsUtil.enumFromString(StandardAuthoredUserRole.class, roleName, null);
                if (authored != null) {
                    yield authored;
                }

                // Failed to find any match; report that fact
                yield null;
            }
        };
    }

    /**
     * Get a {@link DateType} from the provided {@link Entry entry} or check the given name matches an {@link StandardIntrinsicDateType} which
     * is the same for all {@link Entry entries}.
     *
     * @param entry
     *        the {@link Entry} with the given name for a custom/non-intrinsic date; may be null
     * @param dateTypeName
     *        a {@link String} matching a {@link DateType}, blank/null for no match
     * @return a {@link DateType} instance for the given name, or null for no dates for the given name
     */
    public static DateType getDateType(Entry entry, String dateTypeName) {
        if (StringUtils.isBlank(dateTypeName)) {
            return null;
        }

        // The lowercased name is used only for the intrinsic lookup. The entry class receives the
        // caller's original spelling.
        final String dateTypeNameLower = dateTypeName.toLowerCase();

        // Intrinsic entry date types:
        final StandardIntrinsicDateType intrinsic = StandardIntrinsicDateType.fromString(dateTypeNameLower, null);
        // Intrinsic types take precedence over any custom date type of the same name that the
        // entry class defines.
        if (intrinsic != null) {
            return intrinsic;
        }

        // Handle null context and/or unknown date type
        if (entry == null) {
            return null;
        }

        // Entry-specific date type:
        return entry.getEntryClass().getCustomDateType(dateTypeName);
    }

    /**
     * Get a {@link DateType} from {@link StandardIntrinsicDateType} or create a {@link DateType} defined by the {@link EntryClass} of
     * the entries it is used with.
     * <p>
     * <strong><i>Please note:</i></strong> Not all names are supported for all {@link Entry entries}, such that the corresponding
     * {@link DateType#getDateFromEntry(Entry)} can return {@code null} for custom date types undefined on a given
     * {@link Entry entry}.
     * 
     * @param dateTypeName the non-blank name to indicate the {@link DateType} desired
     * @return {@link DateType} for the given name, or {@code null} if the name is blank
     * @see #createCustomDateTypeDefinedByEntryClass(String)
     */
    public static DateType getDateType(String dateTypeName) {
        if (StringUtils.isBlank(dateTypeName)) {
            return null;
        }
    
        // Intrinsic entry date types:
        final DateType fromName = getDateType(null, dateTypeName);
        if (fromName != null) {
            return fromName;
        }
    
        // ...then everything else is dependent on entry values and implemented by EntryClass
        return createCustomDateTypeDefinedByEntryClass(dateTypeName);
    }

    /**
     * The key type for {@link Entry#getStandardDate(DateType)} retrieved from {@link EntryClass} via custom name matching.
     * 
     * @param dateTypeName A non-blank name not case-sensitive
     * @return {@link DateType}, or {@code null} if the name is blank
     * @throws IllegalArgumentException if the given name conflicts with an intrinsic date type which is the same on all {@link Entry
     *         entries}
     * @see #getDateType(Entry, String)
     */
    public static DateType createCustomDateTypeDefinedByEntryClass(String dateTypeName) {
        if (StringUtils.isBlank(dateTypeName)) {
            return null;
        }

        final String dateTypeNameLower = dateTypeName.toLowerCase();

        // Confirm the given name does not get overridden by intrinsic, as expected
        final StandardIntrinsicDateType intrinsic = StandardIntrinsicDateType.fromString(dateTypeNameLower, null);
        // A custom type must not shadow an intrinsic one, including by alias. For example,
        // "lastmodified" is rejected because it resolves to LAST_UPDATED.
        if (intrinsic != null) {
            throw new IllegalArgumentException(dateTypeName + " conflicts with the intrinsic date type of the same name.");
        }
        
        // The three standard names reuse the shared constants, so callers get the same instances
        // as STANDARD_DATE_START, STANDARD_DATE_END and STANDARD_DATE_DUE. The matching is
        // case-insensitive.
        return switch (dateTypeNameLower) {
            case PROPERTY_NAME_DATE_START ->
                STANDARD_DATE_START;
            case "end" ->
                STANDARD_DATE_END;
            case PROPERTY_NAME_DATE_DUE ->
                STANDARD_DATE_DUE;
            // This keeps the caller's spelling of the name. Equality is by exact dateName, so
            // "Review" and "review" create two unequal types.
            default -> new EntryClassStandardDateType(dateTypeName);
        };
    }

    public TractionId getTractionId();

    public TractionId getOriginalId();

    public TractionId getVersionId();

    /**
     * Is this entry a 'preview' clone of some entry that exists somewhere else.
     * 
     * @return true if this is a preview instance.
     */
    public boolean isPreview();

    /**
     * <p>
     * Return the Entry's system type.
     * </p>
     * 
     * <p>
     * The system type is an integer defined in {@link Entry.Type}. Use that class' static {@link Entry.Type#toName(int)} method to get
     * the string equivalent.
     * </p>
     */
    public int getEntryType();

    public enum DisplayStyle {
        ARTICLE,
        PAGE
    }

    public enum MetadataDisplayVolume {
        DEFAULT,
        NONE,
        BRIEF,
        FULL;

        /**
         * The code mapping is positional and fixed. 0 to 3 map to DEFAULT, NONE, BRIEF and FULL,
         * and any other code, such as -1 or 4, gives the default.
         */
        public static final MetadataDisplayVolume fromCode(int code) {
            return fromCode(code, DEFAULT);
        }

        public static final MetadataDisplayVolume fromCode(int code, MetadataDisplayVolume defaultValue) {
            return switch (code) {
                case 0 -> DEFAULT;
                case 1 -> NONE;
                case 2 -> BRIEF;
                case 3 -> FULL;
                default -> defaultValue;
            };
        }
    }

    @Beta
    public enum HasMatchingObjectStatus {
        NO,
        YES_AVAILABLE,
        YES_UNAVAILABLE,
        YES_OTHER_VERSION
    }

    @Beta
    public static final class IdMatchResult {

        /**
         * These are shared constants for the match results that carry no alternative id. Results
         * that carry one are built by the factory methods below.
         */
        public static final IdMatchResult EXACT_AVAILABLE = new IdMatchResult(TractionId.EntryMatchStatus.IDENTICAL,
                HasMatchingObjectStatus.YES_AVAILABLE);
        public static final IdMatchResult EXACT_UNAVAILABLE = new IdMatchResult(TractionId.EntryMatchStatus.IDENTICAL,
                HasMatchingObjectStatus.YES_UNAVAILABLE);
        public static final IdMatchResult EXACT_NONE = new IdMatchResult(TractionId.EntryMatchStatus.IDENTICAL,
                HasMatchingObjectStatus.NO);
        public static final IdMatchResult OTHER_NONE = new IdMatchResult(TractionId.EntryMatchStatus.DIFFERENT_VERSION,
                HasMatchingObjectStatus.NO);
        public static final IdMatchResult NO_MATCH = new IdMatchResult(TractionId.EntryMatchStatus.NONE,
                HasMatchingObjectStatus.NO);

        private final TractionId.EntryMatchStatus isStatus;
        private final HasMatchingObjectStatus hasStatus;
        private final TractionId altId;

        /**
         * The id is the same entry, but the matching object exists only on the given other
         * version. That version's id is kept as the alternative id.
         */
        public static final IdMatchResult thisEntryButOnOtherVersion(TractionId versionId) {
            return new IdMatchResult(TractionId.EntryMatchStatus.IDENTICAL, HasMatchingObjectStatus.YES_OTHER_VERSION,
                    versionId);
        }

        public static final IdMatchResult otherVersion(TractionId versionId) {
            return new IdMatchResult(TractionId.EntryMatchStatus.DIFFERENT_VERSION,
                    HasMatchingObjectStatus.YES_OTHER_VERSION, versionId);
        }

        private IdMatchResult(TractionId.EntryMatchStatus isStatus, HasMatchingObjectStatus hasStatus) {
            this(isStatus, hasStatus, null);
        }

        private IdMatchResult(TractionId.EntryMatchStatus isStatus, HasMatchingObjectStatus hasStatus, TractionId altId) {
            this.isStatus = isStatus;
            this.hasStatus = hasStatus;
            this.altId = altId;
        }

        public final TractionId.EntryMatchStatus is() {
            return isStatus;
        }

        public final HasMatchingObjectStatus has() {
            return hasStatus;
        }

        public final TractionId getAlternativeVersionSpecificId() {
            return altId;
        }
    }
    
    /**
     * Return the {@link Entry} instance's metadata {@link MetadataDisplayVolume display volume}, the rough magnitude of how much
     * metadata should be displayed in a rendering of the entry.
     * 
     * @return {@link MetadataDisplayVolume} (which may be {@link MetadataDisplayVolume#DEFAULT}).
     */
    @SDL(ignore=true)
    public MetadataDisplayVolume getMetadataDisplayVolume();
    
    /**
     * The custom entry type (entry class name) of this entry.
     */
    public String getCustomEntryType();

    public String getEntryStyle();

    public default boolean isPageStyle() {
        if (DisplayStyle.PAGE.name().equalsIgnoreCase(getEntryStyle())) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isSearchActive();

    @SDL(ignore=true)
    public boolean isItemSearchActive();

    @Override
    public boolean isSearchHit();

    public String getTitle();

    @SDL(ignore=true)
    public String getTitle(TextFormat format);

    /**
     * An un-escaped plain-text title of this entry with all HTML markup removed.
     * 
     * @return unescaped plain text title string; may be null.
     */
    public String getTitleText();

    /**
     * Retrieve the highlighted title of this entry, HTML-escaped so that it can be embedded directly into html.
     * 
     * @return a highlighted escaped title
     */
    public String getTitleHtmlText();

    @Override
    @SDL(ignore=true)
    public String getSnippetHtml();

    @SDL(ignore=true)
    public String getSnippet(SnippetSize snippetSize, SearchTermHighlighter snippetHighlighter, String titleSearchTerms,
            TextFormat snippetTextFormat, SearchResultHighlighter.Options optionOverrides);

    @SDL(recurse=false)
    public Item getTitleItem();

    @SDL(recurse=false)
    public Item getLeadItem();

    /**
     * <p>
     * Get an item by an item number. A number specifies the position of an item, an id specifies its identity.
     * </p>
     * 
     * @param number
     *        the item number to find
     * @return either the item specified by the number, or null if there is no such item.
     */
    @SDL(recurse=false)
    public Item getItemByNumber(@SDL(argumentFormula = "attribute:number") int number);

    /**
     * <p>
     * Get an item by an item id. To get an item by its position use {@link #getItemByNumber(int)} instead.
     * </p>
     * 
     * @param id
     *        the id of the item to retrieve from the entry
     * @return either the item specified by the id, or null if there is no such item.
     */
    @SDL(recurse=false)
    public Item getItemById(@SDL(argumentFormula = "attribute:id") int id);

    
    /**
     * Return the item in this entry that matches the given traction id, or null if the id is for another entry or of an
     * unsupported type.
     * 
     * @param id
     *        the {@link TractionId} to find
     * @return the matching item or null
     */
    @SDL(ignore=true)
    public default Item getItem(TractionId id) {
        // This returns null for an id from another entry before the id type is read, so item
        // numbers from a different entry are never resolved against this one.
        if (getTractionId().isSameEntry(id)) {
            // id types: ENTRY title item, NUMBER item by number, ITEM item by id
            return switch (id.getType()) {
                // An ENTRY id always maps to the title item, whatever id value it carries. ATTACHMENT
                // is the code getAttachment(int) uses for attachment ids, and like any other
                // unlisted type it yields null here.
                case TractionId.ENTRY -> getItemById(ITEM_ID_TITLE);
                case TractionId.NUMBER -> getItemByNumber(id.getId());
                case TractionId.ITEM -> getItemById(id.getId());
                default -> null;
            };
        }
        else {
            return null;
        }
    }
    
    @SDL(ignore=true)
    @Beta
    public IdMatchResult checkIsAndHas(TractionId id);

    @SDL(ignore=true)
    public String getTitleURL(TractionUrlGenerator urlgen);

    public String getPermalink(TractionUrlGenerator urlgen);

    public String getTrackbackUrl(TractionUrlGenerator urlgen);

    public User getAuthor();

    @SDL(recurse=false, includeSelectTag=false)
    public UserSet getContributors();

    public Date getDate();

    public Date getSortDate();

    /**
     * Set the date that the document is sorted on.
     */
    @SDL(ignore=true)
    public void setSortDate(Date date);

    public UTCDisplayDate getDisplayDate();

    /**
     * @return the date when the published version of this entry was last published, or {@code null} if not available
     */
    public Date getPublishedVersionPublishedDate();
    
    /**
     * The {@link #getPublishedVersionPublishedDate()} if this is the current published version and that date is available,
     * otherwise {@link #getDateUpdated()}.
     * 
     * @return the date to display for this entry's published state
     */
    @SDL(ignore=true)
    public default Date getPublishedDisplayDate() {
        // Only the current published version uses the published date. Any other version, or a
        // missing published date, falls back to the last update date.
        if (!isCurrentPublished()) {
            return getDateUpdated();
        }

        final Date publishedVersionLastPublshed = getPublishedVersionPublishedDate();
        if (publishedVersionLastPublshed == null) {
            return getDateUpdated();
        }
        return publishedVersionLastPublshed;
    }

    /**
     * The author of the published version of this entry.
     * 
     * @return User
     */
    public User getPublishedVersionAuthor();

    @SDL(aliases="entry.updates:entry.hasupdates")
    public boolean hasUpdates();

    public User getUpdateAuthor();

    public Attribution<AttributionDisplayType> getAttribution();

    public String getUpdateDescription();

    public Date getDateUpdated();

    public boolean isOriginal();

    public boolean isCurrent();

    public boolean isMine();

    public long getAge();

    @SDL(aliases="entry.items:items,allitems,entry.allitems")
    public ItemIterator getItems();

    public ItemIterator getBodyItems();

    /**
     * Get all items in a range suitable for use as a summary.
     * 
     * @return an ItemIterator of the summary items on the entry
     */
    @SDL(aliases="entry.summaryitems:summary.items")
    public ItemIterator getSummaryItems();

    /**
     * Return an iterator of the items of this entry to display when it is shown as a comment.
     * 
     * @param forceLabeledItems
     *        will show all labels if true; default is false
     * @return an iterator of the comment items
     */
    @SDL(aliases="entry.commentitems:comment.items")
    public ItemIterator getCommentItems(@SDL(argumentFormula="firstattribute:forceLabeledItems,showlabels,showLabels,labels:false") boolean forceLabeledItems);

    @SDL(aliases="entry.flattenedthreaditems:flattenedthread.items,flatthread.items")
    public ItemIterator getFlattenedThreadItems(@SDL(argumentFormula="firstattribute:forceLabeledItems,showlabels,showLabels,labels:true") boolean forceLabeledItems);

    /**
     * Should the title be surfaced in comment form, or not.
     */
    public boolean showCommentTitle(@SDL(argumentFormula="firstattribute:showlabels,showLabels,labels") boolean forceLabeledItems);

    @SDL(tag="hasattachments")
    public default boolean hasAttachments() {
        if (getAttachmentCount() == 0) {
            return false;
        }

        return true;
    }

    /**
     * <p>
     * Get the number of attachments for this entry (applying to all items).
     * </p>
     * 
     * @return the number of attachments for this entry.
     */
    public int getAttachmentCount();

    /**
     * Get an iterator for all the entry's attachments regardless of position.
     * 
     * @return an iterator of all the attachments for this entry
     */
    public AttachmentIterator getAttachments();

    /**
     * Get an iterator for all the entry's attachments matching the given filter.
     * 
     * @param filter
     *        the predicate to apply, which may be null for no filter
     * @return an iterator of the matching attachments for this entry
     */
    public default AttachmentIterator getAttachments(Predicate<? super Attachment> filter) {
        AttachmentIterator ai = getAttachments();
        if (filter != null) {
            // The filter is applied lazily over a stream, and the method reference lets the
            // iterable create an iterator. A null filter returns the unfiltered iterator
            // unchanged.
            return new CollectionAttachmentIterator(ai.stream().filter(filter)::iterator);
        }
        return ai;
    }

    /**
     * Returns an iterator of all attachments that are not to be rendered inline.
     * 
     * @return an iterator of Attachment objects.
     */
    public AttachmentIterator getNonInlineAttachments();

    @SDL(tag="hasnoninlineattachments")
    public default boolean hasNonInlineAttachments() {
        if (getNonInlineAttachmentCount() == 0) {
            return false;
        }

        return true;
    }

    /**
     * The number of non-inline attachments that will come from {@link #getNonInlineAttachments()}.
     * 
     * @return a non-negative number of non-inline attachments
     */
    public int getNonInlineAttachmentCount();

    /**
     * Returns an iterator of all inline attachments.
     * 
     * @return an iterator of Attachment objects.
     */
    public AttachmentIterator getInlineImages();

    /**
     * The number of inline attachments that will come from {@link #getInlineImages()}.
     * 
     * @return a non-negative number of inline attachments
     */
    public int getInlineImageCount();

    /**
     * Returns true if one or more inline attachments exist.
     */
    @SDL(tag="hasinlineattachments")
    public default boolean hasInlineAttachments() {
        if (getInlineImageCount() == 0) {
            return false;
        }

        return true;
    }

    @SDL(tag="hasinlineimages")
    public boolean hasInlineImages();

    /**
     * Get an attachment object for the given TractionId.
     * 
     * @param id
     *        the attachment TractionId to retrieve
     * @return the matching Attachment
     * @throws AuthenticationException
     *         if the user does not have permission to access the attachment
     * @throws DocumentLoadFailedException
     *         if there was a different problem loading the attachment
     */
    @SDL(ignore=true)
    public Attachment getAttachment(TractionId id) throws AuthenticationException, DocumentLoadFailedException;

    /**
     * Get an attachment object by its number on this entry.
     * 
     * @param number
     *        the attachment number
     * @return the matching Attachment
     */
    @SDL(recurse=false)
    public default Attachment getAttachment(@SDL(argumentFormula = "firstattribute:number,id")int number)
            throws AuthenticationException, DocumentLoadFailedException {
        // This builds an attachment id from this entry's fqid, the number, and the type code 2,
        // then defers to the TractionId overload. The permission and load exceptions come from
        // that overload.
        return getAttachment(getContext().getSdkFactory().createTractionId(getTractionId().getFqid(), number, 2));
    }

    @SDL(tag="hasattachment")
    public boolean hasAttachment(@SDL(argumentFormula = "firstattribute:number,id") int number);

    /**
     * Get an attachment object by URL of one that was captured.
     * 
     * @param url
     *        the URL of the attachment in question
     * @return the matching Attachment
     */
    @SDL(recurse=false)
    public Attachment getCapturedAttachment(@SDL(argumentFormula = "attribute:url") String url)
            throws AuthenticationException, DocumentLoadFailedException;

    @SDL(tag="hascapturedattachment")
    public boolean hasCapturedAttachment(@SDL(argumentFormula = "attribute:url") String url);

    public ReferenceSet getReferences();

    public boolean hasSignificantReferences();

    public int getSignificantReferencesCount();

    public boolean hasReferences();

    public boolean hasComments();

    public int getCommentCount();

    public boolean isComment();

    @SDL(tag="iscontent")
    public default boolean isContent() {
        // OTHER counts as content, as well as CONTENT. ARTICLE_CONTENT and the email content types
        // are not included here.
        return switch (getEntryType()) {
            case com.bralatix.sdk.Entry.Type.CONTENT,
                 com.bralatix.sdk.Entry.Type.OTHER ->
                true;
            default ->
                false;
        };
    }

    public default boolean isNormal() {
        return Type.typeIsNormal(getEntryType());
    }

    public default boolean isSystem() {
        return Type.typeIsSystem(getEntryType());
    }

    public default boolean isUpdate() {
        return getEntryType() == Type.UPDATE;
    }

    public default boolean isSingleReclassification() {
        return getEntryType() == Type.SINGLE_RECLASSIFICATION;
    }

    public default boolean isMultiReclassification() {
        return getEntryType() == Type.MULTI_RECLASSIFICATION;
    }

    public default boolean isReclassification() {
        return switch (getEntryType()) {
            case com.bralatix.sdk.Entry.Type.SINGLE_RECLASSIFICATION,
                 com.bralatix.sdk.Entry.Type.MULTI_RECLASSIFICATION ->
                true;
            default ->
                false;
        };
    }

    public default boolean isErase() {
        return getEntryType() == Type.EXCISE;
    }

    public default boolean isEmailRecord() {
        return getEntryType() == Type.EMAIL_RECORD;
    }

    @SDL(tag="isproxy")
    public default boolean isProxy() {
        return getEntryType() == Type.PROXY;
    }

    public default boolean isShare() {
        // The "_share" flag is read from the entry properties and defaults to false when absent.
        return SimpleProperties.loadBoolean(getProperties(), "_share", false);
    }

    /**
     * Is this a template, i.e. an instance of the {@link Entry.Type#TEMPLATE system entry type}.
     * 
     * @return true if this entry is a template
     */
    public default boolean isTemplate() {
        return getEntryType() == Type.TEMPLATE;
    }

    public default boolean isSeparator() {
        final EntryClass entryClass = getEntryClass();
        // An entry counts as a separator when either its class name or its other custom type name
        // is "separator". The goal, milestone, task and event checks below follow the same
        // pattern.
        if (!CUSTOM_TYPE_SEPARATOR.equals(entryClass.getName()) && !CUSTOM_TYPE_SEPARATOR.equals(entryClass.getOtherCustomEntryTypeName())) {
            return false;
        }
        return true;
    }

    @SDL(tag="isgoal")
    public default boolean isGoal() {
        final EntryClass entryClass = getEntryClass();
        if (!CUSTOM_TYPE_GOAL.equals(entryClass.getName()) && !CUSTOM_TYPE_GOAL.equals(entryClass.getOtherCustomEntryTypeName())) {
            return false;
        }
        return true;
    }

    @SDL(tag="ismilestone")
    public default boolean isMilestone() {
        final EntryClass entryClass = getEntryClass();
        if (!CUSTOM_TYPE_MILESTONE.equals(entryClass.getName()) && !CUSTOM_TYPE_MILESTONE.equals(entryClass.getOtherCustomEntryTypeName())) {
            return false;
        }
        return true;
    }

    @SDL(tag="task", aliases="entry.task:entry.istask")
    public default boolean isTask() {
        final EntryClass entryClass = getEntryClass();
        if (!CUSTOM_TYPE_TASK.equals(entryClass.getName()) && !CUSTOM_TYPE_TASK.equals(entryClass.getOtherCustomEntryTypeName())) {
            return false;
        }
        return true;
    }
    
    @SDL(tag="event", aliases="entry.event:entry.isevent")
    public default boolean isEvent() {
        final EntryClass entryClass = getEntryClass();
        if (!CUSTOM_TYPE_EVENT.equals(entryClass.getName()) && !CUSTOM_TYPE_EVENT.equals(entryClass.getOtherCustomEntryTypeName())) {
            return false;
        }
        return true;
    }

    public default boolean isModerationOperation() {
        return switch (getEntryType()) {
            case com.bralatix.sdk.Entry.Type.PUBLISH,
                 com.bralatix.sdk.Entry.Type.UNPUBLISH,
                 com.bralatix.sdk.Entry.Type.LOCK,
                 com.bralatix.sdk.Entry.Type.UNLOCK,
                 com.bralatix.sdk.Entry.Type.HIDE,
                 com.bralatix.sdk.Entry.Type.SHOW ->
                true;
            default ->
                false;
        };
    }

    /**
     * This is the same as isModerationOperation but leaves out LOCK and UNLOCK, so only the
     * operations that change status count.
     */
    public default boolean isStatusModerationOperation() {
        return switch (getEntryType()) {
            case com.bralatix.sdk.Entry.Type.PUBLISH,
                 com.bralatix.sdk.Entry.Type.UNPUBLISH,
                 com.bralatix.sdk.Entry.Type.HIDE,
                 com.bralatix.sdk.Entry.Type.SHOW ->
                true;
            default ->
                false;
        };
    }

    public Proxy getProxy();

    @SDL(recurse=false)
    public Item getCommentTarget();

    @SDL(recurse=false)
    public Item getCommentRoot();

    public LabelSet getAllLabels();

    public boolean wasErased();

    public EmailHeaders getEmailHeaders();
    
    public default String getMessageId() {
        // Entries with no email headers give null instead of failing.
        EmailHeaders headers = getEmailHeaders();
        if (headers == null) {
            return null;
        }
        return headers.getHeader("Message-ID");
    }

    public boolean isTextOnly();

    public SectionList getSections();

    @SDL(ignore=true)
    public Section getSection(TractionId id);

    public Section getSection(@SDL(argumentFormula = "attribute:id") String name);

    @SDL(tag="hassection")
    public default boolean hasSection(@SDL(argumentFormula = "attribute:id") String sectionId) {
        return getSection(sectionId) != null;
    }

    @SDL(tag="hassections")
    public boolean hasSections();

    public GetProperty getProperties();

    public GetProperty getBlockProperties(@SDL(argumentFormula = "attribute:block")String block);

    @SDL(ignore=true)
    public default CommentThread getCommentThread() {
        // A copy is passed so the thread lookup cannot alter the request this entry was loaded
        // with. getLatestComment does the same.
        return getCommentThread(getJournalRequest().copy());
    }

    public CommentThread getCommentThread(CJournalRequest req);

    @SDL(ignore=true)
    public default Entry getLatestComment() {
        return getLatestComment(getJournalRequest().copy());
    }

    public default Entry getLatestComment(CJournalRequest req) {
        return getCommentThread(req).getNewestComment();
    }

    public EntryClass getEntryClass();

    /**
     * Returns a list of this entry's thread activity.
     * 
     * @return activity entries
     */
    @SDL(ignore=true)
    public List<Entry> getThreadActivity();

    /**
     * Return true if the thread has activity, false otherwise.
     * 
     * @return true if there was activity.
     */
    public boolean hasThreadActivity();

    /**
     * Returns the size of the active thread.
     * 
     * @return non-negative counter
     */
    public int getActiveThreadSize();

    /**
     * Gets the reference type of this entry as a comment, or {@code null} if not applicable.
     */
    public ReferenceType getCommentReferenceType();

    public PageNameIterator getPageNames();

    @SDL(tag="haspagenames")
    public default boolean hasPageNames() {
        // Only the first element is checked, so no page names are loaded beyond it.
        if (getPageNames().hasNext()) {
            return true;
        }

        return false;
    }

    public int getStatus();

    public boolean isDraft();

    public boolean isPublished();

    public boolean isLocked();

    public boolean isUnlocked();

    public boolean isHidden();

    public Set<Status> getStatuses();

    public default String getStatusDisplayName() {
        return Status.getDisplayName(getStatus());
    }

    /**
     * Whether this document has a published version.
     */
    @Override
    @SDL(tag="haspublished")
    public boolean hasPublished();

    /**
     * Whether this document has a draft version.
     */
    @Override
    @SDL(tag="hasdraft")
    public boolean hasDraft();

    /**
     * Whether this version is the current published version.
     */
    public boolean isCurrentPublished();

    /**
     * Whether this version is the current draft version.
     */
    public boolean isCurrentDraft();

    /**
     * Convenience method to check whether this entry is not the current version.
     * 
     * @see #isCurrent()
     * 
     * @return {@code !}{@link #isCurrent()}
     */
    public default boolean isHistoric() {
        return !isCurrent();
    }

    /**
     * Return true if this instance points to an exact version of the entry.
     */
    public boolean isExact();

    /**
     * The version identifiers of this entry.
     * 
     * @return a sorted set of version ids
     */
    public SortedSet<? extends TractionId> getHistoryIds();

    /**
     * Return the id of the entry version that precedes the current one in history, if any.
     * 
     * @return either the id of the previous version, or null if there is no previous version.
     */
    public TractionId getPreviousVersionId();

    /**
     * Return the id of the entry version that follows the current one in history, if any.
     * 
     * @return either the id of the next version, or null if there is no next version.
     */
    public TractionId getNextVersionId();

    /**
     * The id of the current draft version.
     * 
     * @return {@link TractionId}
     */
    public TractionId getCurrentDraftId();

    /**
     * The id of the current published version.
     * 
     * @return {@link TractionId}
     */
    public TractionId getCurrentPublishedId();

    /**
     * Get the history of this entry using a clean journal request.
     * 
     * @return an EntrySet of the historical versions of this entry.
     * @throws AuthenticationException
     *         if the user is not authorized to view any of the entries
     * @throws JournalException
     *         if there were problems loading the entries in the set
     */
    @SDL(ignore=true)
    public default EntrySet getHistory() throws AuthenticationException, JournalException {
        return getHistory(null);
    }

    /**
     * Variant of {@link #getHistory()} with custom journal request; a clean one is created if null.
     * 
     * @see #getHistory()
     */
    @SDL(ignore=true)
    public default EntrySet getHistory(CJournalRequest jrequest) throws AuthenticationException, JournalException {
        final Context context = getContext();
        // A null request is replaced with a clean one, so the history is not limited by the
        // caller's filters.
        if (jrequest == null) {
            jrequest = context.createCleanJournalRequest();
        }
        return SimpleEntrySet.createInstance(jrequest,
                                      context.getJournal().getHistory(getOriginalId(), jrequest),
                                      context.getUrl().getUrlGenerator().setFullyQualifyMode(0).history(getTractionId(), getOriginalId()),
                                      "history");
    }

    @SDL(tag="haspreviousversion")
    @Beta
    public default boolean hasPreviousVersion() {
        if (getPreviousVersionId() == null) {
            return false;
        }

        return true;
    }

    @SDL(tag="hasnextversion")
    @Beta
    public default boolean hasNextVersion() {
        if (getNextVersionId() == null) {
            return false;
        }

        return true;
    }

    /**
     * Get the exact original version of this entry.
     * 
     * @param jrequest
     *        the journal request to use. If this is null, a clean request is created.
     * @return the original version of the entry.
     * @throws AuthenticationException
     *         if the user cannot access the original
     * @throws JournalException
     *         if there was a problem getting the original
     */
    @SDL(recurse=false)
    @Beta
    public default Entry getOriginalVersion(CJournalRequest jrequest) throws AuthenticationException, JournalException {
        final Context context = getContext();
        if (jrequest == null) {
            jrequest = context.createCleanJournalRequest();
        }
        // The original is fetched as an exact entry by original id, so later edits never replace
        // it.
        return context.getJournal().getExactEntry(getOriginalId(), jrequest);
    }

    /**
     * Retrieve the version of this entry preceding this one.
     * 
     * @param jrequest
     *        the request used to load the entry
     * @return Entry, or {@code null} if there is no previous version
     * @throws JournalException
     *         if the previous version could not be loaded
     * @throws AuthenticationException
     *         if the user was not authorized to get it
     */
    @SDL(recurse=false)
    @Beta
    public Entry getPreviousVersion(CJournalRequest jrequest) throws AuthenticationException, JournalException;

    /**
     * Retrieve the version of this entry following this one.
     * 
     * @param jrequest
     *        the request used to load the entry
     * @return Entry, or {@code null} if there is no next version
     * @throws JournalException
     *         if the next version could not be loaded
     * @throws AuthenticationException
     *         if the user was not authorized to get it
     */
    @SDL(recurse=false)
    @Beta
    public Entry getNextVersion(CJournalRequest jrequest) throws AuthenticationException, JournalException;

    /**
     * The published version of this entry.
     */
    @SDL(recurse=false)
    @Beta
    public Entry getPublishedVersion(CJournalRequest jrequest) throws JournalException;

    /**
     * The draft version of this entry.
     */
    @SDL(recurse=false)
    @Beta
    public Entry getDraftVersion(CJournalRequest jrequest) throws AuthenticationException, JournalException;

    /**
     * Get the current version of this entry by its original id.
     *
     * @param jreq
     *        the journal request that should be used in the retrieval
     * @return the current version of this entry
     */
    @SDL(recurse=false)
    public default Entry getCurrentVersion(CJournalRequest jreq) throws AuthenticationException, JournalException {
        // This loads by original id with a non-exact fetch, so any version of the entry resolves
        // to the current one.
        return getContext().getJournal().getEntry(getOriginalId(), jreq);
    }

    /**
     * Reload this entry using the given journal request.
     */
    @SDL(recurse=false)
    @Beta
    public Entry reload(CJournalRequest jrequest);

    /**
     * Exact version of {@link #reload(CJournalRequest)}.
     * 
     * @see #reload(CJournalRequest) 
     */
    @SDL(recurse=false)
    @Beta
    public Entry reloadExact(CJournalRequest jrequest);

    public EntryPermissions getPermissions();

    public int getThreadPosition();

    public String getDefaultCommentTitle();

    @SDL(ignore=true)
    public String getDefaultCommentTitle(String indexEntryType);

    @SDL(ignore=true)
    @Beta
    public TokenRendererSet getTokenRendererSet();

    /**
     * Write the content of the entry as HTML.
     * 
     * @param out
     *        the writer where the rendered entry should be written.
     */
    @SDL(tag="content", newScope=true, attributesAsNewScopeVariables=true, aliases="entry.content:entry.decorate")
    public void decorate(PrintWriter out) throws IOException;

    /**
     * Render a single field to the given writer.
     * 
     * @param fieldName
     *        the name of the field to lookup.
     * @param out
     *        the writer to render to
     */
    @SDL(ignore=true)
    public void renderField(String fieldName, PrintWriter out) throws IOException;

    @SDL(ignore=true)
    public EntryFieldRenderer getFieldRenderer(String fieldName);

    @SDL(ignore=true)
    public EntryFieldRenderer getFieldRenderer(String fieldName, String attributeValue);

    /**
     * Render a field as defined by the given renderer.
     * 
     * @param renderer the field renderer describing what to render
     */
    @SDL(ignore=true)
    public void renderField(EntryFieldRenderer renderer, PrintWriter out) throws IOException;

    @SDL(tag="haslabelname")
    public default boolean hasLabelName() {
        final LabelName entryLabelName = getLabelName();
        // An existing but invalid label name counts as none.
        if (entryLabelName != null && entryLabelName.isValid()) {
            return true;
        }

        return false;
    }

    /**
     * The label name that matches the entry's title, or null.
     *
     * @return LabelName or null
     */
    public LabelName getLabelName();

    @SDL(tag="hasowner")
    public default boolean hasOwner(@SDL(argumentFormula = "attribute:type") String indexEntryType) {
        // This needs only one result, not a full load. The type filtering is done by
        // getEntriesFromEntryTags.
        return SdkServiceUtil.hasAtLeastOneResult(getContext(), jreq -> SdkServiceUtil.getEntriesFromEntryTags(this, jreq, indexEntryType));
    }

    @SDL(tag="hasowninggoal")
    public default boolean hasOwningGoal() {
        return hasOwner(CUSTOM_TYPE_GOAL);
    }

    @SDL(tag="hasowningmilestone")
    public default boolean hasOwningMilestone() {
        return hasOwner(CUSTOM_TYPE_MILESTONE);
    }

    /**
     * Gets the entry's owner of the given type. Search, author and index entry type filters of the request are dropped first.
     *
     * @param jreq The request to find the owner with.
     * @param indexEntryType The specific type of owner to retrieve, typically one of the built-in {@link #CUSTOM_TYPE_GOAL} and
     *            {@link #CUSTOM_TYPE_MILESTONE}.
     * @return Entry
     */
    @SDL(recurse=false)
    public default Entry getOwningEntry(CJournalRequest jreq, @SDL(argumentFormula = "attribute:ownerType") String indexEntryType) {
        // The owner lookup must not be narrowed by the caller's search, author or type filters,
        // which could hide the owning entry. A child request is used so the caller's request is
        // left untouched.
        if (jreq.getSearchActive() || jreq.hasAuthorFilter() || jreq.hasIndexEntryTypeFilter()) {
            final JournalRequest jreq2 = jreq.createChildRequest();
            jreq2.deactivateSearch();
            jreq2.setRequestedAuthors(null);
            jreq2.setRequestedIndexEntryTypes(null);
            // From here on, jreq refers to the child request. The original request passes through
            // unchanged only when none of the three filters was active.
            jreq = jreq2;
        }
        return SdkServiceUtil.getEntryFromEntryTags(this, jreq, indexEntryType);
    }

    /**
     * Like {@link #getOwningEntry(CJournalRequest, String)} but retrieves all owning entries of the given type.
     * 
     * @param jreq The request to find the owners with.
     * @param indexEntryType The specific type of owner to retrieve, typically one of the built-in {@link #CUSTOM_TYPE_GOAL} and
     *            {@link #CUSTOM_TYPE_MILESTONE}.
     * @return EntrySet of the owning entries with the given type, which may be empty
     */
    @SDL(ignore=true)
    public default EntrySet getOwningEntries(CJournalRequest jreq, String indexEntryType) {
        // The set is dynamic, so the query runs through the set with its own request. The last
        // supplier reports the index entry type.
        return DynamicEntrySet.createSimpleInstance(jreq, jr -> SdkServiceUtil.getEntriesFromEntryTags(this, jr, indexEntryType), null, () -> indexEntryType);
    }

    @SDL(recurse=false, aliases="entry.owninggoal:milestone.goal,task.goal,event.goal,entry.goal")
    public default Entry getOwningGoal(CJournalRequest jreq) {
        return getOwningEntry(jreq, CUSTOM_TYPE_GOAL);
    }

    @SDL(recurse=false, aliases="entry.owninggoals:entry.goals,milestone.goals,task.goals,event.goals", configurationProperties="slice_default=all;sort_default=10")
    public default EntrySet getOwningGoals(CJournalRequest jreq) {
        return getOwningEntries(jreq, CUSTOM_TYPE_GOAL);
    }

    @SDL(recurse=false, aliases="entry.owningmilestone:task.milestone,event.milestone,entry.milestone")
    public default Entry getOwningMilestone(CJournalRequest jreq) {
        return getOwningEntry(jreq, CUSTOM_TYPE_MILESTONE);
    }

    @SDL(recurse=false, aliases="entry.owningmilestones:entry.milestones,task.milestones,event.milestones", configurationProperties="slice_default=all;sort_default=10")
    public default EntrySet getOwningMilestones(CJournalRequest jreq) {
        return getOwningEntries(jreq, CUSTOM_TYPE_MILESTONE);
    }
    
    @SDL(ignore=true)
    public default boolean ownsEntries(String indexEntryType) {
        // A null type gives false instead of building a set with a null element, which
        // ImmutableSet.of would reject.
        if (indexEntryType == null) {
            return false;
        }

        return ownsEntries(ImmutableSet.of(indexEntryType));
    }
    
    @SDL(tag="ownsentries")
    public default boolean ownsEntries(@SDL(argumentFormula = "attribute:types")Set<String> indexEntryTypes) {
        return SdkServiceUtil.hasAtLeastOneResult(getContext(), jreq -> SdkServiceUtil.getEntryTaggedEntries(this, jreq, indexEntryTypes));
    }

    @SDL(aliases="entry.ownsmilestones:goal.ownsmilestones,entry.hasmilestones")
    public default boolean ownsMilestones() {
        return ownsEntries(CUSTOM_TYPE_MILESTONE);
    }

    @SDL(aliases="entry.ownstasks:goal.ownstasks,milestone.ownstasks,entry.hastasks,goal.hastasks,milestone.hastasks")
    public default boolean ownsTasks() {
        return ownsEntries(CUSTOM_TYPE_TASK);
    }

    @SDL(aliases="entry.ownsevents:goal.ownsevents,milestone.ownsevents,entry.hasevents,goal.hasevents,milestone.hasevents")
    public default boolean ownsEvents() {
        return ownsEntries(CUSTOM_TYPE_EVENT);
    }

    @SDL(ignore=true)
    public default EntrySet getOwnedEntries(CJournalRequest jreq) {
        return DynamicEntrySet.createSimpleInstance(jreq, jr -> SdkServiceUtil.getEntryTaggedEntries(this, jr, null));
    }

    @SDL(recurse=false, tag="ownedentries")
    public default EntrySet getOwnedEntries(CJournalRequest jreq, @SDL(argumentFormula = "attribute:type") String indexEntryType) {
        // The custom URL and the entries-type label are resolved only when the set asks for them.
        // Both depend on indexEntryType being configured.
        return DynamicEntrySet.createSimpleInstance(jreq,
            jr -> SdkServiceUtil.getEntryTaggedEntries(this, jr, ImmutableSet.of(indexEntryType)),
            urlgen -> getCustomUrl(urlgen, indexEntryType),
            () -> ServerConfiguration.getInstance().getIndexEntryTypeFactory()
                    .getIndexEntryType(indexEntryType)
                    .getCustomEntriesType());
    }

    @SDL(ignore=true)
    public default String getCustomUrl(TractionUrlGenerator urlgen, String indexEntryType) {
        final String customViewType = getEntryClass().getCustomViewType(indexEntryType);
        // No custom view type for this index entry type means no URL, and null is passed back to
        // the set.
        if (customViewType == null) {
            return null;
        }
        return urlgen.view(customViewType);
    }

    @SDL(ignore=true)
    public default EntrySet getOwnedMilestones(CJournalRequest jreq) {
        return getOwnedMilestones(jreq, false);
    }

    /**
     * Gets the milestones owned by this entry.
     *
     * @param jreq
     *        the request to determine which milestones to return
     * @param includeUnboundMilestones
     *        whether to include unbound milestones
     * @return The {@link EntrySet} of milestones
     */
    @SDL(recurse=false, aliases="entry.ownedmilestones:goal.milestones", configurationProperties="slice_default=all;sort_default=10")
    public default EntrySet getOwnedMilestones(CJournalRequest jreq, @SDL(argumentFormula = "attribute:unboundmilestones") boolean includeUnboundMilestones) {
        return DynamicEntrySet.createSimpleInstance(jreq,
            jr -> getContext().getJournal().getOwnedMilestones(getOriginalId(), jr, includeUnboundMilestones),
            urlgen -> getCustomUrl(urlgen, CUSTOM_TYPE_MILESTONE),
            () -> ServerConfiguration.getInstance().getIndexEntryTypeFactory()
                    .getIndexEntryType(CUSTOM_TYPE_MILESTONE)
                    .getCustomEntriesType()
        );
    }
    
    @SDL(recurse=false, aliases="entry.ownedtasks:goal.tasks,milestone.tasks", configurationProperties="slice_default=all;sort_default=10")
    public default EntrySet getOwnedTasks(CJournalRequest jreq) {
        return getOwnedEntries(jreq, CUSTOM_TYPE_TASK);
    }

    @SDL(recurse=false, aliases="entry.ownedevents:goal.events,milestone.events", configurationProperties="slice_default=all;sort_default=12")
    public default EntrySet getOwnedEvents(CJournalRequest jreq) {
        return getOwnedEntries(jreq, CUSTOM_TYPE_EVENT);
    }

    /**
     * Gets the {@link Entry separators} of this entry.
     *
     * @return The {@link EntrySet} of separators
     */
    @SDL(recurse=false)
    public EntrySet getSeparators(CJournalRequest jreq);

    @SDL(ignore=true)
    public EntryIterator getRelatedEntries(CJournalRequest jreq);

    @SDL(ignore=true)
    public EntryIterator getRelatedGoals(CJournalRequest jreq);

    @SDL(ignore=true)
    public EntryIterator getRelatedMilestones(CJournalRequest jreq);

    /**
     * Get the entries tagged with this entry, without restricting the index entry types.
     * 
     * @return an EntryIterator of the tagged entries
     */
    @SDL(ignore=true)
    public default EntryIterator getEntryLabeledEntries(CJournalRequest jreq) {
        // The empty set is passed on unchanged. The javadoc above describes it as not restricting
        // the types.
        return SdkServiceUtil.getEntryTaggedEntries(this, jreq, ImmutableSet.of());
    }

    /**
     * Get a date the entry has for the {@link DateType} specified. If no such date exists, then return null.
     * 
     * @param dateType
     *        type of date desired
     * @return UTCDisplayDate or null
     */
    @SDL(ignore=true)
    public UTCDisplayDate getStandardDate(DateType dateType);

    public default UTCDisplayDate getDueDate() {
        return getStandardDate(STANDARD_DATE_DUE);
    }

    public default UTCDisplayDate getStartDate() {
        return getStandardDate(STANDARD_DATE_START);
    }

    public default UTCDisplayDate getEndDate() {
        return getStandardDate(STANDARD_DATE_END);
    }

    @SDL(ignore=true)
    public UTCCalendarDateRange getCalendarDateRange(boolean allDay);

    public boolean isComplete();

    public Date getDateCompleted();

    @SDL(tag="completedontime")
    public default boolean wasCompletedOnTime() {
        Date completed = getDateCompleted();
        // A missing completion date or due date counts as not on time. The answer is never true by
        // default.
        if (completed == null) {
            return false;
        }

        UTCDisplayDate due = getDueDate();
        if (due == null) {
            return false;
        }

        final Date dueRaw = due.getDate();
        // Completion exactly at the due instant counts as on time.
        if (completed.equals(dueRaw) || completed.before(dueRaw)) {
            return true;
        }

        return false;
    }
    
    /**
     * Get a summary of the reclassifications that have occurred on the entry.
     * 
     * @return the ReclassificationSummary or null
     */
    @SDL(tag="reclassification")
    public ReclassificationSummary getReclassificationSummary();

    @SDL(ignore=true)
    public EmailAddress getEmailReplyAddress();

    public List<TractionId> getCommentThreadAncestors();

    /**
     * Users mentioned in this entry.
     * 
     * @return UserSet
     */
    @SDL(tag="mentioned", recurse=false, aliases="entry.mentioned:entry.mentionedusers", includeSelectTag=false)
    public UserSet getMentionedUsers();
    
    public LabelGrouper getLabelGrouper();

    /**
     * Gets the {@link LabelNameBucket} matching the given name, if any, based the {@link EntryClass} of this instance.
     *
     * @param name
     *        the name for the bucket in question
     * @return the matching bucket
     */
    @SDL(recurse=false)
    public default LabelNameBucket getLabelNameBucket(@SDL(argumentFormula = "attribute:name") String name) {
        return getEntryClass().getLabelNameBucket(name);
    }

    /**
     * Gets the {@link ReferenceBucket} matching the given name, if any, based the {@link EntryClass} of this instance.
     * 
     * @param name
     *        the name for the bucket in question
     * @return the matching bucket
     */
    @SDL(recurse=false)
    public default ReferenceBucket getReferenceBucket(@SDL(argumentFormula = "attribute:name") String name) {
        return getEntryClass().getReferenceBucket(name);
    }

    public ReferenceGrouper getReferenceGrouper();
    
    /**
     * The {@link CJournalRequest} this entry was loaded with.
     * 
     * @return {@link CJournalRequest}
     */
    @SDL(ignore=true)
    public CJournalRequest getJournalRequest();

    @Override
    @SDL(ignore=true)
    public default Context getContext() {
        // The context always comes from the load request, so an entry loaded with a different
        // request can see a different context.
        return getJournalRequest().getContext();
    }

    /**
     * Enrich the given scope with information about this entry.
     *
     * @param scope
     *        the scope in question
     */
    @SDL(ignore=true)
    public void modifyScopeForEntryResult(Scope scope);

    /**
     * Return the reference that produced this entry.
     */
    @SDL(ignore=true)
    public Reference getSourceReference();

    /**
     * The document id of this entry.
     * 
     * @return the document id
     */
    @Override
    public String getDocumentId();

    @Override
    @SDL(ignore=true)
    public default String getDocumentIdForRequest() {
        // The order matters. An exact instance always requests EXACT even if it is also the
        // current draft. Only non-exact current drafts request DRAFT, and everything else requests
        // PUBLISHED.
        if (isExact()) {
            return getDocumentIdForRequest(RequestMode.EXACT);
        }
        else if (isCurrentDraft()) {
            return getDocumentIdForRequest(RequestMode.DRAFT);
        }
        else {
            return getDocumentIdForRequest(RequestMode.PUBLISHED);
        }
    }

    @Override
    public default String getDocumentDisplayId() {
        return getTractionId().getName();
    }

    @Override
    @SDL(ignore=true)
    public default boolean isValid() {
        return true;
    }

    @Override
    public default Date getDateCreated() {
        return getDate();
    }

    @Override
    public default Date getDateLastModified() {
        return getDateUpdated();
    }

    @SDL(ignore=true)
    public boolean isClaimedBy(IndexEntryType type);

    @SDL(ignore=true)
    public default boolean isClaimedByAny(Iterable<? extends IndexEntryType> types) {
        // A null collection gives false. An empty one also gives false, because the loop never
        // runs.
        if (types == null) {
            return false;
        }

        for (IndexEntryType type : types) {
            if (isClaimedBy(type)) {
                return true;
            }
        }

        return false;
    }

    @SDL(ignore=true)
    public File getShare() throws AuthenticationException, DocumentLoadFailedException;

    @SDL(ignore=true)
    public File getAttachmentsRoot() throws AuthenticationException, DocumentLoadFailedException;

    @SDL(includePaths="entry|", aliases="entry.assignee:task.assignees", recurse=false, includeSelectTag=false)
    public default UserSet getAssignees() {
        return StandardAuthoredUserRole.ASSIGNEE.getUsersForEntry(this);
    }

    @SDL(includePaths="entry|", aliases="entry.invitees:event.invitees", recurse=false, includeSelectTag=false)
    public default UserSet getInvitees() {
        return StandardAuthoredUserRole.INVITEE.getUsersForEntry(this);
    }

    @SDL(includePaths="entry|", aliases="entry.members:goal.members", recurse=false, includeSelectTag=false)
    public default UserSet getMembers() {
        return StandardAuthoredUserRole.MEMBER.getUsersForEntry(this);
    }

    @SDL(includePaths="entry|", aliases="entry.owners:goal.owners", recurse=false, includeSelectTag=false)
    public default UserSet getOwners() {
        return StandardAuthoredUserRole.OWNER.getUsersForEntry(this);
    }

    @SDL(includePaths="entry|", aliases="entry.subscribers:task.subscribers,entry.notifyusers,task.notifyusers", recurse=false, includeSelectTag=false)
    public default UserSet getSubscribers() {
        return StandardAuthoredUserRole.SUBSCRIBER.getUsersForEntry(this);
    }
    
    @SDL(ignore=true)
    public default LabelName getExpectedSingleEntryTag(String indexEntryType) {
        // This reads system labels of the given type from the title item only. When there are
        // several, the first in stream order is used. If there are none, the result is null.
        return getTitleItem().getLabels().getSystem(ImmutableSet.of(indexEntryType)).stream().map(Label::getLabelName).findFirst().orElse(null);
    }

    @SDL(ignore=true)
    public default Entry getExpectedSingleEntryFromEntryTag(CJournalRequest jreq, String indexEntryType) {
        return SdkServiceUtil.getExpectedSingleEntryFromEntryTag(this, jreq, indexEntryType);
    }

    @SDL(ignore=true)
    public EntryField.ValueSet<?> getValues(EntryField field);

    @SDL(ignore=true)
    public Set<IndexEntryType> getClaimingIndexEntryTypes();

    @Override
    @SDL(ignore = true)
    public default Project getContainingProject() {
        return getTractionId().getProject();
    }

    /**
     * Is the other document a version of the same entry.
     * 
     * @param other
     *        the other document to check for a match
     * @return {@code true} if it's an {@link Entry} with the same original id; {@code false} otherwise.
     */
    @Override
    @SDL(ignore = true)
    public default boolean isVersionOfSameDocument(Document other) {
        // Any non-Entry document is never a version of this one.
        if (other instanceof Entry && isVersionOfSameEntry((Entry) other)) {
            return true;
        }
        return false;
    }

    /**
     * Compare the identity of two entry versions.
     * 
     * @param other
     *        instance to compare to
     * @return {@code true} for the same {@link #getOriginalId original entry IDs}
     */
    @SDL(ignore=true)
    public default boolean isVersionOfSameEntry(Entry other) {
        if (other == null) {
            return false;
        }
        // Version identity is based only on the original id. Two different versions of one entry
        // compare as the same.
        if (getOriginalId().equals(other.getOriginalId())) {
            return true;
        }
        return false;
    }

    /**
     * The lists this {@link Entry} is a member of. Separators use the list they belong to; all other entries delegate to
     * {@link ListType#getMemberOfLists(Entry)}.
     *
     * @return a set of {@link ListContext} instances, which may be empty
     */
    @SDL(ignore=true)
    public default Set<ListContext> getMemberOfLists() {
        // Separators belong only to their own list. A missing list context gives an empty set, not
        // null.
        if (this.isSeparator()) {
            final ListContext forSeparator = OrderedListUtil.getListContextOfSeparator(this);
            if (forSeparator == null) {
                return ImmutableSet.of();
            }
            return ImmutableSet.of(forSeparator);
        }

        final ImmutableSet.Builder<ListContext> ret = ImmutableSet.builder();
        // Every configured list type is asked in turn. ImmutableSet drops duplicate contexts
        // reported by more than one type.
        for (ListType type : ServerConfiguration.getInstance().getListTypeFactory().getAll()) {
            ret.addAll(type.getMemberOfLists(this));
        }
        return ret.build();
    }

    /**
     * The {@link ListChanges} that would result if the given labels were added to and removed from this {@link Entry}.
     * Separators never produce changes.
     *
     * @param addedLabelNames The added {@link LabelName}s
     * @param removedLabelNames The removed {@link LabelName}s
     *
     * @return a {@link ListChanges} instance
     */
    @SDL(ignore=true)
    public default ListChanges getMemberOfListChanges(Collection<? extends LabelName> addedLabelNames, Collection<? extends LabelName> removedLabelNames) {
        // Separators never change list membership through labels, whatever labels are given.
        if (this.isSeparator()) {
            return ListChanges.getInstanceForNoChanges();
        }

        final List<ListChanges> all = new ArrayList<>();
        for (ListType type : ServerConfiguration.getInstance().getListTypeFactory().getAll()) {
            all.add(type.getMemberOfEntryListChanges(this, addedLabelNames, removedLabelNames));
        }
        return ListChanges.getCombinedInstance(all);
    }

    /**
     * The lists owned by this entry, collected from {@link ListType#getListsOwnedByEntry(Entry)}.
     *
     * @return a set of {@link ListContext} instances, or {@code null} for a preview without updates
     */
    @SDL(ignore = true)
    public default Set<ListContext> getLists() {
        // A preview with no updates returns null, not an empty set. Callers must tell the two
        // apart.
        if (isPreview() && !hasUpdates()) {
            return null;
        }

        final ImmutableSet.Builder<ListContext> ret = ImmutableSet.builder();
        for (ListType type : ServerConfiguration.getInstance().getListTypeFactory().getAll()) {
            ret.addAll(type.getListsOwnedByEntry(this));
        }
        return ret.build();
    }

    /**
     * Create a {@link NewEdit} of this entry with the default format.
     * 
     * @return {@link NewEdit} instance
     * @throws AuthenticationException
     *         if the edit can not be created.
     */
    @SDL(ignore=true)
    public default NewEdit createNewEdit() throws AuthenticationException {
        return createNewEdit(null);
    }

    /**
     * Create a {@link NewEdit} of this entry.
     * 
     * @param format
     *        the format of the new edit - null is the default
     * @return {@link NewEdit} instance
     * @throws AuthenticationException
     *         if the edit can not be created.
     */
    @SDL(ignore=true)
    public NewEdit createNewEdit(NewContentEntry.ContentFormat format) throws AuthenticationException;

    @SDL(ignore=true)
    public default NewEntry createNewComment(Project postProject) throws AuthenticationException {
        // The comment is created on the title item, so it targets the whole entry.
        return getTitleItem().createNewComment(postProject);
    }

    @SDL(ignore=true)
    public MailReply createMailReply(Project postProject) throws AuthenticationException ;

    @SDL(ignore=true)
    public NewSingleReclassify createNewSingleReclassify() throws AuthenticationException;

    @SDL(ignore=true)
    public NewErasure createNewErasure() throws AuthenticationException;

    @SDL(tag="hasthumbnail")
    public boolean hasThumbnail();

    @SDL(tag="thumbnail.html.image", tagNamespace="thumbnail")
    public Icon getThumbnail();

    /**
     * The moderation state differences between the versions of this {@link Entry}.
     * 
     * @return {@link Collection} of {@link ModerationStateVersionDifferences}
     * @throws AuthenticationException if the user does not have permission
     */
    @SDL(ignore=true)
    @Beta
    public Collection<ModerationStateVersionDifferences> getModerationStateDifferences() throws AuthenticationException;

    /**
     * The current {@link PerVersionModerationState moderation state} versions of this entry.
     * 
     * @return {@link ModerationStateCurrentVersions}
     */
    @SDL(ignore=true)
    @Beta
    public ModerationStateCurrentVersions getCurrentModerationState();

    /**
     * The differences in {@link MetadataDifference metadata} of this entry.
     * 
     * @return {@link MetadataDifferences}
     * @throws AuthenticationException if the user is not authorized to see these differences
     * @throws JournalException if the version information could not be accessed
     */
    @SDL(ignore=true)
    @Beta
    public MetadataDifferences getMetadataDifferences() throws AuthenticationException, JournalException;

    /**
     * The differences in {@link MetadataDifference metadata} between the given version and this one.
     * 
     * @param oldVersion the version to compare with
     * @return {@link MetadataDifferences}
     */
    @SDL(ignore=true)
    @Beta
    public MetadataDifferences getMetadataDifferences(Entry oldVersion);

    /**
     * Get the entries targeted for erasure by this entry.
     * 
     * @param jreq {@link CJournalRequest} to load the entries with
     * @return {@link EntryIterator} of the targeted entries
     */
    @SDL(ignore=true)
    @Beta
    public EntryIterator getErasureTargets(CJournalRequest jreq);

    /**
     * A hash of the entry id and {@link #getLastStateUpdateDate()}, which changes when the entry state is updated.
     */
    @Beta
    public default String getStateHash() {
        // The fqid and the timestamp are combined with XOR, so a change to either one gives a
        // different value. The entry id keeps two entries updated at the same instant from sharing
        // a hash.
        final long value = getTractionId().getFqid() ^ getLastStateUpdateDate().getTime();
        // The 64-bit value is folded into 32 bits by XORing its low and high halves. For example,
        // 0x0000000500000003 gives 3 ^ 5 = 6, which prints as "6". A negative int prints as eight
        // hex digits, because toHexString treats the int as unsigned.
        return Integer.toHexString((int) value ^ (int) (value >> 32));
    }

    /**
     * The date of the last update to the entry state, including reclassifications without visible labels.
     * 
     * @return the latest date
     */
    @Beta
    public default Date getLastStateUpdateDate() {
        // This starts from the version's own date when the instance is an exact version, and from
        // the last update date otherwise. A historic version therefore never reports state changes
        // made after it.
        Date latest;
        if (isExact()) {
            latest = getDate();
        } else {
            latest = getDateUpdated();
        }

        // take the latest date of reclassifications without visible labels
        final ReclassificationIterator ut = getReferences().getReclassifications(Reference.DIRECTION_INCOMING);
        while (ut.hasNext()) {
            final Reclassification n = ut.nextReclassification();
            if (n.hasVisibleLabels()) {
                continue;
            }

            final Date raw = n.getDate();
            // The date only ever moves later. An older reclassification never lowers the value
            // taken from getDate or getDateUpdated. This assumes both of those are non-null,
            // because latest.before would throw otherwise.
            if (latest.before(raw)) {
                latest = raw;
            }
        }

        return latest;
    }

    /**
     * Search data related to the entry.
     * 
     * @return {@link UnifiedSearchResult} instance, or {@code null}
     */
    @Override
    @SDL(ignore=true)
    @Beta
    public UnifiedSearchResult<? extends Entry> getUnifiedSearchResult();

    /**
     * Verify the entry matches the given {@link SearchExpression}.
     * 
     * @return {@code true} if it matches; {@code false} otherwise
     */
    @SDL(ignore=true)
    @Beta
    public boolean matchesSearch(SearchExpression expr);

    @SDL(ignore=true)
    @Beta
    public String getPropertiesRenderingForFulltext();

    @SDL(tag="anchors")
    public default void printAnchors(PrintWriter out) {
        // Two empty anchors are written, one named by the id name and one by the DOM id, so links
        // in either form reach this entry.
        HtmlUtil.printStartTag(out, "A",
                ImmutableMap.of("name", getTractionId().getName()));
        HtmlUtil.printEndTag(out, "A");
        HtmlUtil.printStartTag(out, "A",
                ImmutableMap.of("name", getTractionId().getDomId()));
        HtmlUtil.printEndTag(out, "A");
    }

    @SDL(tag="opengraphhtml")
    public default void printOpengraphMetadataHtml(PrintWriter out, TractionUrlGenerator urlgen) {
        HtmlUtil.printOpenGraphMetaTag(out, "title", getTitleText());
        HtmlUtil.printOpenGraphMetaTag(out, "site_name", getContext().getServer().getName());
        HtmlUtil.printOpenGraphMetaTag(out, "type", "article");
        HtmlUtil.printOpenGraphMetaTag(out, "url", getPermalink(urlgen));
        // The description is a plain-text snippet, so it carries no markup into the meta tag.
        HtmlUtil.printOpenGraphMetaTag(out, "description", getSnippet(TextFormat.TEXT_ONLY));
    }

    @SDL(tag="sendattachments")
    public default void sendAttachments() {
        // The method reference gives a fresh attachment iterator for each iteration of the
        // Iterable.
        Iterable<Attachment> attachments = this::getAttachments;
        this.getContext().getIncludeManager().registerFilesInResponse(attachments);
    }

    @SDL(aliases="entry.color:entry.colorname,goal.color,goal.colorname,milestone.color,milestone.colorname")
    public default String getColor() {
        LabelName color = SdkServiceUtil.getExpectedSingleLabelNameForBucket(this,
                Entry.LABEL_NAME_BUCKET_NAME_COLOR);
        if (color == null) {
            // No color label gives the empty COLOR_NONE string, never null.
            return Entry.COLOR_NONE;
        }
        else {
            // The "color:" prefix is removed case-insensitively. For example, "Color:Red" becomes
            // "red". A name without the prefix is kept whole and lowercased.
            return Strings.CI.removeStart(color.getLocalName(), Entry.LABEL_NAME_PREFIX_COLOR).toLowerCase();
        }
    }

    /**
     * Was this entry retrieved directly from a database query.
     * 
     * @return true if this entry was returned from a query result
     */
    @Beta
    public boolean isFromDbQueryResult();

    /**
     * Does this entry come from loading a reference.
     * 
     * @return true if {@link #getSourceReference()} is not null
     */
    @Beta
    public default boolean isFromReference() {
        if (getSourceReference() == null) {
            return false;
        }

        return true;
    }

    @SDL(ignore=true)
    @Beta
    public default Outline getOutline(int minimumLevel, int maximumLevel, String rootTitleDomId) {
        ItemIterator iter = getSummaryItems();
        // An entry with no summary items gets an empty outline. Items whose heading is outside the
        // level range add nothing.
        if (!iter.hasNext()) {
            return SimpleOutline.createEmptyInstance(rootTitleDomId);
        } else {
            List<Heading> headings = new ArrayList<>();
            do {
                final Item item = iter.next();
                final Heading heading = item.getHeading(minimumLevel, maximumLevel);
                if (heading != null) {
                    headings.add(heading);
                }
            } while (iter.hasNext());
            return SimpleOutline.createInstance(rootTitleDomId, headings);
        }
    }


    /**
     * The text format of the renderer set this entry was loaded with.
     * 
     * @return TextFormat
     */
    @SDL(ignore=true)
    @Beta
    public default TextFormat getLoadedTextFormat() {
        return getJournalRequest().getRendererSet().getTextFormat();
    }

    @SDL(tag="body")
    @Beta
    public default void printBody(PrintWriter out) throws IOException {
        // The item contents are joined with newlines, and null block contents are skipped rather
        // than printed.
        StringUtil.getNullSkippingJoiner('\n').appendTo(out, getBodyItems().stream().map(Item::getBlockContent).iterator());
    }

    @SDL(tag="bodyhtmltext")
    @Beta
    public default void printBodyHtmlText(PrintWriter out) throws IOException {
        StringUtil.getNullSkippingJoiner("<BR>").appendTo(out, getBodyItems().stream().map(Item::getContentHtmlText).iterator());
    }
    
    @SDL(tag="bodytext")
    @Beta
    public default void printBodyText(PrintWriter out) throws IOException {
        StringUtil.getNullSkippingJoiner('\n').appendTo(out,
                getBodyItems().stream().map(Item::getContentHtmlText).iterator());
    }

    /**
     * The names of the {@link Type entry types}.
     */
    static class TypeName {

        public static final String STAR = "*";

        public static final String CONTENT = "content";
        public static final String ARTICLE_CONTENT = "articlecontent";
        public static final String UPDATE = "update";
        public static final String SINGLE_RECLASSIFICATION = "singlereclassification";
        public static final String MULTI_RECLASSIFICATION = "multireclassification";
        public static final String EXCISE = "excise";
        public static final String EMAIL_RECORD = "emailrecord";
        public static final String EMAIL_CONTENT = "emailcontent";
        public static final String EMAIL_RECEIVED = "emailreceived";
        public static final String COMMENT = "comment";

        public static final String PUBLISH = "publish";
        public static final String UNPUBLISH = "unpublish";
        public static final String LOCK = "lock";
        public static final String UNLOCK = "unlock";
        public static final String HIDE = "hide";
        public static final String SHOW = "show";
        public static final String FOLLOW = "follow";
        public static final String UNFOLLOW = "unfollow";
        public static final String PROXY = "proxy";
        public static final String TEMPLATE = "template";

        public static final String EMAIL = "email";
        public static final String ARTICLE = "article";
        public static final String RECLASSIFICATION = "reclassification";

        public static final String MODERATION = "moderation";

        public static final String OTHER = "other";

        /**
         * Provide an int value corresponding to the type or *.
         * 
         * @param type
         *        the string form of the name.
         * @return the numerical value, or -1 if this is a '*' or -2 if it isn't known.
         */
        public static final int toType(String type) {
            // A null name reaches case null and maps to UNKNOWN. "*" gives STAR, which is -1 and
            // distinct from UNKNOWN.
            return switch (type) {
                case CONTENT -> Entry.Type.CONTENT;
                case ARTICLE_CONTENT -> Entry.Type.ARTICLE_CONTENT;
                case UPDATE -> Entry.Type.UPDATE;
                case SINGLE_RECLASSIFICATION -> Entry.Type.SINGLE_RECLASSIFICATION;
                case MULTI_RECLASSIFICATION -> Entry.Type.MULTI_RECLASSIFICATION;
                case EXCISE -> Entry.Type.EXCISE;
                case EMAIL_RECORD -> Entry.Type.EMAIL_RECORD;
                case EMAIL_CONTENT -> Entry.Type.EMAIL_CONTENT;
                case EMAIL_RECEIVED -> Entry.Type.EMAIL_RECEIVED;
                case COMMENT -> Entry.Type.COMMENT;
                case PUBLISH -> Entry.Type.PUBLISH;
                case UNPUBLISH -> Entry.Type.UNPUBLISH;
                case LOCK -> Entry.Type.LOCK;
                case UNLOCK -> Entry.Type.UNLOCK;
                case HIDE -> Entry.Type.HIDE;
                case SHOW -> Entry.Type.SHOW;
                case FOLLOW -> Entry.Type.FOLLOW;
                case UNFOLLOW -> Entry.Type.UNFOLLOW;
                case STAR -> Entry.Type.STAR;
                case OTHER -> Entry.Type.OTHER;
                case PROXY -> Entry.Type.PROXY;
                case TEMPLATE -> Entry.Type.TEMPLATE;
                case null, default -> Entry.Type.UNKNOWN;
            };
        }

        /**
         * Parses the string to unique names of valid type names handled by this class.
         * 
         * @param types
         *        the string to parse
         * @return An immutable empty set when there are no names, otherwise the valid parsed names in order
         */
        public static final Set<String> toValidTypeNames(String types) {
            // A blank input gives an immutable empty set, while any other input gives a mutable
            // LinkedHashSet. A duplicate name is kept once and input order is preserved.
            if (StringUtils.isBlank(types)) {
                return ImmutableSet.of();
            }
            final Set<String> ret = new LinkedHashSet<>();
            NativeTypeConversion.string2list(types, ret);
            // "*" is kept here because it maps to STAR, not UNKNOWN. Group names such as "email"
            // are dropped, because only toTypes expands them.
            ret.removeIf(type -> {
                if (TypeName.toType(type) == Entry.Type.UNKNOWN) {
                    return true;
                }

                return false;
            });
            return ret;
        }

        public static final Set<Integer> toTypes(String types) {
            // Null passes through as null, which is different from an empty set. An empty string
            // parses to an empty set.
            if (types == null) {
                return null;
            }

            final Set<String> typeNames = new LinkedHashSet<>();
            NativeTypeConversion.string2list(types, typeNames);
            return toTypes(typeNames);
        }

        public static final Set<Integer> toTypes(Set<String> typeNames) {
            if (typeNames == null) {
                return null;
            }

            final Set<Integer> types = new LinkedHashSet<>();
            for (String typeName : typeNames) {
                final int type = toType(typeName);

                // correctly parsed
                if (type != Entry.Type.UNKNOWN) {
                    types.add(type);
                    continue;
                }

                // fallback to group names
                switch (StringUtils.defaultString(typeName)) {
                    case com.bralatix.sdk.Entry.TypeName.EMAIL:
                        // "email" covers the record and content types but not EMAIL_RECEIVED.
                        // "reclassification" gives both reclassification codes, and "moderation"
                        // gives the six moderation operation codes.
                        types.add(Entry.Type.EMAIL_RECORD);
                        types.add(Entry.Type.EMAIL_CONTENT);
                        break;
                    case com.bralatix.sdk.Entry.TypeName.ARTICLE:
                        types.add(Entry.Type.ARTICLE_CONTENT);
                        break;
                    case com.bralatix.sdk.Entry.TypeName.RECLASSIFICATION:
                        types.add(Entry.Type.SINGLE_RECLASSIFICATION);
                        types.add(Entry.Type.MULTI_RECLASSIFICATION);
                        break;
                    case com.bralatix.sdk.Entry.TypeName.MODERATION:
                        types.add(Entry.Type.PUBLISH);
                        types.add(Entry.Type.UNPUBLISH);
                        types.add(Entry.Type.LOCK);
                        types.add(Entry.Type.UNLOCK);
                        types.add(Entry.Type.HIDE);
                        types.add(Entry.Type.SHOW);
                        break;
                }
            }

            return types;
        }
    }

    /**
     * The system entry types and their categorizations.
     */
    static class Type {

        /**
         * The numbers are fixed codes, and not every one is listed here: 6, 7 and 18 to 29 are
         * absent. The negative codes are reserved for STAR, UNKNOWN and OTHER, so real types are
         * non-negative.
         */
        public static final int CONTENT = 0;
        public static final int ARTICLE_CONTENT = 100;
        public static final int UPDATE = 1;
        public static final int SINGLE_RECLASSIFICATION = 2;
        public static final int MULTI_RECLASSIFICATION = 3;
        public static final int EXCISE = 4;
        public static final int EMAIL_RECORD = 5;
        public static final int EMAIL_CONTENT = 150;
        public static final int EMAIL_RECEIVED = 151;

        public static final int PUBLISH = 8;
        public static final int UNPUBLISH = 9;
        public static final int LOCK = 10;
        public static final int UNLOCK = 11;
        public static final int HIDE = 12;
        public static final int SHOW = 13;
        public static final int FOLLOW = 14;
        public static final int UNFOLLOW = 15;

        public static final int PROXY = 16;
        public static final int TEMPLATE = 17;

        public static final int COMMENT = 30;

        /**
         * A search-only entry type indicating no entry type filtering should be applied.
         */
        public static final int STAR = -1;
        /**
         * Indicates the entry type is not known.
         */
        public static final int UNKNOWN = -2;
        /**
         * OTHER is negative like the search markers, but it is treated as content by isContent and
         * typeCanBeModerated.
         */
        public static final int OTHER = -3;

        public static final boolean typeCanBeModerated(int type) {
            return switch (type) {
                case com.bralatix.sdk.Entry.Type.CONTENT,
                     com.bralatix.sdk.Entry.Type.UPDATE,
                     com.bralatix.sdk.Entry.Type.ARTICLE_CONTENT,
                     com.bralatix.sdk.Entry.Type.TEMPLATE,
                     com.bralatix.sdk.Entry.Type.OTHER,
                     com.bralatix.sdk.Entry.Type.EMAIL_RECORD,
                     com.bralatix.sdk.Entry.Type.EMAIL_CONTENT ->
                    true;
                default ->
                    false;
            };
        }

        /**
         * This is an exclusion list. Any code not listed is editable, including unknown codes and
         * TEMPLATE and COMMENT.
         */
        public static final boolean typeCanBeEdited(int type) {
            return switch (type) {
                case com.bralatix.sdk.Entry.Type.SINGLE_RECLASSIFICATION ->
                    false;
                case com.bralatix.sdk.Entry.Type.MULTI_RECLASSIFICATION ->
                    false;
                case com.bralatix.sdk.Entry.Type.EXCISE ->
                    false;
                case com.bralatix.sdk.Entry.Type.EMAIL_RECORD ->
                    false;
                case com.bralatix.sdk.Entry.Type.PUBLISH ->
                    false;
                case com.bralatix.sdk.Entry.Type.UNPUBLISH ->
                    false;
                case com.bralatix.sdk.Entry.Type.LOCK ->
                    false;
                case com.bralatix.sdk.Entry.Type.UNLOCK ->
                    false;
                case com.bralatix.sdk.Entry.Type.HIDE ->
                    false;
                case com.bralatix.sdk.Entry.Type.SHOW ->
                    false;
                case com.bralatix.sdk.Entry.Type.FOLLOW ->
                    false;
                case com.bralatix.sdk.Entry.Type.UNFOLLOW ->
                    false;
                case com.bralatix.sdk.Entry.Type.PROXY ->
                    false;
                default ->
                    true;
            };
        }

        /**
         * These are the same codes that typeCanBeMoved excludes. An entry needs an administrator
         * to erase exactly when it cannot be moved.
         */
        public static final boolean requiresAdministratorToErase(int type) {
            return switch (type) {
                case com.bralatix.sdk.Entry.Type.SINGLE_RECLASSIFICATION,
                     com.bralatix.sdk.Entry.Type.MULTI_RECLASSIFICATION,
                     com.bralatix.sdk.Entry.Type.EXCISE,
                     com.bralatix.sdk.Entry.Type.EMAIL_RECORD,
                     com.bralatix.sdk.Entry.Type.PUBLISH,
                     com.bralatix.sdk.Entry.Type.UNPUBLISH,
                     com.bralatix.sdk.Entry.Type.LOCK,
                     com.bralatix.sdk.Entry.Type.UNLOCK,
                     com.bralatix.sdk.Entry.Type.HIDE,
                     com.bralatix.sdk.Entry.Type.SHOW,
                     com.bralatix.sdk.Entry.Type.FOLLOW,
                     com.bralatix.sdk.Entry.Type.UNFOLLOW,
                     com.bralatix.sdk.Entry.Type.PROXY ->
                    true;
                default ->
                    false;
            };
        }

        /**
         * The given type may be moved to a different project.
         * 
         * @param type
         *        the numerical type
         * @return true if it can be moved
         */
        public static final boolean typeCanBeMoved(int type) {
            return switch (type) {
                case com.bralatix.sdk.Entry.Type.SINGLE_RECLASSIFICATION,
                     com.bralatix.sdk.Entry.Type.MULTI_RECLASSIFICATION,
                     com.bralatix.sdk.Entry.Type.EXCISE,
                     com.bralatix.sdk.Entry.Type.EMAIL_RECORD,
                     com.bralatix.sdk.Entry.Type.PUBLISH,
                     com.bralatix.sdk.Entry.Type.UNPUBLISH,
                     com.bralatix.sdk.Entry.Type.LOCK,
                     com.bralatix.sdk.Entry.Type.UNLOCK,
                     com.bralatix.sdk.Entry.Type.HIDE,
                     com.bralatix.sdk.Entry.Type.SHOW,
                     com.bralatix.sdk.Entry.Type.FOLLOW,
                     com.bralatix.sdk.Entry.Type.UNFOLLOW,
                     com.bralatix.sdk.Entry.Type.PROXY ->
                    false;
                default ->
                    true;
            };
        }

        /**
         * Get the name of a type in the defined set of values.
         * 
         * @param type
         *        the integer type value; if the value is not found, a null is returned.
         * @return the name of the given type
         */
        public static final String toName(int type) {
            // Every TypeName constant has a case here except the group names and "other" variants,
            // so for example toName(100) gives "articlecontent". Unlisted codes, including
            // UNKNOWN, give null.
            return switch (type) {
                case com.bralatix.sdk.Entry.Type.CONTENT ->
                    com.bralatix.sdk.Entry.TypeName.CONTENT;
                case com.bralatix.sdk.Entry.Type.ARTICLE_CONTENT ->
                    com.bralatix.sdk.Entry.TypeName.ARTICLE_CONTENT;
                case com.bralatix.sdk.Entry.Type.UPDATE ->
                    com.bralatix.sdk.Entry.TypeName.UPDATE;
                case com.bralatix.sdk.Entry.Type.SINGLE_RECLASSIFICATION ->
                    com.bralatix.sdk.Entry.TypeName.SINGLE_RECLASSIFICATION;
                case com.bralatix.sdk.Entry.Type.MULTI_RECLASSIFICATION ->
                    com.bralatix.sdk.Entry.TypeName.MULTI_RECLASSIFICATION;
                case com.bralatix.sdk.Entry.Type.EXCISE ->
                    com.bralatix.sdk.Entry.TypeName.EXCISE;
                case com.bralatix.sdk.Entry.Type.EMAIL_RECORD ->
                    com.bralatix.sdk.Entry.TypeName.EMAIL_RECORD;
                case com.bralatix.sdk.Entry.Type.EMAIL_CONTENT ->
                    com.bralatix.sdk.Entry.TypeName.EMAIL_CONTENT;
                case com.bralatix.sdk.Entry.Type.EMAIL_RECEIVED ->
                    com.bralatix.sdk.Entry.TypeName.EMAIL_RECEIVED;
                case com.bralatix.sdk.Entry.Type.COMMENT ->
                    com.bralatix.sdk.Entry.TypeName.COMMENT;
                case com.bralatix.sdk.Entry.Type.PUBLISH ->
                    com.bralatix.sdk.Entry.TypeName.PUBLISH;
                case com.bralatix.sdk.Entry.Type.UNPUBLISH ->
                    com.bralatix.sdk.Entry.TypeName.UNPUBLISH;
                case com.bralatix.sdk.Entry.Type.LOCK ->
                    com.bralatix.sdk.Entry.TypeName.LOCK;
                case com.bralatix.sdk.Entry.Type.UNLOCK ->
                    com.bralatix.sdk.Entry.TypeName.UNLOCK;
                case com.bralatix.sdk.Entry.Type.HIDE ->
                    com.bralatix.sdk.Entry.TypeName.HIDE;
                case com.bralatix.sdk.Entry.Type.SHOW ->
                    com.bralatix.sdk.Entry.TypeName.SHOW;
                case com.bralatix.sdk.Entry.Type.FOLLOW ->
                    com.bralatix.sdk.Entry.TypeName.FOLLOW;
                case com.bralatix.sdk.Entry.Type.UNFOLLOW ->
                    com.bralatix.sdk.Entry.TypeName.UNFOLLOW;
                case com.bralatix.sdk.Entry.Type.STAR ->
                    com.bralatix.sdk.Entry.TypeName.STAR;
                case com.bralatix.sdk.Entry.Type.OTHER ->
                    com.bralatix.sdk.Entry.TypeName.OTHER;
                case com.bralatix.sdk.Entry.Type.PROXY ->
                    com.bralatix.sdk.Entry.TypeName.PROXY;
                case com.bralatix.sdk.Entry.Type.TEMPLATE ->
                    com.bralatix.sdk.Entry.TypeName.TEMPLATE;
                default ->
                    null;
            };
        }

        /**
         * Categorization of types that are normal, i.e. non- {@link #typeIsSystem(int) system}
         * 
         * @return {@code !}{@link #typeIsSystem(int)}
         */
        public static final boolean typeIsNormal(int type) {
            return !typeIsSystem(type);
        }

        /**
         * Categorization of system entry types.
         * 
         * @param type
         *        the numeric index for the type to check
         * @return true if this is a system type of entry
         */
        public static final boolean typeIsSystem(int type) {
            // UPDATE counts as a system type, but EXCISE, EMAIL_RECORD and TEMPLATE do not. So
            // isNormal is true for erasures, email records and templates.
            return switch (type) {
                case UPDATE,
                     SINGLE_RECLASSIFICATION,
                     MULTI_RECLASSIFICATION,
                     PUBLISH,
                     UNPUBLISH,
                     LOCK,
                     UNLOCK,
                     HIDE,
                     SHOW,
                     FOLLOW,
                     UNFOLLOW,
                     PROXY ->
                    true;
                default ->
                    false;
            };
        }
    }

    public default String getEntryTypeName() {
        return Type.toName(getEntryType());
    }

    public default String getDisplayType() {
        final EntryClass entryClass = getEntryClass();
        // A null class name is treated like the default class. Named pages show as "page", and
        // otherwise the system type name is used.
        if (entryClass.isDefault() || entryClass.getName() == null) {
            if (hasPageNames()) {
                return "page";
            } else {
                return getEntryTypeName();
            }
        } else {
            return entryClass.getName();
        }
    }

    @Beta
    @SDL(tag="typedisplayname")
    public default String getContentEntryTypeDisplayText() {
        return getContentEntryTypeDisplayText(ContentEntryTypeDisplayTextMode.SINGULAR);
    }

    @Beta
    @SDL(ignore=true)
    public default String getContentEntryTypeDisplayText(ContentEntryTypeDisplayTextMode mode) {
        // A null mode falls back to SINGULAR.
        if (mode == null) {
            mode = ContentEntryTypeDisplayTextMode.SINGULAR;
        }
        
        // System types get i18n keys built from their type name. For example, an update uses
        // "object_single_update". Non-system types use the mode's class-based text.
        if (isSystem()) {
            return switch (mode) {
                case SINGULAR ->
                    i18n.core("object_single_" + getEntryTypeName());
                case SINGULAR_INDEFINITE ->
                    i18n.core("object_single_indefinite_" + getEntryTypeName());
            };
        } else {
            return mode.getDisplayText(this);
        }
    }

    @Beta
    @SDL(tag="threadentrytype")
    public default int getThreadEntryType() {
        if (isComment()) {
            // For a comment, the type is taken from its root item's entry, so a whole thread
            // reports the type of the entry that started it.
            return getCommentRoot().getEntry().getEntryType();
        } else {
            return getEntryType();
        }
    }

    @Beta
    @SDL(tag="threadentrytypename")
    public default String getThreadEntryTypeName() {
        if (isComment()) {
            return getCommentRoot().getEntry().getEntryTypeName();
        } else {
            return getEntryTypeName();
        }
    }

    /**
     * The singular display name of the thread's entry type; for comments, the type of the comment root entry.
     * @return type display name
     * @see #getThreadEntryTypeName()
     * @see #getContentEntryTypeDisplayText()
     */
    @Beta
    @SDL(tag="threadtypedisplayname")
    public default String getThreadEntryTypeDisplayName() {
        return getEntryThreadTypeDisplayName(ContentEntryTypeDisplayTextMode.SINGULAR);
    }

    /**
     * Returns the display text of the thread's entry type in the given mode. For comments it is the display text of the comment
     * root entry, otherwise {@link #getContentEntryTypeDisplayText(ContentEntryTypeDisplayTextMode)}.
     * 
     * @see #getThreadEntryTypeDisplayName()
     * @see #getContentEntryTypeDisplayText()
     * 
     * @param displayTextMode the display text mode
     * @return type display name
     */
    @Beta
    @SDL(ignore=true)
    public default String getEntryThreadTypeDisplayName(ContentEntryTypeDisplayTextMode displayTextMode) {
        if (isComment()) {
            // This recurses through the root entry. It ends because a comment root's entry is
            // expected not to be a comment.
            return getCommentRoot().getEntry().getEntryThreadTypeDisplayName(displayTextMode);
        } else {
            return getContentEntryTypeDisplayText(displayTextMode);
        }
    }
    
    @SDL(tag="hasunpublishedcommenttarget")
    public default boolean hasUnpublishedCommentTarget() {
        // This is true only for comments whose target entry is not published. The target is never
        // read for entries that are not comments.
        if (isComment() && !getCommentTarget().getEntry().isPublished()) {
            return true;
        }

        return false;
    }
}
