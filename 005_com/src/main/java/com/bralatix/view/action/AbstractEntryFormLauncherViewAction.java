/*
 * Gives entry-form launcher actions helpers that prefill the launched form's action properties. A
 * nested display class picks link text by fallback (entry class, then action configuration, then a
 * localized title). It copies the project from the URL when that value looks like a single
 * project. It also writes default field values for label-name and reference buckets into the
 * "default" namespace, under a field namespace chosen by the caller. The bucket helpers look each
 * bucket up by name in the server data factory and log a configuration warning instead of failing
 * when it is absent.
 */
package com.bralatix.view.action;

import com.google.common.collect.ImmutableSet;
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

public abstract class AbstractEntryFormLauncherViewAction extends AbstractFormLauncherViewAction {
  /** The name of the property value which specifies the goal, if applicable. */
  public static final String GWT_ACTION_PROP_NAME_GOAL_FQID = "goal";

  /**
   * The name of the property value which specifies the milestone, if
   * applicable.
   */
  public static final String GWT_ACTION_PROP_NAME_MILESTONE_FQID = "milestone";

  /**
   * The action config prop name for the entry class this action applies to.
   */
  public static final String ACTION_CONFIG_PROP_NAME_ENTRY_CLASS = "entryclass";
  
  /** "fqid" */
  public static final String GWT_ACTION_PROP_NAME_FQID = "fqid";
  
  /**
   * The name of the property specifying whether the exact target entry is to be loaded.
   */
  public static final String GWT_ACTION_PROP_NAME_EDIT_EXACT = "exact";
  
  /** The project id. */
  public static final String GWT_ACTION_PROP_NAME_PROJECT_ID = "projid";
  
  /** The project.  Whether it is required depends on
   * {@link #GWT_ACTION_PROP_NAME_PROJECT_REQUIRED}.
   *  */
  public static final String GWT_ACTION_PROP_NAME_PROJECT = "project";
  
  /** Whether or not the project is required.  */
  public static final String GWT_ACTION_PROP_NAME_PROJECT_REQUIRED = "project_required";
  
  /**
   * The name of the namespace containing the default tags.
   */
  public static final String GWT_ACTION_PROP_NAME_TAGS = "tags";
  
  /** The namespace to use for entry properties. */
  public static final String GWT_ACTION_PROP_NAMESPACE_PROPERTY = "property";
  
  /**
   * True only for a value that is not blank, is not the wildcard "*", and has no comma. For
   * example, "alpha" passes, while "alpha,beta" and "*" do not. The check never confirms that such
   * a project exists.
   */
  protected static final boolean mightBeSingleProjectNameOrId(String proj) {
    if (StringUtils.isNotBlank(proj)  &&  !"*".equals(proj)  &&  (proj.indexOf(',') == -1)) {
      return true;
    }
    return false;
  }
  
  protected abstract class AbstractEntryFormLauncherDisplay extends AbstractFormLauncherViewAction.AbstractFormLauncherDisplay {
    protected AbstractEntryFormLauncherDisplay() {
    }

    /**
     * Returns the first non-blank of the entry class's edit-link text and the action's configured
     * tool display name. If both are blank, it returns a localized title built from the entry
     * class display name; the entry class must therefore be non-null.
     */
    protected final String getUpdateActionDisplayText(EntryClass entryClass) {
      // First, check the entry class
      String fromEntryClass = entryClass.getEditEntryLinkText();
      if (StringUtils.isNotBlank(fromEntryClass)) {
        return fromEntryClass;
      }
      
      // Then check the action config
      String fromAction = SimpleProperties.loadString(AbstractEntryFormLauncherViewAction.this.getConfiguration(), ACTION_CONFIG_PROP_NAME_TOOL_DISPLAY_NAME);
      if (StringUtils.isNotBlank(fromAction)) {
        return fromAction;
      }
      
      // Finally, use the update entry string
      return i18n.core("editentry_view_title", entryClass.getDisplayName());
    }

    /**
     * Leaves the properties untouched when the URL project is blank, a wildcard or a comma list,
     * so a project default is only preset when the URL names an unambiguous single project.
     */
    protected final void setDefaultProjectForGwtAction(GetPutProperty gwtActionProps) {
      String singleProjFromUrl = getSingleProjFromUrl();
      if (singleProjFromUrl != null) {
        gwtActionProps.putProperty(GWT_ACTION_PROP_NAME_PROJECT, singleProjFromUrl);
      }
    }


    /**
     * Gets the project from the URL if it might be a single project name or id.
     * @return the project from the URL, or null
     */
    protected final String getSingleProjFromUrl() {
      String projFromUrl = context.getUrl().getProj();
      if (mightBeSingleProjectNameOrId(projFromUrl)) {
        return projFromUrl;
      }
      return null;
    }
    
