package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.mail.input.IdDirectiveRule;
import com.bralatix.sdk.mail.input.UserDirectiveRule;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.token.EntryDecorator;
import com.bralatix.sdk.token.EntryFieldRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.DateUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang3.StringUtils;

@SDL
public class EntryClass extends ConfiguredElement {

  /**
   * The name of the special entry property on an entry that contains the
   * class of the entry (as read from the configuration).
   */
  public static final String ENTRY_CLASS_ENTRY_PROP_NAME = "_class";

  /**
   * The name of the default entry class.
   */
  public static final String DEFAULT_ENTRY_CLASS = "_default";

  /**
   * The property name used to specify the type of form rendered for the
   * creation of a new entry.
   */
  public static final String NEW_ENTRY_TYPE_PROP_NAME = "newentry_type";

  /**
   * The property name used to specify the type of form rendered for editing
   * entries.
   */
  public static final String EDIT_ENTRY_TYPE_PROP_NAME = "editentry_type";

  /**
   * The property name used to specify the type of form rendered for creating a
   * new comment.
   */
  public static final String COMMENT_TYPE_PROP_NAME = "comment_type";

  /**
   * The property name used to specify the type of form rendered for creating a
   * reply to an entry via email.
   */
  public static final String EMAIL_REPLY_TYPE_PROP_NAME = "emailreply_type";

  /**
   * The property name used to specify the key used to cache the display
   * properties for a window.
   */
  public static final String WINDOW_FEATURES_KEY_PROP_NAME = "window_features_key";

  /**
   * The property name used to specify the display properties for a window.
   */
  public static final String WINDOW_FEATURES_PROP_NAME = "window_features";

  /**
   * The property name used to specify the name of a window.
   */
  public static final String WINDOW_NAME_PROP_NAME = "window_name";

  public static final String DEFAULT_WINDOW_FEATURES_KEY = null;

  public static final String DEFAULT_WINDOW_FEATURES = null;

  public static final String DEFAULT_WINDOW_NAME = null;

  /**
   * Whether entries of this class count as article entries (for searching).
   * 
   * @deprecated Use {@link #PROP_NAME_INDEX_ENTRY_TYPE_CONTENT}.
   */
  @Deprecated
  public static final String PROP_NAME_CUSTOM_ENTRY_TYPE_IS_ARTICLE = "custom_entry_type_is_article";

  /**
   * Whether entries of this class count as comment entries (for searching).
   * 
   * @deprecated Use {@link #PROP_NAME_INDEX_ENTRY_TYPE_COMMENT}.
   */
  @Deprecated
  public static final String PROP_NAME_CUSTOM_ENTRY_TYPE_IS_COMMENT = "custom_entry_type_is_comment";

  /**
   * If true (default), the entries of this class belong to the normal index
   * entry type family.
   */
  public static final String PROP_NAME_INDEX_ENTRY_TYPE_NORMAL = "index_entry_type_normal";

  /**
   * If true, entries of this class are eligible for the content index entry
   * type (for searching).
   * 
   * {@link #PROP_NAME_CUSTOM_ENTRY_TYPE_IS_ARTICLE} will be inferred if this is
   * not specified explicitly.
   */
  public static final String PROP_NAME_INDEX_ENTRY_TYPE_CONTENT = "index_entry_type_content";

  /**
   * If true, entries of this class are eligible for the comment index entry
   * type (for searching).
   * 
   * {@link #PROP_NAME_CUSTOM_ENTRY_TYPE_IS_COMMENT} will be inferred if this is
   * not specified explicitly.
   */
  public static final String PROP_NAME_INDEX_ENTRY_TYPE_COMMENT = "index_entry_type_comment";

  /**
   * The name of the property used to specify the form name used to create a new
   * entry.
   * 
   */
  public static final String PROP_NAME_NEWENTRY_FORM = "newentry_form";

  /**
   * The name of the property used to specify the form name used to create a
   * comment.
   * 
   */
  public static final String PROP_NAME_COMMENT_FORM = "comment_form";

  /**
   * The name of the property used to specify the form name used to reply to an
   * entry by email.
   * 
   */
  public static final String PROP_NAME_EMAILREPLY_FORM = "emailreply_form";

  /**
   * The name of the property used to specify the form name used to edit an
   * entry.
   * 
   */
  public static final String PROP_NAME_EDITENTRY_FORM = "editentry_form";

  /**
   * The name of the property namespace where the subject id directive rules
   * for mail entry routing are found.
   */
  public static final String PROP_NAMESPACE_MAIL_ENTRY_ROUTING_SUBJECT_ID_DIRECTIVE_RULE = "mail_entry_routing_subject_id_directive_rule";

