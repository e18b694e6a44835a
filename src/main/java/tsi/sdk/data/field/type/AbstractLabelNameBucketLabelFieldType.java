/*
 * Builds select-style form fields whose options come from a LabelNameBucket. When a field is added
 * to a form, the subclass locates the bucket, the bucket is registered with the form definition,
 * and then a data provider is attached. That provider either lists projects, for buckets of type
 * "associated_projects", or asks the bucket for its label names, optionally scoped to the project
 * in the submitted form values. It can put a blank option first. The same bucket also writes extra
 * client-side properties for the field.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractLabelNameBucketLabelFieldType extends FieldType {
  
  /**
   * Each option's value is the bucket's field value for the label name, and its text is the
   * display text resolved through the given journal request.
   */
  public final static ViewData getStandardViewDataForLabelNameSelectOption(CJournalRequest jrequest, LabelNameBucket bucket, LabelName labelName) {
    return SelectFieldType.getStandardViewDataForSelectOption(bucket.getLabelNameFieldValue(labelName), bucket.getLabelNameDisplayText(labelName, jrequest));
  }
  
  public AbstractLabelNameBucketLabelFieldType(Configuration config) {
    super(config);
  }
  
  /**
   * Returns false and registers nothing if no bucket is found. Otherwise the bucket is registered
   * before the provider is created. A null provider is allowed and leaves the field with its
   * bucket but no data.
   */
  @Override
  public final boolean onFieldAdded(Context context, FormDefinition definition, Field field) {
    LabelNameBucket bucket = getLabelNameBucket(context, definition, field);
    if (bucket == null) {
      Debug.logWarning(this + " failed to identify a LabelNameBucket for the field " + field);
      return false;
    } else {
      definition.addLabelNameBucket(field, bucket);
      DataProvider dataProvider = getDataProvider(context, definition, field, bucket);
      if (dataProvider != null) {
        definition.addDataProvider(field, dataProvider);
      }
    }
    return true;
  }
  
  protected abstract LabelNameBucket getLabelNameBucket(Context context, FormDefinition definition, Field field);
  
  /**
   * Only the bucket type string decides the provider. A bucket of type "associated_projects" gets
   * a provider that ignores the bucket itself.
   */
  protected DataProvider getDataProvider(Context context, FormDefinition definition, Field field, LabelNameBucket bucket) {
    // project bucket requires bucket as well as project reference
    if("associated_projects".equals(bucket.getType())) {
      return new ProjectsDataProvider(context, definition, field);
    }
    // all others delegate data to bucket instance
    return new LabelNameBucketOptionsDataProvider(context, definition, field, bucket);
  }
  
  /**
   * Override point for the option list. The inner provider calls it on every request, so
   * subclasses can change the options without replacing the provider.
   */
  protected ArrayList<ViewData> getLabelNameBucketOptionsFieldDataList(Context context, FormDefinition definition, Field field, LabelNameBucket bucket, Project project) {
    return getStandardLabelNameBucketOptionsFieldDataList(context, definition, field, bucket, project);
  }
  
  /**
   * Builds the list in a fixed order: the optional blank option first, then one option per label
   * name in the bucket iterator's order. The project may be null, and it is passed to the bucket
   * unchanged.
   */
  protected final ArrayList<ViewData> getStandardLabelNameBucketOptionsFieldDataList(Context context, FormDefinition definition, Field field, LabelNameBucket bucket, Project project) {
    ArrayList<ViewData> fieldData = new ArrayList<ViewData>();
    // optionally add blank option
    if (showEmpty(field)) {
      // The blank option has an empty value, and its text defaults to an empty string when
      // "blank_option_text" is not configured.
      ViewData emptyOption = SelectFieldType.getStandardViewDataForSelectOption("", SimpleProperties.loadString(field.getConfiguration(), "blank_option_text", ""));
      emptyOption.putProperty("class", "blank");
      fieldData.add(emptyOption);
    }      
    LabelNameIterator iter = bucket.getLabelNamesForFormFieldOptions(context, project);
    while (iter.hasNext()) {
      fieldData.add(getStandardViewDataForLabelNameSelectOption(context.getDefaultJournalRequest(), bucket, iter.next()));
    }
    return fieldData;
  }


  /**
   * Non-static inner class, so its calls to getLabelNameBucketOptionsFieldDataList and showEmpty
   * reach the outer field type and any overrides there.
   */
  private final class LabelNameBucketOptionsDataProvider extends AbstractDataProvider {
    private final LabelNameBucket bucket;
    private LabelNameBucketOptionsDataProvider(Context context, FormDefinition definition, Field field, LabelNameBucket bucket) {
      super(context, definition, field);
      this.bucket = bucket;
    }
    @Override
    protected final ArrayList<ViewContent> getFieldData(GetProperty formValues) {
      ArrayList<ViewData> viewDatas = getLabelNameBucketOptionsFieldDataList(context, definition, field, this.bucket, getProject(formValues));
      // A list holding only the blank option counts as empty and becomes null, so nothing is
      // stored. For example, with "empty_option" unset (true) and no label names, size is 1, which
      // equals the expected 1, so the method returns null.
      if (viewDatas.size() == (showEmpty(field) ? 1 : 0)) {
        return null;
      }
      return new ArrayList<ViewContent>(viewDatas);
    }
    /**
     * Unlike the base class helper, this returns null for a missing or blank "project" value
     * before any lookup, and also for a spec that resolves to an invalid project.
     */
    private final Project getProject(GetProperty formValues) {
      String projectIdOrNameSpec = SimpleProperties.loadString(formValues, "project");
      if (StringUtils.isBlank(projectIdOrNameSpec)) {
        return null;
      }
      Project project = context.getSdkFactory().createProjectFromIdOrName(projectIdOrNameSpec);
      if (project.isValid()) {
        return project;
      }
      return null;
    }
  }
  
  protected boolean showEmpty(Field field) {
    // Defaults to true, so the blank option appears unless "empty_option" is configured false.
    return SimpleProperties.loadBoolean(field.getConfiguration(), "empty_option", true);
  }
    
  @Override
  public Map<String, String> getOtherClientFieldProperties(Context context, FormDefinition definition, Field field) {
    // The bucket may be null; in that case there are no extra properties.
    LabelNameBucket bucket = getLabelNameBucket(context, definition, field);
    if (bucket != null) {
      Map<String, String> map = new HashMap<String, String>();
      bucket.saveFormFieldProperties(context, SimpleProperties.asGetPutProperty(map));
      return map;
    }    
    return Collections.emptyMap();
  }
  
}
