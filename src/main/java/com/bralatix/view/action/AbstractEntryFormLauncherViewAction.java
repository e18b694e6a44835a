package com.bralatix.view.action;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for Traction tools (Actions for Views) that launch entry forms
 */
public abstract class AbstractEntryFormLauncherViewAction extends AbstractFormLauncherViewAction
{
    /**
     * GWT action property name for the goal id for adding an entry
     */
    public static final String GWT_ACTION_PROP_NAME_GOAL_FQID = "goal";
    /**
     * GWT action property name for the milestone id for adding an entry
     */
    public static final String GWT_ACTION_PROP_NAME_MILESTONE_FQID = "milestone";

    /**
     * The configuration property key for the name of the {@link EntryClass} that this action acts
     * on
     */
    public static final String ACTION_CONFIG_PROP_NAME_ENTRY_CLASS = "entryclass";

    /**
     * GWT action property name for specifying which entry to edit
     */
    public static final String GWT_ACTION_PROP_NAME_FQID = "fqid";

    /**
     * GWT action property name for specifying whether to open in exact mode. See the same property
     * name in {@link TractionUrl}
     */
    public static final String GWT_ACTION_PROP_NAME_EDIT_EXACT = "exact";

    /**
     * GWT action property name for specifying a project id for new article dialogs
     */
    public static final String GWT_ACTION_PROP_NAME_PROJECT_ID = "projid";

    /**
     * GWT action property name for specifying a project name for new article dialogs
     */
    public static final String GWT_ACTION_PROP_NAME_PROJECT = "project";

    /**
     * GWT action property name for specifying either a project name or a project id for new article
     * dialogs
     */
    public static final String GWT_ACTION_PROP_NAME_PROJECT_ID_OR_NAME = "proj";

    /**
     * GWT action property name for specifying that a project must be selected for new article
     * dialogs
     */
    public static final String GWT_ACTION_PROP_NAME_PROJECT_REQUIRED = "project_required";

    /**
     * GWT action property name for the tags for the action body (new entry)
     */
    public static final String GWT_ACTION_PROP_NAME_TAGS = "tags";

    /**
     * GWT action property name for the property namespace for the action body (new entry)
     */
    public static final String GWT_ACTION_PROP_NAMESPACE_PROPERTY = "property";

    /**
     * @return true if the given value is not blank, not "*" and contains no comma, so it might be
     *         a single project name or id
     */
    protected static final boolean mightBeSingleProjectNameOrId(String proj)
    {
        // Blank, the wildcard "*" and any comma-separated list all count as not a single project;
        // for example "a,b" gives false while "a" gives true.
        if (StringUtils.isNotBlank(proj) && !"*".equals(proj) && proj.indexOf(',') == -1)
        {
            return true;
        }
        return false;
    }

    /**
     * An abstract base class for {@link ViewActionDisplay}s for the {@link AbstractEntryFormLauncherViewAction}
     */
    protected abstract class AbstractEntryFormLauncherDisplay extends AbstractFormLauncherDisplay
    {
        /**
         * @see AbstractFormLauncherDisplay#AbstractFormLauncherDisplay(Context)
         */
        protected AbstractEntryFormLauncherDisplay(Context context)
        {
            super (context);
        }

        /**
         * @param entryClass The entry class; not null
         * @return the action display text for an action that edits articles of this type
         */
        protected final String getUpdateActionDisplayText(EntryClass entryClass)
        {
            // The entry class's own edit link text wins, then the tool display name from this
            // action's configuration, and only then the generic localized title built from the
            // class display name.
            String fromEntryClass = entryClass.getEditEntryLinkText();
            if (StringUtils.isNotBlank(fromEntryClass))
            {
                return fromEntryClass;
            }
            String fromAction = SimpleProperties.loadString(AbstractEntryFormLauncherViewAction.this.getConfiguration(), ACTION_CONFIG_PROP_NAME_TOOL_DISPLAY_NAME);
            if (StringUtils.isNotBlank(fromAction))
            {
                return fromAction;
            }
            return i18n.core("editentry_view_title", new String[] { entryClass.getDisplayName() });
        }

