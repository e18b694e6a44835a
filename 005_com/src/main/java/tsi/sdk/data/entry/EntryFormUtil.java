package tsi.sdk.data.entry;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionExecuteException;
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
import tsi.sdk.SdkFactory_;
import tsi.sdk.data.AbstractDataSource;
import tsi.sdk.data.LabelGrouper_;
import tsi.sdk.data.SingleReclassifySource;
import tsi.sdk.data.field.type.LabelCheckboxFieldType;
import tsi.util.EditContentModificationUtil;

/**
 * This contains various functions that assist in displaying and processing
 * entry/edit forms.
 */
public final class EntryFormUtil {

    /** Property holding content that is prepended to the entry content. */
    public static final String ENTRY_SOURCE_PROP_NAME_CONTENT_PREPEND = "content_prepend";

    /** Property holding content that is appended to the entry content. */
    public static final String ENTRY_SOURCE_PROP_NAME_CONTENT_APPEND = "content_append";

    public static final String PROP_NAME_PROJECT_ID_OR_NAME = "proj";
    public static final String PROP_NAME_PROJECT_ID = "projid";

    /**
     * Take the content of the given entry and return it in a suitable form
     * for inclusion into an HTML form (a text area, typically). This
     * includes possibly removing the pre/append if being used.
     *
     * @param content The content to prepare.
     * @param values The form fields/parameters to extract any
     *      ENTRY_SOURCE_PROP_NAME_CONTENT_PREPEND and
     *      ENTRY_SOURCE_PROP_NAME_CONTENT_APPEND from.
     * @return The unaltered content or with the pre/append removed.
     */
    public static final String getFormReadyContent( final String content, final GetProperty values ) {
        // A null input stays null, but blank content is normalised to "", so callers can tell "no
        // content" apart from "empty content".
        if ( content == null )
            return null;
        if ( StringUtils.isBlank( content ) )
            return "";
        String stripped = content;
        final String contentPrefix =
            SimpleProperties.loadString( values, ENTRY_SOURCE_PROP_NAME_CONTENT_PREPEND );
        // Blank prepend or append values are ignored when stripping. The submit path, by contrast,
        // only checks for null.
        if ( StringUtils.isNotBlank( contentPrefix ) )
             stripped = EditContentModificationUtil.
                getContentWithoutPrepend( stripped, contentPrefix );
        final String contentSuffix =
            SimpleProperties.loadString( values, ENTRY_SOURCE_PROP_NAME_CONTENT_APPEND );
        if ( StringUtils.isNotBlank( contentSuffix ) )
            stripped = EditContentModificationUtil.
                getContentWithoutAppend( stripped, contentSuffix );

        // The result is trimmed, so surrounding whitespace left after removing the prefix and
        // suffix is dropped.
        return stripped.trim();
    }
    
    /**
     * Prepend/append <code>newContent</code> to the pre/append presented
     * in <code>originalContent</code> as specified in <code>values</code>.
     * @see EntryFormUtil#getFormReadyContent
     */
    public static final String getSubmitReadyContent( final String newContent, final String originalContent, final GetProperty values ) {
        String checkedContent = newContent;
        final String contentPrefix =
                SimpleProperties.loadString( values, ENTRY_SOURCE_PROP_NAME_CONTENT_PREPEND );
        // Any non-null prefix is applied here, including an empty one.
        if ( contentPrefix != null ) {
            // The prefix is re-attached based on the original content. The edited text alone may
            // have had the prefix removed by getFormReadyContent.
            checkedContent = EditContentModificationUtil.
                    getContentWithPrepend( originalContent, checkedContent, contentPrefix );
        }
        final String contentSuffix =
            SimpleProperties.loadString( values, ENTRY_SOURCE_PROP_NAME_CONTENT_APPEND );
        if ( contentSuffix != null ) {
            // This runs after the prepend step, so the suffix is added to text that already
            // carries the prefix.
            checkedContent = EditContentModificationUtil.
                getContentWithAppend( originalContent, checkedContent, contentSuffix );
        }
        return checkedContent;
    }

