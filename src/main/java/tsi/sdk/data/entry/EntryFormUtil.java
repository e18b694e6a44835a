package tsi.sdk.data.entry;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewRecord;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.sdk.edit.NewEdit_;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.data.AbstractDataSource;
import tsi.sdk.data.LabelGrouper_;
import tsi.sdk.data.SingleReclassifySource;
import tsi.sdk.data.field.type.LabelCheckboxFieldType;
import tsi.util.EditContentModificationUtil;

/**
 * Holds only static members and is declared final.
 */
public final class EntryFormUtil {
  
  /**
   * Keys in a source's properties naming text that is wrapped around entry content; both content
   * methods read them.
   */
  public static final String ENTRY_SOURCE_PROP_NAME_CONTENT_PREPEND = "content_prepend";
  public static final String ENTRY_SOURCE_PROP_NAME_CONTENT_APPEND = "content_append";
  
  /**
   * Keys read by getProject after the "project" key: "proj" accepts an ID or a name, while
   * "projid" is read as a number with -1 meaning absent.
   */
  public static final String PROP_NAME_PROJECT_ID_OR_NAME = "proj";
  public static final String PROP_NAME_PROJECT_ID = "projid";
  
  /**
   * A null input gives null and a blank input gives "" before any stripping; otherwise the prepend
   * is removed, then the append, and the result is trimmed.
   */
  public static final String getFormReadyContent(String originalContent, GetProperty props) {
    if (originalContent == null)
      return null;
    else if (StringUtils.isBlank(originalContent))
      return "";
    
    String content = originalContent;
    String prependText = SimpleProperties.loadString(props, ENTRY_SOURCE_PROP_NAME_CONTENT_PREPEND);
    // Stripping runs only for non-blank configured text, so a blank property leaves the content
    // untouched.
    if (StringUtils.isNotBlank(prependText))
      content = EditContentModificationUtil.getContentWithoutPrepend(content, prependText);
    
    String appendText = SimpleProperties.loadString(props, ENTRY_SOURCE_PROP_NAME_CONTENT_APPEND);
    if (StringUtils.isNotBlank(appendText))
      content = EditContentModificationUtil.getContentWithoutAppend(content, appendText);
    
    return content.trim();
  }
  
  /**
   * Reverses getFormReadyContent for submission; the original stored content is passed to each
   * helper alongside the edited form content.
   */
  public static final String getSubmitReadyContent(String formContent, String originalContent, GetProperty props) {
    String content = formContent;
    
    String prependText = SimpleProperties.loadString(props, ENTRY_SOURCE_PROP_NAME_CONTENT_PREPEND);
    // Unlike the form-ready path, this tests only for null, so configured text that is present but
    // blank still goes through the helper.
    if (prependText != null)
      content = EditContentModificationUtil.getContentWithPrepend(originalContent, content, prependText);
    
    String appendText = SimpleProperties.loadString(props, ENTRY_SOURCE_PROP_NAME_CONTENT_APPEND);
    // The append step works on content that already carries the prepend, so the two steps run in
    // this order.
    if (appendText != null)
      content = EditContentModificationUtil.getContentWithAppend(originalContent, content, appendText);
    
    return content;
  }

  public static final void applyTodoOrDoneAction(Entry entry, GetProperty values, DataSource source,
      Collection<LabelName> labelsToRemove, Collection<LabelName> labelsToAdd) {
    String todoFieldName = getTodoFieldName(source);
    if (todoFieldName != null) {
      boolean entryIsTodo = loadTodoFieldValue(entry.getContext(), values, source, todoFieldName);
      CustomLabelAction action = getTodoOrDoneAction(entry.getContext(), values, entryIsTodo);
      applyActionToEntry(entry, action, labelsToRemove, labelsToAdd);
    }
  }
  
  /**
   * Same flow as the Entry overload, but the labels are placed on this item's own id and the
   * context comes from the item's entry.
   */
  public static final void applyTodoOrDoneAction(Item item, GetProperty values, DataSource source,
      Collection<LabelName> labelsToRemove, Collection<LabelName> labelsToAdd) {
    
    String todoFieldName = getTodoFieldName(source);
    if (todoFieldName != null) {
      Context context = item.getEntry().getContext();
      boolean entryIsTodo = loadTodoFieldValue(context, values, source, todoFieldName);
      CustomLabelAction action = getTodoOrDoneAction(context, values, entryIsTodo);
      applyActionToItem(item, action, labelsToRemove, labelsToAdd);
    }
  }
  
