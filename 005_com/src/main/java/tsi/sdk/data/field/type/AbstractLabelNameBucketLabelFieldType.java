/*
 * Field types whose options come from a label name bucket. When a field is added, the subclass
 * supplies the bucket, which is registered on the form definition together with a data provider.
 * For an "associated_projects" bucket that provider lists projects; otherwise it builds select
 * options from the bucket's label names. The bucket also supplies extra client-side field
 * properties.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.CJournalRequest;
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
   * Uses the bucket's field value for the label name as the option value. The option label is the
   * bucket's display text for the label name, rendered with the given journal request.
   */
  public static final ViewData getStandardViewDataForLabelNameSelectOption(CJournalRequest jrequest,
      LabelNameBucket bucket, LabelName labelName) {
    return SelectFieldType.getStandardViewDataForSelectOption(bucket.getLabelNameFieldValue(labelName),
        bucket.getLabelNameDisplayText(labelName, jrequest));
  }

  /**
   * Returns false and registers nothing when no bucket is found. Otherwise the bucket is always
   * registered, while a null provider from getDataProvider is skipped.
   */
  @Override
  public final boolean onFieldAdded(Context context, FormDefinition definition, Field field) {
    LabelNameBucket bucket = getLabelNameBucket(context, definition, field);
    if (bucket == null) {
      Debug.logWarning(this + " failed to identify a LabelNameBucket for the field " + field);
      return false;
    } else {
      definition.addLabelNameBucket(field, bucket);
      DataProvider provider = getDataProvider(context, definition, field, bucket);
      if (provider != null) {
        definition.addDataProvider(field, provider);
      }
      return true;
    }
  }
  
  
  protected abstract LabelNameBucket getLabelNameBucket(Context context, FormDefinition definition, Field field);


  protected DataProvider getDataProvider(Context context, FormDefinition definition, Field field,
      LabelNameBucket bucket) {
    if ("associated_projects".equals(bucket.getType())) {
      return new ProjectsDataProvider(context, definition, field);
    } else {
      return new LabelNameBucketOptionsDataProvider(context, definition, field, bucket);
    }
  }
  
  /**
   * Subclasses may override this hook to build the option list differently; by default it returns
   * the standard list.
   */
  protected ArrayList<ViewData> getLabelNameBucketOptionsFieldDataList(Context context, FormDefinition definition,
      Field field, LabelNameBucket bucket, Project project) {
    return getStandardLabelNameBucketOptionsFieldDataList(context, definition, field, bucket, project);
  }
  /**
   * When showEmpty is true, the list starts with a blank option classed "blank" and labelled by
   * the field's blank_option_text, which defaults to empty. One option then follows for each label
   * name the bucket yields for the project, and that project may be null.
   */
  protected final ArrayList<ViewData> getStandardLabelNameBucketOptionsFieldDataList(Context context,
      FormDefinition definition, Field field, LabelNameBucket bucket, Project project) {
    ArrayList<ViewData> fieldData = new ArrayList<ViewData>();
    if (showEmpty(field)) {
      ViewData emptyOption = SelectFieldType.getStandardViewDataForSelectOption("",
          SimpleProperties.loadString(field.getConfiguration(), "blank_option_text", ""));
      emptyOption.putProperty("class", "blank");
      fieldData.add(emptyOption);
    }
    LabelNameIterator iter = bucket.getLabelNamesForFormFieldOptions(context, project);
    while (iter.hasNext()) {
      fieldData.add(
          getStandardViewDataForLabelNameSelectOption(context.getDefaultJournalRequest(), bucket, iter.next()));
    }
    return fieldData;
  }
  
  
  private final class LabelNameBucketOptionsDataProvider extends AbstractDataProvider {
    
    private final LabelNameBucket bucket;
    private LabelNameBucketOptionsDataProvider(Context context, FormDefinition definition, Field field, LabelNameBucket bucket) {
      super(context, definition, field);
      this.bucket = bucket;
    }

    @Override
    protected final ArrayList<ViewContent> getFieldData(GetProperty formValues) {
      ArrayList<ViewData> viewDatas =
          getLabelNameBucketOptionsFieldDataList(context, definition, field, bucket, getProject(formValues));
      // A list holding only the blank option, or nothing at all when no blank option is shown,
      // counts as having no options and yields null. For example, with empty_option at its default
      // of true and no label names, the size is 1, so null is returned.
      if (viewDatas.size() == (showEmpty(field) ? 1 : 0)) {
        return null;
      } else {
        return new ArrayList<>(viewDatas);
      }
    }
    
    /**
     * A blank project spec returns null before the factory is called, and a project that is not
     * valid also gives null.
     */
    private final Project getProject(GetProperty formValues) {
      String projectIdOrNameSpec = SimpleProperties.loadString(formValues, "project");
      if (StringUtils.isBlank(projectIdOrNameSpec)) {
        return null;
      }
      Project project = context.getSdkFactory().createProjectFromIdOrName(context, projectIdOrNameSpec);
      if (project.isValid()) {
        return project;
      }
      return null;
    }
    
  }
  
  /**
   * The empty_option configuration defaults to true, so a blank option appears unless the field
   * turns it off.
   */
  protected boolean showEmpty(Field field) {
    return SimpleProperties.loadBoolean(field.getConfiguration(), "empty_option", true);
  }



  @Override
  public Map<String, String> getOtherClientFieldProperties(Context context, FormDefinition definition, Field field) {
    // Looks the bucket up again rather than reusing the one registered in onFieldAdded. When there
    // is no bucket, the result is an immutable empty map.
    LabelNameBucket bucket =  getLabelNameBucket(context, definition, field);
    if (bucket != null) {
      Map<String, String> map = new HashMap<>();
      bucket.saveFormFieldProperties(context, SimpleProperties.asGetPutProperty(map));
      return map;
    }
    return Collections.emptyMap();
  }
  
  
}