  public static final String PROP_NAMESPACE_MAIL_ENTRY_ROUTING_SUBJECT_USER_DIRECTIVE_RULE = "mail_entry_routing_subject_user_directive_rule";

  /**
   * Whether entries of this type can be posted via email
   */
  public static final String PROP_NAME_SUPPORTS_MAIL_ENTRY_POSTING = "supports_mail_entry_posting";

  /**
   * Whether the display of the comment title should be suppressed for this
   * entry class
   */
  public static final String PROP_NAME_HIDE_COMMENT_TITLE = "hide_comment_title";

  /**
   * Whether the line with entry title in general entry view (a.k.a. top of the
   * indented thread presentation) should be hidden
   */
  public static final String PROP_NAME_HIDE_ENTRY_TITLE_FLATTENED_THREAD = "hide_entry_title_flattened_thread";

  /**
   * Text to be used for link to the new entry dialog
   */
  public static final String PROP_NAME_NEWENTRY_LINK_TEXT = "newentry_link_text";

  /**
   * Text to be used for link to the comment dialog
   */
  public static final String PROP_NAME_COMMENT_LINK_TEXT = "comment_link_text";

  /**
   * Text to be used for link to the reply by email dialog
   */
  public static final String PROP_NAME_EMAILREPLY_LINK_TEXT = "emailreply_link_text";

  /**
   * Text to be used for link to the edit dialog
   */
  public static final String PROP_NAME_EDITENTRY_LINK_TEXT = "editentry_link_text";

  /**
   * Whether in adding/replying to an entry you should be taken directly to the
   * form for the type.
   */
  public static final String PROP_NAME_PREFER_CUSTOM_ENTRY_TYPE = "prefer_custom_entry_type";

  /**
   * The name of the view type used to render comments in the threaded view.
   */
  public static final String PROP_NAME_COMMENT_THREAD_VIEW_TYPE = "comment_thread_view_type";

  /**
   * The name of the view type used to render share documents comments under
   * the entry.
   */
  public static final String PROP_NAME_ENTRY_SHARE_DOCUMENTS_VIEW_TYPE = "entry_share_documents_view_type";

  /**
   * Whether entries of this type, when sent by mail with no body should use the
   * subject as the content.
   * 
   * The default is true.
   */
  public static final String PROP_NAME_MAIL_ENTRY_USE_TITLE_AS_CONTENT_ON_EMPTY_MESSAGE = "mail_entry_use_title_as_content_on_empty_message";

  /**
   * The name of the property namespace where the default labels for mail
   * entries are found.
   */
  public static final String PROP_NAMESPACE_MAIL_ENTRY_DEFAULT_LABELS_RS = "mail_entry_default_labels_rs";

  // standard dates defined in this class

  private static final String PROP_NAMESPACE_STANDARD_DATE = "standard_date";

  private static final String PROP_NAMESPACE_STANDARD_DATE_ENTRY_PROPERTY = "entry_property";

  private static final String PROP_NAMESPACE_STANDARD_DATE_NAMESPACE_ALLDAY_ENTRY_PROPERTY = "allday_entry_property";

  /**
   * The standard date name used as the start of the calendar date range.
   */
  private static final String PROP_NAME_CALENDAR_DATE_RANGE_START_STANDARD_DATE_NAME = "calendar_date_range_start_standard_date_name";

  /**
   * The standard date name used as the end of the calendar date range.
   */
  private static final String PROP_NAME_CALENDAR_DATE_RANGE_END_STANDARD_DATE_NAME = "calendar_date_range_end_standard_date_name";

  /**
   * The name of the property used to specify the decorator name used when the
   * token rendering framework wishes to add formatting information to the
   * output string.
   * 
   * The name is used to find the object instance in a {@link TokenRendererSet}.
   * 
   */
  private static final String PROP_NAME_ENTRY_DECORATOR = "entry_decorator";

  /**
   * The list of label name buckets used to broadly categorize labels to support
   * table view and more.
   */
  private static final String PROP_NAME_LABELNAME_BUCKETS = "labelname_buckets";

  /**
   * The list of reference buckets used to broadly categorize references to
   * support table view and more.
   */
  private static final String PROP_NAME_REFERENCE_BUCKETS = "reference_buckets";

  /**
   * If this is false, do not use as a "normal" place to post entries, etc. Use
   * for things like system entry classes we don't want people to pick.
   */
  private static final String PROP_NAME_NORMAL_ACTION_TARGET = "normal_action_target";