  public static final String getTodoFieldName(DataSource source) {
    FormDefinition definition = source.getFormDefinition();
    for (String fieldName : source.getFieldNames()) {
      LabelNameBucket bucket = definition.getLabelNameBucketForField(fieldName);
      if (bucket != null) {
        if ("todo".equals(bucket.getName()))
          return fieldName;
      }
    }
    return null;
  }
  
  private static final boolean loadTodoFieldValue(Context context, GetProperty props,
      DataSource source, String todoFieldName) {
    
    // A missing value reads as "", which gives "to do" in both branches below unless it matches a
    // checkbox's true value.
    String fieldValue = SimpleProperties.loadString(props, todoFieldName, "");
    
    // look for the field type
    FormDefinition definition = source.getFormDefinition();
    Field field = definition.getField(todoFieldName);
    if (isLabelCheckboxFieldType(context, definition, field)) {
      // the checkbox's "false" value stands for "to do"
      return LabelCheckboxFieldType.getFalseValue(field).equals(fieldValue);
      
    } else {
      // anything not mentioning "done" counts as "to do"
      return !fieldValue.contains("done");
    }
  }
  
  /**
   * Non-default classes fill the "New_object" message with their configured singular text, falling
   * back to the display name. The default class uses its own fixed message.
   */
  public static final String getNewEntryDefaultTitle(EntryClass entryClass) {
    if (!entryClass.isDefault()) {
      return i18n.core("New_object", new String[] { 
          SimpleProperties.loadString(
              entryClass.getConfiguration(),
              "object_single_text",
              entryClass.getDisplayName())
          });
    } else {
      return i18n.core("gwtrpc_new_entry");
    }
  }
  
  /**
   * Always uses "New_object", filled with the class's configured comment text or the localized
   * generic comment word.
   */
  public static final String getCommentDefaultTitle(EntryClass entryClass) {
    return i18n.core("New_object", new String[] { 
        SimpleProperties.loadString(
            entryClass.getConfiguration(),
            "object_comment_text",
            i18n.core("object_single_comment"))
        });
  }
  
  /**
   * Same pattern as getCommentDefaultTitle, but with the class's email-reply text.
   */
  public static final String getEmailReplyDefaultTitle(EntryClass entryClass) {
    return i18n.core("New_object", new String[] { 
        SimpleProperties.loadString(
            entryClass.getConfiguration(),
            "object_emailreply_text",
            i18n.core("object_single_emailreply"))
        });
  }
  
  /**
   * Mirrors getNewEntryDefaultTitle, using the "Edit_object" message and the class's indefinite
   * singular text.
   */
  public static final String getEditEntryDefaultTitle(EntryClass entryClass) {
    if (!entryClass.isDefault()) {
      return i18n.core("Edit_object", 
          new String[] { SimpleProperties.loadString(
              entryClass.getConfiguration(), 
              "object_single_indefinite_text",
              i18n.core("object_single__default"))});
    } else {
      return i18n.core("gwtrpc_edit_entry");
    }
  }

  /**
   * Returns null when the form has no "title" field or the trimmed title is empty. It also returns
   * null for text such as "[[Page" or "Page]]". Any other value is returned trimmed.
   */
  public static final String getDraftDisplayTitleFromFormField(Context context, Set<String> fieldNames,
      GetProperty formData) {
    
    if (!fieldNames.contains("title")) {
      return null;
    }
    
    String compromiseTitle = SimpleProperties.loadTrimmedOrEmpty(formData, "title");
    if (compromiseTitle.isEmpty())
      return null;
    
    // if the content starts with [[ or finishes with ]], it's probably intended for
    // a page or project name link, so don't set the display title to it
    else if (compromiseTitle.startsWith("[[") || compromiseTitle.endsWith("]]"))
      return null;
    else
      return compromiseTitle;
  }
  