        /**
         * If there is a single project in the url, then set the
         * {@link #GWT_ACTION_PROP_NAME_PROJECT} for the given {@link GetPutProperty}.
         */
        protected final void setDefaultProjectForGwtAction(GetPutProperty gwtActionProps)
        {
            String singleProjFromUrl = getSingleProjFromUrl();
            if (singleProjFromUrl != null)
            {
                gwtActionProps.putProperty(GWT_ACTION_PROP_NAME_PROJECT, singleProjFromUrl);
            }
        }

        /**
         * @return the name or id of the project parameter given in the current url if it might
         *         represent a single project, or null otherwise
         */
        protected final String getSingleProjFromUrl()
        {
            // A project parameter that is blank, "*" or a list yields null, so callers never
            // default to one project out of several.
            final String projFromUrl = context.getUrl().getProj();
            if (mightBeSingleProjectNameOrId(projFromUrl))
            {
                return projFromUrl;
            }
            return null;
        }

        /**
         * Sets the default label name bucket value according to the {@link LabelName} of the input
         * article.
         * <p>
         * If the entry given is null then this does nothing
         * 
         * @param gwtActionProps The properties for the Dialog for creating an entry; not null
         * @param entry The entry whose label name should be the default
         * @param labelNameBucketName The label name bucket whose default is being set; not null
         * @param formFieldNamespace The namespace of the current session's instance of the
         *            form field; not null
         */
        protected final void setDefaultEntryLabelNameBucketValue(GetPutProperty gwtActionProps, Entry entry, String labelNameBucketName, String formFieldNamespace)
        {
            if (entry != null)
            {
                // A single entry is wrapped as a one-element set so the set overload does the
                // bucket lookup and the write.
                setDefaultLabelNameBucketValue(gwtActionProps, ImmutableSet.of(entry.getLabelName()), labelNameBucketName, formFieldNamespace);
            }
        }

        /**
         * Sets the default label name bucket value according to the input {@link LabelName}s.
         * <p>
         * If the bucket does not exist then a warning is logged and nothing else is done
         * 
         * @param gwtActionProps The properties for the Dialog for creating an entry; not null
         * @param labelNames The label names that should be the default
         * @param labelNameBucketName The label name bucket whose default is being set; not null
         * @param formFieldNamespace The namespace of the current session's instance of the
         *            form field; not null
         */
        protected final void setDefaultLabelNameBucketValue(GetPutProperty gwtActionProps, Set<? extends LabelName> labelNames, String labelNameBucketName,
                String formFieldNamespace)
        {
            // A missing bucket is treated as a configuration problem: it is logged as a warning
            // and the form opens without this default rather than failing.
            LabelNameBucket bucket = ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(labelNameBucketName);
            if (bucket == null)
            {
                Debug.logWarning(Debug.action, new ConfigurationException("No label name bucket '" + labelNameBucketName + "'."),
                        "Failed to set the default label name bucket value for the bucket " + labelNameBucketName + " for the " + AbstractEntryFormLauncherViewAction.this
                                + " action");
                return;
            }
            // Defaults are written under the "default" namespace, then under the form field's own
            // namespace, so each field instance reads only its own value.
            bucket.saveToFormField(context, labelNames, gwtActionProps.getNamespace("default").getNamespace(formFieldNamespace));
        }

        /**
         * Sets the default reference bucket value according to the {@link TractionId} of the input
         * article, using the default {@link Verb} for that bucket.
         * <p>
         * If the entry given is null then this does nothing
         * 
         * @param gwtActionProps The properties for the Dialog for creating an entry; not null
         * @param entry The entry whose {@link TractionId} should be the default
         * @param referenceBucketName The reference bucket whose default is being set; not null
         * @param formFieldNamespace The namespace of the current session's instance of the
         *            {@link ReferenceFormField}; not null
         */
        protected final void setDefaultReferenceBucketValue(GetPutProperty gwtActionProps, Entry entry, String referenceBucketName, String formFieldNamespace)
        {
            if (entry != null)
            {
                setDefaultReferenceBucketValue(gwtActionProps, ImmutableSet.of(entry.getTractionId()), referenceBucketName, formFieldNamespace);
            }
        }