  /*
   * Constant for 25 hours in ms so a one day range that ends at the point in
   * time 23:59:59 on the proper day will have a true end date that actually
   * goes into the next day which is needed for iCal.
   */
  private static final long HOURS_25_IN_MS = 25L * 60 * 60 * 1000;

  // built-in standard date names

  private static final String STANDARD_DATE_NAME_CREATED = "created";

  private static final String STANDARD_DATE_NAME_LAST_MODIFIED = "lastmodified";

  private static final String STANDARD_DATE_NAME_SORTING = "sorting";

  private static final String STANDARD_DATE_NAME_COMPLETED = "completed";

  /**
   * A UTCDisplayDate read from an entry property, equal to any UTCDisplayDate
   * with the same date and all-day flag.
   */
  private static final class EntryPropertiesUTCDisplayDate implements UTCDisplayDate {

    private final String standardDateName;

    private final String dateEntryPropertyName;

    private final Date date;

    private final boolean allDay;

    private EntryPropertiesUTCDisplayDate(String standardDateName, String dateEntryPropertyName, Date date,
        boolean allDay) {
      this.standardDateName = standardDateName;
      this.dateEntryPropertyName = dateEntryPropertyName;
      this.date = date;
      this.allDay = allDay;
    }

    @Override
    public final Date getDate() {
      return date;
    }

    @Override
    public final boolean isAllDay() {
      return allDay;
    }

    @Override
    public final boolean equals(Object other) {
      // Equality accepts any UTCDisplayDate, not just this class, and compares only the date and
      // all-day flag. The standard date name and the property name are ignored, so two dates read
      // from different properties are equal if their values match.
      if (!(other instanceof UTCDisplayDate)) {
        return false;
      }

      UTCDisplayDate otherDate = (UTCDisplayDate) other;

      if (!otherDate.getDate().equals(date)) {
        return false;
      }

      if (otherDate.isAllDay() != allDay) {
        return false;
      }

      return true;
    }

    @Override
    public final int hashCode() {
      // The hash uses only the date and all-day flag, matching equals. Other implementations of
      // UTCDisplayDate must hash the same way for equality across types to be consistent in hashed
      // collections.
      int hash = 1;
      hash = hash * 31 + date.hashCode();
      hash = hash * 31 + Boolean.valueOf(allDay).hashCode();
      return hash;
    }

    @Override
    public final String toString() {
      StringBuilder ret = new StringBuilder();

      ret.append(standardDateName);
      ret.append(" -> ");

      ret.append(dateEntryPropertyName);
      ret.append(": ");

      // The date is formatted in GMT, so toString output does not vary with the server's default
      // time zone.
      DateFormat format = DateFormat.getInstance();
      format.setTimeZone(DateUtil.GMT);
      ret.append(format.format(date));

      if (allDay) {
        ret.append(" (all day)");
      }

      return ret.toString();
    }
  }

  private static final class SimpleStandardEntryDateEntryPropertyDefinition
      implements StandardEntryDateEntryPropertyDefinition {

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
      return datePropertyName;
    }

    @Override
    public final String getAllDayEntryPropertyName() {
      return allDayPropertyName;
    }