  /**
   * The kind of record is chosen in createNewEntryImpl. Only new non-edit records without a
   * template then get the user's preferred content format, so records built from a template keep
   * whatever format the factory gave them.
   */
  public static final NewContentEntry createNewEntry(Context context,
      EntrySourceOperation operation, Project postProject)
      throws JournalException, MailConfigurationException, NamingCollisionException,
      AuthenticationException {
    
    NewContentEntry newEntry = createNewEntryImpl(context, operation, postProject);
    
    // edits keep their own content format
    if (!(newEntry instanceof NewEdit)) {
      if (operation.getTemplate() == null) {
        // no template, so use the user content format
        newEntry.setContentFormat(defaultContentFormat(context));
      }
    }
      
    return newEntry;
  }
  
  private static final NewContentEntry createNewEntryImpl(Context context,
      EntrySourceOperation operation, Project postProject) throws AuthenticationException,
      JournalException, NamingCollisionException, MailConfigurationException {
    
    Target target = operation.getTarget();
    
    // Null when the operation names no template; the COMMENT, EMAIL_REPLY, NEW_NAMED and default
    // branches switch on this.
    RequestedTemplate reqTemplate = getRequestedTemplate(context, operation.getTemplate());

    NewContentEntry newEntry;
    
    switch (operation.getType()) {
    // The read-only edit goes through the internal NewEdit_ class, so the context here must be a
    // Context_ or the cast fails.
    case EDIT_READONLY:
      newEntry = NewEdit_.createEditForRead((Context_) context, target.getId(),
          defaultContentFormat(context), target.useExact());
      break;
      
    case EDIT:
      newEntry = context.getSdkFactory().createNewEntryEdit(
          target.getId(),
          defaultContentFormat(context),
          target.useExact());
      break;
      
    // Comments and mail replies are posted into postProject against the target entry's id, and a
    // template variant is used when one was requested.
    case COMMENT:
      if (reqTemplate == null) {
        newEntry = context.getSdkFactory().createNewComment(postProject, target.getId());
      } else {
        newEntry = context.getSdkFactory().createNewCommentFromEntry(postProject,
            target.getId(), reqTemplate);
      }
      break;
      
    case EMAIL_REPLY:
      if (reqTemplate == null) {
        newEntry = context.getSdkFactory().createMailReply(
            ImmutableSet.of(target.getId()), postProject);
      } else {
        newEntry = context.getSdkFactory().createMailReplyFromEntry(
            ImmutableSet.of(target.getId()), postProject, reqTemplate);
      }
      break;
      
    // Named pages take their name from the operation's forward link name rather than from
    // postProject.
    case NEW_NAMED:
      if (reqTemplate == null) {
        newEntry = context.getSdkFactory().createNewNamedPage(
            operation.getForwardLinkName());
      } else {
        newEntry = context.getSdkFactory().createNewNamedPageFromEntry(
            operation.getForwardLinkName(), reqTemplate);
      }
      break;
      
    // TEMPLATE and DELETE ignore any requested template.
    case TEMPLATE:
      newEntry = context.getSdkFactory().createNewTemplate(postProject);
      break;
      
    case DELETE:
      newEntry = context.getSdkFactory().createNewErasure(postProject);
      break;
      
    // Every other operation type creates a plain new entry. The template variant passes the
    // operation's template options and again needs the context to be a Context_.
    default:
      if (reqTemplate == null) {
        newEntry = context.getSdkFactory().createNewEntry(postProject);
      } else {
        newEntry = ((Context_) context).sdkFactory().createNewEntryFromTemplate(postProject,
            reqTemplate, operation.getTemplateOptions());
      }
    }
    
    return newEntry;
  }
  
  /**
   * Returns a resolved project for use when creating a new entry (or comment/reply etc.).
   */
  public static final Project getProject(GetProperty props, PageName forwardLinkName) {
    // The first key that is present decides the result: "project", then "proj", then "projid",
    // then a non-global forward link name. A spec that is present but unknown gives null rather
    // than falling through to the next key, because invalidToNull maps an invalid project to null.
    String projectSpec = SimpleProperties.loadTrimmedOrNull(props, "project");
    if (projectSpec != null) {
      return HasBasicProperties.invalidToNull(Engine.atoms.getProjectFromIdOrName(projectSpec));
    } else {
      projectSpec = SimpleProperties.loadTrimmedOrNull(props, PROP_NAME_PROJECT_ID_OR_NAME);
      if (projectSpec != null) {
        return HasBasicProperties.invalidToNull(Engine.atoms.getProjectFromIdOrName(projectSpec));
      } else {
        int projectId = SimpleProperties.loadInt(props, PROP_NAME_PROJECT_ID, -1);
        if (projectId != -1) {
          return HasBasicProperties.invalidToNull(Engine.atoms.getProject(projectId));
        } else {
          if (forwardLinkName != null) {
            if (!forwardLinkName.isGlobal()) {
              return HasBasicProperties.invalidToNull(forwardLinkName.getProject());
            }
          }
        }
      }
    }
    
    return null;
  }
  