        /**
         * Sets the default reference bucket value according to the input {@link TractionId}s,
         * using the default {@link Verb} for that bucket.
         * <p>
         * If the targets are null or empty then this does nothing
         * 
         * @param gwtActionProps The properties for the Dialog for creating an entry; not null
         * @param targets The traction IDs that should be the default
         * @param referenceBucketName The reference bucket whose default is being set; not null
         * @param formFieldNamespace The namespace of the current session's instance of the
         *            {@link ReferenceFormField}; not null
         */
        protected final void setDefaultReferenceBucketValue(GetPutProperty gwtActionProps, Set<? extends TractionId> targets, String referenceBucketName, String formFieldNamespace)
        {
            // Checked before the bucket lookup so that empty input neither logs a missing-bucket
            // warning nor writes an empty default.
            if (CollectionsUtil.isNullOrEmpty(targets))
            {
                return;
            }

            ReferenceBucket bucket = ServerConfiguration.getInstance().getDataFactory().getReferenceBucket(referenceBucketName);
            if (bucket == null)
            {
                Debug.logWarning(Debug.action, new ConfigurationException("No reference bucket '" + referenceBucketName + "'."),
                        "Failed to set the default reference bucket value for the bucket " + referenceBucketName + " for the " + AbstractEntryFormLauncherViewAction.this
                                + " action");
                return;
            }
            // Every target is linked with the bucket's default verb; callers that need another
            // verb pass NewRelationships to the collection overload instead.
            List<NewRelationship> relationships = targets.stream().map(target -> context.getSdkFactory().createNewRelationship(bucket.getDefaultVerb(), target.getName()))
                    .collect(Collectors.toList());
            bucket.saveToFieldValue(context, relationships, gwtActionProps.getNamespace("default").getNamespace(formFieldNamespace));
        }

        /**
         * Sets the default reference bucket value.
         * <p>
         * If the relationships input is null or empty then this does nothing
         * 
         * @param gwtActionProps The properties for the Dialog for creating an entry; not null
         * @param relationships The relationships that should be the default
         * @param referenceBucketName The reference bucket whose default is being set; not null
         * @param formFieldNamespace The namespace of the current session's instance of the
         *            {@link ReferenceFormField}; not null
         */
        protected final void setDefaultReferenceBucketValue(GetPutProperty gwtActionProps, Collection<? extends NewRelationship> relationships, String referenceBucketName,
                String formFieldNamespace)
        {
            // Null or empty input returns before the lookup, as in the TractionId overload.
            if (CollectionsUtil.isNullOrEmpty(relationships))
            {
                return;
            }

            ReferenceBucket bucket = ServerConfiguration.getInstance().getDataFactory().getReferenceBucket(referenceBucketName);
            if (bucket == null)
            {
                Debug.logWarning(Debug.action, new ConfigurationException("No reference bucket '" + referenceBucketName + "'."),
                        "Failed to set the default reference bucket value for the bucket " + referenceBucketName + " for the " + AbstractEntryFormLauncherViewAction.this
                                + " action");
                return;
            }
            bucket.saveToFieldValue(context, relationships, gwtActionProps.getNamespace("default").getNamespace(formFieldNamespace));
        }
    }

    /**
     * @see AbstractFormLauncherViewAction#AbstractFormLauncherViewAction(Configuration)
     */
    public AbstractEntryFormLauncherViewAction(Configuration config)
    {
        super (config);
    }

    /**
     * @param context The current {@link Context}; not null
     * @return The entry class for this action
     */
    public EntryClass getEntryClass(Context context)
    {
        // The entry class name comes from the "entryclass" configuration property of this action,
        // not from the context passed in.
        return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(SimpleProperties.loadString(getConfiguration(), ACTION_CONFIG_PROP_NAME_ENTRY_CLASS));
    }
}
