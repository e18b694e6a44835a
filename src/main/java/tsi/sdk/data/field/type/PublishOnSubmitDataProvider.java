/*
 * Builds the single value that drives the publish/draft control on an entry form. getFieldData
 * calls getPublishOnSubmitValue only when the posted values contain a "publish" property. That
 * method reads the posted flag and the project settings, then asks PublishOnSubmitStatus.get which
 * rule applies. The chosen status, combined with the settings, picks the flag, the Setting and the
 * reason text sent to the frontend.
 */
package tsi.sdk.data.field.type;

import com.google.common.collect.Lists;
import com.bralatix.gwt.traction.client.PublishOnSubmitValue;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.sdk.ProjectSettings_;

import java.util.ArrayList;

import tsi.sdk.data.entry.DefaultParameters;
import tsi.sdk.data.entry.EntrySourceOperation;

/**
 * This data provider, provides the UI controls that toggle if a new entry is a publish / draft.
 * <p>
 * The provider calculates the ability of the user to publish their own entries in the given project. It generates a
 * {@link PublishOnSubmitValue} to represent this information to the frontend.
 *
 */
public final class PublishOnSubmitDataProvider extends AbstractDataProvider
    {
    /**
     * Implementation details for calculating publish status.
     * <p>
     * The checks are applied in top-down priority.
     */
    private enum PublishOnSubmitStatus
        {
        /**
         * These constants name the outcomes of get. Their priority comes from the order of the if
         * checks in get, not from declaration order. OK is returned only when every check passes
         * and the project is non-null.
         */
        UNMODERATED, IGNORE_MODERATION, NO_PERMISSION, UNPUBLISHED_REPLY_TARGET, OK;


        /**
         * Calculate the current status of the context.
         *
         * @param context    The user context.
         * @param definition The form definition.
         * @param project    The project we're looking at. Can be null.
         * @return A status describing the context states.
         */
        public static final PublishOnSubmitStatus get(final Context context, final FormDefinition definition, final Project project)
            {
            // A null project skips this check. A project with draft publishing disabled returns
            // UNMODERATED before any moderation or permission check runs.
            if (project != null && !project.isDraftPublishEnabled())
                return UNMODERATED;

            if (definition.getExpectedEntryClass(context).ignoreModeration())
                return IGNORE_MODERATION;

            // The project passed here may still be null when no project was found.
            if (!context.getSecurityManager().checkPublishOwnQ(project))
                return NO_PERMISSION;

            // Default parameters are built from an empty configuration plus the form's properties.
            // They are used here only to learn the operation type and its target.
            final EntrySourceOperation operation = new DefaultParameters(context,
                                                                         SimpleProperties.emptyConfiguration(),
                                                                         definition.getFormProperties(),
                                                                         "fqid",
                                                                         "exact").getOperation();

            // The target is looked up only for replies, because of the short-circuit. A reply
            // whose target has no current published id is forced to stay a draft.
            if (operation.getType().isReply() && operation.getTarget().getId().getCurrentPublishedId(context) == null)
                return UNPUBLISHED_REPLY_TARGET;

            // A null project that passed every earlier check is still reported as UNMODERATED.
            return project == null ? UNMODERATED : OK;
            }

        }

    /**
     * Falling back to default settings when the project is null lets the caller read settings
     * without its own null checks.
     */
    private static final ProjectSettings getProjectSettings(final Project project)
        {
        if (project == null) return ProjectSettings_.forDefaults();
        else return project.getSettings();
        }

    private static final PublishOnSubmitValue getPublishOnSubmitValue(final Context context, final FormDefinition definition,
                                                                final GetProperty formValues)
        {

        final GetProperty publishFormValues = formValues.getNamespace("publish");
        final Project project = getProject(context, formValues);
        // "modified" records whether the user changed the control. It is passed through unchanged
        // in every case.
        final boolean isUserSpecified = SimpleProperties.loadBoolean(publishFormValues, "modified", false);
        final ProjectSettings settings = getProjectSettings(project);
        final boolean entriesPublishedByDefault = settings.publishEntriesByDefault();
        // The namespace's own value is read with a null key. If nothing was posted, the project
        // default is used. For example, with no posted value and publishEntriesByDefault true, the
        // flag is true.
        final boolean isPublishFlagSet = SimpleProperties.loadBoolean(publishFormValues, null, entriesPublishedByDefault);

        switch (PublishOnSubmitStatus.get(context, definition, project))
            {
            case UNMODERATED:
                return new PublishOnSubmitValue(isPublishFlagSet,
                                                       isUserSpecified,
                                                       PublishOnSubmitValue.Setting.UNMODERATED,
                                                       i18n.core("editentry_publish_status_locked_reason_no_moderation"));

            case IGNORE_MODERATION:
                // The reason here is a fixed English string, not an i18n key.
                return new PublishOnSubmitValue(isPublishFlagSet,
                                                       isUserSpecified,
                                                       PublishOnSubmitValue.Setting.IGNORE_MODERATION,
                                                       "Entry type ignores moderation.");

            case NO_PERMISSION:
                // The flag is forced to false whatever was posted, because the user cannot publish
                // their own entries.
                return new PublishOnSubmitValue(false,
                                                       isUserSpecified,
                                                       PublishOnSubmitValue.Setting.LOCKED_DRAFT,
                                                       i18n.core("editentry_publish_status_locked_reason_no_publish_own_permission"));

            case UNPUBLISHED_REPLY_TARGET:
                // The flag is forced to false so that a reply is not published before its target.
                return new PublishOnSubmitValue(false,
                                                       isUserSpecified,
                                                       PublishOnSubmitValue.Setting.LOCKED_DRAFT,
                                                       i18n.core("editentry_publish_status_locked_reason_unpublished_reply_target"));

            // Only OK reaches this branch. The authors setting chooses between editable and
            // locked, and the publish default chooses the variant. For example, authors allowed
            // plus publish-by-default gives EDITABLE_DEFAULT_PUBLISHED with no reason.
            default:
                if (settings.authorsCanChangePublishStatus())
                    return new PublishOnSubmitValue(isPublishFlagSet,
                                                           isUserSpecified,
                                                           entriesPublishedByDefault ? PublishOnSubmitValue.Setting.EDITABLE_DEFAULT_PUBLISHED
                                                                   : PublishOnSubmitValue.Setting.EDITABLE_DEFAULT_DRAFT,
                                                           null);
                else
                    return new PublishOnSubmitValue(isPublishFlagSet,
                                                           isUserSpecified,
                                                           entriesPublishedByDefault ? PublishOnSubmitValue.Setting.LOCKED_PUBLISHED
                                                                   : PublishOnSubmitValue.Setting.LOCKED_DRAFT,
                                                           i18n.core("editentry_publish_status_locked_reason_authors_cannot_choose_status"));
            }
        }


    public PublishOnSubmitDataProvider(final Context context, final FormDefinition definition, final Field field)
        {
        super(context, definition, field);
        }

    @Override
    public final ArrayList<ViewContent> getFieldData(final GetProperty formValues)
        {
        // Without a "publish" property this returns null rather than an empty list, so callers
        // must handle null.
        if (formValues.hasProperty("publish"))
            return Lists.<ViewContent>newArrayList(getPublishOnSubmitValue(context, definition, formValues));
        else return null;
        }
    }