  /**
   * Builds one layered view of the form values. Stored values are the receiver at the storedValues
   * step, so they sit in front of the user's "default" namespace and the URL parameters.
   * Preference defaults are added behind that stack, and init form values, when given, wrap
   * everything. Each null argument simply skips its layer.
   */
  public static final GetProperty getFormValuesWithDefaults(GetProperty userInput, Map<String, String> urlParameters, 
      GetProperty storedValues, GetProperty preferenceDefaults, GetProperty initFormValues) {
    
    GetProperty defaults = userInput.getNamespace("default");
    if (urlParameters != null)
      defaults = defaults.withDefaults(SimpleProperties.asGetProperty(urlParameters));
    if (storedValues != null)
      defaults = storedValues.withDefaults(defaults);
    if (preferenceDefaults != null)
      defaults = defaults.withDefaults(preferenceDefaults);
    if (initFormValues != null)
      return initFormValues.withDefaults(defaults);
    else
      return defaults;
  }
  
  /**
   * Edits load the labels currently stored on the entry, while new records derive them from form
   * values or a template.
   */
  public static final void setLabelNameFields(Context context, NewContentEntry newEntry,
      GetProperty formProps, AbstractDataSource dataSource, GetProperty baseValues,
      GetPutProperty output) {
    
    if (newEntry instanceof NewEdit) {
      setLabelNameFieldsForEdit(context, (NewEdit) newEntry, dataSource, output);
    } else {
      setLabelNameFieldsNew(context, newEntry, formProps, dataSource, baseValues, output);
    }
  }
  
  public static final PageName getForwardLinkPageName(Context context, GetProperty props) {

    // Returns null for a missing name, for a project id that is absent (read as Integer.MIN_VALUE)
    // or below -1, for a project id that is not valid, or when the user may not manage names in
    // that project. An id of -1 looks the name up with a null project.
    String forwardLinkName = SimpleProperties.loadTrimmedOrEmpty(props, "forward_link_name");
    if (forwardLinkName.isEmpty())
      return null;
    
    int forwardProjectID = SimpleProperties.loadInt(props, "forward_link_projid", Integer.MIN_VALUE);
    if (forwardProjectID < -1)
      return null;
    
    Project nameProject;
    if (forwardProjectID == -1) {
      nameProject = null; // `null` technically would be _correct_ for forward link name
    } else {
      nameProject = getProjectFromId(context, forwardProjectID);
      if (nameProject == null) {
        return null;
      }
    }
    
    if (!context.getSecurityManager().checkManageNamesQ(nameProject)) {
      return null;
    }
    PageName nameObj = context.getJournal().getPageName(nameProject, forwardLinkName, context.getDefaultJournalRequest());
    return nameObj;
  }

  /**
   * Reads the journal's custom label action set and returns its to do action for true and its done
   * action for false.
   */
  private static final CustomLabelAction getTodoOrDoneAction(Context context, GetProperty props, boolean entryIsTodo) {
    CustomLabelActionSet actions = context.getJournal().getJournalProperties().getCustomLabelActionSet(context);
    if (entryIsTodo) {
      return actions.getTodoAction();
    } else {
      return actions.getDoneAction();
    }
  }
  