    /**
     * Apply any To Do/Done action from the given form values to the given
     * entry, collecting the label names removed and added by it.
     */
    public static final void applyTodoOrDoneAction( final Entry entry,
            final GetProperty values, final DataSource source, final Collection< LabelName > removes, final Collection< LabelName > adds ) {
        final String todoFieldName = getTodoFieldName( source );
        // Without a To Do field in the form, nothing is applied and both collections are left
        // untouched.
        if ( todoFieldName != null ) {
            final boolean entryIsTodo =
                loadTodoFieldValue( entry.getContext(), values, source, todoFieldName );
            final CustomLabelAction action =
                getTodoOrDoneAction( entry.getContext(), values, entryIsTodo );
            applyActionToEntry( entry, action, removes, adds );
        }
    }
    /** As above, but for an item. */
    public static final void applyTodoOrDoneAction( final Item item,
            final GetProperty values, final DataSource source, final Collection< LabelName > removes, final Collection< LabelName > adds ) {
        final String todoFieldName = getTodoFieldName( source );
        if ( todoFieldName != null ) {
            // An item has no context of its own, so the one from its entry is used.
            final Context context = item.getEntry().getContext();
            final boolean entryIsTodo =
                loadTodoFieldValue( context, values, source, todoFieldName );
            final CustomLabelAction action =
                getTodoOrDoneAction( context, values, entryIsTodo );
            applyActionToItem( item, action, removes, adds );
        }
    }

    public final static String getTodoFieldName( final DataSource source ) {
        final FormDefinition definition = source.getFormDefinition();
        for ( final String fieldName : source.getFieldNames() ) {
            final LabelNameBucket bucket =
                definition.getLabelNameBucketForField( fieldName );
            if ( bucket != null && "todo".equals( bucket.getName() ) )
                return fieldName;
        }
        return null;
    }