    /**
     * A null entry writes nothing; otherwise the entry's label name becomes the bucket's only
     * default value.
     */
    protected final void setDefaultEntryLabelNameBucketValue(GetPutProperty gwtActionProps, Entry entry, String labelNameBucketName, String formFieldNamespace) {
      if (entry != null) {
        setDefaultLabelNameBucketValue(gwtActionProps, ImmutableSet.of(entry.getLabelName()), labelNameBucketName, formFieldNamespace);
      }
    }

    /**
     * The bucket itself writes the label names into default.<formFieldNamespace> of the action
     * properties. When no bucket has that name, a warning is logged and nothing is written, so the
     * form opens without that default rather than the launch failing.
     */
    protected final void setDefaultLabelNameBucketValue(GetPutProperty gwtActionProps, Set<? extends LabelName> labelNames, String labelNameBucketName, String formFieldNamespace) {
      LabelNameBucket bucket = ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(labelNameBucketName);
      if (bucket == null) {
        Debug.logWarning(Debug.action, new ConfigurationException("No label name bucket '" + labelNameBucketName + "'."), "Failed to set the default label name bucket value for the bucket " + labelNameBucketName + " for the " + AbstractEntryFormLauncherViewAction.this + " action");
      } else {
        bucket.saveToFormField(context, labelNames, gwtActionProps.getNamespace("default").getNamespace(formFieldNamespace));
      }
    }
    
    /**
     * A null entry writes nothing; otherwise this delegates with a one-element set that holds the
     * entry's id.
     */
    protected final void setDefaultReferenceBucketValue(GetPutProperty gwtActionProps, Entry entry, String labelNameBucketName, String formFieldNamespace) {
      if (entry != null) {
        setDefaultReferenceBucketValue(gwtActionProps, ImmutableSet.of(entry.getTractionId()), labelNameBucketName, formFieldNamespace);
      }
    }

    protected final void setDefaultReferenceBucketValue(GetPutProperty gwtActionProps, Set<? extends TractionId> targets, String referenceBucketName, String formFieldNamespace) {
      // Null or empty targets return before the bucket lookup, so no warning is logged even if the
      // bucket name is wrong.
      if (CollectionsUtil.isNullOrEmpty(targets)) {
        return;
      }
      
      ReferenceBucket bucket = ServerConfiguration.getInstance().getDataFactory().getReferenceBucket(referenceBucketName);
      if (bucket == null) {
        Debug.logWarning(Debug.action, new ConfigurationException("No reference bucket '" + referenceBucketName + "'."), "Failed to set the default reference bucket value for the bucket " + referenceBucketName + " for the " + AbstractEntryFormLauncherViewAction.this + " action");
        return;
      }
      
      // Each target becomes a new relationship that uses the bucket's default verb and the
      // target's name, in the set's iteration order.
      List<NewRelationship> relationships = targets.stream()
                                                   .map((t) -> context.getSdkFactory().createNewRelationship(bucket.getDefaultVerb(), t.getName()))
                                                   .collect(Collectors.toList());
      
      bucket.saveToFieldValue(context, relationships, gwtActionProps.getNamespace("default").getNamespace(formFieldNamespace));
    }

    
    /**
     * Works like the target-based overload but takes relationships that are already built, so
     * their verbs are kept as given instead of being replaced by the bucket default.
     */
    protected final void setDefaultReferenceBucketValue(GetPutProperty gwtActionProps, Collection<? extends NewRelationship> relationships, String referenceBucketName, String formFieldNamespace) {
      if (CollectionsUtil.isNullOrEmpty(relationships)) {
        return;
      }
      
      ReferenceBucket bucket = ServerConfiguration.getInstance().getDataFactory().getReferenceBucket(referenceBucketName);
      if (bucket == null) {
        Debug.logWarning(Debug.action, new ConfigurationException("No reference bucket '" + referenceBucketName + "'."), "Failed to set the default reference bucket value for the bucket " + referenceBucketName + " for the " + AbstractEntryFormLauncherViewAction.this + " action");
      } else {
        bucket.saveToFieldValue(context, relationships, gwtActionProps.getNamespace("default").getNamespace(formFieldNamespace));
      }
    }
  }

  /**
   * Reads the entry class name from the action configuration property "entryclass" and resolves it
   * through the server's entry class factory.
   */
  public EntryClass getEntryClass(Context context) {
    return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(SimpleProperties.loadString(getConfiguration(),
                                                                                                              ACTION_CONFIG_PROP_NAME_ENTRY_CLASS));
  }
}