  /**
   * Uses item id 0 on the entry's reclassification for the title-level labels. The removals and
   * additions are seeded first so the action sees them and can change them, and the result is then
   * copied back into the caller's collections. If an AuthenticationException is thrown, it is
   * logged and the collections are not updated.
   */
  private static final void applyActionToEntry(Entry entry, CustomLabelAction action,
      Collection<LabelName> labelsToRemove, Collection<LabelName> labelsToAdd) {
    
    try {
      NewSingleReclassify reclass = entry.createNewSingleReclassify();
      for (LabelName ln : labelsToRemove) {
        reclass.remove(0, ln);
      }
      for (LabelName ln : labelsToAdd) {
        reclass.add(0, ln);
      }
      action.applyToReclassification(entry, entry.getTitleItem(), reclass);
  
      // collection operations -- action added or removed labels
      CollectionsUtil.clearAndCopy(reclass.getRemovedLabels(0), labelsToRemove);
      CollectionsUtil.clearAndCopy(reclass.getAddedLabels(0), labelsToAdd);
    } catch (AuthenticationException e) {
      Debug.logError(e, "Failed to apply custom label action " + action + " to " + entry);
    }
  }
  
  /**
   * Same as applyActionToEntry, except the labels are keyed by this item's TractionId number
   * instead of 0.
   */
  private static final void applyActionToItem(Item item, CustomLabelAction action,
      Collection<LabelName> labelsToRemove, Collection<LabelName> labelsToAdd) {
    
    try {
      NewSingleReclassify reclass = item.getEntry().createNewSingleReclassify();
      int itemId = item.getTractionId().getId();
      for (LabelName ln : labelsToRemove) {
        reclass.remove(itemId, ln);
      }
      for (LabelName ln : labelsToAdd) {
        reclass.add(itemId, ln);
      }
      action.applyToReclassification(item.getEntry(), item, reclass);
  
      // collection operations -- action added or removed labels
      CollectionsUtil.clearAndCopy(reclass.getRemovedLabels(itemId), labelsToRemove);
      CollectionsUtil.clearAndCopy(reclass.getAddedLabels(itemId), labelsToAdd);
    } catch (AuthenticationException e) {
      Debug.logError(e, "Failed to apply custom label action " + action + " to " + item);
    }
  }

  /**
   * Keeps the order of labelsIn and skips any label already in labelsOut, including ones added
   * earlier in this loop.
   */
  private static void addUnique(Collection<? extends LabelName> labelsIn, Collection<LabelName> labelsOut) {
    for (LabelName l : labelsIn) {
      if (!labelsOut.contains(l))
        labelsOut.add(l);
    }
  }

  /**
   * A null template target means no template. Otherwise the template is requested by the target's
   * id and exact flag, in the user's default content format.
   */
  private static final RequestedTemplate getRequestedTemplate(Context context, Target target) {

    if (target == null) {
      return null;
    }
    return RequestedTemplate.getInstance(target.getId(), target.useExact(),
        defaultContentFormat(context));
  }

  
  /**
   * Uses the current user's preference, and is shared by edits, templates and new entries.
   */
  private static final NewContentEntry.ContentFormat defaultContentFormat(Context context) {
    return context.getUser().getUserPreferences(context).getDefaultContentFormat();
  }
  
  private static final void setLabelNameFieldsNew(Context context, NewContentEntry newEntry,
      GetProperty formProps, AbstractDataSource dataSource, GetProperty baseValues,
      GetPutProperty output) {
    
    // Starts empty, so a template whose project has no grouper yields no initial labels.
    List<LabelName> initialLabels = new ArrayList<>();
    
    // When true, a form with no to do or done label shows "to do". Template-based entries switch
    // this off so the template's own state wins.
    boolean isDefaultTodoDone = true;
    LabelGrouper labelGrouper = dataSource.getLabelGrouper(newEntry.getProject());
        
    Debug.forms.println(labelGrouper);
    
    if (labelGrouper == null) {
      Debug.forms.println("No label grouper for this entry because the form has no label fields.");
      return;
    }
    
    if (newEntry.isFromTemplate()) {
      TractionId templateId = newEntry.getTemplateId();
      // The template project's grouper only acts as a gate; the labels are always grouped with the
      // entry project's grouper.
      LabelGrouper templateLabelGrouper = dataSource.getLabelGrouper(templateId.getProject());
      if (templateLabelGrouper != null) {
        isDefaultTodoDone = false;
        initialLabels.addAll(getLabelNames(context, newEntry));
        // Form values are appended after the template's labels without removing duplicates. The
        // null third argument, unlike the non-template branch, passes no existing label names.
        if (superimposeLabelsOnTemplate(formProps)) {
          initialLabels.addAll(labelGrouper.getLabelsFromValues(baseValues,
              dataSource::getFormFieldNamespaceForLabelNameBucket, null));
        }
      }
    } else {
      initialLabels.addAll(labelGrouper.getLabelsFromValues(baseValues,
          dataSource::getFormFieldNamespaceForLabelNameBucket, newEntry.getLabelNames()));
    }
    
    // label name bucket fields are set in the form for later processing
    groupLabels(context, dataSource, output, labelGrouper, initialLabels, isDefaultTodoDone);
  }