    /**
     * @param values The values
     * @param todoFieldName The name of the field that is used as the To Do/Done.
     * @return boolean of whether this entry is a "To Do" from the value of the
     *      given <code>todoFieldName</code> in the given <code>values</code>.
     */
    private final static boolean loadTodoFieldValue( final Context context, final GetProperty values, final DataSource source,
            final String todoFieldName ) {
        // A missing field value is read as "" rather than null, so the contains check below never
        // sees null.
        final String value = SimpleProperties.loadString( values, todoFieldName, "" );
        final FormDefinition definition = source.getFormDefinition();
        final Field field = definition.getField( todoFieldName );
        if ( isLabelCheckboxFieldType( context, definition, field ) ) {
            return LabelCheckboxFieldType.getFalseValue( field ).equals( value );
        } else {
            // Any value that contains "done", in the exact lower-case spelling, counts as Done.
            // Every other value, including an empty one, counts as To Do.
            if( value.contains("done") ) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * @param entryClass
     * @return The default title of new entries of <code>entryClass</code>.
     */
    public static final String getNewEntryDefaultTitle( final EntryClass entryClass ) {
        if ( !entryClass.isDefault() ) {
            final String entry = SimpleProperties.loadString( entryClass.getConfiguration(), "object_single_text", entryClass.getDisplayName() );
            return i18n.core( "New_object", new String[] { entry } );
        } else {
            return i18n.core( "gwtrpc_new_entry" );
        }
    }
    /**
     * @param entryClass
     * @return The default title of new comment entries of the given entryClass.
     */
    public static final String getCommentDefaultTitle( final EntryClass entryClass ) {
        final String comment = SimpleProperties.loadString( entryClass.getConfiguration(), "object_comment_text", i18n.core( "object_single_comment" ) );
        return i18n.core( "New_object", new String[] { comment } );
    }
    
    /**
     * @param entryClass
     * @return The default title of new email reply entries of the given entryClass.
     */
    public static final String getEmailReplyDefaultTitle( final EntryClass entryClass ) {
        final String replyText = SimpleProperties.loadString( entryClass.getConfiguration(), "object_emailreply_text", i18n.core( "object_single_emailreply" ) );
        return i18n.core( "New_object", new String[] { replyText } );
    }
    /**
     * @param entryClass
     * @return The default title of edited entries of <code>entryClass</code>.
     */
    public static final String getEditEntryDefaultTitle( final EntryClass entryClass ) {
        if ( !entryClass.isDefault() ) {
            final String entry = SimpleProperties.loadString( entryClass.getConfiguration(), "object_single_indefinite_text", i18n.core( "object_single__default" ) );
            return i18n.core( "Edit_object", new String[] { entry } );
        } else {
            return i18n.core( "gwtrpc_edit_entry" );
        }
    }

    /**
     * @param context The context.
     * @param fieldNames The form property/field names to check.
     * @param values The form property/field names to use.
     * @return The trimmed title form value to display, or <code>null</code> if
     *      there is no title field, the value is empty or it looks like a
     *      Rapid Selector ([[...]]).
     */
    public static final String getDraftDisplayTitleFromFormField(
            final Context context,
            final Set< String > fieldNames,
            final GetProperty values ) {
        if ( !fieldNames.contains( "title" ) )
            return null;

        // The value is trimmed before the checks, so "  [[x]] " counts as a Rapid Selector. A
        // value with either a leading "[[" or a trailing "]]" is rejected.
        final String fromFormData = SimpleProperties.loadTrimmedOrEmpty( values, "title" );
        if ( !fromFormData.isEmpty() 
                && !fromFormData.startsWith( "[[") 
                && !fromFormData.endsWith( "]]" ) )
            return fromFormData;
        return null;
    }

    /**
     * Create a new {@link NewContentEntry}. You should not call
     * {@link NewContentEntry#setTemplateOptions( TemplateOptions )} or
     * {@link NewContentEntry#setContentFormat( ContentFormat )} directly.
     *
     * @param context The context to use.
     * @param operation The operation specification to use.
     * @param postProject The project to post the entry to.
     */
    public static final NewContentEntry createNewEntry(
        final Context context,
        final EntrySourceOperation operation,
        final Project postProject ) throws JournalException, MailConfigurationException, NamingCollisionException, AuthenticationException {
        final NewContentEntry contentEntry =
            createNewEntryImpl( context, operation, postProject );
        // New entries not created from a template get the user's default
        // content format.
        if ( ( ! ( contentEntry instanceof NewEdit ) )
                && operation.getTemplate() == null ) {
            contentEntry.setContentFormat( defaultContentFormat( context ) );
        }
       return contentEntry;
    }



    private static final NewContentEntry createNewEntryImpl(
            final Context context,
            final EntrySourceOperation operation,
            final Project postProject )
                    throws AuthenticationException, JournalException, NamingCollisionException, MailConfigurationException {
        final Target target = operation.getTarget();
        // This is null when the operation names no template. Each case below then chooses the
        // non-template factory method.
        final RequestedTemplate template = getRequestedTemplate( context, operation.getTemplate() );

        final NewContentEntry contentEntry;
        switch ( operation.getType() ) {
            // The read-only edit is built through the core class rather than the SDK factory.
            case EDIT_READONLY:
                contentEntry = NewEdit_.createEditForRead( context,
                        context.getUser(), target.getId(), defaultContentFormat(context), target.useExact() );
                break;
            case EDIT:
                contentEntry = context.getSdkFactory().createNewEntryEdit(
                        target.getId(), context, defaultContentFormat( context ), target.useExact() );
                break;
            case COMMENT:
                contentEntry = ( template == null ) ?
                    context.getSdkFactory().createNewComment( postProject, target.getId(), context )
                    : context.getSdkFactory().createNewCommentFromEntry( postProject, target.getId(), context, template );
                break;
            case EMAIL_REPLY:
                contentEntry = ( template == null ) ?
                    context.getSdkFactory().createMailReply(
                        new TractionId[] { target.getId() }, postProject, context )
                    : context.getSdkFactory().createMailReplyFromEntry(
                        new TractionId[] { target.getId() }, postProject, context, template );
                break;
            case NEW_NAMED:
                contentEntry = ( template == null ) ?
                    context.getSdkFactory()
                        .createNewNamedPage( operation.getForwardLinkName(), context )
                    : context.getSdkFactory().createNewNamedPageFromEntry( operation.getForwardLinkName(), context, template );
                break;
            case TEMPLATE:
                contentEntry = context.getSdkFactory().createNewTemplate( postProject, context );
                break;
            case DELETE:
                contentEntry = context.getSdkFactory().createNewErasure( postProject, context );
                break;
            // Every other operation type creates a plain new entry. The template path uses the
            // universal factory so the template options can be passed on.
            default:
                contentEntry = ( template == null ) ?
                    context.getSdkFactory().createNewEntry( postProject, context )
                    : SdkFactory_.getUniversalInstance().createNewEntryFromTemplate(
                            postProject, context, template, operation.getTemplateOptions() );
                break;
        }

        return contentEntry;
    }

    /**
     * Sources are tried in a fixed order: "project", then "proj" (id or name), then "projid" (a
     * number), then the forward link's own project. The first one present decides, even if it
     * resolves to an invalid project and yields null.
     */
    public static final Project getProject( final GetProperty baseValues, final PageName forwardLinkName ) {
        final String project = SimpleProperties.loadTrimmedOrNull( baseValues, "project" );
        if ( project != null ) {
            return HasBasicProperties.invalidToNull( Engine.atoms.getProjectFromIdOrName( project ) );
        }

        final String proj = SimpleProperties.loadTrimmedOrNull( baseValues, PROP_NAME_PROJECT_ID_OR_NAME );
        if ( proj != null ) {
            return HasBasicProperties.invalidToNull( Engine.atoms.getProjectFromIdOrName( proj ) );
        }
        // -1 is the "absent" marker, so a stored project id of -1 is treated as not given.
        final int projId = SimpleProperties.loadInt( baseValues, PROP_NAME_PROJECT_ID, -1 );
        if ( projId != -1 ) {
            return HasBasicProperties.invalidToNull( Engine.atoms.getProject( projId ) );
        }

        // A global page name has no project of its own, so it cannot supply one.
        if ( forwardLinkName != null && ! forwardLinkName.isGlobal() ) {
            return HasBasicProperties.invalidToNull( forwardLinkName.getProject() );
        }

        return null;
    }

    /**
     * Create a version of formProps that merged in defaults from various sources as specified.
     * @param formProps The entry source properties; its "default" namespace is the base.
     * @param defaultValues Default values used where the "default" namespace has none.
     * @param cookieDefaults The default values from an album specific cookie. These
     *      take precedence over the "default" namespace and <code>defaultValues</code>.
     * @param preferenceDefaults Preferences, used where nothing else supplies a value.
     * @param formStore Any form fields that have already been set. First choice.
     */
    public static final GetProperty getFormValuesWithDefaults(
            final GetProperty formProps,
            final Map< String, String > defaultValues,
            final GetProperty cookieDefaults,
            final GetProperty preferenceDefaults,
            final GetProperty formStore ) {
        // The precedence, from first to last choice, is formStore, then cookieDefaults, then the
        // "default" namespace, then defaultValues, then preferenceDefaults.
        GetProperty defaults = formProps.getNamespace( "default" );

        if ( defaultValues != null ) {
            defaults = defaults.withDefaults( SimpleProperties.asGetProperty( defaultValues ) );
        }
        if ( cookieDefaults != null ) {
            // The cookie values sit on top here, so they win over both the "default" namespace and
            // defaultValues. Preferences are layered after this, so they only fill keys none of
            // these supply.
            defaults = cookieDefaults.withDefaults( defaults );
        }
        if ( preferenceDefaults != null ) {
            defaults = defaults.withDefaults( preferenceDefaults );
        }

        if ( formStore != null ) {
            // Values already stored in the form always win over every default.
            return formStore.withDefaults( defaults );
        } else {
            return defaults;
        }
    }

    /**
     * Sets up the label name form fields for the given entry, either from the
     * existing entry (edits) or from the given values (new entries).
     */
    public static final void setLabelNameFields( final Context context, final NewContentEntry entry, final GetProperty formProps, final AbstractDataSource source,
                                                  final GetProperty baseValues, final GetPutProperty formStore ) {
	    if ( entry instanceof NewEdit ) {
	        setLabelNameFieldsForEdit( context, (NewEdit) entry, source, formStore );
	    } else {
	        setLabelNameFieldsNew( context, entry, formProps, source, baseValues, formStore );
	    }
    }

    /**
     * Get the forward link/page name specified in the given <code>formProps</code>.
     */
    public static final PageName getForwardLinkPageName( final Context context, final GetProperty formProps ) {
        final String forwardLinkName = SimpleProperties.loadTrimmedOrEmpty( formProps, "forward_link_name" );
        if ( forwardLinkName.isEmpty() )
            return null;

        final int forwardLinkProjectId = SimpleProperties.loadInt( formProps, "forward_link_projid", Integer.MIN_VALUE );
        // Integer.MIN_VALUE is the default when the property is missing, so any value below -1
        // means missing or unusable. -1 itself is kept and means a global name with no project.
        if ( forwardLinkProjectId < -1 ) // Missing or invalid project id
            return null; // just don't set the forward link

        final Project nameProject;
        // A project id of -1 selects the global name space (a null project), which is then passed
        // to the manage-names check and the page name lookup.
        if ( forwardLinkProjectId == -1 ) {
            nameProject = null;
        } else {
            nameProject = getProjectFromId( context, forwardLinkProjectId );
            // A non-negative id that does not resolve to a valid project drops the forward link
            // rather than falling back to the global space.
            if ( nameProject == null ) // Invalid project id (points to unknown project)
                return null;
        }
        // Need to not allow access to this unless user is allowed to manage names.
        if ( ! context.getSecurityManager().checkManageNamesQ( nameProject ) )
            return null;

        final PageName pageName = context.getJournal().getPageName( nameProject, forwardLinkName, context.getDefaultJournalRequest() );
        return pageName;
    }

    /**
     * Retrieve the action corresponding to the given boolean.
     *
     * @param entryIsTodo boolean of whether the entry is a To Do or a Done.
     * @return The action corresponding to the given boolean.
     */
    private final static CustomLabelAction getTodoOrDoneAction( final Context context, final GetProperty values,
            final boolean entryIsTodo ) {
        final CustomLabelActionSet actions = context.getJournal().getJournalProperties().getCustomLabelActionSet( context );
        if ( entryIsTodo ) {
            return actions.getTodoAction();
        } else {
            return actions.getDoneAction();
        }
    }


    /**
     * Collect the label names the action's reclassification of the entry
     * removes and adds.
     * <p>
     * A failure of the action will be caught and logged.
     *
     * @param entry The entry to reclassify.
     * @param action The label action to perform.
     * @param removes The label names removed in this process. This will not contain
     *      any duplicates.
     * @param adds The label names added in this process. This will not contain
     *      any duplicates.
     */
    private final static void applyActionToEntry( final Entry entry, final CustomLabelAction action,
            final Collection< LabelName > removes, final Collection< LabelName > adds ) {
        try {
            // For an entry, the reclassification targets its title item, and the labels are read
            // for item id 0.
            final NewSingleReclassify reclassification = action.getReclassification( entry, entry.getTitleItem() );
            addUnique( reclassification.getRemovedLabels( 0 ), removes );
            addUnique( reclassification.getAddedLabels( 0 ), adds );
        } catch ( CustomLabelActionExecuteException e ) {
            Debug.logError( e , "Failed to apply custom label action " + action + " to " + entry );
        }
    }

    /**
     * Collect the label names the action's reclassification of the item
     * removes and adds.
     * <p>
     * A failure of the action will be caught and logged.
     *
     * @param item The item to reclassify.
     * @param action The label action to perform.
     * @param removes The label names removed in this process. This will not contain
     *      any duplicates.
     * @param adds The label names added in this process. This will not contain
     *      any duplicates.
     */
    private final static void applyActionToItem( final Item item, final CustomLabelAction action,
            final Collection< LabelName > removes, final Collection< LabelName > adds ) {
        try {
            // For an item, the added and removed labels are read using that item's own id.
            final int itemId = item.getTractionId().getId();
            final NewSingleReclassify reclassification = action.getReclassification( item );
            addUnique( reclassification.getRemovedLabels( itemId ), removes );
            addUnique( reclassification.getAddedLabels( itemId ), adds );
        } catch ( CustomLabelActionExecuteException e ) {
            Debug.logError( e , "Failed to apply custom label action " + action + " to " + item );
        }
    }

    /** Adds each label name not already in the list. */
    private static void addUnique( LabelName[] array, Collection< LabelName > list ) {
        // The check is a linear contains, so the cost grows with the collection size. Names
        // already in the collection from earlier calls are not added again.
        for ( final LabelName l : array ) {
            if ( !list.contains(l) )
                list.add(l);
        }
    }

    private static final RequestedTemplate getRequestedTemplate( final Context context, final Target templateTarget ) {
        if ( templateTarget == null ) {
            return null;
        }
         return RequestedTemplate.getInstance(
                    templateTarget.getId(),
                    templateTarget.useExact(),
                    defaultContentFormat( context ) );

    }

    private static final NewContentEntry.ContentFormat defaultContentFormat( final Context context ) {
        NewContentEntry.ContentFormat contentFormat = context.getUser().getUserPreferences( context ).getDefaultContentFormat();
        return contentFormat;
    }

    private final static void setLabelNameFieldsNew( final Context context,
            final NewContentEntry entry, final GetProperty formProps, final AbstractDataSource source,
            final GetProperty baseValues, final GetPutProperty formStore ) {
        final List< LabelName > labelNames = new ArrayList<>();

        final LabelGrouper grouper = source.getLabelGrouper( entry.getProject() );
        Debug.forms.println( grouper );
        // A form without label fields has no grouper, so nothing is stored, not even the To Do
        // field.
        if ( grouper == null ) {
            Debug.forms.println( "No label grouper for this entry because the form has no label fields." );
            return;
        }

        // No default To Do when the template's labels are used
        boolean ensureTodoPresent = false;
        if ( entry.isFromTemplate() ) {
            final TractionId templateId = entry.getTemplateId();
            // Whether the template's own labels are used depends on its project having a label
            // grouper under this form.
            final LabelGrouper templateGrouper = source.getLabelGrouper( templateId.getProject() );

            if ( templateGrouper != null ) {
                labelNames.addAll( getLabelNames( context, entry ) );

                if ( superimposeLabelsOnTemplate( formProps ) )
                    labelNames.addAll( grouper.getLabelsFromValues( baseValues, source::getFormFieldNamespaceForLabelNameBucket, null ) );
            } else {
                ensureTodoPresent = true;
            }
        } else {
            // When the entry is not from a template, its existing label names are passed to the
            // grouper along with the form values.
            labelNames.addAll( grouper.getLabelsFromValues( baseValues, source::getFormFieldNamespaceForLabelNameBucket, entry.getLabelNames() ) );
            ensureTodoPresent = true;
        }

        groupLabels( context, source, formStore, grouper, labelNames, ensureTodoPresent );
    }

    private static final boolean superimposeLabelsOnTemplate( final GetProperty formProps ) {
        // The key is the literal with its first five characters dropped ("late_" has length 5), so
        // the property read is "superimpose_on_template", defaulting to false when absent.
        return SimpleProperties.loadBoolean( formProps, "edit_superimpose_on_template".substring( "late_".length() ), false );
    }

    /**
     * Groups the current label names of the edited entry into the form fields.
     */
    private final static void setLabelNameFieldsForEdit( final Context context,
            final NewEdit edit, final AbstractDataSource source, final GetPutProperty formStore ) {
        // For an edit, the current labels come from the journal, not the form values, and no To Do
        // default is forced.
        final LabelGrouper grouper = source.getLabelGrouper( edit.getProject() );
        groupLabels( context, source, formStore, grouper,
            getCurrentLabelNames( context,
                    source, edit.getTractionId(), grouper ),
            false );
    }

    /**
     * @return A list of the label names of the journal entry with the given id.
     */
    private final static List< LabelName > getCurrentLabelNames( final Context context, final DataSource source, final TractionId id, final LabelGrouper grouper ) {
        final List< LabelName > labelNames = new ArrayList<>();
        try {
            final Entry entryInJournal = context.getJournal().getEntry(
                    id.getOriginal(), context.getDefaultJournalRequest() );
            // Without a grouper for the project, a catch-all bucket grouper is built, so the
            // entry's labels still reach the form.
            labelNames.addAll( grouper == null ? 
                getDefaultLabelGrouperForCurrentLabelNames( (Context_) context, id.getProject() ).getLabelsFromEntry( entryInJournal, source ) :
                grouper.getLabelsFromEntry( entryInJournal, source ) );
        } catch ( AuthenticationException | JournalException e ) {
            // If the entry cannot be read, the label list stays empty and grouping continues with
            // no labels.
            Debug.logWarning( e, "Unable to group tags for " + id );
        }
        return labelNames;
    }

    /**
     * Use this method if the DataSource's form does not have any label grouping fields.
     *
     * @param ctx
     * @param project The project the label grouper's labels must match. 
     */
    private final static LabelGrouper getDefaultLabelGrouperForCurrentLabelNames( final Context_ ctx, final Project project ) {
        return new LabelGrouper_( ctx,
            Collections.singletonList( ServerConfiguration.getInstance().getDataFactory().getCatchAllLabelNameBucket() ), project );
    }

    /** @return A list of the direct label names of the given Entry. */
    private final static List< LabelName > getLabelNames( final Context context, final NewContentEntry entry ) {
        final List< LabelName > labels = new ArrayList<>();
        // Labels that already have ids are taken first, and parsed text specs follow.
        for ( final TractionId id : entry.getEntryLabels() ) {
            labels.add( id.getLabelName() );
        }
        // Project to use for any unspecified label names
        Project entryProj = entry.getProject();
        boolean backupProject = false;
        if ( entryProj == null ) {
            entryProj = getBackupLabelNameProject( context );
            // A backup project may still be null when no project qualifies, and the null is passed
            // on to the parser.
            backupProject = true;
        }
        //Parse direct labels as well
        for ( String labelName : entry.getLabels() ) {
            // Blank specs are skipped with a warning rather than parsed.
            labelName = StringUtils.trimToNull( labelName );
            if ( labelName == null ) {
                Debug.logWarning( Debug.forms,
                        new IllegalArgumentException( "Blank/null label name spec" ),
                        "Blank label name strings are not expected here" );
                continue;
            }
            if ( backupProject && StringUtil.startsWith( labelName, '+' ) )
                labelName = "+" + labelName;
            try {
                labels.add( context.getRapidSelector()
                        .parseLabelName( labelName, entryProj ) );
            } catch ( UnrecognizedLabelException e ) {
                Debug.logWarning( Debug.forms, e, "Unable to parse label name specification "
                        + labelName + " (context space " + entryProj + ")" );
            }
        }
        return labels;
    }

    /** Any valid project to use with unspecified label names. */
    public static final Project getBackupLabelNameProject( final Context context ) {
        // The result depends on the iteration order of getCanReclassify. It is null when no
        // project passes the create-labels check.
        return context.getProjects().getCanReclassify().stream()
                .filter( context.getSecurityManager()::checkCreateNewLabelsQ )
                .findFirst().orElse( null );
    }
    
    public final static void groupLabels( final Context context, final AbstractDataSource source, final GetPutProperty formStore,
            final LabelGrouper grouper, final Collection< LabelName > labelNames, final boolean defaultTodo ) {
        if ( labelNames == null )
            return;

        try {
            // The To Do/Done labels are removed before grouping only when the field value was
            // saved. This stops the same label from also landing in a generic label field.
            if ( saveTodoFieldValue( context, source, formStore, labelNames, defaultTodo ) ) {
                labelNames.removeIf( EntryFormUtil::isTodoOrDone );
            }
            // A null grouper still lets the To Do/Done field be saved. Only the grouping of the
            // other labels is skipped.
            if ( grouper != null )
                grouper.addLabels( labelNames, formStore, source::getFormFieldNamespaceForLabelNameBucket );
        } catch ( Exception e ) {
            Debug.logWarning( Debug.forms, e, "There was an unexpected exception attempting to group tags " + labelNames + " with " + grouper );
        }
    }

    /**
     * Saves a TO DO/DONE form field value. The value will be the Rapid Selector format of
     * a standard label name if no other field/field value representation is
     * available.
     *
     * @param context
     * @param source
     * @param formStore
     * @param labelNames The entry's labels.
     * @param defaultTodo boolean as the default value for a TO DO/DONE field.
     * @return boolean whether there is a TO DO/DONE value that should temporarily
     *      not be added as a label to be grouped (since it will be set in the
     *      field)
     */
    private final static boolean saveTodoFieldValue(
    		final Context context, final DataSource source, final GetPutProperty formStore,
            final Collection< LabelName > labelNames, final boolean defaultTodo ) {
        final String todoFieldName = getTodoFieldName( source );
        if ( todoFieldName == null )
            return false;

        // An explicit To Do label beats a Done label, and defaultTodo only applies when neither is
        // present.
        final boolean entryIsTodo = getToDoValue( labelNames, defaultTodo );
        final FormDefinition definition = source.getFormDefinition();
        final Field field = definition.getField( todoFieldName );
        if ( isLabelCheckboxFieldType( context, definition, field ) ) {
            SimpleProperties.saveString( formStore, todoFieldName,
                !entryIsTodo ?
                    LabelCheckboxFieldType.getTrueValue( field ) :
                    LabelCheckboxFieldType.getFalseValue( field ) );
            return true;
        }

        // For non-checkbox fields, the first option in the bucket that matches the state is used,
        // in its Rapid Selector form.
        final LabelNameBucket todoBucket = source.getFormDefinition().getLabelNameBucketForField( todoFieldName );
        if ( todoBucket != null ) {
            final LabelNameIterator iter = todoBucket.getLabelNamesForFormFieldOptions( context );
            while ( iter.hasNext() ) {
                final LabelName ln = iter.next();
                if ( entryIsTodo ) {
                    if ( ln.isToDo() ) {
                        SimpleProperties.saveString( formStore, todoFieldName,
                            ln.getRapidSelectorFormat() );
                        return true;
                    }
                } else {
                    if ( ln.isDone() ) {
                        SimpleProperties.saveString( formStore, todoFieldName,
                                ln.getRapidSelectorFormat() );
                        return true;
                    }
                }
            }
        }

        // Used when no bucket option matches, so the field always receives a value once a To Do
        // field exists.
        final String todoValue =
            LabelNameUtil.getViewFormattedLabelName( null, LabelType.TOPIC, (entryIsTodo) ? "to do" : "done", true );
        SimpleProperties.saveString( formStore, todoFieldName, todoValue );
        return true;
    }

    /**
     * Finds and returns a TO DO/DONE value among the given
     * {@link LabelName}s, using the given default value if none could be found.
     *
     * @param labelNames The values to search in.
     * @param defaultValue boolean to use if a TO DO/DONE value can't be found.
     * @return boolean of if there is a TO DO value to be found among the labels.
     */
    public final static boolean getToDoValue( final Collection< LabelName > labelNames, final boolean defaultValue ) {
        boolean foundDone = false;
        // A To Do label returns at once, so with both To Do and Done present the result is true.
        for ( final LabelName labelName : labelNames ) {
            if ( labelName.isToDo() )
                return true;
            if ( labelName.isDone() )
                foundDone = true;
        }

        if ( foundDone )
            return false;
        return defaultValue;
    }
    
    public final static boolean isTodoOrDone( final LabelName labelName ) {
        return ( labelName.isToDo() || labelName.isDone() );
    }

    /**
     *
     * @param entry
     * @return boolean if the entry was successfully submitted or not (including
     *      warning SdkExceptions).
     *
     * @see NewRecord#wasSuccessful()
     */
    public final static boolean wasSuccessful( final NewRecord entry ) {
        // A null record counts as not submitted.
        if ( entry == null || !entry.wasSuccessful() )
            return false;
        return true;
    }

    /**
     * Default method for handling an Exception around
     * an {@link DataSource#setValues} call.
     *
     * @param source
     * @param entry
     * @param uex
     * @param errors
     * @return boolean value of whether the exception should be rethrown (this method
     *      did not suppress it).
     * @see DataSource#setValues
     */
    public final static boolean defaultSetValuesException(
            final AbstractDataSource source, final NewContentEntry entry,
            final Exception uex, final GetPutProperty errors ) {

        // A successful submit turns the exception into a warning and suppresses it. A failed
        // submit records an error, and the caller should rethrow it.
        if ( entry.wasSuccessful() ) {
            Debug.logWarning( Debug.forms, uex, source.getClass().getName()
                + " successfully submitted an " + entry + " but with warnings" );
            source.saveWarning( uex, errors );
            return false;
        } else {
            Debug.logWarning( Debug.forms, uex, source.getClass().getName()
                + " failed to submit " + entry );
            source.saveError( uex, errors );
            return true;
        }
    }

    public static final void addWarningsForEdit( final NewEdit entry, final GetPutProperty formStore ) {
        final List< String > warnings = new ArrayList<>();
        // Both warnings can apply at once, and they are joined into one value with HTML line
        // breaks.
        if ( ! entry.isCurrent() ) {
            warnings.add( i18n.core( "editentry_edit_prior_version_warning_message" ) );
        } 
        if ( entry.isCurrentPublishedWithLaterInvisibleDrafts() ) {
            warnings.add( i18n.core( "editentry_published_version_has_later_drafts_warning" ) );
        }

        if ( ! warnings.isEmpty() ) {
            // The "-warning-" key is set only when there is at least one warning, so an existing
            // value is left as it is otherwise.
            formStore.putProperty( "-warning-", StringUtil.join( warnings, "<br>" ) );
        }
    }

    private final static Project getProjectFromId( final Context context, final int id ) {
        // Negative ids, including the -1 global marker, never create a project.
        if ( id < 0 ) {
            return null;
        }
        final Project proj = context.getSdkFactory().createProject( context, id );
        // An id for an unknown project yields an invalid project, which is reported as null.
        if ( !proj.isValid() ) {
            return null;
        }
        return proj;
    }

    private final static boolean isLabelCheckboxFieldType( final Context context, final FormDefinition definition, final Field field ) {
        // A field missing from the definition is treated as not a checkbox.
        if ( field == null ) {
            return false;
        }

        final FieldType type = field.getFieldType();
        if ( type instanceof LabelCheckboxFieldType ) {
            return true;
        }
        // Other field types that render as a checkbox on the client
        if ( "checkbox".equals( type.getClientFieldType( context, definition, field ) ) ) {
            return true;
        }
        return false; // not a standard checkbox
    }

    /**
     * Assuming there are label name fields in the form, this is responsible for setting initial values
     * for them. This is for reclassify only.
     *
     * @param context
     * @param source
     * @param baseValues
     * @param formStore
     * @return If there were label name fields for the given form.
     */
    public final static boolean setLabelNameFieldsForReclassify( final Context context, final SingleReclassifySource source,
                                                                 final GetProperty baseValues, final GetPutProperty formStore ) {
        final LabelGrouper grouper = source.getLabelGrouper();
        Debug.forms.println( grouper );
        if ( grouper == null ) {
            Debug.forms.println( "No label grouper for this entry because the form has no label fields." );
            return false;
        }

        // The list is copied because groupLabels may remove the To Do/Done labels from it.
        final List< LabelName > labelNames = new ArrayList<>( grouper.getLabelsFromValues( baseValues, source::getFormFieldNamespaceForLabelNameBucket, null ) );
        // Reclassify never forces a To Do default, so only labels actually present set the field.
        groupLabels( context, source, formStore, grouper, labelNames, false );
        return true;
    }
}