    @Override
    public final boolean getAllDayDefault() {
      return defaultAllDay;
    }
  }

  @SuppressWarnings("deprecation")
  private static final String getStandardDatePropertyName(String standardDateName, String subPropName) {
    return PropNamespace.ns(PropNamespace.ns(PROP_NAMESPACE_STANDARD_DATE, standardDateName),
        PropNamespace.ns(PROP_NAMESPACE_STANDARD_DATE_ENTRY_PROPERTY, subPropName));
  }

  @SuppressWarnings("deprecation")
  private static final String getStandardDateAllDayPropertyName(String standardDateName, String subPropName) {
    return PropNamespace.ns(PropNamespace.ns(PROP_NAMESPACE_STANDARD_DATE, standardDateName),
        PropNamespace.ns(PROP_NAMESPACE_STANDARD_DATE_NAMESPACE_ALLDAY_ENTRY_PROPERTY, subPropName));
  }

  /**
   * Get the entry class for _default
   */
  public static final EntryClass getDefaultEntryClass() {
    return ServerConfiguration.getInstance().getSdkFactory().getEntryClass(DEFAULT_ENTRY_CLASS);
  }

  protected static final FormFactory getFormFactory(String formName) {
    return ServerConfiguration.getInstance().getDataFactory().getFormFactory(formName);
  }

  private final ArrayList<IdDirectiveRule> idDirectives;

  private final List<UserDirectiveRule> userDirectives;

  private final Set<String> labelNameBucketNames;

  private final Set<String> referenceBucketNames;

  public EntryClass() {
    idDirectives = new ArrayList<IdDirectiveRule>();
    userDirectives = new CopyOnWriteArrayList<UserDirectiveRule>();
    labelNameBucketNames = new CopyOnWriteArraySet<String>();
    referenceBucketNames = new CopyOnWriteArraySet<String>();
  }

  @Override
  public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
    // Configuration is never reported valid here.
    return false;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void setConfiguration(Configuration config) {
    super.setConfiguration(config);

    // Rules are loaded into the same lists on every call to setConfiguration. The id rules go into
    // a plain ArrayList, unlike the copy-on-write collections used for the others, so they are
    // loaded and copied only while holding the list's lock.
    synchronized (idDirectives) {
      ComplexPropertyList.loadList(null,
          new ReadOnlyPropStore(config.getSubSpace(PROP_NAMESPACE_MAIL_ENTRY_ROUTING_SUBJECT_ID_DIRECTIVE_RULE)),
          IdDirectiveRule.class, idDirectives);
    }

    ComplexPropertyList.loadList(null,
        new ReadOnlyPropStore(config.getSubSpace(PROP_NAMESPACE_MAIL_ENTRY_ROUTING_SUBJECT_USER_DIRECTIVE_RULE)),
        UserDirectiveRule.class, userDirectives);

    // The bucket names are kept in sets, so a name repeated in the configuration is held once.
    SimpleProperties.loadList(config, PROP_NAME_LABELNAME_BUCKETS, labelNameBucketNames, 1);

    SimpleProperties.loadList(config, PROP_NAME_REFERENCE_BUCKETS, referenceBucketNames, 1);
  }

  public EntryDecorator getEntryDecorator(Context context, Entry entry, TokenRendererSet set) {

    // The decorator is looked up under a configured name and falls back to this class's own name
    // when none is set.
    EntryDecorator d = set.getDecorator(SimpleProperties.loadString(getConfiguration(), PROP_NAME_ENTRY_DECORATOR,
        getName() // used as default
        ));

    // A missing decorator is an error, not a null return, so callers always receive a decorator or
    // an exception.
    if (d == null) {
      throw new UnsupportedOperationException("The TokenRendererSet " + set.getName()
          + " is not apparently configured to use entry decorators (or has no _default configuration).");
    }

    return d;
  }

  /**
   * <p>
   * Returns the name of a {@link View} that can render a new entry form.
   * 
   * @param context
   */
  @SDL(ignore = true)
  public String getNewEntryViewType(Context context) {
    return SimpleProperties.loadString(this.getConfiguration(), NEW_ENTRY_TYPE_PROP_NAME, "newentry");
  }

  public String getEntryPropertySearchType(String propertyName) {
    return SimpleProperties.loadString(this.getConfiguration(), "entry_property_search_type_" + propertyName, "string");
  }

  /**
   * <p>
   * Returns the name of a {@link View} that can render an edit entry form.
   * 
   * @param context
   */
  @SDL(ignore = true)
  public String getEditEntryViewType(Context context) {
    return SimpleProperties.loadString(this.getConfiguration(), EDIT_ENTRY_TYPE_PROP_NAME, "editentry");
  }

  /**
   * <p>
   * Returns the name of a {@link View} that can render a comment form.
   * 
   * @param context
   */
  @SDL(ignore = true)
  public String getCommentViewType(Context context) {
    return SimpleProperties.loadString(this.getConfiguration(), COMMENT_TYPE_PROP_NAME, "comment");
  }

  /**
   * <p>
   * Returns the name of a {@link View} that can render an emailreply form.
   * 
   * @param context
   */
  @SDL(ignore = true)
  public String getEmailReplyViewType(Context context) {
    return SimpleProperties.loadString(this.getConfiguration(), EMAIL_REPLY_TYPE_PROP_NAME, "emailreply");
  }

  @SDL(ignore = true)
  public String getWindowFeaturesKey(Context context) {
    return SimpleProperties.loadString(this.getConfiguration(), WINDOW_FEATURES_KEY_PROP_NAME, DEFAULT_WINDOW_FEATURES_KEY);
  }

  @SDL(ignore = true)
  public String getWindowFeatures(Context context) {
    return SimpleProperties.loadString(this.getConfiguration(), WINDOW_FEATURES_PROP_NAME, DEFAULT_WINDOW_FEATURES);
  }

  @SDL(ignore = true)
  public String getWindowName(Context context) {
    return SimpleProperties.loadString(this.getConfiguration(), WINDOW_NAME_PROP_NAME, DEFAULT_WINDOW_NAME);
  }

  /**
   * See if this entryClass has a form definition for it.
   */
  public FormFactory getNewEntryFormFactory() {
    return this.getFormFactoryFromProperty(PROP_NAME_NEWENTRY_FORM);
  }

  /**
   * See if this entryClass has a comment form definition.
   */
  public FormFactory getCommentFormFactory() {
    return this.getFormFactoryFromProperty(PROP_NAME_COMMENT_FORM);
  }

  /**
   * See if this entryClass has an email reply form definition.
   */
  public FormFactory getEmailReplyFormFactory() {
    return this.getFormFactoryFromProperty(PROP_NAME_EMAILREPLY_FORM);
  }

  /**
   * See if this entryClass has an edit form definition.
   */
  public FormFactory getEditEntryFormFactory() {
    return this.getFormFactoryFromProperty(PROP_NAME_EDITENTRY_FORM);
  }

  /**
   * Return the appropriate FormFactory for editing this entry's content in
   * place on the single entry view, or null if there is no edit form.
   */
  public FormFactory getSingleEntryViewEditFormFactory() {
    // get the main form
    FormFactory editFormFactory = this.getEditEntryFormFactory();
    if (editFormFactory == null) {
      // there is no edit form
      return null;
    }

    // See if there is a specially marked form for single view
    FormFactory forSingleEntryView = editFormFactory.getFormFactoryForInPlaceEdit();
    if (forSingleEntryView != null) {
      // yes, so use that
      return forSingleEntryView;
    } else {
      // no, so use the default edit form
      return editFormFactory;
    }
  }

  protected final FormFactory getFormFactoryFromProperty(String propName) {
    // A form name made only of whitespace counts as no form, just like an empty one.
    String formName = SimpleProperties.loadString(this.getConfiguration(), propName, "");

    // for controlling the forms, the default here is ""
    if ("".equals(formName.trim())) {
      // that's fine, just no form for you
      return null;
    } else {
      // find the form class
      return getFormFactory(formName);
    }
  }

  /**
   * Whether entries of this class count as article entries (default true).
   */
  @SDL(ignore = true)
  @Deprecated
  public boolean customEntryTypeIsArticle() {
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_CUSTOM_ENTRY_TYPE_IS_ARTICLE, true);
  }

  /**
   * Whether entries of this class count as comment entries (default true).
   */
  @SDL(ignore = true)
  @Deprecated
  public boolean customEntryTypeIsComment() {
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_CUSTOM_ENTRY_TYPE_IS_COMMENT, true);
  }

  /**
   * Always returns true.
   * 
   * @param context
   * @return true
   */
  @SDL(ignore = true)
  @Deprecated
  public boolean checkCanAuthorOrEditQ(Context context) {
    return true;
  }

  public List<IdDirectiveRule> getMailEntryRoutingIdDirectiveRules() {
    // A copy is returned so callers cannot change the rules held by this class.
    synchronized (idDirectives) {
      return new ArrayList<IdDirectiveRule>(idDirectives);
    }
  }

  public List<UserDirectiveRule> getMailEntryRoutingUserDirectiveRules() {
    return new ArrayList<UserDirectiveRule>(userDirectives);
  }

  @SDL(ignore = true)
  @Deprecated
  public boolean supportsMainEntryRoutingUserIdDirectives() {
    // This is true when at least one user directive rule has been loaded.
    return !userDirectives.isEmpty();
  }

  /**
   * <p>
   * Returns true if it is possible for a user to post by email to entries of
   * this class.
   */
  @SDL(ignore = true)
  public boolean checkCanAuthorByEmailQ() {
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_SUPPORTS_MAIL_ENTRY_POSTING, true);
  }

  @SDL(ignore = true)
  public Project getDefaultNewEntryProject(Context context) {
    // Only the class named "status" has a default project, the user's status project; every other
    // class returns null.
    if ("status".equals(this.getName())) {
      return context.getUser().getStatusProject(context);
    } else {
      return null;
    }
  }

  @SDL(ignore = true)
  public boolean hideCommentTitle() {
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_HIDE_COMMENT_TITLE, false);
  }

  @SDL(ignore = true)
  public boolean hideEntryTitleInFlattenedThread() {
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_HIDE_ENTRY_TITLE_FLATTENED_THREAD, false);
  }

  @SDL(ignore = true)
  public String getNewEntryLinkText() {
    return SimpleProperties.loadString(getConfiguration(), PROP_NAME_NEWENTRY_LINK_TEXT, null);
  }

  @SDL(ignore = true)
  public String getCommentLinkText() {
    return SimpleProperties.loadString(getConfiguration(), PROP_NAME_COMMENT_LINK_TEXT, null);
  }

  @SDL(ignore = true)
  public String getEmailReplyLinkText() {
    return SimpleProperties.loadString(getConfiguration(), PROP_NAME_EMAILREPLY_LINK_TEXT, null);
  }

  @SDL(ignore = true)
  public String getEditEntryLinkText() {
    return SimpleProperties.loadString(getConfiguration(), PROP_NAME_EDITENTRY_LINK_TEXT, null);
  }

  @SDL(ignore = true)
  public boolean preferCustomEntryType() {
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_PREFER_CUSTOM_ENTRY_TYPE, false);
  }

  @SDL(ignore = true)
  public final boolean isDefault() {
    return DEFAULT_ENTRY_CLASS.equals(getName());
  }

  @SDL(ignore = true)
  public String getCommentThreadViewType() {
    return SimpleProperties.loadString(getConfiguration(), PROP_NAME_COMMENT_THREAD_VIEW_TYPE, null);
  }

  @SDL(ignore = true)
  public String getEntryShareDocumentsViewType() {
    return SimpleProperties.loadString(getConfiguration(), PROP_NAME_ENTRY_SHARE_DOCUMENTS_VIEW_TYPE, null);
  }

  @SDL(ignore = true)
  public boolean useSubjectAsContentOfMailEntryOnEmptyMessage() {
    // This defaults to true, so a mail entry with no body uses its subject as content unless
    // turned off.
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_MAIL_ENTRY_USE_TITLE_AS_CONTENT_ON_EMPTY_MESSAGE, true);
  }

  public Collection<String> getDefaultMailEntryLabelsRapidSelectorFormat() {
    List<String> labelsRs = new ArrayList<String>();
    // Labels are read from a namespace property list with a different mode than the bucket lists.
    SimpleProperties.loadList(getConfiguration(), PROP_NAMESPACE_MAIL_ENTRY_DEFAULT_LABELS_RS, labelsRs, 2);

    return labelsRs;
  }

  public final UTCDisplayDate getStandardDate(Context context, Entry entry, String standardDateName) {
    switch (standardDateName) {
    case STANDARD_DATE_NAME_CREATED:
      return new DateUtil.SimplestUTCDisplayDate(entry.getDate(), false);

    case STANDARD_DATE_NAME_LAST_MODIFIED:
      return new DateUtil.SimplestUTCDisplayDate(entry.getDateLastModified(), false);

    case STANDARD_DATE_NAME_SORTING:
      return new DateUtil.SimplestUTCDisplayDate(entry.getSortDate(), false);

    case STANDARD_DATE_NAME_COMPLETED: {
      // An entry that has not been completed has no completed date, so null is returned rather
      // than a date object.
      Date completed = entry.getDateCompleted();

      // no date when the entry has not been completed
      return completed == null ? null : new DateUtil.SimplestUTCDisplayDate(completed, false);
    }

    default:
      // Any name other than the four built-in ones is looked up in this class's configuration.
      return getCustomStandardDate(context, entry, standardDateName);
    }
  }

  protected UTCDisplayDate getCustomStandardDate(Context context, Entry entry, String standardDateName) {
    // A custom standard date exists only if its entry property name is configured; an unconfigured
    // name gives null.
    String dateEntryPropertyName = SimpleProperties.loadString(getConfiguration(),
        getStandardDatePropertyName(standardDateName, "name"), null);

    if (dateEntryPropertyName == null) {
      return null;
    }

    GetProperty2 entryProperties = entry.getProperties();

    Date date = SimpleProperties.loadDate(entryProperties, dateEntryPropertyName, null);

    if (date == null) {
      // An entry without a value in the configured property falls back to the default, which in
      // this class is always null; subclasses may override it.
      return getStandardDateDefault(context, entry, standardDateName); // this would
      // very commonly
      // return null
    }

    return new EntryPropertiesUTCDisplayDate(standardDateName, dateEntryPropertyName, date,
        isAllDayStandardDate(entryProperties, standardDateName));
  }

  protected UTCDisplayDate getStandardDateDefault(Context context, Entry entry, String standardDateName) {
    return null;
  }

  protected boolean isAllDayStandardDate(GetProperty2 entryProperties, String standardDateName) {
    // The all-day flag is read from an entry property named in configuration, using a configured
    // default (false if unset) when the entry lacks it.
    String allDayPropertyName = SimpleProperties.loadString(getConfiguration(),
        getStandardDateAllDayPropertyName(standardDateName, "name"));

    boolean allDayDefault = SimpleProperties.loadBoolean(getConfiguration(),
        getStandardDateAllDayPropertyName(standardDateName, "default"), false);

    return SimpleProperties.loadBoolean(entryProperties, allDayPropertyName, allDayDefault);
  }

  /**
   * Get the calendar date range of an entry, passing null for context.
   * 
   * @deprecated If at all possible, use
   *             {@link #getCalendarDateRange(Context, Entry, boolean)} instead.
   */
  @Deprecated
  public UTCCalendarDateRange getCalendarDateRange(Entry entry, boolean forIcal) {
    return getCalendarDateRange(null, entry, forIcal);
  }

  /**
   * Get the calendar date range of an entry from the configured start and end
   * standard dates.
   * 
   * @param context
   * @param entry
   * @param forIcal
   * @return the range, or null if there is no configured or available start
   *         date
   */
  public UTCCalendarDateRange getCalendarDateRange(Context context, Entry entry, boolean forIcal) {
    String dateRangeStartDateName = SimpleProperties.loadString(getConfiguration(),
        PROP_NAME_CALENDAR_DATE_RANGE_START_STANDARD_DATE_NAME, null);

    // A range needs a configured start date name and a start date present on the entry; otherwise
    // there is no range.
    if (dateRangeStartDateName == null) {
      return null;
    }

    UTCDisplayDate startDate = getStandardDate(context, entry, dateRangeStartDateName);

    if (startDate == null) {
      return null;
    }

    String dateRangeEndDateName = SimpleProperties.loadString(getConfiguration(),
        PROP_NAME_CALENDAR_DATE_RANGE_END_STANDARD_DATE_NAME, null);

    if (dateRangeEndDateName != null) {
      return getCalendarDateRange(startDate, getStandardDate(context, entry, dateRangeEndDateName), forIcal);
    } else {
      return getCalendarDateRange(startDate);
    }
  }

  /*
   * Range with both start and end points; null if there is no end date. For
   * iCal, all-day ranges get their end time moved forward.
   */
  private final UTCCalendarDateRange getCalendarDateRange(UTCDisplayDate startDate, UTCDisplayDate endDate,
      boolean forIcal) {

    // A configured end date name whose date is missing yields no range at all, not a start-only
    // range; the start-only form is used only when no end date name is configured.
    if (endDate == null) {
      return null;
    }

    // Mixed all-day flags are treated as a configuration error rather than silently picking one,
    // because the all-day flag of the range is taken from the start date alone below.
    if (startDate.isAllDay() != endDate.isAllDay()) {
      throw new ConfigurationException("The date range start and end points must both be 'all day' or not 'all day' dates for " + getName()
          + ": " + startDate + " -> " + endDate);
    }

    // grab the dates
    Date rawStart = startDate.getDate();
    Date rawEnd = endDate.getDate();
    boolean allDay = startDate.isAllDay();
    // This is computed before the iCal shift, so it reflects whether the configured start and end
    // were the same instant, not the shifted end.
    boolean fullSingleDay = rawStart.equals(rawEnd);

    // if for ICAL, shift the all day events +1 day
    if (forIcal && allDay) {
      // All-day ends are pushed 25 hours ahead rather than 24 so that an end stored at 23:59:59
      // still lands in the next day. For example, an end of 00:00 UTC on the 5th becomes 01:00 UTC
      // on the 6th. Only iCal output gets this shift; start dates are never moved.
      rawEnd = new Date(rawEnd.getTime() + HOURS_25_IN_MS);
    }

    return new DateUtil.SimpleUTCCalendarDateRange(rawStart, rawEnd, allDay, fullSingleDay);
  }

  /*
   * Range with no end date: all-day dates cover the single day, other dates
   * get a one second range.
   */
  private final UTCCalendarDateRange getCalendarDateRange(UTCDisplayDate startDate) {
    // grab the date
    Date rawStart = startDate.getDate();
    boolean allDay = startDate.isAllDay();

    boolean fullSingleDay = allDay;
    // With no end date, an all-day start is a range of zero length marked as a full single day,
    // and any other start gets a range of one second, for example 10:00:00 to 10:00:01.
    Date rawEnd = allDay ? rawStart : new Date(rawStart.getTime() + 1000);

    return new DateUtil.SimpleUTCCalendarDateRange(rawStart, rawEnd, allDay, fullSingleDay);
  }

  public List<? extends LabelNameBucket> getLabelNameBuckets(Context context) {
    List<LabelNameBucket> buckets = new ArrayList<LabelNameBucket>();
    DataFactory dataFactory = ServerConfiguration.getInstance().getDataFactory();

    for (String bucketName : labelNameBucketNames) {
      // Buckets that the data factory does not know are skipped, so the list can be shorter than
      // the configured names.
      CollectionsUtil.addIfNotNull(dataFactory.getLabelNameBucket(bucketName), buckets);
    }

    return buckets;
  }

  /**
   * Get a named label name bucket belonging to this class.
   * 
   * @param context
   * @param bucketName
   */
  public LabelNameBucket getLabelNameBucket(Context context, String bucketName) {
    if (bucketName == null) {
      return null;
    }

    // Only buckets configured for this class are returned, even if the data factory knows the
    // name.
    if (labelNameBucketNames.contains(bucketName)) {
      return ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(bucketName);
    }

    return null;
  }

  public List<? extends ReferenceBucket> getReferenceBuckets(Context context) {
    List<ReferenceBucket> buckets = new ArrayList<ReferenceBucket>();
    DataFactory dataFactory = ServerConfiguration.getInstance().getDataFactory();

    for (String bucketName : referenceBucketNames) {
      // Like label name buckets, names that the data factory does not know are skipped, so the
      // list can be shorter than the configured names.
      CollectionsUtil.addIfNotNull(dataFactory.getReferenceBucket(bucketName), buckets);
    }

    return buckets;
  }

  /**
   * Get a named reference bucket belonging to this class.
   * 
   * @param context
   * @param bucketName
   */
  public ReferenceBucket getReferenceBucket(Context context, String bucketName) {
    if (bucketName == null) {
      return null;
    }

    // Only reference buckets configured for this class are returned, even if the data factory
    // knows the name.
    if (referenceBucketNames.contains(bucketName)) {
      return ServerConfiguration.getInstance().getDataFactory().getReferenceBucket(bucketName);
    }

    return null;
  }

  /**
   * Override to decide whether to add a filter to a URL.
   * 
   * @param context
   * @param urlgen
   * @param renderer
   * @param filter
   */
  public String getEntryFieldUrl(Context context, TractionUrlGenerator urlgen, EntryFieldRenderer renderer, String filter) {
    return urlgen.addFilter(filter);
  }

  @SDL(ignore = true)
  public List<String> getAliases() {
    return getAliasesFromConfiguration();
  }

  public StandardEntryDateEntryPropertyDefinition getStandardEntryDateEntryPropertyDefinitionForPropertyName(
      String entryPropertyName) {
    if (StringUtils.isBlank(entryPropertyName)) {
      return null;
    }
    @SuppressWarnings("deprecation")
    PropStore2 standardDates = (PropStore2) getConfiguration().getSubSpace(PROP_NAMESPACE_STANDARD_DATE);

    // The first matching standard date wins; if several standard dates point at the same entry
    // property, which one is returned follows the iteration order of the property store.
    for (String propName : standardDates.getPropertyNames()) {
      String propValue = standardDates.getProperty(propName);

      if (propName.endsWith("entry_property_name") && entryPropertyName.equals(propValue)) {
        // strip the suffix and its separator to get the standard date name
        String standardDateName = propName.substring(0, propName.length() - "entry_property_name".length() - 1);

        String allDayEntryPropertyName = SimpleProperties.loadString(getConfiguration(),
            getStandardDateAllDayPropertyName(standardDateName, "name"));

        boolean allDayDefault = SimpleProperties.loadBoolean(getConfiguration(),
            getStandardDateAllDayPropertyName(standardDateName, "default"), false);

        return new SimpleStandardEntryDateEntryPropertyDefinition(entryPropertyName, allDayEntryPropertyName, allDayDefault);
      }
    }

    // no standard date uses this property
    return null;
  }

  /**
   * Convenience method to indicate if this entry class had not been turned off
   * as a normal action target.
   * 
   * The actual places this would matter are default places in dialogs and lists
   * of possible entry classes. It does not affect loading entries of this class
   * or checking rights against this entry class.
   * 
   * @return true if this class is to be used as a normal place for new
   *         entries.
   */
  @Beta
  public boolean isNormalActionTarget() {
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_NORMAL_ACTION_TARGET, true);
  }

  public boolean isNormalIndexEntryTypeFamily() {
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_INDEX_ENTRY_TYPE_NORMAL, true);
  }

  public boolean isEligibleForContentIndexEntryType() {
    // When the newer property is not set, the deprecated article setting decides, which itself
    // defaults to true.
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_INDEX_ENTRY_TYPE_CONTENT, customEntryTypeIsArticle());
  }

  public boolean isEligibleForCommentIndexEntryType() {
    // When the newer property is not set, the deprecated comment setting decides, which itself
    // defaults to true.
    return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_INDEX_ENTRY_TYPE_COMMENT, customEntryTypeIsComment());
  }
}