  /**
   * The key read is "superimpose_on_template", and a missing value means false.
   */
  private static final boolean superimposeLabelsOnTemplate(GetProperty formProps) {
    // the form property is the full key without its "edit_" prefix
    return SimpleProperties.loadBoolean(
        formProps, 
        "edit_superimpose_on_template".substring("edit_".length()), 
        false);
  }

  /**
   * The grouper may be null here. getCurrentLabelNames then reads with a catch-all grouper, and
   * groupLabels skips the field grouping. The to do default is false, so an edit with no to do or
   * done label shows as done.
   */
  private static final void setLabelNameFieldsForEdit(Context context, NewEdit newEdit,
      AbstractDataSource dataSource, GetPutProperty output) {
    
    LabelGrouper labelGrouper = dataSource.getLabelGrouper(newEdit.getProject());
    groupLabels(context, dataSource, output, labelGrouper,
        getCurrentLabelNames(context, dataSource, newEdit.getTractionId(), labelGrouper), false);
  }
  
  /**
   * Loads the entry by its original id. Authentication or journal failures are logged and give an
   * empty list, so the form shows no current labels rather than failing.
   */
  private static final List<LabelName> getCurrentLabelNames(Context context, DataSource dataSource,
      TractionId tractionId, LabelGrouper labelGrouper) {
    
    List<LabelName> values = new ArrayList<>();      
    
    try {
      Entry entry = context.getJournal().getEntry(tractionId.getOriginal(), context.getDefaultJournalRequest());
      if (labelGrouper == null) {
        // The fallback grouper is used only to read labels here and is not passed back to the
        // caller.
        labelGrouper = getDefaultLabelGrouperForCurrentLabelNames((Context_) context, tractionId.getProject());
      }
      values.addAll(labelGrouper.getLabelsFromEntry(entry, dataSource));
    } catch (AuthenticationException|JournalException e) {
      Debug.logWarning(e, "Unable to group tags for " + tractionId);
    }
    
    return values;
  }
  
  /**
   * Builds a grouper with just the server's catch-all bucket, so every label on the entry is
   * collected regardless of field.
   */
  private static final LabelGrouper getDefaultLabelGrouperForCurrentLabelNames(Context_ ctx, Project project) {
    return new LabelGrouper_(ctx, Collections.singletonList(
        ServerConfiguration.getInstance().
        getDataFactory().getCatchAllLabelNameBucket()), project); // TIP: a source could save this somewhere
  }
  
  /**
   * Collects the labels from the entry's label ids first, then parses its textual label specs in
   * the entry's project, or in a backup project when it has none. Blank or unparsable specs are
   * logged and skipped, so the list may be shorter than the specs.
   */
  private static final List<LabelName> getLabelNames(Context context, NewContentEntry newEntry) {
    
    List<LabelName> values = new ArrayList<>();
    
    for (TractionId id : newEntry.getEntryLabels()) {
      values.add(id.getLabelName());
    }
    
    // the newEntry must exist within a project context to be acceptable for rapid selector;
    // if it does not have one, then we have to present the label options in some backup
    // context
    boolean isDefaultProjectContext = false;
    Project projectContext = newEntry.getProject();
    if (projectContext == null) {
      isDefaultProjectContext = true;
      projectContext = getBackupLabelNameProject(context);
    }
    
    for (String labelSpec : newEntry.getLabels()) {
      labelSpec = StringUtils.trimToNull(labelSpec);
      
      // we may have excluded or included blank values elsewhere, but we don't expect them here
      if (labelSpec == null) {
        Debug.logWarning(Debug.forms, new IllegalArgumentException("Blank/null label name spec"), "Blank label name strings are not expected here");
        continue;
      }
      
      // A spec that does not already start with '+' gets one, so with no entry project the spec is
      // mapped into the backup context space.
      if (isDefaultProjectContext) {
        // as the context space is now irrelevant (by definition), explicitly map this label into the context space
        if (!StringUtil.startsWith(labelSpec, '+')) {
          // For example, with no entry project, "urgent" becomes "+urgent" and is parsed in the
          // backup project, while "+urgent" is left unchanged.
          labelSpec = "+" + labelSpec;
        }
      }
      
      try {
        LabelName label = context.getRapidSelector().parseLabelName(labelSpec, projectContext);
        values.add(label);
      } catch (UnrecognizedLabelException e) {
        Debug.logWarning(Debug.forms, e, "Unable to parse label name specification " + labelSpec + " (context space " + projectContext + ")");
      }
    }
    
    return values;
  }
  
  /**
   * Returns the first project in the reclassify iterator's order where the user may create new
   * labels, or null when there is none.
   */
  public static final Project getBackupLabelNameProject(Context context) {
    return context.getProjects().getReclassifyIterator()
        .stream().filter(context.getSecurityManager()::checkCreateNewLabelsQ)
        .findFirst().orElse(null);
  }

  public static final void groupLabels(Context context, AbstractDataSource dataSource, GetPutProperty output,
      LabelGrouper labelGrouper, Collection<LabelName> labelNames, boolean isDefaultTodo) {
    
    if (labelNames == null) {
      return;
    }
    
    try {
      // if the form supports To Do / Done, save the resulting label's identifier
      if (saveTodoFieldValue(context, dataSource, output, labelNames, isDefaultTodo)) {
        // remove all to do/done labels now that we've pulled all correct values
        labelNames.removeIf(EntryFormUtil::isTodoOrDone);
      }
      
      if (labelGrouper != null) {
        labelGrouper.addLabels(labelNames, output, dataSource::getFormFieldNamespaceForLabelNameBucket);
      }
    } catch (Exception e) {
      Debug.logWarning(Debug.forms, e, "There was an unexpected exception attempting to group tags " + labelNames + " with " + labelGrouper);
    }
  }
  
  private static final boolean saveTodoFieldValue(Context context, DataSource dataSource,
      GetPutProperty output, Collection<LabelName> labelNames, boolean isDefaultTodo) {
    
    String todoFieldName = getTodoFieldName(dataSource);
    if (todoFieldName == null) {
      return false;
    }
    
    boolean entryIsTodo = getToDoValue(labelNames, isDefaultTodo);
    FormDefinition definition = dataSource.getFormDefinition();
    Field field = definition.getField(todoFieldName);
    
    // A checkbox stores its true value for done and its false value for to do, which matches
    // loadTodoFieldValue's reading.
    if (isLabelCheckboxFieldType(context, definition, field)) {
      // checkboxes take either their "true" or "false" value, stored already on
      // the stated form field
      SimpleProperties.saveString(output, todoFieldName,
          !entryIsTodo 
            ? LabelCheckboxFieldType.getTrueValue(field)
            : LabelCheckboxFieldType.getFalseValue(field)
          );
      return true;
    } else {
      LabelNameBucket todoBucket =
          dataSource.getFormDefinition().getLabelNameBucketForField(todoFieldName);
      
      if (todoBucket != null) {
        // grab the rapid selector format value for a field that matches (e.g., to do or
        // done)
        LabelNameIterator iter = todoBucket.getLabelNamesForFormFieldOptions(context);
        while (iter.hasNext()) {
          LabelName ln = iter.next();
          if (entryIsTodo) {
            if (ln.isToDo()) {
              SimpleProperties.saveString(output, todoFieldName, ln.getRapidSelectorFormat());
              return true;
            }
          } else {
            if (ln.isDone()) {
              SimpleProperties.saveString(output, todoFieldName, ln.getRapidSelectorFormat());
              return true;
            }
          }
        }
      }
      
      // fall back to a plain "to do" or "done" label
      String todoValue = LabelNameUtil.getViewFormattedLabelName(null, LabelType.TOPIC, 
          entryIsTodo ? "to do" : "done", true);
      SimpleProperties.saveString(output, todoFieldName, todoValue);
      return true;
    }
  }

  /**
   * A to do label anywhere returns true at once. Otherwise any done label gives false, and neither
   * gives isDefaultTodo. For example, [done, to do] gives true, [done] gives false, and [] gives
   * the default.
   */
  public static final boolean getToDoValue(Collection<LabelName> labelNames, boolean isDefaultTodo) {
    
    boolean sawDone = false;
    
    for (LabelName label : labelNames) {
      
      // To Do wins over Done
      if (label.isToDo())
        return true;
      else if (label.isDone())
        sawDone = true;
    }
    
    if (sawDone)
      return false;
    else
      return isDefaultTodo;
  }
    
  public static final boolean isTodoOrDone(LabelName labelName) {
    return labelName.isToDo() || labelName.isDone();
  }
  
  /**
   * Treats a null record as unsuccessful.
   */
  public static final boolean wasSuccessful(NewRecord newEntry) {
    if (newEntry == null || !newEntry.wasSuccessful()) {
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Returns true only when the submission failed and an error was saved. A record that still
   * succeeded gets a warning and false, so callers can keep going.
   */
  public static final boolean defaultSetValuesException(AbstractDataSource dataSource, 
      NewContentEntry newEntry, Exception e, GetPutProperty errors) {
    
    if (newEntry.wasSuccessful()) {
      Debug.logWarning(Debug.forms, e, 
          dataSource.getClass().getName() + " successfully submitted an " + newEntry + " but with warnings");
      dataSource.saveWarning(e, errors);
      return false;
    } else {
      Debug.logWarning(Debug.forms, e,
          dataSource.getClass().getName() + " failed to submit " + newEntry);
      dataSource.saveError(e, errors);
      return true;
    }
  }
  
  /**
   * Adds a warning when editing a version that is not current, or a published version with later
   * drafts the user cannot see. Both are joined with "<br>" under "-warning-", and nothing is
   * written when neither applies.
   */
  public static final void addWarningsForEdit(NewEdit newEdit, GetPutProperty output) {
    
    List<String> warnings = new ArrayList<String>();
    
    if (!newEdit.isCurrent()) {
      warnings.add(i18n.core("editentry_edit_prior_version_warning_message"));
    }
    if (newEdit.isCurrentPublishedWithLaterInvisibleDrafts()) {
      warnings.add(i18n.core("editentry_published_version_has_later_drafts_warning"));
    }
    
    if (!warnings.isEmpty()) {
      output.putProperty("-warning-", StringUtil.join(warnings, "<br>"));
    }
  }
  
  /**
   * Negative ids and invalid projects both give null; getForwardLinkPageName handles -1 before
   * calling this.
   */
  private static final Project getProjectFromId(Context context, int projectId) {
    if (projectId < 0) {
      return null;
    }
    Project proj = context.getSdkFactory().createProject(projectId);
    if (proj.isValid()) {
      return proj;
    }
    return null;
  }
  
  /**
   * A null field is not a checkbox. A field counts as one either by its LabelCheckboxFieldType
   * class or because its client field type is "checkbox".
   */
  private static final boolean isLabelCheckboxFieldType(Context context, FormDefinition definition, Field field) {
    
    if (field == null) {
      return false;
    }
    
    FieldType type = field.getFieldType();
    if (type instanceof LabelCheckboxFieldType) {
      return true;
    }
    
    if ("checkbox".equals(type.getClientFieldType(context, definition, field))) {
      return true;
    }
    
    return false;
  }

  /**
   * Returns false without writing anything when the source has no label grouper. Labels come only
   * from the base values, and the to do default is false, so no to do or done label means done.
   */
  public static final boolean setLabelNameFieldsForReclassify(Context context, 
      SingleReclassifySource dataSource, GetProperty baseValues, GetPutProperty output) {
    
    LabelGrouper labelGrouper = dataSource.getLabelGrouper();
        
    Debug.forms.println(labelGrouper);
    
    if (labelGrouper == null) {
      Debug.forms.println("No label grouper for this entry because the form has no label fields.");
      return false;
    }
    
    List<LabelName> initialLabels = new ArrayList<>(labelGrouper.getLabelsFromValues(baseValues,
        s -> dataSource.getFormFieldNamespaceForLabelNameBucket(s), null));
    
    groupLabels(context, dataSource, output, labelGrouper, initialLabels, false);
    return true;
  }
}
